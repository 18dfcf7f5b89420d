/*
 * Walks from the main menu into the hub with 100 stars, opens the research screen with two DOWN
 * presses and fire, and then drives its cursor and purchases through key presses alone. Each
 * purchase is checked against the fields it should change on GameCanvas: the skill level, the
 * stars, the skill's next cost and the derived values on the arrow tower and the first castle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResearchTest {
    @Test
    public void buyingASkillSpendsPointsAndChangesTheTowers() throws Exception {
        GameDriver.toMenu();
        // The third argument is the star count; the check 100 - cost further down depends on it
        // being 100.
        GameDriver.toHub(0, 1, 100);
        GameCanvas c = GameCanvas.getInstance();
        ResearchScreen research = ResearchScreen.getInstance();
        GameDriver.pressGame(javax.microedition.lcdui.Canvas.DOWN);
        GameDriver.pressGame(javax.microedition.lcdui.Canvas.DOWN);
        GameDriver.fire();
        GameDriver.waitForScene(15000, research);

        // up from the first row wraps to the last row (skill 18), down wraps back to 0
        GameDriver.pressGame(javax.microedition.lcdui.Canvas.UP);
        assertEquals(18, GameDriver.intField(research, "selectedIndex"));
        GameDriver.pressGame(javax.microedition.lcdui.Canvas.DOWN);
        GameDriver.pressGame(javax.microedition.lcdui.Canvas.DOWN);
        // DOWN from 18 wraps to 0 and the second DOWN moves one row further, to 6, so a row step
        // here is six skills.
        assertEquals(6, GameDriver.intField(research, "selectedIndex"));

        // skill 6 lowers the arrow tower's price, skill 7 its upgrade time
        UnitType arrow = c.defenders[0];
        // Read before buying, because the purchase raises the cost, which the last check in this
        // block compares against.
        int cost = c.skills[6].cost;
        GameDriver.fire();
        assertEquals(1, c.skills[6].level);
        assertEquals(100 - cost, c.stars);
        // Integer percent discount: with a price of 120 and eff0 of 10 the expected value is 120 *
        // 90 / 100 = 108.
        assertEquals(arrow.price * (100 - c.skills[6].eff0) / 100, arrow.discountedPrice);
        assertTrue(arrow.discountedPrice < arrow.price);
        assertTrue(c.skills[6].cost > cost);

        // RIGHT moves the cursor from skill 6 to skill 7.
        GameDriver.pressGame(javax.microedition.lcdui.Canvas.RIGHT);
        int time = arrow.adjustedUpdateTime;
        GameDriver.fire();
        assertEquals(1, c.skills[7].level);
        assertTrue(arrow.adjustedUpdateTime < time);

        // without the points for the next level nothing is bought
        c.stars = 0;
        // Level 2 of skill 7 costs more than zero stars, so the level stays at 1.
        GameDriver.fire();
        assertEquals(1, c.skills[7].level);

        // skill 3 adds to the castles' and the towers' life
        GameDriver.pressGame(javax.microedition.lcdui.Canvas.UP);
        GameDriver.pressGame(javax.microedition.lcdui.Canvas.RIGHT);
        GameDriver.pressGame(javax.microedition.lcdui.Canvas.RIGHT);
        // UP from 7 goes to 1, one row of six back, and two RIGHT presses reach 3.
        assertEquals(3, GameDriver.intField(research, "selectedIndex"));
        // Stars are refilled so that the purchase can go through after the previous block emptied
        // them.
        c.stars = 100;
        int life = c.remnants[0].scaledLife;
        int tower = arrow.scaledLife;
        GameDriver.fire();
        assertEquals(1, c.skills[3].level);
        assertTrue(c.remnants[0].scaledLife > life);
        assertTrue(arrow.scaledLife > tower);

        GameDriver.press(GameDriver.BACK);
        GameDriver.waitForScene(15000, MapSelectScreen.getInstance());
    }
}
