/*
 * Runs one level of a tile-based game: it keeps the packed tile grid, the pieces and players
 * standing on it, the camera, and the event script that drives each level. loadLevel asks the
 * canvas for a scene, builds pieces from the tile bits and snapshots state through backupState.
 * updateTurn is the per-tick step that runs status events, players, pieces, wave goals and timers,
 * and paint draws tiles, map-anchored units, the three draw lists and the HUD from the same camera
 * and layout arrays. runEvents decodes packed int entries into actions such as messages, level
 * changes, spawns and tile edits, while save slots and their record ids live in an RMS record
 * store. Several helpers write their result into camera[0..1] as scratch, so callers must read
 * those values before the next such call.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameBoard {

    /**
     * Flipped between 0 and 1 by advanceTurn; in a session updateTurn also uses it as the index
     * into players of the player whose rank goes up.
     */
    byte phase;                  // 回合状态
    /**
     * Set while a level or save is loading; paint draws nothing while it is true, and the next
     * updateTurn clears it.
     */
    boolean busy;                       // 窗口状态
    /**
     * When true at the start of updateTurn, the failure prompt runs instead of a tick. It starts
     * true, so no tick runs until resetGame, a successful loadProgress, reloadLevel or
     * restartMission clears it.
     */
    private boolean missionFailed;              // 本关失败标志
    /**
     * When set, the next updateTurn calls advanceLevel once and then clears it again.
     */
    boolean pendingReward;
    /**
     * Redraw bits: centerCamera sets bit 0, the status-1 path in updateTurn sets bits 0 and 1,
     * full redraws write 127, and paint resets it to 0 after a frame.
     */
    protected byte dirtyFlags;                        // 屏幕重绘标志
    byte delay;
    /**
     * Per-row copy of tiles; loadLevel allocates it to the map size and backupState refills it.
     */
    protected int[][] tileBackup;              // 地图备份
    /**
     * Copy of all twelve camera values, refreshed by backupState.
     */
    protected short[] cameraBackup;             // 视角 备份
    public short cursorX;
    public short cursorY;

    /**
     * Pieces anchored to map cells. loadLevel writes each unit's index plus one into tile layer 1
     * of its cell, and paintSprites and findSpriteAt read that field back to find the unit, so the
     * order of this vector has to match the tile values.
     */
    protected Vector units;

    protected short[] extraShorts;
    protected GameCanvas canvas;
    /**
     * Draw lists rebuilt by backupState through addSprite. paint draws foreground, then
     * middleground, then background, so pieces in later lists are painted over earlier ones.
     */
    protected Vector foreground;
    protected Vector middleground;
    protected Vector background;
    /**
     * Set by loadLevel to the TargetArrow whose sprite info has bits 10-15 equal to 1; on level 0
     * it starts disabled, and trigger row 4 in checkTrigger enables it.
     */
    TargetArrow goalArrow;

    /**
     * Width and height of one map cell in world units, used by collision and edge tests; loadLevel
     * derives it from layout[10] according to the layout kind.
     */
    protected byte[] tileSize;                           // 地图贴图信息
    /**
     * Scene layout bytes as this class reads them: [0] grid kind (below 2 gives rectangular
     * culling, 5 shifts even rows by half a cell), [1] to [5] the bit shift of tile layers 0 to 4,
     * [6] to [9] the pixel steps per column and per row, and [10], [11] the cell width and height
     * in pixels.
     */
    protected byte[] layout;
    /**
     * Two shorts per tile image code: for code c, entry 2c-2 is the image handed to drawSprite and
     * entry 2c-1 is a collision code (0 open, 15 solid, otherwise bits 0-3 block single
     * quadrants).
     */
    protected short[] tileImages;                         // 每个贴图信息

    /**
     * Rows at the top of the map that the camera keeps hidden; loadLevel sets 17 on offline level
     * 0, trigger row 4 drops it to 0, and both centerCamera and edgeDirection honour it.
     */
    int topMargin;
    /**
     * Direction index 0-3 mapped to a column and row step; offsetPosition scales the chosen pair
     * by a distance.
     */
    static byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * counters[2] is the live countdown, counters[3] the repeats left and counters[4] the reload
     * value for each repeat.
     */
    protected int[] counters;                          // 0: 帧计数 1: 状态字节 2-4: 倒计时
    private int[] flagBits;
    /**
     * Event lists per slot, with slot 0 holding the level-wide list; a piece selects its list
     * through state[8], and missionState keeps one flag byte per slot plus one more.
     */
    protected int[][] eventTable;
    /**
     * Each int packs several layers, each read with tileMasks[layer] after a right shift by
     * layout[layer+1].
     */
    protected int[][] tiles;                           // 地图背景图
    /**
     * Mask per tile layer; a zero mask marks a layer the scene does not use, and then getTileValue
     * returns 0 and setTileValue returns false.
     */
    protected int[] tileMasks;                          // 用于按位提取字节信息
    /**
     * A null row means that level has never been loaded; accessFlag reports this with the value 7.
     */
    private byte[][] missionState;                           // 全部事件 slot为事件集index 0为全局
    /**
     * Map codes to sprite types: a code c found in tile layer 1 or 2 uses spriteTypes[0][c-1] or
     * spriteTypes[1][c-1], and spriteTypes[1][0] is the hero's type.
     */
    protected byte[][] spriteTypes;
    /**
     * Screen rectangle as left, top, right, bottom, starting as the whole screen; tile culling and
     * camera clamping are done against it.
     */
    private short[] viewport;                          // 视图窗口
    /**
     * Camera values: [0],[1] scratch pixel output of tileToPixel, pixelToTile and offsetPosition;
     * [2] to [5] visible first column, first row, end column and end row (ends exclusive); [6],[7]
     * the pixel offset of the map on screen; [8],[9] the map extent that offsets are clamped to;
     * [10],[11] the map's column and row counts.
     */
    protected short[] camera;                          // 相机参数位置
    /**
     * Pieces not tied to a tile slot: layer-2 map pieces, pieces spawned by events and wave
     * spawns.
     */
    protected Vector entities;
    /**
     * The locally controlled player; it exists from construction and selectPlayer can swap it for
     * another entry in players.
     */
    protected Player2 hero;

    /**
     * Copy of the hero's pixel position, refreshed on every playing tick.
     */
    short[] savedPos;

    /**
     * All Player2 instances. resetGame and loadProgress leave only the hero at index 0, and
     * updatePlayers steps the others from index 1 on.
     */
    protected Vector players;
    private Random random;                               // 随机数生成
    /**
     * Wave goal set by event action 4. In mode 0 waveCount counts matching pieces until it reaches
     * waveTotal, and a negative total means all matching enemies must be gone; in mode 1 waveCount
     * counts ticks and waveTotal is compared with waveCount/100; mode 2 is won once no side-1
     * entity is alive.
     */
    int waveTotal;
    int waveCount;
    byte waveType;
    byte waveMode;
    /**
     * RMS record id per save slot, -1 meaning the slot was never written; the whole array is
     * stored as record 1 by saveRecordIds.
     */
    int[] recordIds;
    /**
     * Sixteen pairs of bytes read from table 0 at construction.
     */
    byte[][] headingSteps;
    byte level;                          // 当前关
    /**
     * Spawn cell and facing of the current level, written into saves and used again by
     * reloadLevel.
     */
    public int savedFacing;
    public int savedCol;
    public int savedRow;
    /**
     * runEvents receives messages[slot] as the text list for the events of that slot, with
     * messages[0] serving level-wide events and hints.
     */
    protected String[][] messages;                   // 全局字符串集
    /**
     * Name of the record store that every save and load method opens.
     */
    private String storeName;
    /**
     * Tutorial rows of {input type, done flag, message number, level}, read by showHint and
     * checkTrigger and re-armed per level.
     */
    int[][] triggers;
    /**
     * Wrapped hint text drawn at the top left; while it is non-null the wave HUD is hidden.
     */
    String[] hintLines;
    byte messageTimer;                     // 消息显示
    /**
     * Frames of screen shake left; startShake sets 4 and paint counts it down.
     */
    byte shakeTimer;
    public Vector hitFlashes;

    /**
     * Sets the default state, loads sprite set 9 into hitFlashes and creates the hero as player
     * index 0, which resetGame or loadProgress later add to players. The states argument sets how
     * many levels get a slot in missionState; restartMission uses slot 12 plus playerId, so
     * session play needs more than 13.
     */
    public GameBoard(GameCanvas canvas, int states) {
        hitFlashes = new Vector();
        storeName = "T-Wing2";
        tileSize = new byte[]{24, 24};
        // All seven low bits set, so the first frame redraws everything.
        dirtyFlags = (byte) 127;
        missionFailed = true;
        flagBits = new int[32];
        counters = new int[5];
        random = new Random();
        busy = true;
        level = 0;
        recordIds = new int[]{-1, -1, -1, -1};
        headingSteps = new byte[16][2];
        messageTimer = 0;
        triggers = new int[][]{{11, 0, 1, 0}, {12, 0, 2, 0}, {13, 0, 3, 0}, {14, 0, 4, 0}, {6, 0, 5, 0}, {15, 0, 1, 1}, {5, 0, 2, 1}};
        savedPos = new short[2];
        this.canvas = canvas;
        this.camera = new short[12];
        this.cameraBackup = new short[12];
        this.spriteTypes = new byte[2][];
        this.viewport = new short[4];
        this.viewport[0] = 0;
        this.viewport[1] = 0;
        this.viewport[2] = GameCanvas.screenWidth;
        this.viewport[3] = GameCanvas.screenHeight;
        this.missionState = new byte[states][];
        this.canvas.loadSpriteSet(9, this.hitFlashes, false);
        this.entities = new Vector();
        this.units = new Vector();
        this.background = new Vector();
        this.middleground = new Vector();
        this.foreground = new Vector();
        this.players = new Vector();
        this.hero = new Player2(this, 0);
        // Seeds from the clock so random spawns differ between runs.
        this.random.setSeed(System.currentTimeMillis());
        Vector items = new Vector();
        this.canvas.loadTable(0, items);

        // Fills headingSteps row by row from the loaded table, narrowing each field to a byte.
        for (int i = 0; i < this.headingSteps.length; ++i) {
            for (int j = 0; j < this.headingSteps[i].length; ++j) {
                this.headingSteps[i][j] = (byte) GameCanvas.readField(items, i, j, 0, null, false);
            }
        }

    }

    /**
     * The new player gets a session index and name but does not replace the hero; backupState
     * draws it with the rest.
     */
    public final void addPlayer(int index, String name) {
        Player2 player = new Player2(this, index);
        player.name = name;
        this.players.addElement(player);
    }

    /**
     * Drops every kind-5 unit from units, flips phase between 0 and 1 and then calls resetBoard.
     */
    private void advanceTurn() {
        Piece unit;
        // Walking from the end keeps the positions of the elements not yet visited fixed while
        // others are removed.
        for (int i = this.units.size() - 1; i >= 0; --i) {
            if ((unit = (Piece) this.units.elementAt(i)).kind == 5) {
                this.units.removeElementAt(i);
            }
        }
        this.phase = (byte) ((this.phase + 1) % 2);
        this.resetBoard();
    }

    /**
     * Only on levels 0 and 1, wraps the message of the first still-pending trigger row of this
     * level to the screen width less 18 pixels. The message number is 1-based here, so row {11, 0,
     * 1, 0} on level 0 shows messages[0][0].
     */
    private void showHint() {
        if (this.level <= 1) {
            for (int i = 0; i < this.triggers.length; ++i) {
                if (this.level == this.triggers[i][3] && this.triggers[i][1] == 0) {
                    this.hintLines = this.canvas.wrapLines(this.messages[0][this.triggers[i][2] - 1], GameCanvas.screenWidth - 18);
                    break;
                }
            }
        }

    }

    /**
     * Builds a piece of the class picked by type (types 2, 4 and unknown values keep a plain
     * Piece), spawns it at the column and row with the animation and info of sprite slot, and sets
     * action 0. A bad slot only prints a line and leaves typeInfo at 0.
     */
    final Piece createUnit(int slot, int type, int col, int row) {
        Piece unit = new Piece(this, 0, 0);
        int typeInfo = 0;

        try {
            typeInfo = this.canvas.spriteInfo[slot];
        } catch (Exception e) {
            System.out.println("new" + slot);
        }

        switch (type) {
            case 1:
                unit = new Cat(this, slot);
                break;
            case 2:
            case 4:
            default:
                break;
            case 3:
                unit = new Warrior(this);
                break;
            case 5:
                unit = new Trap(this);
                break;
            case 6:
                unit = new Mine(this);
                break;
            case 7:
                unit = new Bomber(this);
                break;
            case 8:
                unit = new TargetArrow(this);
        }

        unit.spawn(col, row, this.canvas.animationData[slot], typeInfo, -1, (short) slot);
        unit.setAction(0, 0);
        return unit;
    }

    /**
     * Turns a 1-based layer code into a sprite type through spriteTypes[1] before calling
     * createUnit; for example slot 18 reads spriteTypes[1][17]. A failed lookup prints a line and
     * falls back to type 0.
     */
    final Piece createUnitFromSlot(int slot, int type, int col, int row) {
        byte spriteType = 0;

        try {
            spriteType = this.spriteTypes[1][slot - 1];
        } catch (Exception e) {
            System.out.println("old" + slot);
        }

        return this.createUnit(spriteType, type, col, row);
    }

    /**
     * Key 0 releases the input of the matching player, any other key sets it; only the first
     * player with that index is changed.
     */
    public final void applyPlayerAction(int playerId, int key) {
        Player2 player;
        for (int i = 0; i < this.players.size(); ++i) {
            if ((player = (Player2) this.players.elementAt(i)).index == playerId) {
                if (key == 0) {
                    player.releaseKey();
                } else {
                    player.setInput(key);
                }
                break;
            }
        }

    }

    /**
     * Draws a whole frame: tiles, map units, the three draw lists, the stat HUD, hints, ranks or
     * wave counters and the session countdown. Nothing is drawn while busy.
     */
    final void paint(Graphics g) {
        if (!this.busy) {
            // The sign of offsetX is taken before shakeTimer is decremented, so the offset
            // alternates: with shakeTimer 4 the frame shifts by (-4,-4), with 3 by (4,4). The
            // matching translate further down undoes it before the session countdown.
            int offsetX = this.shakeTimer % 2 == 0 ? 1 : -1;
            boolean shaking = this.shakeTimer > 0;
            if (shaking) {
                --this.shakeTimer;
                g.translate(-4 * offsetX, -4 * offsetX);
            }

            this.paintTiles(g);
            this.paintSprites(g);

            int i;
            for (i = 0; i < this.foreground.size(); ++i) {
                ((Piece) this.foreground.elementAt(i)).draw(g, this.viewport);
            }

            for (i = 0; i < this.middleground.size(); ++i) {
                ((Piece) this.middleground.elementAt(i)).draw(g, this.viewport);
            }

            for (i = 0; i < this.background.size(); ++i) {
                ((Piece) this.background.elementAt(i)).draw(g, this.viewport);
            }

            String txt;
            // Slots 4 to 7 of vector sprite set 2 are the HUD frames, and getVectorBounds gives
            // the text anchor for stat slot minus 4. Stat 1 blinks below 20 by being skipped on
            // frames where counters[0] % 3 is 1.
            for (int slot = 4; slot < 8; ++slot) {
                this.canvas.drawVectorSprite(g, this.canvas.sprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, slot);
                short[] txf = new short[4];
                this.canvas.getVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.canvas.sprites, 2, txf, slot - 4);
                if (slot != 5 || this.counters[0] % 3 != 1 || this.hero.stats[1] >= 20) {
                    this.canvas.drawNumber(g, txf[0], txf[1], this.hero.stats[slot - 4] + "");
                }
            }

            // Drawn in white, anchor 20 (TOP | LEFT), one lineHeight per line starting at y 12.
            if (this.hintLines != null) {
                g.setColor(16777215);

                for (i = 0; i < this.hintLines.length; ++i) {
                    g.drawString(this.hintLines[i], 9, 12 + this.canvas.lineHeight * i, 20);
                }

                // The timer only clears hints after level 1; tutorial hints on levels 0 and 1 stay
                // until checkTrigger removes them.
                if (this.messageTimer > 0 && this.level > 1) {
                    --this.messageTimer;
                    if (this.messageTimer <= 0) {
                        this.hintLines = null;
                    }
                }
            }

            // In a session at status 4 the player ranks are joined with ':' and the last colon is
            // cut off, so ranks 2 and 1 give "2:1", centred at the top.
            if (this.hasSession() && this.statusByte(0, 0, false) == 4) {
                txt = "";

                for (int playerIdx = 0; playerIdx < this.players.size(); ++playerIdx) {
                    Player2 player = (Player2) this.players.elementAt(playerIdx);
                    txt = txt + player.rank + ":";
                }

                txt = txt.substring(0, txt.length() - 1);
                g.setColor(16777215);
                g.drawString(txt, GameCanvas.screenWidth >> 1, 10, 17);
            }

            // With no hint shown, mode 0 with a positive total shows "count/total" right-aligned
            // (anchor 24, TOP | RIGHT) with icon 8, or icon 9 for wave type 7, just left of the
            // text.
            if (this.hintLines == null) {
                if (this.waveMode == 0) {
                    if (this.waveTotal > 0) {
                        txt = this.waveCount + "/" + this.waveTotal;
                        i = 8;
                        if (this.waveType == 7) {
                            i = 9;
                        }

                        int yOffset = this.canvas.font.getHeight() / 2 + 3;
                        g.setColor(16777215);
                        this.canvas.drawVectorSprite(g, this.canvas.sprites, GameCanvas.screenWidth - 5 - this.canvas.font.charsWidth(txt.toCharArray(), 0, txt.length()), yOffset, 2, i);
                        g.drawString(txt, GameCanvas.screenWidth - 5, 3, 24);
                    }
                } else if (this.waveMode == 1 && this.waveType != 1) {
                    // Time counts at 20 ticks per second: 2500 ticks gives 2500/20 = 125 seconds,
                    // drawn as 2'5".
                    int time = this.counters[2];
                    if (this.waveMode == 1) {
                        time = this.waveCount;
                    }

                    g.setColor(16777215);
                    int min = time / 20 / 60;
                    int sec = time / 20 % 60;
                    g.drawString(min + "'" + sec + "\"", GameCanvas.screenWidth - 5, 10, 24);
                }
            }

            if (shaking) {
                g.translate(4 * offsetX, 4 * offsetX);
            }

            // The session countdown is drawn at the screen centre as menu.timer divided by 10.
            if (this.hasSession() && this.canvas.menu.timer > 0) {
                g.drawString(this.canvas.menu.timer / 10 + "", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
            }

            // A finished frame clears every redraw bit.
            this.dirtyFlags = 0;
        }
    }

    /**
     * Draws the units stored in tile layer 1 in the same cell order as paintTiles. Each row starts
     * at the pixel of the last visible column and moves one column left per step; for layout kinds
     * 2 and above, cells whose half-cell box lies outside the viewport are skipped.
     */
    private void paintSprites(Graphics g) {
        if (this.tiles != null) {
            // Writes the start pixel into camera[0..1], which is read right after and reused as
            // scratch elsewhere.
            this.tileToPixel(this.camera[4] - 1, this.camera[3], this.camera);
            int xa = this.camera[0] + this.camera[6];
            int ya = this.camera[1] + this.camera[7];
            int adW = this.layout[10] >> 1;
            int adH = this.layout[11] >> 1;

            for (int row = this.camera[3]; row < this.camera[5]; ++row) {
                int unitX = xa;
                int unitY = ya;
                // Kind 5 offsets even rows by half a cell width, matching the extra shift in
                // tileToPixel.
                if (this.layout[0] == 5 && row % 2 == 0) {
                    unitX += this.layout[10] >> 1;
                }

                // One column to the left moves x by -layout[6] and y by +layout[7], the inverse of
                // the column terms in tileToPixel; a row step then adds layout[9] and layout[8].
                for (int unitIdx = this.camera[4] - 1; unitIdx >= this.camera[2]; --unitIdx) {
                    if (this.layout[0] < 2 || unitX + adW > this.viewport[0] && unitY + adH > this.viewport[1] && unitX - adW < this.viewport[2] && unitY - adH < this.viewport[3]) {
                        int info = this.tiles[row][unitIdx] >> this.layout[2] & this.tileMasks[1];
                        // Tile value v means units[v-1]; a value of 0, or one beyond the list,
                        // draws nothing.
                        if (info > 0 && info - 1 < this.units.size()) {
                            Piece unit = (Piece) this.units.elementAt(info - 1);
                            unit.visible = true;
                            unit.draw(g, this.viewport);
                        }
                    }

                    unitX -= this.layout[6];
                    unitY += this.layout[7];
                }

                xa += this.layout[9];
                ya += this.layout[8];
            }
        }
    }

    /**
     * Clears the viewport to black, then walks the visible cells like paintSprites and draws each
     * cell's tile image. For image code 3 the index is 6, so tileImages[4] is drawn.
     */
    private void paintTiles(Graphics g) {
        g.setColor(0);
        g.fillRect(this.viewport[0], this.viewport[1], this.viewport[2] - this.viewport[0], this.viewport[3] - this.viewport[1]);
        if (this.tiles != null) {
            this.tileToPixel(this.camera[4] - 1, this.camera[3], this.camera);
            int xa = this.camera[0] + this.camera[6];
            int ya = this.camera[1] + this.camera[7];
            int adW = this.layout[10] >> 1;
            int adH = this.layout[11] >> 1;

            for (int row = this.camera[3]; row < this.camera[5]; ++row) {
                int x = xa;
                int y = ya;
                if (this.layout[0] == 5 && row % 2 == 0) {
                    x += this.layout[10] >> 1;
                }

                for (int col = this.camera[4] - 1; col >= this.camera[2]; --col) {
                    if (this.layout[0] < 2 || x + adW > this.viewport[0] && y + adH > this.viewport[1] && x - adW < this.viewport[2] && y - adH < this.viewport[3]) {
                        int idx = 0;
                        try {
                            idx = (this.tiles[row][col] >> this.layout[1] & this.tileMasks[0]) * 2;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Code 0 gives index 0 and draws nothing; the upper bound keeps the image
                        // lookup inside tileImages.
                        if (idx > 0 && idx <= this.tileImages.length) {
                            this.canvas.drawSprite(g, this.tileImages[idx - 2], x, y, this.viewport, 0);
                        }
                    }

                    x -= this.layout[6];
                    y += this.layout[7];
                }

                xa += this.layout[9];
                ya += this.layout[8];
            }
        }

    }

    /**
     * The next updateTurn shows the failure prompt instead of running a tick.
     */
    final void markFailed() {
        this.missionFailed = true;
    }

    /**
     * Adds to waveCount when a piece of the wave type is reported, only in wave mode 0 with a
     * non-negative total, and never for a session player with id 0.
     */
    final boolean countWave(int type) {
        if (this.hasSession() && this.canvas.menu.playerId == 0) {
            return false;
        } else if (this.waveMode != 0) {
            return false;
        } else if (this.waveTotal < 0) {
            return false;
        } else {
            if (this.waveType == type) {
                ++this.waveCount;
            }

            return false;
        }
    }

    private void resetBoard() {
    }

    /**
     * Reads one packed field of a cell: layer n uses mask tileMasks[n] and shift layout[n+1]. With
     * shift 8 and mask 255, a cell holding 0x12345 yields 0x23. Layers outside 0..4, an unused
     * layer or a cell off the map all give 0, the same as an empty field.
     */
    final int getTileValue(int column, int row, int layer) {
        if (layer >= 0 && layer <= 4) {
            int mask;
            if ((mask = this.tileMasks[layer]) == 0) {
                return 0;
            } else {
                byte shift = this.layout[layer + 1];
                if (column >= 0 && row >= 0 && row < this.tiles.length && column < this.tiles[row].length) {
                    int value = this.tiles[row][column] >> shift & mask;
                    return value;
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Moves a pixel point by distance cells in direction, turning cell steps into pixels with the
     * layout steps divided by layout[11]. For direction 1 and distance 2, x grows by
     * 2*layout[6]/layout[11] and y by -2*layout[7]/layout[11]. The result goes into camera[0..1],
     * and camera itself is returned.
     */
    final short[] offsetPosition(int x, int y, int distance, int direction) {
        int dx = distance * DIRECTIONS[direction][0];
        int dy = distance * DIRECTIONS[direction][1];
        int offsetX = dx * this.layout[6] / this.layout[11] + dy * this.layout[9] / this.layout[11];
        int offsetY = dy * this.layout[8] / this.layout[11] + -dx * this.layout[7] / this.layout[11];
        this.camera[0] = (short) (x + offsetX);
        this.camera[1] = (short) (y + offsetY);
        return this.camera;
    }

    /**
     * A non-negative random value, reduced modulo limit when limit is positive; a limit of 0 or
     * less skips the reduction.
     */
    protected final int randomInt(int limit) {
        int value = Math.abs(this.random.nextInt());
        if (limit > 0) {
            value %= limit;
        }

        return value;
    }

    /**
     * Picks a random cell and returns its centre pixel in [0],[1] and its column and row, narrowed
     * to a byte, in [2],[3].
     */
    final short[] randomSpawn() {
        short[] position = new short[4];
        int col = this.randomInt(this.tiles[0].length);
        int row = this.randomInt(this.tiles.length);
        this.tileToPixel(col, row, position);
        position[2] = (short) ((byte) col);
        position[3] = (short) ((byte) row);
        return position;
    }

    /**
     * Reads or writes one flag of a level's missionState row; a negative level means the current
     * level from status byte 2. A missing row or an index out of range returns 7, the same value
     * runEvents treats as a reason to skip a list, while a write stores the low 8 bits and returns
     * 0.
     */
    final byte accessFlag(int level, int index, int value, boolean write) {
        if (level < 0) {
            level = this.statusByte(2, 0, false);
        }

        byte[] flags;
        if ((flags = this.missionState[level]) == null) {
            return 7;
        } else if (index >= 0 && index < flags.length) {
            if (flags == null) {
                return 0;
            } else if (write) {
                flags[index] = (byte) value;
                return 0;
            } else {
                return flags[index];
            }
        } else {
            return 7;
        }
    }

    // counters[1] 中按字节存放四个状态值
    final int statusByte(int slot, int value, boolean write) {
        // Slot n lives in bits 8n to 8n+7; a write clears that byte and ORs in the value, so value
        // must stay within 0..255 or it spills into the next slot. Writing 3 to slot 2 sets bits
        // 16-23 to 3. Slot 0 holds the game status, 1 the flag passed to playEvent and 2 the
        // current level; slots 4 and above are ignored and read as 0.
        int info = 0;
        if (write) {
            if (slot < 4) {
                int shift = slot * 8;
                this.counters[1] &= ~(255 << shift);
                this.counters[1] |= value << shift;
            }
        } else if (slot < 4) {
            info = this.counters[1] >> slot * 8 & 255;
        }

        return info;
    }

    /**
     * Turns a cell into the pixel centre of that cell in map space; the column term for y is
     * mirrored through camera[10] - column - 1. With steps layout[6] = layout[8] = 24, layout[7] =
     * layout[9] = 0 and a 24 by 24 cell, column 2 row 1 gives (48 + 12, 24 + 12) = (60, 36). A
     * null buffer means camera.
     */
    final short[] tileToPixel(int column, int row, short[] buffer) {
        if (buffer == null) {
            buffer = this.camera;
        }

        buffer[0] = (short) (this.layout[6] * column + this.layout[9] * row);
        buffer[1] = (short) (this.layout[8] * row + this.layout[7] * (this.camera[10] - column - 1));
        if (this.layout[0] == 5) {
            buffer[0] += this.layout[10] >> 1;
        }

        buffer[0] += this.layout[10] >> 1;
        buffer[1] += this.layout[11] >> 1;
        return buffer;
    }

    /**
     * Inverts tileToPixel by solving its two linear equations, dividing by layout[7]*layout[9] +
     * layout[6]*layout[8]. With inTiles true the result is a cell and negative values become -1;
     * otherwise it is scaled by tileSize into world units. For the square layout with 24-pixel
     * steps, pixel (60, 36) gives cell (2, 1) or world (60, 36).
     */
    final short[] pixelToTile(int column, int row, short[] buffer, boolean inTiles) {
        if (buffer == null) {
            buffer = this.camera;
        }

        int y = this.layout[7] * column + this.layout[6] * row - this.camera[10] * this.layout[7] * this.layout[6];
        if (!inTiles) {
            y *= this.tileSize[1];
        }

        if (y < 0 && inTiles) {
            buffer[1] = -1;
        } else {
            buffer[1] = (short) (y / (this.layout[7] * this.layout[9] + this.layout[6] * this.layout[8]));
        }

        if (this.layout[0] == 5) {
            column -= this.layout[10] >> 1;
        }

        int x = this.layout[8] * column - this.layout[9] * row + this.layout[9] * this.layout[7] * this.camera[10];
        if (!inTiles) {
            x *= this.tileSize[0];
        }

        if (x < 0 && inTiles) {
            buffer[0] = -1;
        } else {
            buffer[0] = (short) (x / (this.layout[6] * this.layout[8] + this.layout[9] * this.layout[7]));
        }

        return buffer;
    }

    /**
     * True while status byte 0 is anything but 4.
     */
    protected final boolean isPlaying() {
        return this.statusByte(0, 0, false) != 4;
    }

    /**
     * A non-null menu marks a session; many methods switch behaviour on it.
     */
    final boolean hasSession() {
        return this.canvas.menu != null;
    }

    /**
     * Takes a centre (x1, y1) and half sizes (x2, y2) and reports the first map edge the box is
     * near, tested in this order: 3 left within 40 units, 2 top within 40 units plus the hidden
     * top rows, 1 right within 50 units of the map width, 0 bottom within 50 units, and -1 for
     * none.
     */
    public final int edgeDirection(int x1, int y1, int x2, int y2) {
        short[] box = new short[]{(short) (x1 - x2), (short) (y1 - y2), (short) (x1 + x2), (short) (y1 + y2)};
        if (box[0] < 40) {
            return 3;
        } else if (box[1] < 40 + this.topMargin * this.tileSize[1]) {
            return 2;
        } else if (box[2] >= this.camera[10] * this.tileSize[0] - 50) {
            return 1;
        } else {
            return box[3] >= this.camera[11] * this.tileSize[1] - 50 ? 0 : -1;
        }
    }

    // 返回 0: 过关, 1: 失败, -1: 继续
    private int nextWaveState() {
        // Mode 0 with a negative total goes on while an enemy is left: for types 6 and 9 a live
        // side-1 unit, otherwise a side-1 entity of the wave kind, where type 4 matches any kind.
        // With a total of 0 or more it is won once waveCount reaches waveTotal.
        int result = -1;
        Piece unit;
        int unitIdx;
        switch (this.waveMode) {
            case 0:
                if (this.waveTotal < 0) {
                    switch (this.waveType) {
                        case 6:
                        case 9:
                            for (unitIdx = 0; unitIdx < this.units.size(); ++unitIdx) {
                                if ((unit = (Piece) this.units.elementAt(unitIdx)).side == 1 && !unit.isDestroyed()) {
                                    return -1;
                                }
                            }
                            break;
                        default:
                            for (unitIdx = 0; unitIdx < this.entities.size(); ++unitIdx) {
                                if ((unit = (Piece) this.entities.elementAt(unitIdx)).side == 1 && (unit.kind == this.waveType || this.waveType == 4)) {
                                    return -1;
                                }
                            }
                    }

                    return 0;
                }

                if (this.waveCount >= this.waveTotal) {
                    return 0;
                }
                return result;
            case 1:
                ++this.waveCount;
                switch (this.waveType) {
                    case 0: {
                        // waveCount advances one per call. Every 500 ticks, 50 ticks in, the next
                        // batch of bombers from sprite slot 18 appears at the listed columns on
                        // rows -1, -2 and so on above the map; at tick 1050 batch 2 places one at
                        // column 11. The stage is won once waveCount/100 reaches waveTotal, so a
                        // total of 30 needs 3000 ticks.
                        byte[][] spawnData1 = new byte[][]{{8}, {5}, {11}, {8, 11}, {5, 8}, {5, 11}, {5, 8, 11}, {5, 8, 11}, {5, 8, 11}};
                        if (this.waveCount % 500 == 50 && (unitIdx = this.waveCount / 500) < spawnData1.length) {
                            for (int idx = 0; idx < spawnData1[unitIdx].length; ++idx) {
                                this.entities.addElement(this.createUnitFromSlot(18, 7, spawnData1[unitIdx][idx], -1 - idx));
                            }
                        }

                        if (this.waveCount / 100 >= this.waveTotal) {
                            return 0;
                        }
                        return result;
                    }
                    case 1: {
                        // Same schedule with sprite slot 20, but the stage fails as soon as no
                        // live side-0 unit is left, and message 0 is shown once time is up.
                        byte[][] spawnData2 = new byte[][]{{2}, {18}, {25}, {2, 18}, {2, 25}, {18, 25}, {2, 18, 25}, {2, 18, 25}, {2, 18, 25}};
                        if (this.waveCount % 500 == 50 && (unitIdx = this.waveCount / 500) < spawnData2.length) {
                            for (int spawnIdx = 0; spawnIdx < spawnData2[unitIdx].length; ++spawnIdx) {
                                this.entities.addElement(this.createUnitFromSlot(20, 7, spawnData2[unitIdx][spawnIdx], -1 - spawnIdx));
                            }
                        }

                        if (this.waveCount / 100 >= this.waveTotal) {
                            this.canvas.showMessage(this.messages[0][0], null);
                        }

                        result = 1;

                        for (unitIdx = 0; unitIdx < this.units.size(); ++unitIdx) {
                            if ((unit = (Piece) this.units.elementAt(unitIdx)).side == 0 && !unit.isDestroyed()) {
                                result = -1;
                                break;
                            }
                        }

                        if (result == 1) {
                            return 1;
                        }

                        if (this.waveCount / 100 >= this.waveTotal) {
                            return 0;
                        }
                        return result;
                    }
                    // Type 2 is a survival timer that counts as a failure when time runs out.
                    case 2:
                        if (this.waveCount / 100 >= this.waveTotal) {
                            return 1;
                        }
                        return result;
                    default:
                        return result;
                }
            // Won once no live side-1 entity is left. Otherwise type 6 goes on while a live side-1
            // unit remains, and other types go on while a live side-0 entity of the wave kind
            // remains; with nothing left to protect, or with type 0, it returns failure.
            case 2: {
                boolean allClear = true;

                for (int playerIdx = 0; playerIdx < this.entities.size(); ++playerIdx) {
                    if ((unit = (Piece) this.entities.elementAt(playerIdx)).side == 1 && !unit.isDestroyed()) {
                        allClear = false;
                        break;
                    }
                }

                if (allClear) {
                    return 0;
                }

                switch (this.waveType) {
                    case 0:
                        break;
                    case 6:
                        for (unitIdx = 0; unitIdx < this.units.size(); ++unitIdx) {
                            if ((unit = (Piece) this.units.elementAt(unitIdx)).side == 1 && !unit.isDestroyed()) {
                                return -1;
                            }
                        }
                        break;
                    default:
                        for (unitIdx = 0; unitIdx < this.entities.size(); ++unitIdx) {
                            if ((unit = (Piece) this.entities.elementAt(unitIdx)).side == 0 && unit.kind == this.waveType && !unit.isDestroyed()) {
                                return -1;
                            }
                        }
                }

                return 1;
            }
            default:
                return result;
        }
    }

    /**
     * Identity lookup through Vector.indexOf, so only the same object counts.
     */
    final boolean containsPlayer(Piece unit) {
        return this.players.indexOf(unit) >= 0;
    }

    private void flushSession() {
        this.canvas.menu.sendReady();
    }

    /**
     * Removes only the first player with that index.
     */
    public final void removePlayer(int index) {
        for (int i = 0; i < this.players.size(); ++i) {
            Player2 player;
            if ((player = (Player2) this.players.elementAt(i)).index == index) {
                this.players.removeElement(player);
                break;
            }
        }

    }

    /**
     * Loads save slot slot after an optional confirm; turning it down returns true without
     * loading. The record holds the level byte and three ints in the order saveProgress writes
     * them. On success the level restarts at the saved cell, players is reset to just the hero and
     * state is snapshotted; a missing record id, a null record or any exception returns false.
     */
    final boolean loadProgress(boolean confirm, int slot) {
        if (confirm && !this.canvas.askConfirm(this.canvas.getString(6, -1))) {
            return true;
        } else {
            this.canvas.clearScene(this);
            boolean result = false;

            try {
                this.busy = true;
                RecordStore record = RecordStore.openRecordStore(this.storeName, true);
                if (this.recordIds[slot] < 0) {
                    record.closeRecordStore();
                    return false;
                }

                byte[] data;
                if ((data = record.getRecord(this.recordIds[slot])) == null) {
                    record.closeRecordStore();
                    return false;
                }

                ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, data.length);
                DataInputStream dataStream = new DataInputStream(byteStream);

                try {
                    this.level = dataStream.readByte();
                    this.savedCol = dataStream.readInt();
                    this.savedRow = dataStream.readInt();
                    this.savedFacing = dataStream.readInt();
                    // The camera is centred on the hero only after startLevel has placed it, and
                    // backupState runs last so the snapshot includes the reset player list.
                    if (this.startLevel(this.level, this.savedCol, this.savedRow, this.savedFacing)) {
                        this.centerCamera(this.hero.position[0], this.hero.position[1], false, true);
                        this.players.removeAllElements();
                        this.players.addElement(this.hero);
                        this.hero.resetStats();
                        this.backupState();
                        result = true;
                        this.missionFailed = false;
                    }
                } catch (Exception e) {
                }

                dataStream.close();
                record.closeRecordStore();
            } catch (Exception e) {
            }

            return result;
        }
    }

    /**
     * Loads level levelIdx from the canvas scene and rebuilds the board from its tiles. It shows
     * the level title, derives tileSize, records the level in status byte 2, places the hero,
     * creates pieces from tile layers 1 and 2, re-arms the level's triggers and snapshots state.
     * Returns false, marking the mission failed, when the scene cannot be loaded.
     */
    private boolean loadLevel(int levelIdx, int playerCol, int playerRow, int facing, boolean reloadTiles) {
        this.busy = true;
        this.delay = 100;
        // strings[10] holds two lines per level, the title at 2*levelIdx and the subtitle right
        // after it.
        String[] lines = this.canvas.splitLines(this.canvas.strings[10]);
        this.canvas.showDialog(lines[levelIdx * 2], lines[levelIdx * 2 + 1]);
        if (!this.canvas.loadScene(levelIdx, this, true)) {
            this.canvas.showMessage(GameCanvas.formatString(this.canvas.strings[9], new String[]{"" + levelIdx}), null);
            this.missionFailed = true;
            return false;
        } else {
            this.goalArrow = null;
            byte size;
            // Kinds 2, 3 and 4 scale the cell width by 24/44, 24/42 and 24/33 (a width of 44 with
            // kind 2 gives 24), kind 5 uses the width for both sides, and other kinds use the
            // width and height as they are.
            switch (this.layout[0]) {
                case 2:
                    size = (byte) (this.layout[10] * 24 / 44);
                    this.tileSize[1] = size;
                    this.tileSize[0] = size;
                    break;
                case 3:
                    size = (byte) (this.layout[10] * 24 / 42);
                    this.tileSize[1] = size;
                    this.tileSize[0] = size;
                    break;
                case 4:
                    size = (byte) (this.layout[10] * 24 / 33);
                    this.tileSize[1] = size;
                    this.tileSize[0] = size;
                    break;
                case 5:
                    size = this.layout[10];
                    this.tileSize[1] = size;
                    this.tileSize[0] = size;
                    break;
                default:
                    this.tileSize[0] = this.layout[10];
                    this.tileSize[1] = this.layout[11];
            }

            // Status byte 2 is what accessFlag and event action 8 read as the current level.
            this.statusByte(2, levelIdx, true);
            this.counters[2] = 0;

            byte heroType;
            // A negative playerCol leaves the hero where it is and only swaps its animation and
            // info to the level's hero type.
            if (this.spriteTypes[1].length > 0) {
                heroType = this.spriteTypes[1][0];
                if (playerCol >= 0) {
                    this.hero.spawn(playerCol, playerRow, this.canvas.animationData[heroType], this.canvas.spriteInfo[heroType], 0, (short) heroType);
                    this.savedCol = playerCol;
                    this.savedRow = playerRow;
                    this.savedFacing = facing;
                    this.hero.setAction(facing, 0);
                } else {
                    this.hero.frames = this.canvas.animationData[heroType];
                    this.hero.info = this.canvas.spriteInfo[heroType];
                }
            }

            this.entities.removeAllElements();
            this.units.removeAllElements();
            // The first visit fills one flag per event slot plus one with 1 and sets status 2, so
            // the next tick runs triggers 0 and 1; a revisit keeps the flags and sets status 1,
            // running only trigger 1.
            if (this.missionState[levelIdx] == null) {
                this.missionState[levelIdx] = new byte[this.eventTable.length + 1];

                for (int i = 0; i < this.missionState[levelIdx].length; ++i) {
                    this.missionState[levelIdx][i] = 1;
                }

                this.statusByte(0, 2, true);
            } else {
                this.statusByte(0, 1, true);
            }

            // Visits every cell. Loop layer 0 reads tile layer 1, whose pieces go to units, and
            // loop layer 1 reads tile layer 2 plus the sprite slot in tile layer 3, whose pieces
            // go to entities. The class comes from bits 4-9 of the sprite info.
            for (int row = 0; row < this.tiles.length; ++row) {
                for (int col = 0; col < this.tiles[row].length; ++col) {
                    int layer = 0;

                    // With reloadTiles false the loop stops before layer 1, so only the units are
                    // rebuilt.
                    while (layer < 2 && (reloadTiles || layer != 1)) {
                        int unitType = this.tiles[row][col] >> this.layout[layer + 2] & this.tileMasks[layer + 1];
                        int spriteSlot = 0;
                        if (layer == 1) {
                            spriteSlot = this.tiles[row][col] >> this.layout[4] & this.tileMasks[3];
                        }

                        if (unitType <= 0 && spriteSlot <= 0) {
                            ++layer;
                        } else {
                            Piece unit = new Piece(this, 0, 0);
                            int typeInfo = 0;
                            int[][] animFrames = null;
                            byte spriteType = -1;
                            if (unitType > 0) {
                                spriteType = this.spriteTypes[layer][unitType - 1];
                                typeInfo = this.canvas.spriteInfo[spriteType];
                                switch (typeInfo >> 4 & 63) {
                                    case 1:
                                        unit = new Cat(this, spriteType);
                                        break;
                                    case 2:
                                    case 4:
                                    default:
                                        break;
                                    case 3:
                                        unit = new Warrior(this);
                                        break;
                                    case 5:
                                        unit = new Trap(this);
                                        break;
                                    case 6:
                                        unit = new Mine(this);
                                        break;
                                    case 7:
                                        unit = new Bomber(this);
                                        break;
                                    case 8:
                                        unit = new TargetArrow(this);
                                        if ((typeInfo >> 10 & 63) == 1) {
                                            this.goalArrow = (TargetArrow) unit;
                                            if (this.level == 0) {
                                                this.goalArrow.enabled = false;
                                            }
                                        }
                                        break;
                                    case 9:
                                        unit = new Interceptor(this);
                                }

                                animFrames = this.canvas.animationData[spriteType];
                            }

                            unit.spawn(col, row, animFrames, typeInfo, spriteSlot, (short) spriteType);
                            Vector list = this.entities;
                            if (layer == 0) {
                                list = this.units;
                                // The code is replaced by the index the unit is about to take,
                                // plus one: the first unit writes 1 and is read back as units[0].
                                this.setTileValue(col, row, 1, this.units.size() + 1);
                            }

                            list.addElement(unit);
                            ++layer;
                        }
                    }
                }
            }

            // Re-arms the tutorial rows of this.level, so their hints and checks start over.
            for (int triggerIdx = 0; triggerIdx < this.triggers.length; ++triggerIdx) {
                if (this.triggers[triggerIdx][3] == this.level) {
                    this.triggers[triggerIdx][1] = 0;
                }
            }

            // Sized from row 0, so every row is assumed to have the same width.
            this.tileBackup = new int[this.tiles.length][this.tiles[0].length];
            this.backupState();
            // Offline level 0 hides 17 rows at the top until trigger row 4 resets this to 0.
            this.topMargin = this.level == 0 && !this.hasSession() ? 17 : 0;

            return true;
        }
    }

    /**
     * Always reloads both tile layers' pieces.
     */
    private boolean startLevel(int levelIndex, int col, int row, int facing) {
        return this.loadLevel(levelIndex, col, row, facing, true);
    }

    /**
     * Reads the slot record ids from record 1. An empty store gets the current ids written as
     * record 1 instead, and read errors keep the values already held.
     */
    final void loadRecordIds() {
        try {
            this.busy = true;
            RecordStore record = RecordStore.openRecordStore(this.storeName, true);
            if (record.getNumRecords() <= 0) {
                this.saveRecordIds();
            } else {
                byte[] data;
                if ((data = record.getRecord(1)) == null) {
                    record.closeRecordStore();
                    return;
                }

                ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, data.length);
                DataInputStream dataStream = new DataInputStream(byteStream);

                try {
                    for (int i = 0; i < this.recordIds.length; ++i) {
                        this.recordIds[i] = dataStream.readInt();
                    }
                } catch (Exception e) {
                }

                dataStream.close();
                record.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts a new game: clears all level flags, flag bits, counters and trigger states, leaves
     * only the hero in players, sets level 0 and status 4, and runs trigger 0 of the global event
     * list.
     */
    final boolean resetGame() {
        int i;
        // The clearing is done in the update clause, so the loop body is empty.
        for (i = 0; i < this.missionState.length; this.missionState[i++] = null) {
        }

        for (i = 0; i < this.flagBits.length; this.flagBits[i++] = 0) {
        }

        for (i = 0; i < this.counters.length; this.counters[i++] = 0) {
        }

        this.players.removeAllElements();
        this.players.addElement(this.hero);

        for (i = 0; i < this.triggers.length; ++i) {
            this.triggers[i][1] = 0;
        }

        this.level = 0;
        this.missionFailed = false;
        this.statusByte(0, 4, true);
        this.playEvent(0, false);
        return true;
    }

    /**
     * Session start: level slot 12 plus playerId is wiped and loaded fresh at cell (5, 5), then
     * every player spawns on a random cell with the hero sprite. With playerId other than 0 the
     * players are also split into sides 0 and 1 by their position in the list, and phase restarts
     * at 0.
     */
    final void restartMission() {
        this.missionState[12 + this.canvas.menu.playerId] = null;
        this.startLevel(12 + this.canvas.menu.playerId, 5, 5, 0);

        int i;
        Player2 player;
        if (this.canvas.menu.playerId == 0) {
            for (i = 0; i < this.players.size(); ++i) {
                player = (Player2) this.players.elementAt(i);
                byte heroType = this.spriteTypes[1][0];
                short[] pos = this.randomSpawn();
                player.spawn(pos[2], pos[3], this.canvas.animationData[heroType], this.canvas.spriteInfo[heroType], 0, (short) heroType);
                player.setAction(0, 0);
            }
        } else {
            for (i = 0; i < this.players.size(); ++i) {
                player = (Player2) this.players.elementAt(i);
                byte heroType = this.spriteTypes[1][0];
                short[] pos = this.randomSpawn();
                player.spawn(pos[2], pos[3], this.canvas.animationData[heroType], this.canvas.spriteInfo[heroType], 0, (short) heroType);
                player.setAction(0, 0);
                player.side = (byte) (i % 2);
            }

            this.phase = 0;
            if (!this.isClient()) {
                this.resetBoard();
            }
        }

        this.missionFailed = false;
        this.statusByte(0, 4, true);
    }

    /**
     * Finds what overlaps a box around a pixel point. Players come first, then entities, the first
     * hit not equal to excluded is returned, and with checkFrames an entity without frames counts
     * only if update(4, 0) returns true. Unless piecesOnly, the two-by-two cells nearest the point
     * are tested next, and a blocking unit or terrain returns excluded itself, while null means
     * open.
     */
    final Piece findSpriteAt(int pixelX, int pixelY, int halfWidth, int halfHeight, Piece excluded, boolean checkFrames, boolean piecesOnly) {
        short[] pos;
        short x = (pos = this.pixelToTile(pixelX, pixelY, null, false))[0];
        short y = pos[1];
        // pixelToTile was called with inTiles false, so dividing by tileSize gives the cell
        // holding the point.
        int cellX = pos[0] / this.tileSize[0];
        int cellY = pos[1] / this.tileSize[1];
        short[] box = new short[]{(short) (pos[0] - halfWidth), (short) (pos[1] - halfHeight), (short) (pos[0] + halfWidth), (short) (pos[1] + halfHeight)};

        for (int i = 0; i < this.players.size(); ++i) {
            Player2 player;
            if ((player = (Player2) this.players.elementAt(i)) != excluded && player.inRange(box, cellX, cellY)) {
                return player;
            }
        }

        for (int i = 0; i < this.entities.size(); ++i) {
            Piece data;
            if ((data = (Piece) this.entities.elementAt(i)) != excluded && data.inRange(box, cellX, cellY)) {
                if (!checkFrames || data.frames != null) {
                    return data;
                }

                if (data.update(4, 0)) {
                    return data;
                }
            }
        }

        if (piecesOnly) {
            return null;
        } else {
            byte halfW = (byte) (this.tileSize[0] >> 1);
            byte halfH = (byte) (this.tileSize[1] >> 1);
            // The sign of the offset from the cell centre picks the neighbours: with 24-unit
            // cells, x = 50 lies in cell 2 with centre 60, so columns 1 and 2 are tested; x = 65
            // tests columns 2 and 3.
            int dx = x - (cellX * this.tileSize[0] + halfW);
            int dy = y - (cellY * this.tileSize[1] + halfH);
            int col2 = -1;
            int row2 = -1;
            int baseX = (cellX - 1) * this.tileSize[0];
            int baseY = (cellY - 1) * this.tileSize[1];
            if (dx > 0) {
                ++col2;
                baseX += this.tileSize[0];
            }

            if (dy > 0) {
                ++row2;
                baseY += this.tileSize[1];
            }

            // Quadrant origins in collision-bit order: top left, top right, bottom right, bottom
            // left.
            byte[][] cornerOffsets = new byte[][]{{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};

            // baseY moves down a row after both columns of a row are checked, while colOffset
            // shifts the x origin within the row.
            for (int rowOffset = 0; rowOffset < 2; ++rowOffset) {
                for (int colOffset = 0; colOffset < 2; ++colOffset) {
                    int tileCol;
                    int tileRow;
                    if ((tileCol = cellX + col2 + colOffset) >= 0 && tileCol < this.camera[10] && (tileRow = cellY + row2 + rowOffset) >= 0 && tileRow < this.camera[11]) {
                        int tileCode;
                        // A unit whose sprite info has bits 4-9 clear blocks the whole cell; other
                        // units block a box centred on the cell with half width bits 16-23 and
                        // half height bits 24-31 of that info.
                        if ((tileCode = this.tiles[tileRow][tileCol] >> this.layout[2] & this.tileMasks[1]) > 0) {
                            byte type = this.spriteTypes[0][tileCode - 1];
                            int metrics;
                            if (((metrics = this.canvas.spriteInfo[type]) >> 4 & 63) == 0) {
                                short[] tmpQuad;
                                (tmpQuad = new short[]{(short) (baseX + colOffset * this.tileSize[0]), (short) baseY, 0, 0})[2] = (short) (tmpQuad[0] + this.tileSize[0]);
                                tmpQuad[3] = (short) (tmpQuad[1] + this.tileSize[1]);
                                if (GameCanvas.intersects(box, tmpQuad)) {
                                    return excluded;
                                }
                            } else {
                                int rx = metrics >> 16 & 255;
                                int ry = metrics >> 24 & 255;
                                int cx = baseX + (this.tileSize[0] >> 1) + colOffset * this.tileSize[0];
                                int cy = baseY + (this.tileSize[1] >> 1);
                                if (GameCanvas.intersects(box, new short[]{(short) (cx - rx), (short) (cy - ry), (short) (cx + rx), (short) (cy + ry)})) {
                                    return excluded;
                                }
                            }
                        }

                        short[] quad;
                        (quad = new short[]{(short) (baseX + colOffset * this.tileSize[0]), (short) baseY, 0, 0})[2] = (short) (quad[0] + this.tileSize[0]);
                        quad[3] = (short) (quad[1] + this.tileSize[1]);
                        // Terrain test: image code 0 blocks, collision code 15 blocks, and any
                        // other non-zero code blocks each quadrant whose bit is set, shrunk by 2
                        // units on every side; code 5 (bits 0 and 2) blocks the top-left and
                        // bottom-right quadrants.
                        if (GameCanvas.intersects(box, quad)) {
                            int imageIdx;
                            if ((imageIdx = (this.tiles[tileRow][tileCol] >> this.layout[1] & this.tileMasks[0]) * 2) < 2) {
                                return excluded;
                            }

                            if (this.tileImages[imageIdx - 1] == 15) {
                                return excluded;
                            }

                            if (this.tileImages[imageIdx - 1] != 0) {
                                for (int corner = 0; corner < 4; ++corner) {
                                    if ((this.tileImages[imageIdx - 1] >> corner & 1) != 0) {
                                        short[] subQuad;
                                        (subQuad = new short[]{(short) (baseX + colOffset * this.tileSize[0] + cornerOffsets[corner][0] + 2), (short) (baseY + cornerOffsets[corner][1] + 2), 0, 0})[2] = (short) (subQuad[0] + halfW - 4);
                                        subQuad[3] = (short) (subQuad[1] + halfH - 4);
                                        if (GameCanvas.intersects(box, subQuad)) {
                                            return excluded;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                baseY += this.tileSize[1];
            }

            return null;
        }
    }

    final Piece findSpriteNear(int pixelX, int pixelY, int halfWidth, int halfHeight, Piece excluded, boolean checkFrames) {
        return this.findSpriteAt(pixelX, pixelY, halfWidth, halfHeight, excluded, checkFrames, false);
    }

    /**
     * Shows the mission-complete message, increments level and runs the level-wide list with
     * trigger 14, passing 1 as both flags; what happens next depends on those entries, for example
     * an action-1 entry loads another level.
     */
    public final void advanceLevel() {
        this.canvas.showMessage("任务完成", null);
        ++this.level;
        this.runEvents(this.eventTable[0], 14, 1, 1, this.messages[0], null);
    }

    /**
     * With confirm set and accepted, runs trigger 3 on the global and level lists and on every
     * piece, then saves to slot 0; a failed save shows an error and returns false so the board
     * stays. A declined prompt, or no prompt at all, leaves without saving, clearing hints and the
     * update request.
     */
    final boolean saveAndLeave(boolean confirm) {
        if (confirm) {
            boolean answer = this.canvas.askConfirm(this.canvas.getString(7, -1));
            if (answer) {
                this.playEvent(3, false);
                this.playEvent(3, true);
                this.updatePieces(3, 0);
                if (!this.saveProgress(0)) {
                    this.canvas.showMessage(this.canvas.getString(4, 5), null);
                    return false;
                }
            }
        }

        this.hintLines = null;
        this.canvas.updateRequested = false;
        this.canvas.clearScene(this);
        return true;
    }

    /**
     * Picks the draw list by kind: kinds below 2 and kind 7 go to background, kind 4 or a
     * destroyed piece goes to foreground, everything else to middleground. A negative index
     * appends, otherwise the piece is inserted at that position.
     */
    private boolean addSprite(Piece unit, int index) {
        Vector target = this.background;
        if (unit.kind >= 2 && unit.kind != 7) {
            target = unit.kind != 4 && !unit.isDestroyed() ? this.middleground : this.foreground;
        }

        unit.updateVisible(this.viewport);
        if (index < 0) {
            target.addElement(unit);
        } else {
            target.insertElementAt(unit, index);
        }

        return true;
    }

    private boolean addToBoard(Piece unit) {
        return this.addSprite(unit, -1);
    }

    /**
     * Meaningful only in a session, since it reads menu.
     */
    private boolean isClient() {
        return this.canvas.menu.role == GameController.CLIENT;
    }

    /**
     * Sets the map offset so the point lands at the viewport centre, converting from a cell first
     * when useGrid is set. The offset is clamped so no space beyond the map shows, and also so the
     * hidden top rows stay off screen. Returns false without touching the visible range when
     * nothing moved and force is off.
     */
    private boolean centerCamera(int x, int y, boolean useGrid, boolean force) {
        if (useGrid) {
            this.tileToPixel(x, y, this.camera);
            x = this.camera[0];
            y = this.camera[1];
        }

        short oldOffsetX = this.camera[6];
        short oldOffsetY = this.camera[7];
        // With the viewport 0..240 wide and x = 50 the offset is 120 - 50 = 70, above the left
        // edge 0, so it is clamped to 0 and the map's left edge stays on screen.
        this.camera[6] = (short) ((this.viewport[2] + this.viewport[0] >> 1) - x);
        if (this.camera[6] > this.viewport[0]) {
            this.camera[6] = this.viewport[0];
        }

        if (this.viewport[2] - this.camera[6] > this.camera[8]) {
            this.camera[6] = (short) (this.viewport[2] - this.camera[8]);
        }

        this.camera[7] = (short) ((this.viewport[3] + this.viewport[1] >> 1) - y);
        if (this.camera[7] > this.viewport[1]) {
            this.camera[7] = this.viewport[1];
        }

        if (this.viewport[3] - this.camera[7] > this.camera[9]) {
            this.camera[7] = (short) (this.viewport[3] - this.camera[9]);
        }

        // With topMargin 17 and 24-unit cells, the vertical offset is held at -408 or lower.
        if (this.camera[7] > -this.topMargin * this.tileSize[1]) {
            this.camera[7] = (short) (-this.topMargin * this.tileSize[1]);
        }

        if (!force && oldOffsetX == this.camera[6] && oldOffsetY == this.camera[7]) {
            return false;
        } else {
            // Rectangular kinds get the visible range from the offset, with ceiling division for
            // the end cell, clamped to the map; other kinds always walk the whole map and rely on
            // per-cell culling in the paint loops.
            if (this.layout[0] < 2) {
                this.camera[2] = (short) ((this.viewport[0] - this.camera[6]) / this.layout[10]);
                this.camera[4] = (short) ((this.viewport[2] - this.camera[6] + this.layout[10] - 1) / this.layout[10]);
                this.camera[3] = (short) ((this.viewport[1] - this.camera[7]) / this.layout[11]);
                this.camera[5] = (short) ((this.viewport[3] - this.camera[7] + this.layout[11] - 1) / this.layout[11]);
                if (this.camera[2] < 0) {
                    this.camera[2] = 0;
                }

                if (this.camera[3] < 0) {
                    this.camera[3] = 0;
                }

                if (this.camera[5] > this.camera[11]) {
                    this.camera[5] = this.camera[11];
                }

                if (this.camera[4] > this.camera[10]) {
                    this.camera[4] = this.camera[10];
                }
            } else {
                this.camera[3] = 0;
                this.camera[2] = 0;
                this.camera[4] = this.camera[10];
                this.camera[5] = this.camera[11];
            }

            this.dirtyFlags |= 1;
            return true;
        }
    }

    /**
     * Writes one packed field of a cell: the value is masked, the field cleared and the new bits
     * ORed in. With mask 255 and shift 8, cell 0x12345 and value 7 give 0x10745. Returns false for
     * a layer outside 0..4, an unused layer or a cell off the map.
     */
    private boolean setTileValue(int column, int row, int layer, int value) {
        if (layer >= 0 && layer <= 4) {
            int mask;
            if ((mask = this.tileMasks[layer]) == 0) {
                return false;
            } else {
                byte shift = this.layout[layer + 1];
                if (column >= 0 && row >= 0 && row < this.tiles.length && column < this.tiles[row].length) {
                    int val = value & mask;
                    this.tiles[row][column] &= ~(mask << shift);
                    this.tiles[row][column] |= val << shift;
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Only the first match becomes the hero; with no match the hero stays the same.
     */
    public final void selectPlayer(int id) {
        for (int i = 0; i < this.players.size(); ++i) {
            Player2 player;
            if ((player = (Player2) this.players.elementAt(i)).index == id) {
                this.hero = player;
                break;
            }
        }

    }

    /**
     * Four frames, alternating the direction of the shift in paint.
     */
    public final void startShake() {
        this.shakeTimer = 4;
    }

    /**
     * Offline tutorial progress on levels 0 and 1. Rows are checked in table order, and the first
     * pending row of this level whose type differs ends the scan, so rows fire one after another.
     * On level 0, input 12 does nothing while row 0 (type 11) is pending; input 11 marks row 0
     * done and stops at row 1.
     */
    public final void checkTrigger(int type) {
        if (!this.hasSession()) {
            if (this.level <= 1) {
                for (int i = 0; i < this.triggers.length; ++i) {
                    if (this.level == this.triggers[i][3] && this.triggers[i][1] == 0) {
                        if (type != this.triggers[i][0]) {
                            break;
                        }

                        // Rows 4 and 6 also show their message (index taken as it stands, not
                        // minus one) and clear the hint; row 4 enables the goal arrow and shows
                        // the top rows, and row 6 runs the level list with trigger 14 and slot
                        // flag 2.
                        if (i == 4 || i == 6) {
                            this.hintLines = null;
                            this.canvas.showMessage(this.messages[0][this.triggers[i][2]], null);
                            if (i == 4) {
                                this.goalArrow.enabled = true;
                                this.topMargin = 0;
                            } else {
                                this.runEvents(this.eventTable[0], 14, 2, 0, null, null);
                            }
                        }

                        this.triggers[i][1] = 1;
                    }
                }

            }
        }
    }

    /**
     * Runs the slot event list of every frameless entity overlapping the box with trigger 4, using
     * the current level's flag for that slot and flag 0 as the two conditions, and passing source
     * as the target.
     */
    public final void triggerAreaEvent(int pixelX, int pixelY, int halfWidth, int halfHeight, Piece source) {
        short[] pos = this.pixelToTile(pixelX, pixelY, null, false);
        int tx = pos[0] / this.tileSize[0];
        int ty = pos[1] / this.tileSize[1];
        short[] box = new short[]{(short) (pos[0] - halfWidth), (short) (pos[1] - halfHeight), (short) (pos[0] + halfWidth), (short) (pos[1] + halfHeight)};

        for (int i = 0; i < this.entities.size(); ++i) {
            Piece unit;
            if ((unit = (Piece) this.entities.elementAt(i)).frames == null && unit.inRange(box, tx, ty)) {
                this.runEvents(this.eventTable[unit.state[8]], 4, this.accessFlag(-1, unit.state[8], 0, false), this.accessFlag(-1, 0, 0, false), this.messages[unit.state[8]], source);
            }
        }

    }

    final boolean runEvents(int[] lst, int trigger, int slotFlag, int levelFlag, String[] texts, Piece target) {
        // A list is skipped when it is null or when slotFlag is 7, the value accessFlag reports
        // for missing state. Returns true when a trigger-4 entry matched, and returns right after
        // actions 1 and 11, so the rest of the list is not run.
        if (lst != null && slotFlag != 7) {
            boolean hit = false;

            // 每项: 28-31位 触发类型, 24-27位 条件, 20-23位 动作, 其余为参数
            for (int idx = 0; idx < lst.length; ++idx) {
                int operand;
                boolean useLevelFlag;
                // Bit 27 picks which flag the condition in bits 24-26 is compared with, levelFlag
                // or slotFlag, and a condition of 0 always matches. Entry 0x41000004 is trigger 4,
                // condition 1 against slotFlag, action 0 showing message 1.
                if ((lst[idx] >> 28 & 15) == trigger && ((operand = lst[idx] >> 24 & 7) == 0 || ((useLevelFlag = (lst[idx] >> 27 & 1) != 0) ? operand == levelFlag : operand == slotFlag))) {
                    if (trigger == 4) {
                        hit = true;
                    }

                    switch (lst[idx] >> 20 & 15) {
                        case 0: {
                            // Action 0 shows message bits 2-9 line by line; a leading '@' shows
                            // the target's portrait and '^' the hero's, and the marker is cut from
                            // the text.
                            int msgIdx = lst[idx] >> 2 & 255;
                            String[] split = this.canvas.splitLines(texts[msgIdx]);

                            for (int i = 0; i < split.length; ++i) {
                                int[] portrait = null;
                                char first;
                                if ((first = split[i].charAt(0)) == '@' && target != null) {
                                    portrait = target.lastFrame();
                                    split[i] = split[i].substring(1);
                                } else if (first == '^') {
                                    portrait = this.hero.lastFrame();
                                    split[i] = split[i].substring(1);
                                }

                                this.canvas.showMessage(split[i], portrait);
                            }
                            break;
                        }
                        case 1: {
                            // Action 1 moves to level bits 16-19 at column bits 10-15, row bits
                            // 4-9, facing bits 0-3. Leave events (trigger 3) run first, then the
                            // new level loads, the camera centres on the cell and the snapshot is
                            // taken before the hero is put back in its draw list.
                            int levelIdx = lst[idx] >> 16 & 15;
                            int col = lst[idx] >> 10 & 63;
                            int row = lst[idx] >> 4 & 63;
                            int dir = lst[idx] & 15;
                            this.playEvent(3, true);
                            this.updatePieces(3, 0);
                            this.busy = false;
                            this.loadLevel(levelIdx, col, row, dir, true);
                            this.centerCamera(col, row, true, true);
                            this.backupState();
                            this.background.removeAllElements();
                            this.addToBoard(this.hero);
                            this.hero.resetStats();
                            this.dirtyFlags = 127;
                            return true;
                        }
                        case 2: {
                            // Action 2 takes heading bits 16-19, x bits 2-15 and side bits 0-1;
                            // the target must be a non-null kind-1 piece whose state[9] is within
                            // 1 of the heading and whose side matches before it starts landing.
                            int heading = lst[idx] >> 16 & 15;
                            int targetX = lst[idx] >> 2 & 16383;
                            int side = lst[idx] & 3;
                            Cat cat;
                            if (target.kind == 1 && Math.abs((cat = (Cat) target).state[9] - heading) < 2 && cat.side == side) {
                                cat.startLanding((short) targetX, heading);
                            }
                            break;
                        }
                        case 3: {
                            // Action 3 writes flag bits 4-11 of level bits 12-19 to value bits
                            // 0-3.
                            int levelIdx = lst[idx] >> 12 & 255;
                            this.accessFlag(levelIdx, lst[idx] >> 4 & 255, lst[idx] & 15, true);
                            break;
                        }
                        case 4: {
                            // Action 4 sets mode bits 17-19, type bits 9-16 minus 1 and total bits
                            // 0-8 minus 1, so a stored total of 0 gives -1 and the elimination
                            // check. The total passes through a byte cast, so the range that keeps
                            // its value is -1 to 127.
                            int mode = lst[idx] >> 17 & 7;
                            int type = (lst[idx] >> 9 & 255) - 1;
                            int total = (lst[idx] & 511) - 1;
                            this.waveMode = (byte) mode;
                            this.waveType = (byte) type;
                            this.waveCount = 0;
                            this.waveTotal = (byte) total;
                            break;
                        }
                        case 5: {
                            // Action 5 with a low byte of 5 turns the hero toward value bits 8-15;
                            // any other low byte sets the heading directly and idles the hero.
                            int value = lst[idx] >> 8 & 255;
                            if ((lst[idx] & 255) == 5) {
                                this.hero.turnToward(value);
                            } else {
                                this.hero.state[9] = (byte) value;
                                this.hero.idle();
                            }
                            break;
                        }
                        case 6: {
                            // Action 6 places the dialog at x bits 10-19 minus 200, so x ranges
                            // from -200 to 823, and y bits 0-9.
                            int dialogX = (lst[idx] >> 10 & 1023) - 200;
                            int dialogY = lst[idx] & 1023;
                            this.canvas.showDialogAt(dialogX, dialogY);
                            break;
                        }
                        case 8: {
                            // Action 8 sets flag bits 0-4 of level bits 10-17 to value bits 5-9,
                            // where 0 leaves the flag as it is. On the current level every entity
                            // of that slot also gets state[7] = -1, and a level never loaded is
                            // left alone.
                            int current = this.statusByte(2, 0, false);
                            int levelIdx = lst[idx] >> 10 & 255;
                            int flagIdx = lst[idx] & 31;
                            int value = lst[idx] >> 5 & 31;
                            if (this.missionState[levelIdx] != null) {
                                if (value > 0) {
                                    this.missionState[levelIdx][flagIdx] = (byte) value;
                                }

                                if (levelIdx == current) {
                                    for (int i = 0; i < this.entities.size(); ++i) {
                                        Piece unit;
                                        if ((unit = (Piece) this.entities.elementAt(i)).state[8] == flagIdx) {
                                            unit.state[7] = -1;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 9:
                            // Action 9 passes the turn only in a session with playerId 1.
                            if (this.hasSession() && this.canvas.menu.playerId == 1) {
                                this.advanceTurn();
                            }
                            break;
                        case 10: {
                            // Action 10 sets time bits 6-19 and repeats bits 0-5. With a target it
                            // sets the target's position[2]; otherwise it starts the board timer,
                            // which updateTurn counts down to fire trigger 8.
                            int time = lst[idx] >> 6 & 16383;
                            int repeat = lst[idx] & 63;
                            if (target != null) {
                                target.position[2] = (short) time;
                            } else {
                                this.counters[2] = time;
                                this.counters[3] = repeat;
                                this.counters[4] = time;
                            }
                            break;
                        }
                        case 11:
                            // Action 11 hands command 6 to the canvas and ends the list.
                            this.canvas.handleCommand(6);
                            return true;
                        case 12: {
                            // Action 12 spawns a piece of kind bits 12-14 using 1-based sprite
                            // code bits 15-19 at column bits 6-11 minus 5 and row bits 0-5 minus
                            // 5. A negative column picks a random one from 5 to width minus 6:
                            // with 30 columns, randomInt(20) + 5 gives 5 to 24.
                            int typeSlot = lst[idx] >> 15 & 31;
                            int kind = lst[idx] >> 12 & 7;
                            int col = (lst[idx] >> 6 & 63) - 5;
                            if (col < 0) {
                                col = this.randomInt(this.tiles[0].length - 10) + 5;
                            }

                            int row = (lst[idx] & 63) - 5;
                            Piece unit = new Piece(this, 0, 0);
                            byte spriteType = this.spriteTypes[1][typeSlot - 1];
                            int typeInfo = this.canvas.spriteInfo[spriteType];
                            switch (kind) {
                                case 1:
                                    unit = new Cat(this, spriteType);
                                    break;
                                case 3:
                                    unit = new Warrior(this);
                                    break;
                                case 5:
                                    unit = new Trap(this);
                                    break;
                                case 6:
                                    unit = new Mine(this);
                                    break;
                                case 7:
                                    unit = new Bomber(this);
                                    break;
                                case 9:
                                    unit = new Interceptor(this);
                                    break;
                                default:
                                    break;
                            }

                            unit.spawn(col, row, this.canvas.animationData[spriteType], typeInfo, -1, (short) spriteType);
                            Vector list = this.entities;
                            unit.setAction(0, 0);
                            list.addElement(unit);
                            break;
                        }
                        case 13: {
                            // Action 13 moves the hero to column bits 10-15 and row bits 4-9,
                            // updating both its cell state and its pixel position.
                            byte col = (byte) (lst[idx] >> 10 & 63);
                            byte row = (byte) (lst[idx] >> 4 & 63);
                            this.hero.state[0] = col;
                            this.hero.state[1] = row;
                            this.tileToPixel(col, row, this.hero.position);
                            break;
                        }
                        case 14:
                            // Action 14 writes value bits 0-6 into layer bits 7-9 of the cell at
                            // column bits 15-19 and row bits 10-14, so only cells up to 31, 31 can
                            // be reached.
                            this.setTileValue(lst[idx] >> 15 & 31, lst[idx] >> 10 & 31, lst[idx] >> 7 & 7, lst[idx] & 127);
                            break;
                        default:
                            break;
                    }
                }
            }

            return hit;
        } else {
            return false;
        }
    }

    /**
     * levelEvents runs the level-wide list with the level's flag 0 as slot flag and status byte 1
     * as level flag; otherwise the canvas's global list runs with status byte 1 as both flags and
     * canvas strings as its texts.
     */
    private void playEvent(int trigger, boolean levelEvents) {
        int state = this.statusByte(1, 0, false);
        if (levelEvents) {
            if (this.eventTable != null) {
                this.runEvents(this.eventTable[0], trigger, this.accessFlag(-1, 0, 0, false), state, this.messages[0], null);
            }
        } else {
            this.runEvents(this.canvas.globalEvents, trigger, state, state, this.canvas.strings, null);
        }

    }

    /**
     * Steps the hero with the live key, then every other player from index 1 with its queued key;
     * the first true result stops the loop, and updateTurn treats it as a failure.
     */
    private boolean updatePlayers(int key) {
        if (this.hero.update(-1, key)) {
            return true;
        } else {
            for (int i = 1; i < this.players.size(); ++i) {
                Player2 player;
                if ((player = (Player2) this.players.elementAt(i)).update(-1, player.nextKey())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Writes the level byte and the spawn column, row and facing to slot slot. The first save of a
     * slot adds a record and keeps its id only in recordIds until saveRecordIds stores them; later
     * saves overwrite it. No loaded map, or any RMS error, returns false.
     */
    private boolean saveProgress(int slot) {
        if (this.tiles == null) {
            return false;
        } else {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream writeStream = new DataOutputStream(data);
            boolean result = true;

            try {
                try {
                    writeStream.writeByte(this.level);
                    writeStream.writeInt(this.savedCol);
                    writeStream.writeInt(this.savedRow);
                    writeStream.writeInt(this.savedFacing);
                } catch (Exception e) {
                }

                writeStream.close();
                byte[] saveData = data.toByteArray();
                RecordStore recordStore = RecordStore.openRecordStore(this.storeName, true);
                if (this.recordIds[slot] < 0) {
                    this.recordIds[slot] = recordStore.addRecord(saveData, 0, saveData.length);
                } else {
                    recordStore.setRecord(this.recordIds[slot], saveData, 0, saveData.length);
                }

                recordStore.closeRecordStore();
            } catch (Exception e) {
                result = false;
            }

            return result;
        }
    }

    /**
     * Stores every slot id as an int in record 1, adding the record when the store is empty; a
     * fresh RMS store gives its first added record id 1, which loadRecordIds reads back.
     */
    final void saveRecordIds() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(data);

        try {
            try {
                for (int i = 0; i < this.recordIds.length; ++i) {
                    dataStream.writeInt(this.recordIds[i]);
                }
            } catch (Exception e) {
            }

            dataStream.close();
            byte[] recordData = data.toByteArray();
            RecordStore record = RecordStore.openRecordStore(this.storeName, true);
            int n = record.getNumRecords();
            if (n <= 0) {
                record.addRecord(recordData, 0, recordData.length);
            } else {
                record.setRecord(1, recordData, 0, recordData.length);
            }

            record.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Snapshots the board: copies tiles and camera, empties the three draw lists and refills them
     * from entities, players and units, asking each piece to save its state. Skipped while the
     * canvas is repainting or an update is already requested, and it sets that request, so another
     * snapshot waits until the canvas clears it.
     */
    private void backupState() {
        if (!this.canvas.repainting && !this.canvas.updateRequested) {
            Piece unit;
            int stage = 0;
            int idx = 0;

            try {
                int i;
                for (i = 0; i < this.tiles.length; ++i) {
                    System.arraycopy(this.tiles[i], 0, this.tileBackup[i], 0, this.tiles[i].length);
                    idx = i;
                }

                stage = 1;
                System.arraycopy(this.camera, 0, this.cameraBackup, 0, this.cameraBackup.length);
                this.background.removeAllElements();
                this.foreground.removeAllElements();
                this.middleground.removeAllElements();
                stage = 2;

                for (i = 0; i < this.entities.size(); ++i) {
                    unit = (Piece) this.entities.elementAt(i);
                    this.addToBoard(unit);
                    unit.saveState();
                    idx = i;
                }

                stage = 3;

                for (i = 0; i < this.players.size(); ++i) {
                    Player2 player = (Player2) this.players.elementAt(i);
                    // Players go in at their own slot index, so they are drawn in between the
                    // entities instead of after them.
                    this.addSprite(player, player.getSlot());
                    player.saveState();
                    idx = i;
                }

                stage = 4;

                for (i = 0; i < this.units.size(); ++i) {
                    unit = (Piece) this.units.elementAt(i);
                    stage = 5;
                    this.addToBoard(unit);
                    stage = 6;
                    unit.saveState();
                    stage = 7;
                    idx = i;
                }

                // stage and idx record how far the copy got, for the message printed on an
                // exception.
                stage = 8;
            } catch (Exception e) {
                System.out.println(this.units.size() + "wori fuck:" + stage + " n:" + idx + e.getMessage());
            }

            this.canvas.updateRequested = true;
        }
    }

    /**
     * Restarts the current level at the saved spawn, re-arms its triggers, clears hints, recentres
     * on the spawn cell and snapshots state before putting the hero back into its draw list with
     * fresh stats. Flag 1 of the level is then set to 1.
     */
    public final void reloadLevel() {
        this.startLevel(this.level, this.savedCol, this.savedRow, this.savedFacing);

        for (int i = 0; i < this.triggers.length; ++i) {
            if (this.triggers[i][3] == this.level) {
                this.triggers[i][1] = 0;
            }
        }

        this.busy = true;
        this.hintLines = null;
        this.centerCamera(this.savedCol, this.savedRow, true, true);
        this.backupState();
        this.background.removeAllElements();
        this.addToBoard(this.hero);
        this.hero.resetStats();
        this.missionFailed = false;
        this.accessFlag(this.level, 1, 1, true);
    }

    /**
     * One game tick. Returns true when play should leave the board after a failure whose replay
     * was declined; false otherwise, including after a replay or a level change.
     */
    final boolean updateTurn(int key) {
        if (this.missionFailed) {
            this.canvas.showMessage("任务失败", null);
            if (this.canvas.askConfirm("是否重玩本关")) {
                this.reloadLevel();
                return false;
            } else {
                if (this.canvas.askConfirm("是否保存游戏进度")) {
                    this.saveProgress(0);
                }

                this.canvas.updateRequested = false;
                return true;
            }
        }

        this.canvas.nextMusic();
        ++this.counters[0];
        int status = this.statusByte(0, 0, false);
        if (this.busy) {
            this.busy = false;
        }

        // Status 2 (first visit) runs triggers 0 and 1 on the level and pieces, status 1 only
        // trigger 1, and both fall through to status 3, which just switches to 4. Status 4 is
        // normal play, and status 5 ends the tick at once, skipping timers and the snapshot.
        switch (status) {
            case 2:
                this.playEvent(0, true);
                this.updatePieces(0, 0);
            case 1:
                this.playEvent(1, true);
                this.updatePieces(1, 0);
                this.dirtyFlags |= 3;
            case 3:
                this.statusByte(0, 4, true);
                break;
            case 4: {
                if (this.hasSession()) {
                    this.flushSession();
                }

                Player2 player = this.hero;
                int okay = 1;
                // Clients skip local simulation and only request a full redraw each tick.
                if (this.hasSession() && this.isClient()) {
                    okay = 0;
                }

                if (okay != 0) {
                    if (this.updatePlayers(key)) {
                        this.canvas.showMessage("任务失败", null);
                        if (this.canvas.askConfirm("是否重玩本关")) {
                            this.reloadLevel();
                            return false;
                        }

                        if (this.canvas.askConfirm("是否保存游戏进度")) {
                            this.saveProgress(0);
                        }

                        this.canvas.updateRequested = false;
                        return true;
                    }

                    // A true result from a piece ends the tick early, before the camera follow and
                    // the snapshot.
                    if (this.updatePieces(-1, key)) {
                        return false;
                    }
                } else {
                    this.dirtyFlags = 127;
                }

                this.savedPos[0] = this.hero.position[0];
                this.savedPos[1] = this.hero.position[1];
                this.cursorX = player.position[0];
                this.cursorY = player.position[1];
                // Not forced, so the visible range is recomputed only when the offset actually
                // moves.
                this.centerCamera(this.cursorX, this.cursorY, false, false);
                if (!this.hasSession()) {
                    this.showHint();
                    int state;
                    // Offline, result 0 advances the level and result 1 runs the failure prompt;
                    // -1 just goes on.
                    if ((state = this.nextWaveState()) == 0) {
                        this.advanceLevel();
                        break;
                    }

                    if (state == 1) {
                        this.canvas.showMessage("任务失败", null);
                        if (this.canvas.askConfirm("是否重玩本关")) {
                            this.reloadLevel();
                            return false;
                        }

                        if (this.canvas.askConfirm("是否保存游戏进度")) {
                            this.saveProgress(0);
                        }

                        this.canvas.updateRequested = false;
                        return true;
                    }

                    break;
                }

                // A session host with playerId 1 gives a rank point to the player at index phase
                // when the wave is won.
                if (this.canvas.menu.playerId == 1 && !this.isClient() && this.nextWaveState() == 0) {
                    Player2 winner = (Player2) this.players.elementAt(this.phase);
                    ++winner.rank;
                }
                break;
            }
            case 5:
                return false;
            default:
                break;
        }

        // counters[2] = 40 and counters[3] = 3 fire trigger 8 after 40 ticks, reload 40 twice more
        // and stop after the third firing, since the repeat count then reaches 0.
        if (this.counters[2] > 0) {
            --this.counters[2];
            if (this.counters[2] <= 0) {
                this.playEvent(8, true);
                --this.counters[3];
                if (this.counters[3] > 0) {
                    this.counters[2] = this.counters[4];
                }
            }
        }

        if (this.pendingReward) {
            this.advanceLevel();
            this.pendingReward = false;
        }

        // The snapshot is taken at the end of every tick that gets this far.
        this.backupState();
        return false;
    }

    /**
     * Entities are stepped before units, and the first piece whose update returns true stops the
     * pass and makes it return true. updateTurn passes -1 with the key for normal ticks, and 0, 1
     * or 3 with key 0 when status or leave events run.
     */
    private boolean updatePieces(int event, int key) {
        // 遍历并触发 entities
        for (int i = 0; i < this.entities.size(); i++) {
            Piece entity = (Piece) this.entities.elementAt(i);
            if (entity.update(event, key)) {
                return true;
            }
        }

        // 遍历并触发 units
        for (int i = 0; i < this.units.size(); i++) {
            Piece unit = (Piece) this.units.elementAt(i);
            if (unit.update(event, key)) {
                return true;
            }
        }

        return false;
    }
}
