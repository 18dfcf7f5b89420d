import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Campaign battle on map 0, level 1 (the level after the tutorial), played through key presses:
 * refused builds, three arrow towers on the row in front of the castle, one upgrade, the battle
 * menu, the ten waves, the win panel and the hub with the progress moved on.
 */
public class BattleTest {
    static final BattleScreen battle = BattleScreen.getInstance();

    @Test
    public void buildUpgradeFightAndWin() throws Exception {
        // towers 0, 1, 2 and 5 are open after the first level
        GameDriver.enterCampaign(0, 1, 0x27);
        GameCanvas game = GameCanvas.getInstance();
        assertEquals(game.systemInfo.getInt("e0.l1.money"), battle.money);
        assertEquals(battle.castle.maxHealth, battle.castle.health);
        int statBefore = game.stars;

        // a black pit cannot be built on
        GameDriver.moveTo(5, 10);
        GameDriver.fire();
        // State 1 is the idle cursor; a refused build leaves it there and only logs a message.
        assertEquals(1, battle.state);
        assertEquals(GameDriver.text("log.noBuild"), GameDriver.lastMessage(battle));

        // the build panel: the cannon (tower 3) opens on map 1, tower 0 shows its card after a second
        GameDriver.moveTo(1, 13);
        GameDriver.fire();
        // State 2 is the build panel; a locked tower keeps it open.
        assertEquals(2, battle.state);
        GameDriver.pressTimes(Canvas.DOWN, 3);
        GameDriver.fire();
        assertEquals(GameDriver.text("log.locked"), GameDriver.lastMessage(battle));
        assertEquals(2, battle.state);
        GameDriver.pressTimes(Canvas.UP, 3);
        // A little over a second on one tower lets showBuildInfo turn on.
        Thread.sleep(1300);
        java.lang.reflect.Field ready = BattleScreen.class.getDeclaredField("showBuildInfo");
        ready.setAccessible(true);
        assertTrue(ready.getBoolean(battle));
        GameDriver.fire();
        assertEquals(1, battle.state);
        int price = game.defenders[0].discountedPrice;
        assertEquals(game.systemInfo.getInt("e0.l1.money") - price, battle.money);
        Building first = (Building) battle.buildingList.get(0);
        // A new tower starts in state 0, still being built.
        assertEquals(0, first.state);
        // fire on a tower still being built
        GameDriver.fire();
        assertEquals(GameDriver.text("log.building"), GameDriver.lastMessage(battle));

        GameDriver.build(4, 13, 0);
        GameDriver.build(8, 13, 0);
        assertTrue(battle.money < price);
        // no money left for a fourth
        GameDriver.moveTo(6, 13);
        GameDriver.fire();
        // The first fire opens the build panel, the second tries to buy its first tower.
        GameDriver.fire();
        assertEquals(GameDriver.text("log.noMoney"), GameDriver.lastMessage(battle));
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, battle.state);
        assertEquals(3, battle.buildingList.size());

        // the battle menu stops the clock and closing it resumes the battle
        GameDriver.press(GameDriver.BACK);
        // State 10 is the battle menu; elapsedTime must not move while it is open.
        assertEquals(10, battle.state);
        long frozen = battle.elapsedTime;
        Thread.sleep(500);
        assertEquals(frozen, battle.elapsedTime);
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, battle.state);

        // six seconds of smoke, then the towers fight; kills pay money and research points
        GameDriver.waitUntil(60000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // Polls every 50 ms until the right tower's first power step is affordable, which
                // also covers the smoke at the start.
                return battle.money >= ((Building) battle.buildingList.get(2)).type.pricePowerSteps[0];
            }
        });
        assertEquals(1, ((Building) battle.buildingList.get(2)).state);
        assertTrue(battle.score > 0);
        final int stat = statBefore;
        GameDriver.waitUntil(1000, new GameDriver.Condition() {
            public boolean holds() {
                // stars rise in step with score, counted from their value before the battle.
                return GameCanvas.getInstance().stars == stat + battle.score;
            }
        });

        // upgrade the power of the right tower
        Building right = (Building) battle.buildingList.get(2);
        GameDriver.moveTo(8, 13);
        GameDriver.fire();
        // Fire on a built tower opens its panel in state 3; the next fire buys the first power
        // step.
        assertEquals(3, battle.state);
        int before = battle.money;
        int kills = battle.score;
        GameDriver.fire();
        assertEquals(1, battle.state);
        assertEquals(1, right.powerLevel);
        assertEquals(right.type.power[1], right.attackPower);
        // (kills go on once the panel is closed; each pays the attacker's price)
        assertEquals(before - right.type.pricePowerSteps[0] + (battle.score - kills) * game.attackers[0].price,
                battle.money);
        // State 6 is the tower upgrading, where fire only logs log.updating.
        assertEquals(6, right.state);
        GameDriver.fire();
        assertEquals(GameDriver.text("log.updating"), GameDriver.lastMessage(battle));

        // ten waves, then the win panel once no attacker is left
        GameDriver.waitState(120000, battle, 7);
        assertEquals(10, GameDriver.intField(battle, "waveCount"));
        assertEquals(0, battle.enemies.size());
        assertTrue(battle.castle.health > 0);
        GameDriver.fire();
        GameDriver.waitForScene(10000, MapSelectScreen.getInstance());
        assertEquals(0, game.currentMap);
        // Winning level 1 moves the saved progress to level 2 of the same map.
        assertEquals(2, game.currentLevel);
    }
}
