/*
 * Plays the campaign end to end through Phone, pressing raw key codes on the live GameCanvas and
 * checking the scene it builds. One test starts a game and checks turning, firing and resuming.
 * The other makes a save on one MIDlet and continues it on a second MIDlet that shares the same
 * record store.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class CampaignTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    /**
     * True when any entity in the scene is a Projectile, which is how the test sees that a shot
     * left the hero.
     */
    private static boolean hasShot(GameBoard scene) {
        for (int i = 0; i < scene.entities.size(); i++) {
            if (scene.entities.elementAt(i) instanceof Projectile) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameFliesLevelZero() throws Exception {
        phone = Phone.start();
        phone.ticks(3);
        phone.press(-5);
        phone.answerDialogs(53, 1500);
        GameBoard scene = phone.canvas.scene;
        assertEquals(1, phone.canvas.state);
        assertEquals(0, scene.level);
        assertTrue(scene.tiles != null && scene.hero.frames != null);

        // Key -3 is expected to advance the heading by one step modulo 16, so a heading of 15
        // wraps to 0.
        int heading = scene.hero.state[9];
        phone.press(-3);
        assertEquals((heading + 1) % 16, scene.hero.state[9]);

        // Firing with 53, the MIDP code of the 5 key, must take ammo from stats[2] and put a
        // projectile into the scene.
        int ammo = scene.hero.stats[2];
        phone.press(53);
        assertTrue(scene.hero.stats[2] < ammo);
        assertTrue(hasShot(scene));

        // 继续 chosen with 5 resumes without firing the key that chose it
        phone.ticks(20);
        phone.press(-6);
        ammo = scene.hero.stats[2];
        phone.press(53);
        phone.ticks(3);
        assertEquals(1, phone.canvas.state);
        assertEquals(ammo, scene.hero.stats[2]);
    }

    @Test
    public void savedGameIsContinuedByANewMidlet() throws Exception {
        // Wiped first so that the second MIDlet can only find the save this test makes.
        Phone.wipeStore();
        phone = Phone.start();
        phone.ticks(3);
        phone.press(-5);
        phone.answerDialogs(53, 1500);
        phone.press(57);
        phone.answerDialogs(53, 1500);
        assertEquals(1, phone.canvas.scene.level);
        phone.press(-6);
        phone.press(-2);
        phone.press(53);
        phone.answerDialogs(53, 500);
        assertEquals(100, phone.canvas.state);
        phone.stop();

        // The second phone starts on its title menu at level 0, and the test expects -2 then -5
        // from there to resume on level 1.
        phone = Phone.start();
        phone.ticks(3);
        assertEquals(0, phone.canvas.scene.level);
        phone.press(-2);
        phone.press(-5);
        phone.answerDialogs(53, 1500);
        assertEquals(1, phone.canvas.state);
        assertEquals(1, phone.canvas.scene.level);
    }
}
