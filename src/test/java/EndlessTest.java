import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndlessTest {
    @Test
    public void wavesBattleFromThePickerRecordsTheBestWave() throws Exception {
        GameDriver.toMenu();
        final MapSelectScreen hub = GameDriver.continueToHub(0, 1, 0);
        // Two unlock messages come first, each waiting for fire in state 5.
        for (int i = 0; i < 2; i++) {
            GameDriver.waitState(5000, hub, 5);
            GameDriver.fire();
        }
        GameDriver.waitState(5000, hub, 0);
        // the picker: map 1 is still locked, so fire there does nothing
        GameDriver.fire();
        GameDriver.pressGame(Canvas.RIGHT);
        // Fire on the locked map leaves the picker open in state 1.
        GameDriver.fire();
        assertEquals(1, GameDriver.intField(hub, "state"));
        GameDriver.pressGame(Canvas.LEFT);
        GameDriver.fire();
        final BattleScreen battle = BattleScreen.getInstance();
        GameDriver.waitForScene(15000, battle);
        // subMode 0 is the waves mode on the picker's first row.
        assertFalse(battle.campaignMode);
        assertEquals(0, GameDriver.intField(battle, "subMode"));
        // each wave that has spawned all its attackers makes room for the next one
        GameDriver.waitUntil(60000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return firstWave(battle) == 1;
            }
        });
        Vector waves = (Vector) GameDriver.field(battle, "waveSpawners");
        // Ten spawners stay queued: with wave 0 gone the last has index 10, and later waves have
        // higher levels.
        assertEquals(10, waves.size());
        assertEquals(10, GameDriver.intField(waves.lastElement(), "index"));
        assertTrue(GameDriver.intField(waves.lastElement(), "level") > GameDriver.intField(waves.firstElement(), "level"));
        // the castle falls (as the attackers would, sooner): the lose panel, then the hub
        battle.castle.health = 0;
        GameDriver.waitState(5000, battle, 9);
        GameDriver.fire();
        GameDriver.waitForScene(10000, hub);
        // The best wave reached, 1, is recorded in stats[0][0].
        assertEquals(1, Medal.stats[0][0]);
        GameDriver.fire();
        assertEquals(1, GameDriver.intField(hub, "state"));

        // insane, twice in one run: each battle starts from the same pool, and its spawn interval
        // first shrinks about 6 s into its own wave clock (the first battle runs past a second shrink)
        GameCanvas.getInstance().modeUnlocked[1] = true;
        int[] pool = insane(hub, battle, 2);
        // Both runs must start from the same spawnTypes pool, though the first ran past an extra
        // shrink.
        assertArrayEquals(pool, insane(hub, battle, 1));
    }

    /** From the open picker, an insane battle on map 0 run until its interval has shrunk n times, then lost. */
    static int[] insane(MapSelectScreen hub, final BattleScreen battle, final int n) throws Exception {
        // DOWN moves to the insane row, open because modeUnlocked[1] was set.
        GameDriver.pressGame(Canvas.DOWN);
        GameDriver.fire();
        GameDriver.waitForScene(15000, battle);
        GameDriver.waitState(10000, battle, 1);
        assertEquals(1, GameDriver.intField(battle, "subMode"));
        // Cloned, so later changes to the battle's array do not reach the returned pool.
        int[] pool = (int[]) ((int[]) GameDriver.field(battle, "spawnTypes")).clone();
        GameDriver.waitUntil(30000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // The interval starts at 4000 ms and loses 50 ms per shrink: n = 2 waits for 3900.
                return GameDriver.intField(battle, "currentSpawnInterval") == 4000 - 50 * n;
            }
        });
        // Bound on the wave clock: 7 s for one shrink, 11 s for two.
        assertTrue(battle.elapsedTime - battle.buildPhaseTime < 4000 * n + 3000);
        battle.castle.health = 0;
        GameDriver.waitState(5000, battle, 9);
        GameDriver.fire();
        GameDriver.waitForScene(10000, hub);
        GameDriver.fire();
        return pool;
    }

    /**
     * The index of the oldest queued spawner.
     */
    static int firstWave(BattleScreen battle) throws Exception {
        return GameDriver.intField(((Vector) GameDriver.field(battle, "waveSpawners")).firstElement(), "index");
    }
}
