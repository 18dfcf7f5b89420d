import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The towers' shots (map 1, where the cannon is open): a shell waits in its slot, flies to the
 * attacker once the tower fires, and on arrival bursts, hurting what stands around it; the ice and
 * fire towers' shots leave their effect on what they hit.
 */
public class ShotTest {
    @Test
    public void aCannonShellFliesAndBurstsOnArrival() throws Exception {
        // the towers open once map 1 is reached: 0, 1, 2, 3 and 5
        GameDriver.enterCampaign(1, 0, 0x2F);
        final BattleScreen battle = BattleScreen.getInstance();
        // The last argument comes back as the built type's level; 3 here is the cannon.
        final Building cannon = GameDriver.build(5, 15, 3);
        assertEquals(3, cannon.type.level);
        // Every shell enters the list as soon as the tower stands, waiting in its slot.
        assertEquals(cannon.type.ammoCount, battle.projectiles.size());

        // A one-element array lets the anonymous condition hand the shell back.
        final Projectile[] shell = new Projectile[1];
        GameDriver.waitUntil(60000, new GameDriver.Condition() {
            public boolean holds() {
                for (int i = 0; i < battle.projectiles.size(); i++) {
                    Projectile p = (Projectile) battle.projectiles.elementAt(i);
                    // State 2 is a shell that has left its slot for a target.
                    if (p.state == 2) {
                        shell[0] = p;
                        return true;
                    }
                }
                return false;
            }
        });
        final Actor target = shell[0].target;
        assertTrue(target instanceof Attacker);
        final int health = target.health;
        final int distance = MathUtil.approxDistance(shell[0].position.x, shell[0].position.y,
                target.position.x, target.position.y);
        // on its way, then burst (state 4) with its hit dealt around the spot it reached
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() {
                return shell[0].state >= 4 || MathUtil.approxDistance(shell[0].position.x,
                        shell[0].position.y, target.position.x, target.position.y) < distance - 8;
            }
        });
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() {
                return shell[0].state >= 4;
            }
        });
        assertTrue(target.health < health);
        // The shell leaves the list after its burst.
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() {
                return !battle.projectiles.contains(shell[0]);
            }
        });

        // the ice tower's shot slows what it hits; with skill 14 learned the fire tower's burns
        GameCanvas.getInstance().skills[14].level = 1;
        assertEquals(1, GameDriver.build(3, 14, 1).type.level);
        assertEquals(2, GameDriver.build(8, 14, 2).type.level);
        Attacker slowed = hitBy(battle, 1);
        // An ice hit leaves the attacker below half its type's speed.
        assertTrue(slowed.position.speed < slowed.type.speed / 2);
        // Only the burn's presence is checked.
        hitBy(battle, 2);
    }

    /** Waits for an attacker carrying the buff. */
    static Attacker hitBy(final BattleScreen battle, final int buff) throws Exception {
        final Attacker[] hit = new Attacker[1];
        GameDriver.waitUntil(60000, new GameDriver.Condition() {
            public boolean holds() {
                // A snapshot avoids walking the live list while the game thread changes it.
                Object[] enemies = battle.enemies.toArray();
                for (int i = 0; i < enemies.length; i++) {
                    if (((Attacker) enemies[i]).hasEffect(buff)) {
                        hit[0] = (Attacker) enemies[i];
                        return true;
                    }
                }
                return false;
            }
        });
        return hit[0];
    }
}
