import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The cannon tower's shots (map 1, where the cannon is open): a shell waits in its slot, flies
 * to the attacker once the tower fires, and on arrival bursts, hurting what stands around it.
 */
public class ShotTest {
    @Test
    public void aCannonShellFliesAndBurstsOnArrival() throws Exception {
        // the towers open once map 1 is reached: 0, 1, 2, 3 and 5
        GameDriver.enterCampaign(1, 0, 0x2F);
        final BattleScreen battle = BattleScreen.getInstance();
        GameDriver.moveTo(5, 15);
        GameDriver.fire();
        GameDriver.pressTimes(Canvas.DOWN, 3);
        GameDriver.fire();
        final Building cannon = (Building) battle.buildingList.get(0);
        assertEquals(3, cannon.type.level);
        assertEquals(cannon.type.ammoCount, battle.projectiles.size());

        final Projectile[] shell = new Projectile[1];
        GameDriver.waitUntil(60000, new GameDriver.Condition() {
            public boolean holds() {
                for (int i = 0; i < battle.projectiles.size(); i++) {
                    Projectile p = (Projectile) battle.projectiles.elementAt(i);
                    if (p.state == 2) {
                        shell[0] = p;
                        return true;
                    }
                }
                return false;
            }
        });
        final Actor target = shell[0].target;
        assertTrue(target instanceof Bullet);
        final int health = target.health;
        final int distance = MathUtil.approxDistance(shell[0].position.phase, shell[0].position.repeat,
                target.position.phase, target.position.repeat);
        // on its way, then burst (state 4) with its hit dealt around the spot it reached
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() {
                return shell[0].state >= 4 || MathUtil.approxDistance(shell[0].position.phase,
                        shell[0].position.repeat, target.position.phase, target.position.repeat) < distance - 8;
            }
        });
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() {
                return shell[0].state >= 4;
            }
        });
        assertTrue(target.health < health);
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() {
                return !battle.projectiles.contains(shell[0]);
            }
        });
    }
}
