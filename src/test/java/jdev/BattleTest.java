/*
 * Tests a Bluetooth battle between emulated phones, each started on its own BlueCove emulator
 * stack in the same JVM. Tests drive the phones with key codes that the canvas menus know: -2
 * moves down, -5 confirms, -7 goes back, -6 pauses. waitFor polls the live canvas, scene and
 * GameController state. Reflection reads private fields such as the host's local device and the
 * guest's link. The helpers take each phone from the title to the battle menu, let the host open a
 * game in a given mode, and let a guest find the host by its device name and join. The tests check
 * the player lists, remote steering, leaving and dropped links, and starting a battle again.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.bluetooth.LocalDevice;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class BattleTest {
    private Phone host;
    private Phone guest;
    private Phone third;

    @BeforeClass
    public static void emulatedBluetooth() throws Exception {
        // each phone's threads (game loop, server, link) inherit the stack of the thread that started the phone
        EmulatorTestsHelper.startInProcessServer();
        // Runs once, before any phone starts, so that every stack made later is bound to its own
        // thread.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        Field stacks = BlueCoveImpl.class.getDeclaredField("threadStack");
        stacks.setAccessible(true);
        Object wrapper = stacks.get(null);
        Field local = wrapper.getClass().getDeclaredField("threadLocal");
        local.setAccessible(true);
        local.set(wrapper, new InheritableThreadLocal());
    }

    @After
    public void tearDown() {
        // host and guest are set by every test through join. third is set by only one test.
        host.stop();
        guest.stop();
        if (third != null) {
            third.stop();
        }
    }

    /**
     * The phone is created inside the thread that owns a new emulator stack, so the phone and the
     * threads it starts all use that stack.
     */
    private static Phone startOnNewStack() throws Exception {
        final Phone[] phone = new Phone[1];
        Thread t = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    phone[0] = Phone.start();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Waiting for the thread makes sure the phone exists before it is returned. If start
        // fails, the exception ends that thread and null is returned.
        t.join();
        return phone[0];
    }

    /**
     * Checks every 50 ms and fails with the message once the deadline passes. Assertions inside a
     * check fail at once.
     */
    private static void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.done()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    interface Check {
        boolean done() throws Exception;
    }

    /**
     * Lists the player names in roster order, each followed by ';'.
     */
    private static String names(Phone phone) {
        String names = "";
        for (int i = 0; i < phone.canvas.scene.players.size(); i++) {
            names += ((Player2) phone.canvas.scene.players.elementAt(i)).name + ";";
        }
        return names;
    }

    /** Host and guest in the battle menus, joined, with the same players. */
    private void join(int mode) throws Exception {
        host = startOnNewStack();
        guest = startOnNewStack();
        // The host runs three ticks on its own before any key is pressed.
        host.ticks(3);
        for (Phone p : new Phone[]{host, guest}) {
            toBattleMenu(p);
        }
        hostAndJoin(mode);
    }

    /**
     * Down twice and confirm picks item 2 of the title menu, which opens a battle session (state
     * SESSION).
     */
    private static void toBattleMenu(Phone p) throws Exception {
        p.press(-2);
        p.press(-2);
        p.press(-5);
    }

    private Object field(Class type, String name, Object of) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** From the battle menu: 加入游戏, wait for the host's phone in the search list and pick it. */
    private void joinHost(final Phone phone) throws Exception {
        // The host's Bluetooth friendly name is read through the controller's server, so the guest
        // can find it in its search list.
        final String name = ((LocalDevice) field(BluetoothServer.class, "localDevice",
                field(GameController.class, "server", host.canvas.menu))).getFriendlyName();
        phone.press(-2);
        phone.press(-5);
        waitFor("the host's phone found", 20000, new Check() {
            public boolean done() {
                String[] lines = phone.canvas.menu.statusLines;
                // once a phone is found, the first line stops the search that runs on
                assertFalse(lines.length > 1 && lines[0].startsWith("搜索中"));
                // Index 0 is the status line, so only a match at index 1 or later counts as the
                // host's phone being found.
                return Arrays.asList(lines).indexOf(name) > 0;
            }
        });
        // Moves the cursor down once for each position the host's name sits below the top, then
        // confirms it.
        for (int i = Arrays.asList(phone.canvas.menu.statusLines).indexOf(name); i > 0; i--) {
            phone.press(-2);
        }
        phone.press(-5);
    }

    /** From the battle menus: the host opens a game in the mode and the guest joins it. */
    private void hostAndJoin(int mode) throws Exception {
        // Confirms the first battle menu item, then steps down mode times to choose the game mode.
        host.press(-5);
        for (int i = 0; i < mode; i++) {
            host.press(-2);
        }
        host.press(-5);
        joinHost(guest);
        waitFor("both players on both phones", 20000, new Check() {
            public boolean done() {
                return host.canvas.scene.players.size() == 2 && guest.canvas.scene.players.size() == 2;
            }
        });
    }

    @Test
    public void guestJoinsTheHostsGame() throws Exception {
        join(0);
        // Both phones use the same base name, so the guest gets a "(1)" suffix. The guest lists
        // the same roster in the same order.
        assertEquals("player1;player1(1);", names(host));
        assertEquals(names(host), names(guest));
        assertEquals(3, host.canvas.menu.statusLines.length);
    }

    @Test
    public void guestKeysFlyTheGuestsPlaneOnTheHost() throws Exception {
        join(0);
        // Confirming starts the battle. Each phone answers its opening dialogs with 53 (confirm)
        // for up to 1.5 seconds.
        host.press(-5);
        host.answerDialogs(53, 1500);
        guest.answerDialogs(53, 1500);
        final Player2 remote = (Player2) host.canvas.scene.players.elementAt(1);
        // The guest's own plane must first be close (Manhattan distance under 20) to where the
        // host shows it, proving that the two phones share the roster.
        waitFor("the host's roster on the guest", 5000, new Check() {
            public boolean done() {
                Player2 mine = guest.canvas.scene.hero;
                return mine.frames != null && Math.abs(mine.position[0] - remote.position[0]) + Math.abs(mine.position[1] - remote.position[1]) < 20;
            }
        });
        int heading = remote.state[9];
        // Key -3 is held for eight game ticks. On a client, the presses and the release are sent
        // to the host, which must turn the remote plane (state[9]).
        guest.canvas.keyPressed(-3);
        guest.ticks(8);
        guest.canvas.keyReleased(-3);
        assertTrue(remote.state[9] != heading);

        // the guest's link breaks without a word: the host drops its last guest and leaves the battle
        ((BluetoothLink) field(GameController.class, "session", guest.canvas.menu)).disconnect();
        waitFor("the host back in the battle menu", 5000, new Check() {
            public boolean done() {
                // State 3 is SESSION, the battle menu screen.
                return host.canvas.state == 3;
            }
        });
    }

    @Test
    public void guestsLeaveTheLobbyOneAfterAnother() throws Exception {
        join(0);
        third = startOnNewStack();
        third.ticks(3);
        toBattleMenu(third);
        joinHost(third);
        waitFor("three players on the host and the third phone", 20000, new Check() {
            public boolean done() {
                return host.canvas.scene.players.size() == 3 && third.canvas.scene.players.size() == 3;
            }
        });
        // The back key takes the guest out of the lobby. Both the host and the third phone must
        // drop it from their rosters.
        guest.press(-7);
        waitFor("the guest gone on the host and the third phone", 5000, new Check() {
            public boolean done() {
                return host.canvas.scene.players.size() == 2 && third.canvas.scene.players.size() == 2;
            }
        });
        // The third phone keeps its "(2)" name after the guest leaves; it is not renumbered.
        assertEquals("player1;player1(2);", names(third));
        assertEquals(Arrays.asList("player1", "player1(2)"), Arrays.asList(third.canvas.menu.statusLines).subList(1, 3));
        third.press(-7);
        waitFor("the third phone gone on the host", 5000, new Check() {
            public boolean done() {
                return host.canvas.scene.players.size() == 1;
            }
        });
        // Two more ticks let the host refresh its status lines before they are checked.
        host.ticks(2);
        assertArrayEquals(new String[]{"等待玩家加入", "player1"}, host.canvas.menu.statusLines);
    }

    /** The host starts the battle: the north base's flag as soon as the one-time start zone has fired. */
    private byte northBaseAtStart() throws Exception {
        final GameBoard scene = host.canvas.scene;
        host.press(-5);
        waitFor("the start zone", 5000, new Check() {
            public boolean done() throws Exception {
                // Each poll answers any open dialog with 53, so the start dialogs don't block the
                // host's game loop while it waits for flag (13, 3, 0) to read 2.
                host.answerDialog(53);
                return scene.accessFlag(13, 3, 0, false) == 2;
            }
        });
        byte north = scene.accessFlag(13, 1, 0, false);
        guest.answerDialogs(53, 1500);
        return north;
    }

    @Test
    public void secondDefenceBattleStartsAsTheFirst() throws Exception {
        join(1);
        // Mode 1 is the second battle mode. Its north base flag starts at 1.
        assertEquals(1, northBaseAtStart());
        final GameBoard scene = host.canvas.scene;
        // flying into the north base swaps attack and defence
        scene.hero.position[0] = 11 * 24 + 12;
        scene.hero.position[1] = 3 * 24 + 12;
        waitFor("the north base closed", 3000, new Check() {
            public boolean done() {
                return scene.accessFlag(13, 1, 0, false) == 2;
            }
        });
        // Pauses, moves to the second pause item and confirms with 53. In a battle this sends a
        // disconnect, and both phones must return to the battle menu.
        host.press(-6);
        host.press(-2);
        host.press(53);
        waitFor("both phones back in the battle menu", 5000, new Check() {
            public boolean done() {
                return host.canvas.state == 3 && guest.canvas.state == 3;
            }
        });
        // The same two phones open the same mode again, and the north base must start exactly as
        // it did the first time.
        hostAndJoin(1);
        assertEquals(1, northBaseAtStart());
    }
}
