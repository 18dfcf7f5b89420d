import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Map 0, level 1 left undefended: the attackers reach the castle and bring it down, the lose
 * panel slides in, and fire goes back to the hub with the progress unchanged.
 */
public class LoseTest {
    @Test
    public void theCastleFallsAndFireReturnsToTheHub() throws Exception {
        // The last argument is passed through unexplained; it stays the same across the loss.
        GameDriver.enterCampaign(0, 1, 0x27);
        final BattleScreen battle = BattleScreen.getInstance();
        final int full = battle.castle.health;
        // Falling health shows that the attackers have reached the castle.
        GameDriver.waitUntil(60000, new GameDriver.Condition() {
            public boolean holds() {
                return battle.castle.health < full;
            }
        });
        // State 1 means the battle is still running while the castle only takes damage.
        assertEquals(1, battle.state);
        GameDriver.waitState(90000, battle, 8);
        assertTrue(battle.castle.health <= 0);
        assertTrue(battle.enemies.size() > 0);
        // State 9 follows state 8 once the lose panel has slid in.
        GameDriver.waitState(5000, battle, 9);
        GameDriver.fire();
        GameDriver.waitForScene(10000, MapSelectScreen.getInstance());
        // Losing leaves the map and level exactly as they were entered.
        assertEquals(0, GameCanvas.getInstance().currentMap);
        assertEquals(1, GameCanvas.getInstance().currentLevel);
    }
}
