/*
 * Checks the game rules one at a time on a single started CatMID that every test in the class
 * shares, calling package members directly and private ones through reflection. Each test changes
 * the shared scene and nothing else resets it, so most tests first call load to rebuild the scene
 * for a given level. A background thread answers any dialog the rules raise with answerKey. Each
 * test resets answerKey to 53, and some switch it to -7 before the turn that raises a failure
 * dialog. ev packs event words in the layout that runEvents reads.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, driven on the scene of a started CatMID that waits on its title menu. */
public class RulesTest {
    private static Phone phone;
    private static GameBoard scene;
    /**
     * Volatile because the answering thread reads it while a test writes it; 53 is the MIDP code
     * of the 5 key.
     */
    private static volatile int answerKey = 53;
    /**
     * Cleared in stopPhone so that the answering thread leaves its loop.
     */
    private static volatile boolean running = true;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
        phone.ticks(3);
        scene = phone.canvas.scene;
        // answers every dialog that the rules show, as the player would
        new Thread() {
            public void run() {
                while (running) {
                    try {
                        phone.answerDialog(answerKey);
                        Thread.sleep(20);
                    } catch (Exception e) {
                        // Any failure, an interrupt included, ends the thread instead of letting
                        // it spin.
                        return;
                    }
                }
            }
        }.start();
    }

    @AfterClass
    public static void stopPhone() {
        running = false;
        phone.stop();
    }

    @Before
    public void answerYes() {
        answerKey = 53;
    }

    private static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        // getDeclaredMethod looks only at the runtime class itself, so the method must be declared
        // there and not inherited, with exactly these parameter types.
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static void load(int level) throws Exception {
        // Only the hero stays in players. startLevel(level, 10, 10, 4) then builds the level and
        // resetStats refreshes the hero, which gives each test the same starting scene for that
        // level.
        scene.level = (byte) level;
        scene.players.removeAllElements();
        scene.players.addElement(scene.hero);
        call(scene, "startLevel", new Class[]{int.class, int.class, int.class, int.class},
                new Object[]{level, 10, 10, 4});
        scene.hero.resetStats();
    }

    private static int waveState() throws Exception {
        // Reflection boxes the int that nextWaveState returns; the tests below only ever see -1, 0
        // and 1 from it.
        return ((Integer) call(scene, "nextWaveState", new Class[0], new Object[0])).intValue();
    }

    private static void objective(int mode, int type, int total, int count) {
        scene.waveMode = (byte) mode;
        scene.waveType = (byte) type;
        scene.waveTotal = total;
        scene.waveCount = count;
    }

    /**
     * Packs one event word: trigger in bits 28 to 31, condition in 24 to 27, action in 20 to 23,
     * and arguments in the low 20 bits. For example, ev(4, 2, 3, 0x3023) is 0x42303023. A trigger
     * of 8 or more sets the sign bit, so the word is negative.
     */
    private static int ev(int trigger, int condition, int action, int args) {
        return trigger << 28 | condition << 24 | action << 20 | args;
    }

    private static void removeSide(int side, int kind) {
        // Walks backwards so that removing an element does not shift the next one past the index.
        // A kind below zero matches every kind, and pieces without frames are left in place.
        for (int i = scene.entities.size() - 1; i >= 0; i--) {
            Piece p = (Piece) scene.entities.elementAt(i);
            if (p.side == side && (kind < 0 || p.kind == kind) && p.frames != null) {
                scene.entities.removeElementAt(i);
            }
        }
    }

    /** A link's stream that hands over at most three bytes a read. */
    private static InputStream inPieces(byte[] bytes, int length) {
        // Only the first length bytes can be read, which lets a test cut a packet short. The
        // three-byte cap on the bulk read forces the reader to loop over partial reads.
        return new ByteArrayInputStream(bytes, 0, length) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
    }

    @Test
    public void packetFramingBothWays() throws Exception {
        Packet[] sent = {new Packet(GameController.PLAYER_KEY, 2, -1, new byte[]{-3, 0, 42}), new Packet(GameController.READY, 2, 0)};
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (int i = 0; i < sent.length; i++) {
            wire.write(sent[i].toBytes());
        }
        // BluetoothLink reads a length, then type, source, target and payload, however the bytes arrive
        GameController menu = new GameController(phone.canvas);
        final BluetoothLink link = new BluetoothLink(menu);
        final Method read = BluetoothLink.class.getDeclaredMethod("readPackets", new Class[]{DataInputStream.class});
        read.setAccessible(true);
        // Both packets arrive one after the other on the same stream, read in pieces of three
        // bytes.
        read.invoke(link, new Object[]{new DataInputStream(inPieces(wire.toByteArray(), wire.size()))});
        assertEquals(sent.length, menu.receivedPackets.size());
        for (int i = 0; i < sent.length; i++) {
            Packet got = (Packet) menu.receivedPackets.elementAt(i);
            assertEquals(sent[i].getType(), got.getType());
            assertEquals(sent[i].sourceId, got.sourceId);
            assertEquals(sent[i].targetId, got.targetId);
            // The READY packet was built without a payload and is expected to come back with an
            // empty one.
            assertArrayEquals(i == 1 ? new byte[0] : sent[i].getPayload(), got.getPayload());
        }

        // a peer that stops in the middle of a packet does not hold the reader
        final byte[] cut = sent[0].toBytes();
        Thread reader = new Thread() {
            public void run() {
                try {
                    // Two bytes short of a whole packet, so the stream ends inside the payload,
                    // and readPackets must return or throw rather than wait.
                    read.invoke(link, new Object[]{new DataInputStream(inPieces(cut, cut.length - 2))});
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread cannot keep the JVM alive if the read does hang, and join waits at most
        // two seconds.
        reader.setDaemon(true);
        reader.start();
        reader.join(2000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void rosterRoundTrip() throws Exception {
        load(3);
        // The pilot with index 2 and the gun from slot 10 get non-default values, so the round
        // trip has something to lose.
        Player2 pilot = new Player2(scene, 2);
        pilot.spawn(4, 5, phone.canvas.animationData[0], phone.canvas.spriteInfo[0], 0, (short) 0);
        pilot.setAction(7, 1);
        pilot.stats[0] = 17;
        pilot.name = "飞行员";
        pilot.rank = 5;
        pilot.shakeX = 300;
        Piece gun = scene.createUnitFromSlot(10, 5, 6, 7);
        gun.setAction(3, 0);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        pilot.save(out);
        gun.save(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Player2 copy = new Player2(scene, 0);
        copy.load(in);
        // The gun's record begins with its slot as an int and its kind as a byte. The reader takes
        // these off before calling load on a piece of the right class, which here is a Trap.
        assertEquals(gun.slot, in.readInt());
        assertEquals(gun.kind, in.readByte());
        Piece gunCopy = new Trap(scene);
        gunCopy.load(in);
        // No bytes left over means each load read exactly what its save wrote.
        assertEquals(0, in.available());

        assertArrayEquals(pilot.position, copy.position);
        assertArrayEquals(pilot.state, copy.state);
        assertArrayEquals(pilot.stats, copy.stats);
        // The copy was built with index 0, so reading 2 here shows that the index travels in the
        // saved data.
        assertEquals(2, copy.index);
        assertEquals("飞行员", copy.name);
        assertEquals(5, copy.rank);
        assertEquals(300, copy.shakeX);
        assertArrayEquals(gun.position, gunCopy.position);
        assertArrayEquals(gun.state, gunCopy.state);
        assertEquals(1, gunCopy.side);
    }

    @Test
    public void eventConditionsAndActions() throws Exception {
        load(3);
        // Arguments 3 << 12 | 2 << 4 | 3 act as flag group 3, flag 2 and value 3, as the
        // accessFlag calls below show.
        int[] setFlag = {ev(4, 2, 3, 3 << 12 | 2 << 4 | 3)};
        // With trigger 4 and arguments 1, 2 the event does not fire, and with trigger 8 it does
        // not match. Flag 3/2 keeps the 1 it reads after load; only arguments 2, 1 fire the event
        // and write 3.
        assertFalse(scene.runEvents(setFlag, 4, 1, 2, null, null));
        assertFalse(scene.runEvents(setFlag, 8, 2, 2, null, null));
        assertEquals(1, scene.accessFlag(3, 2, 0, false));
        assertTrue(scene.runEvents(setFlag, 4, 2, 1, null, null));
        assertEquals(3, scene.accessFlag(3, 2, 0, false));
        // Condition 8 | 2 accepts the argument order that condition 2 refused: arguments 2, 1
        // leave flag 3/1 reading 1, and arguments 1, 2 set it to 2.
        int[] onFlagZero = {ev(8, 8 | 2, 3, 3 << 12 | 1 << 4 | 2)};
        scene.runEvents(onFlagZero, 8, 2, 1, null, null);
        assertEquals(1, scene.accessFlag(3, 1, 0, false));
        scene.runEvents(onFlagZero, 8, 1, 2, null, null);
        assertEquals(2, scene.accessFlag(3, 1, 0, false));

        int entities = scene.entities.size();
        // Four trigger-1 actions run in one list: action 4 sets the wave objective, 10 sets two
        // counters, 12 spawns a unit and 14 writes a tile. The wave fields 1, 3 and 18 come out as
        // mode 1, type 2 and total 17, so type and total are stored one lower.
        scene.runEvents(new int[]{
                ev(1, 0, 4, 1 << 17 | 3 << 9 | 18),
                ev(1, 0, 10, 40 << 6 | 3),
                ev(1, 0, 12, 9 << 15 | 3 << 12 | 9 << 6 | 7),
                ev(1, 0, 14, 4 << 15 | 6 << 10 | 0 << 7 | 43)}, 1, 1, 1, null, null);
        assertEquals(1, scene.waveMode);
        assertEquals(2, scene.waveType);
        assertEquals(17, scene.waveTotal);
        assertEquals(40, scene.counters[2]);
        assertEquals(3, scene.counters[3]);
        assertEquals(entities + 1, scene.entities.size());
        Piece soldier = (Piece) scene.entities.lastElement();
        assertTrue(soldier instanceof Warrior);
        assertEquals(0, soldier.side);
        // Action 14's fields 4, 6, layer 0 and value 43 become tile value 43 at (4, 6) on layer 0.
        assertEquals(43, scene.getTileValue(4, 6, 0));

        // Action 13 copies its two fields, 5 and 7, into the hero's state[0] and state[1].
        scene.runEvents(new int[]{ev(1, 0, 13, 5 << 10 | 7 << 4)}, 1, 1, 1, null, null);
        assertEquals(5, scene.hero.state[0]);
        assertEquals(7, scene.hero.state[1]);

        soldier.state[8] = 2;
        // Action 8 with fields 3, 2 and 2 writes flag 3/2 as 2. It also sets state[7] to -1 on the
        // soldier whose state[8] was set to 2.
        scene.runEvents(new int[]{ev(4, 0, 8, 3 << 10 | 2 << 5 | 2)}, 4, 1, 1, null, null);
        assertEquals(2, scene.accessFlag(3, 2, 0, false));
        assertEquals(-1, soldier.state[7]);
    }

    @Test
    public void waveOutcomesForEachMode() throws Exception {
        load(3);
        // Mode 0 with type 7: one of two counted gives -1, and two of two gives 0. Type 5 with
        // total -1 gives -1 while side-1 pieces remain.
        objective(0, 7, 2, 1);
        assertEquals(-1, waveState());
        objective(0, 7, 2, 2);
        assertEquals(0, waveState());
        objective(0, 5, -1, 0);
        assertEquals(-1, waveState());

        // Mode 2 with type 3 reads 1 here, -1 once a slot-9 unit is added, and 0 after every
        // side-1 piece with frames is removed.
        objective(2, 3, 0, 0);
        assertEquals(1, waveState());
        scene.entities.addElement(scene.createUnitFromSlot(9, 3, 2, 2));
        assertEquals(-1, waveState());
        removeSide(1, -1);
        assertEquals(0, waveState());
        // The same type 5 objective that gave -1 above now gives 0, with side 1 gone.
        objective(0, 5, -1, 0);
        assertEquals(0, waveState());

        load(8);
        // On level 8 in mode 1, types 2, 0 and 1 each give -1 at a low count. At a count of 99,
        // type 2 gives 1 and types 0 and 1 give 0.
        objective(1, 2, 1, 0);
        assertEquals(-1, waveState());
        objective(1, 2, 1, 99);
        assertEquals(1, waveState());
        int entities = scene.entities.size();
        objective(1, 0, 1, 49);
        assertEquals(-1, waveState());
        // The type 0 check at count 49 also appends a piece of kind 7 right after the entities
        // that were already there.
        assertEquals(7, ((Piece) scene.entities.elementAt(entities)).kind);
        objective(1, 0, 1, 99);
        assertEquals(0, waveState());
        objective(1, 1, 1, 0);
        assertEquals(-1, waveState());
        objective(1, 1, 1, 99);
        assertEquals(0, waveState());
        // With no units left, mode 1 with type 1 gives 1 even at count 0.
        scene.units.removeAllElements();
        objective(1, 1, 1, 0);
        assertEquals(1, waveState());
    }

    @Test
    public void statusBytesAndFlags() throws Exception {
        load(4);
        // statusByte(index, value, write) only reads when write is false. Writing bytes 3 and 1
        // must not disturb byte 0, and byte 2 reads the loaded level, 4.
        int status = scene.statusByte(0, 0, false);
        scene.statusByte(3, 200, true);
        scene.statusByte(1, 9, true);
        // 200 reads back as 200, not as the signed byte -56.
        assertEquals(200, scene.statusByte(3, 0, false));
        assertEquals(9, scene.statusByte(1, 0, false));
        assertEquals(status, scene.statusByte(0, 0, false));
        assertEquals(4, scene.statusByte(2, 0, false));

        // Group 13 and flag 99 are both answered with 7 on level 4.
        assertEquals(7, scene.accessFlag(13, 0, 0, false));
        assertEquals(7, scene.accessFlag(4, 99, 0, false));
        scene.accessFlag(4, 2, 5, true);
        // On level 4, group -1 reads the flag written under group 4, here 5.
        assertEquals(5, scene.accessFlag(-1, 2, 0, false));
    }

    @Test
    public void gridMathsAgree() throws Exception {
        load(8);
        int[][] cells = {{0, 0}, {27, 29}, {13, 4}, {2, 17}};
        for (int i = 0; i < cells.length; i++) {
            // tileToPixel followed by pixelToTile with true must give back the cell, and with
            // false must return the pixel unchanged, for each listed cell of the level 8 map.
            short[] px = scene.tileToPixel(cells[i][0], cells[i][1], new short[2]);
            assertArrayEquals(new short[]{(short) cells[i][0], (short) cells[i][1]}, scene.pixelToTile(px[0], px[1], new short[2], true));
            assertArrayEquals(px, scene.pixelToTile(px[0], px[1], new short[2], false));
        }
    }

    @Test
    public void directionToFollowsTheHeadingTable() throws Exception {
        load(3);
        Piece from = new Piece(scene, 0, 0);
        Piece to = new Piece(scene, 0, 0);
        from.position[0] = 200;
        from.position[1] = 200;
        // Screen y grows downward, so dy -60 points north: east, north, west and south give
        // headings 0, 4, 8 and 12 of 16.
        int[][] cardinal = {{60, 0, 0}, {0, -60, 4}, {-60, 0, 8}, {0, 60, 12}};
        for (int i = 0; i < cardinal.length; i++) {
            to.position[0] = (short) (200 + cardinal[i][0]);
            to.position[1] = (short) (200 + cardinal[i][1]);
            assertEquals(cardinal[i][2], from.directionTo(to));
        }
        // targets on a diagonal or on a slope of one half or two
        int[][] exact = {{60, -60}, {-60, -60}, {-60, 60}, {60, 60}, {40, -20}, {-40, -20}, {-40, 20}, {40, 20},
                {20, -40}, {-20, -40}, {-20, 40}, {20, 40}};
        for (int h = 0; h < 16 + exact.length; h++) {
            // For the 16 table headings, the target lies 37 steps along that heading plus a (5, 1)
            // offset, so it is near the exact direction but not on it. The remaining cases use
            // exact diagonals and slopes of one half and two.
            int dx = h < 16 ? 37 * scene.headingSteps[h][0] + 5 : exact[h - 16][0];
            int dy = h < 16 ? 37 * scene.headingSteps[h][1] + 1 : exact[h - 16][1];
            to.position[0] = (short) (200 + dx);
            to.position[1] = (short) (200 + dy);
            byte[] step = scene.headingSteps[from.directionTo(to)];
            // The cosine between the chosen heading's step and the target vector must exceed 0.9,
            // about 25.8 degrees. With 16 headings 22.5 degrees apart, the nearest heading is
            // always within 11.25 degrees.
            double cos = (step[0] * dx + step[1] * dy) / Math.sqrt((step[0] * step[0] + step[1] * step[1]) * (double) (dx * dx + dy * dy));
            assertTrue("heading " + h, cos > 0.9);
        }
    }

    @Test
    public void lineOfFire() throws Exception {
        load(3);
        GameCanvas canvas = phone.canvas;
        // From (100, 100) with 16 by 16 boxes, heading 0 hits a target 60 px east, and heading 2
        // hits one 40 px right and 40 px up. A target behind, 20 px off the line, or 200 px away
        // is missed.
        assertTrue(canvas.onLineOfFire(0, 100, 100, 160, 100, 16, 16));
        assertTrue(canvas.onLineOfFire(2, 100, 100, 140, 60, 16, 16));
        assertFalse(canvas.onLineOfFire(0, 100, 100, 40, 100, 16, 16));
        assertFalse(canvas.onLineOfFire(0, 100, 100, 160, 120, 16, 16));
        assertFalse(canvas.onLineOfFire(0, 100, 100, 300, 100, 16, 16));
    }

    @Test
    public void playerNamesAreUniqueAndLinesLeave() throws Exception {
        load(3);
        GameController menu = new GameController(phone.canvas);
        scene.players.removeAllElements();
        Class[] types = {int.class, String.class};
        for (int i = 0; i < 3; i++) {
            // Adding the same name three times gives the suffixes (1) and (2) after the first.
            // statusLines keeps its entry at index 0 above the names.
            call(menu, "addPlayer", types, new Object[]{i, "红"});
        }
        assertArrayEquals(new String[]{"开始游戏", "红", "红(1)", "红(2)"}, menu.statusLines);
        assertEquals("红(2)", ((Player2) scene.players.elementAt(2)).name);
        call(menu, "removeStatusLine", new Class[]{int.class}, new Object[]{2});
        assertArrayEquals(new String[]{"开始游戏", "红", "红(2)"}, menu.statusLines);
        call(menu, "removeStatusLine", new Class[]{int.class}, new Object[]{2});
        assertArrayEquals(new String[]{"开始游戏", "红"}, menu.statusLines);
    }

    @Test
    public void recordStoreSavesAndLoads() throws Exception {
        // With all four record ids at -1 no save exists, so loadProgress must fail.
        scene.recordIds = new int[]{-1, -1, -1, -1};
        load(5);
        assertFalse(scene.loadProgress(false, 0));
        load(5);
        // After saving slot 0 and storing the ids, the ids are cleared and reloaded from the
        // store, so loadProgress can only succeed through the stored ids.
        call(scene, "saveProgress", new Class[]{int.class}, new Object[]{0});
        scene.saveRecordIds();
        scene.recordIds = new int[]{-1, -1, -1, -1};
        scene.level = 0;
        scene.loadRecordIds();
        assertTrue(scene.loadProgress(false, 0));
        assertEquals(5, scene.level);
        assertEquals(5, scene.statusByte(2, 0, false));

        // a saved game whose record is gone: the save fails
        scene.recordIds[0] = 99;
        // invoke boxes the boolean result, hence the comparison with Boolean.FALSE.
        assertEquals(Boolean.FALSE, call(scene, "saveProgress", new Class[]{int.class}, new Object[]{0}));
    }

    @Test
    public void screenShakeEndsWhereItBegan() throws Exception {
        load(3);
        // With one tick of shake left, painting must undo any translation it applied, leaving the
        // Graphics origin at 0, 0.
        scene.busy = false;
        scene.shakeTimer = 1;
        Graphics g = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
        scene.paint(g);
        assertEquals(0, g.getTranslateX());
        assertEquals(0, g.getTranslateY());
    }

    @Test
    public void planeHeadingEastRunsItsComingIntoViewEvents() throws Exception {
        load(3);
        // Flag 3/2 is zeroed first, so that reading 2 afterwards can only come from the trigger-5
        // event placed in eventTable[1].
        scene.accessFlag(3, 2, 0, true);
        scene.eventTable[1] = new int[]{ev(5, 0, 3, 3 << 12 | 2 << 4 | 2)};
        Piece plane = scene.createUnitFromSlot(2, 1, 10, 10);
        plane.state[8] = 1;
        plane.setAction(0, 0);
        assertEquals(0, plane.state[7]);
        // A rectangle far larger than the map puts the plane in view, and coming into view runs
        // the trigger-5 event.
        assertTrue(plane.updateVisible(new short[]{-30000, -30000, 30000, 30000}));
        assertEquals(2, scene.accessFlag(3, 2, 0, false));
    }

    @Test
    public void hitsOnGroundPiecesWithoutFrames() throws Exception {
        load(3);
        // Pieces built directly have no frames loaded. 5 damage must leave the Interceptor at 15
        // health and report it not destroyed, and the same must hold for a Mine.
        Interceptor gun = new Interceptor(scene);
        assertFalse(gun.takeDamage(5));
        assertEquals(15, gun.health);
        assertFalse(new Mine(scene).takeDamage(5));
    }

    @Test
    public void bombersThatGetThroughFailLevelTwo() throws Exception {
        load(2);
        for (int i = 1; i <= 5; i++) {
            // Each bomber starts 51 px past camera[9], and a single update removes it and takes 22
            // from delay: 78, 56, 34, 12, then -10 after the fifth.
            Piece bomber = scene.createUnitFromSlot(12, 7, 5, 0);
            bomber.position[1] = (short) (scene.camera[9] + 51);
            scene.entities.addElement(bomber);
            bomber.update(-1, 0);
            assertFalse(scene.entities.contains(bomber));
            assertEquals(100 - 22 * i, scene.delay);
        }
        // From here on the answering thread replies -7 to the dialog that the next updateTurn
        // raises.
        answerKey = -7;
        assertTrue(scene.updateTurn(0));
    }

    @Test
    public void bomberDestroysTheAirfieldOfLevelSix() throws Exception {
        load(6);
        // The hero in action 4 over the area at (180, 396) gets state[5] 6 while the airfield
        // stands.
        scene.hero.setAction(4, 0);
        scene.triggerAreaEvent(180, 396, 8, 8, scene.hero);
        assertEquals(6, scene.hero.state[5]);

        scene.hero.resetStats();
        scene.hero.commands.removeAllElements();
        scene.hero.setAction(4, 0);
        // A bomber from slot 12, updated once, sets flag 6/1 to 2; after that the same area no
        // longer changes state[5].
        Piece bomber = scene.createUnitFromSlot(12, 7, 7, 16);
        scene.entities.addElement(bomber);
        bomber.update(-1, 0);
        assertEquals(2, scene.accessFlag(6, 1, 0, false));
        scene.triggerAreaEvent(180, 396, 8, 8, scene.hero);
        assertEquals(0, scene.hero.state[5]);
    }

    @Test
    public void escortReachingTheBottomWinsLevelSeven() throws Exception {
        load(7);
        assertEquals(0, scene.hero.stats[3]);
        Piece soldier = null;
        // Keeps the last side-0 piece of kind 3; the test expects the level to contain one.
        for (int i = 0; i < scene.entities.size(); i++) {
            Piece p = (Piece) scene.entities.elementAt(i);
            if (p.kind == 3 && p.side == 0) {
                soldier = p;
            }
        }
        // One pixel past camera[9]. After two updates the level must be 8, and status byte 2 must
        // follow it.
        soldier.position[1] = (short) (scene.camera[9] + 1);
        soldier.update(-1, 0);
        soldier.update(-1, 0);
        assertEquals(8, scene.level);
        assertEquals(8, scene.statusByte(2, 0, false));
    }

    @Test
    public void cratersStayInertInLevelThree() throws Exception {
        load(4);
        // On level 4 a TimedPickup keeps the x it was given and has state[7] 1. On level 3 it has
        // state[7] 0 and its x is moved.
        TimedPickup crater = new TimedPickup(scene, (short) 100, (short) 30);
        assertEquals(1, crater.state[7]);
        assertEquals(100, crater.position[0]);
        load(3);
        crater = new TimedPickup(scene, (short) 100, (short) 30);
        assertEquals(0, crater.state[7]);
        assertNotEquals(100, crater.position[0]);
    }

    @Test
    public void heroShotDownInATurnStaysDownAndFailsTheLevel() throws Exception {
        load(3);
        // Runs turns with 52, the MIDP code of the 4 key, until the hero's state[10] changes, at
        // most 10 times; it must reach 2.
        for (int i = 0; i < 10 && scene.hero.state[10] == 0; i++) {
            scene.updateTurn(52);
        }
        assertEquals(2, scene.hero.state[10]);
        // Damage equal to the hero's full health, taken from stats[0], destroys it.
        assertTrue(scene.hero.takeDamage(scene.hero.stats[0]));
        answerKey = -7;
        boolean failed = false;
        // Over up to 40 turns, each turn must keep the hero's state[5] at 3 until one reports
        // failure.
        for (int i = 0; i < 40 && !failed; i++) {
            failed = scene.updateTurn(0);
            assertEquals(3, scene.hero.state[5]);
        }
        assertTrue(failed);
    }
}
