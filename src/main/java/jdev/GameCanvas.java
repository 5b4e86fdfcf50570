/*
 * Runs a MIDP game's screen, game loop, input, text and resource loading. The constructor reads
 * strings, images and tables, then starts a thread whose run loop calls tick and repaints about
 * every 50 ms. The state field picks the mode: the title menu, the game, the pause menu, or a
 * battle session drawn by a GameController. The key fields pass input from the key callbacks to
 * the loop, and the modal windows block a caller until keyPressed stores an answer. The GameBoard
 * fills its tiles, events and messages through loadScene, and draws through the sprite and vector
 * helpers.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Read once in the constructor, after full-screen mode is set, so the values cover the whole
     * display.
     */
    static short screenWidth;
    static short screenHeight;

    CatMID midlet;
    GameBoard scene;
    GameController menu;              // 蓝牙对战的会话, 单机时为 null
    int state;                        // 100: 标题菜单

    int[] spriteInfo;                 // 每种精灵的信息字
    int[][][] animationData;          // 每种精灵的 [动画][帧] 帧编码
    Vector sprites = new Vector();    // 矢量精灵组
    int[] globalEvents;               // 全局事件表
    String[] strings;
    Font font;
    int lineHeight;
    boolean repainting;
    boolean updateRequested;

    /**
     * The value of state, checked by tick and paint; SESSION means the GameController's screen is
     * drawn instead of the board.
     */
    static final int STOPPED = 0, GAME = 1, PAUSE = 2, SESSION = 3, TITLE = 100;

    private Image[] images;           // 帧编码: 图片号 << 8 | 格子号
    /**
     * key is cleared under the lock each time run reads it, so a press reaches exactly one tick;
     * heldKey stays set until that same key is released.
     */
    private int key;                  // 本帧按下的键
    private int heldKey;              // 正按住的键

    private String[] options = new String[0];   // selectOption 最后给出的列表
    /**
     * The cursor is shared by every menu that goes through selectOption, so resetMenu sets it back
     * to 0 between menus.
     */
    private int optionX, optionY, optionGap, cursor;

    private String dialogTitle;       // 模态窗口
    private String[] dialogLines;
    private int[] portrait;
    private boolean asking;
    private int answer;
    /**
     * A value of -1 means the default place: the left edge and the bottom of the screen.
     */
    private int dialogX = -1, dialogY = -1;

    private Player music;
    /**
     * Alternates between 0 and 1. Once silent is set, nextMusic never plays music again.
     */
    private int track;
    private boolean silent;

    public GameCanvas(CatMID midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Read after setFullScreenMode so the size includes the area that full-screen mode frees.
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        strings = readLines("/strings.txt");

        Vector imgs = new Vector();
        // Images are numbered from 0 and loaded until the first number that fails to load, so a
        // gap in the numbering drops every later image.
        try {
            while (true) {
                imgs.addElement(Image.createImage("/image" + imgs.size() + ".png"));
            }
        } catch (IOException e) {
        }
        images = new Image[imgs.size()];
        imgs.copyInto(images);

        Vector rows = new Vector();
        loadTable(1, rows);
        // The width of the first row of table 1 sets the number of global event words. Each word
        // is read in hex, so a value such as ffffffff becomes -1.
        globalEvents = new int[((String[]) rows.elementAt(0)).length];
        for (int i = 0; i < globalEvents.length; i++) {
            globalEvents[i] = readField(rows, 0, i, 0, null, true);
        }

        // 精灵类型: 帧延迟 类别 阵营 半宽 半高 图片 (动画数 帧数)...
        rows.removeAllElements();
        loadTable(2, rows);
        spriteInfo = new int[rows.size()];
        animationData = new int[rows.size()][][];
        for (int t = 0; t < rows.size(); t++) {
            for (int i = 0; i < 5; i++) {
                // Fields 0 to 4 are ORed in at bit shifts 0, 4, 10, 16 and 24. For example, the
                // row "2 1 0 8 8 3 2 4" gives 2 | 1<<4 | 8<<16 | 8<<24.
                spriteInfo[t] |= readField(rows, t, i, 0, null, false) << new int[]{0, 4, 10, 16, 24}[i];
            }
            // First pass: the fields from column 6 on come in pairs of (animation count, frame
            // count). Adding up the counts sizes the animation array.
            int count = 0;
            for (int i = 6; i < ((String[]) rows.elementAt(t)).length; i += 2) {
                count += readField(rows, t, i, 0, null, false);
            }
            animationData[t] = new int[count][];
            int image = readField(rows, t, 5, 0, null, false);
            count = 0;
            // Second pass: each pair adds count animations of the same length. In the example row,
            // the pair 2 4 gives two animations of 4 frames each.
            for (int i = 6; i < ((String[]) rows.elementAt(t)).length; i += 2) {
                for (int n = readField(rows, t, i, 0, null, false); n > 0; n--) {
                    int[] frames = new int[readField(rows, t, i + 1, 1, null, false)];
                    for (int f = 0; f < frames.length; f++) {
                        // A frame code is the image number shifted left by 8, ORed with the cell
                        // number. With image 3, the frames are 0x300 to 0x303, the format that
                        // drawSprite decodes.
                        frames[f] = image << 8 | f;
                    }
                    animationData[t][count++] = frames;
                }
            }
        }
        // Vector set file 0 fills the shared sprites list. keep is false, so the list is cleared
        // first.
        loadSpriteSet(0, sprites, false);

        scene = new GameBoard(this, 14);
        scene.loadRecordIds();
        state = TITLE;
        // The game thread starts only after every field above is filled, because tick and paint
        // read them right away.
        new Thread(this).start();
    }

    public void run() {
        // The loop ends once state becomes STOPPED, which happens when Quit is chosen on the title
        // menu.
        while (state != STOPPED) {
            long start = System.currentTimeMillis();
            int k;
            // The lock is the same one held by keyPressed, so a press can't slip in between
            // reading key and clearing it.
            synchronized (this) {
                k = key;
                key = 0;
            }
            tick(k);
            repaint();
            serviceRepaints();
            // Keeps about 50 ms per frame: a tick that takes 20 ms sleeps 30 ms, and a tick longer
            // than 50 ms doesn't sleep at all.
            long rest = 50 - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void tick(int k) {
        if (state == TITLE) {
            // The title options are the lines of strings[1]. In order they are: new game, load
            // saved progress, battle session and quit. A result of -2 (no choice yet) or -1 (back)
            // keeps the title.
            switch (selectOption(splitLines(strings[1]), -1, -1, -1, true, k)) {
                case 0:
                    scene.resetGame();
                    state = GAME;
                    break;
                case 1:
                    // The game starts only if the progress loads and leaves a tile map behind;
                    // otherwise the title stays.
                    if (scene.loadProgress(true, 0) && scene.tiles != null) {
                        state = GAME;
                    }
                    break;
                case 2:
                    // Starting a session creates the controller. While menu isn't null, every
                    // later tick goes through it first.
                    menu = new GameController(this);
                    state = SESSION;
                    break;
                case 3:
                    state = STOPPED;
                    // STOPPED is set before quitting so the run loop ends after this tick.
                    CatMID.quit();
                    break;
            }
            return;
        }
        // While a session is open and the game isn't paused, the controller gets the key first. A
        // nonzero result means it has used the frame, so the board isn't updated.
        if (menu != null && state != PAUSE) {
            state = SESSION;
            if (menu.tick(k) != 0) {
                return;
            }
            state = GAME;
        }
        if (state == PAUSE) {
            String[] items = splitLines(strings[2]);
            int choice = selectOption(new String[]{items[0], items[menu == null ? 1 : 2]}, -1, -1, -1, true, k);
            // Once any choice is made, the keys are cleared so the confirming key doesn't also
            // steer the game.
            if (choice != -2) {
                resetKeys();
            }
            // Item 0 and the back key both resume the game.
            if (choice == 0 || choice == -1) {
                state = GAME;
            } else if (choice == 1 && menu != null) {
                menu.sendDisconnect();
                state = GAME;
            } else if (choice == 1) {
                state = GAME;
                if (scene.saveAndLeave(true)) {
                    scene.saveRecordIds();
                    state = TITLE;
                }
            }
            return;
        }
        // The two soft keys, -6 and -7, open the pause menu.
        if (k == -6 || k == -7) {
            state = PAUSE;
            return;
        }
        // A held key takes priority over the last press, so steering goes on while a key stays
        // down. The scene is cleared when updateTurn returns true, or when state was switched to
        // TITLE while it ran.
        if (scene.updateTurn(heldKey != 0 ? heldKey : k) || state == TITLE) {
            scene.saveRecordIds();
            clearScene(scene);
            state = TITLE;
        }
    }

    protected void paint(Graphics g) {
        // Both flags are cleared at the end of each paint, after the frame is drawn.
        repainting = true;
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (state == TITLE) {
            g.setColor(0xffff00);
            g.drawString(strings[0], screenWidth >> 1, lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
        } else if (state == SESSION) {
            menu.paintScreen(g);
        } else {
            scene.paint(g);
            // The board may narrow the clip, so it is reset to the whole screen before the menus
            // and dialogs are drawn.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (state == TITLE || state == SESSION || state == PAUSE) {
            // A gap or y below 0 means the default: a spacing of lineHeight + 4, and the list
            // centred vertically. For example, 4 items with a gap of 16 on a 320-pixel screen
            // start at y = 128.
            int gap = optionGap < 0 ? lineHeight + 4 : optionGap;
            int y = optionY < 0 ? (screenHeight - gap * options.length) / 2 : optionY;
            // In the pause menu the options sit over the board, so a black band is drawn behind
            // them first.
            if (state == PAUSE) {
                g.setColor(0);
                g.fillRect(0, y - 4, screenWidth, gap * options.length + 8);
            }
            for (int i = 0; i < options.length; i++) {
                if (options[i] != null) {
                    g.setColor(i == cursor ? 0xffff00 : 0xffffff);
                    g.drawString(options[i], optionX < 0 ? screenWidth >> 1 : optionX, y + gap * i,
                            Graphics.TOP | (optionX < 0 ? Graphics.HCENTER : Graphics.LEFT));
                }
            }
        }
        // dialogLines is copied to a local because waitAnswer can clear it from another thread
        // while this paint runs.
        String[] lines = dialogLines;
        if (lines != null) {
            String[] labels = splitLines(strings[3]);
            // A titled window covers the whole screen, with its text below the title line.
            int top = lineHeight + 8;
            int h = screenHeight;
            int x = 0;
            int y = 0;
            if (dialogTitle == null) {
                top = 4;
                // An untitled box is as tall as its text plus 8, at least 40 with a portrait, plus
                // one line for the labels. For example, 3 lines with a lineHeight of 12 give
                // max(0, 44) + 12 = 56, placed at the bottom unless showDialogAt set a position.
                h = Math.max(portrait != null ? 40 : 0, lines.length * lineHeight + 8) + lineHeight;
                x = dialogX < 0 ? 0 : dialogX;
                y = dialogY < 0 ? screenHeight - h : dialogY;
            }
            g.setColor(0x000040);
            g.fillRect(x, y, screenWidth - 1, h - 1);
            g.setColor(0xffffff);
            g.drawRect(x, y, screenWidth - 1, h - 1);
            if (dialogTitle != null) {
                g.setColor(0xffff00);
                g.drawString(dialogTitle, screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
            }
            int textX = x + 4;
            if (portrait != null) {
                // The portrait uses frame 0 of the given animation, centred 20 pixels in from the
                // box corner, and the text is moved 36 pixels right to make room for it.
                drawFrame(g, portrait, x + 20, y + 20, 0, 0, new short[]{0, 0, screenWidth, screenHeight});
                textX += 36;
            }
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], textX, y + top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            // Labels come from the lines of strings[3]. A question shows labels 1 and 2 at the
            // bottom left and right; a message shows label 0 at the bottom right.
            if (asking) {
                g.drawString(labels[1], x + 4, y + h - 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(labels[2], x + screenWidth - 4, y + h - 2, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawString(labels[0], x + screenWidth - 4, y + h - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        repainting = false;
        updateRequested = false;
    }

    /**
     * Synchronized on the canvas, the same lock that waitAnswer waits on, so notifyAll here wakes
     * the waiting dialog.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (dialogLines != null) {
            // A message is closed by any key. A question takes -5, 53 or -6 as yes (1) and -7 or
            // 48 as no (-1); other keys leave answer at 0, so the wait goes on.
            if (!asking || keyCode == -5 || keyCode == 53 || keyCode == -6) {
                answer = 1;
            } else if (keyCode == -7 || keyCode == 48) {
                answer = -1;
            }
            // While a dialog is open, keys never reach key or heldKey, so they can't act on the
            // game afterwards.
            notifyAll();
            return;
        }
        key = keyCode;
        heldKey = keyCode;
        // On a client, each press is also sent to the other phone. keyReleased sends 0 when the
        // key goes up.
        if (menu != null && menu.role == GameController.CLIENT) {
            menu.sendMove(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        // A key only clears the held key if it is the same key, so releasing an older key while a
        // newer one is down keeps the newer one.
        if (heldKey == keyCode) {
            heldKey = 0;
        }
        if (menu != null && menu.role == GameController.CLIENT) {
            menu.sendMove(0);
        }
    }

    // 返回 -2: 尚未选择, -1: 返回, 其余为选中的序号
    final int selectOption(String[] items, int x, int y, int gap, boolean wrap, int k) {
        // The list and its placement are stored so that paint draws whatever menu was selected
        // last.
        options = items;
        optionX = x;
        optionY = y;
        optionGap = gap;
        // Up is -1 or 50, and down is -2 or 56; the cursor only moves one step per call.
        if (k == -1 || k == 50) {
            cursor--;
        } else if (k == -2 || k == 56) {
            cursor++;
        } else if (k == -5 || k == 53 || k == -6) {
            int chosen = Math.min(cursor, items.length - 1);
            cursor = 0;
            return chosen;
        } else if (k == -7) {
            cursor = 0;
            return -1;
        }
        // Moving up from item 0 wraps to the last item when wrap is set, and stays at 0 otherwise.
        if (cursor < 0) {
            cursor = wrap ? items.length - 1 : 0;
        }
        // Passing the end wraps to 0 only on a real key. With k == 0 the list has only become
        // shorter, so the cursor is clamped instead. For example, with 4 items and the cursor at
        // 3, a down key gives 0, but a list shrunk to 2 items gives 1.
        if (cursor >= items.length) {
            cursor = wrap && k != 0 ? 0 : items.length - 1;
        }
        return -2;
    }

    /**
     * Drops both the pending press and the held key, so that no key carries over into the next
     * mode.
     */
    final void resetKeys() {
        key = 0;
        heldKey = 0;
    }

    final void resetMenu() {
        resetKeys();
        cursor = 0;
    }

    /**
     * Command 6 shows strings[5] and waits for the player to close it before returning to the
     * title. Every other command is ignored.
     */
    final void handleCommand(int command) {
        if (command == 6) {
            showMessage(strings[5], null);
            state = TITLE;
        }
    }

    final void nextMusic() {
        // Nothing happens while a track is playing or after an audio failure. Otherwise the old
        // player is closed and the next track started.
        if (silent || music != null && music.getState() == Player.STARTED) {
            return;
        }
        try {
            if (music != null) {
                music.close();
            }
            // Files music0.mid and music1.mid take turns: track only advances after a start
            // succeeds.
            music = Manager.createPlayer(getClass().getResourceAsStream("/music" + track + ".mid"), "audio/midi");
            music.start();
            track = (track + 1) % 2;
        } catch (Exception e) {
            silent = true;
        }
    }

    /**
     * Empties every map, event and sprite list of the board. Nulling tiles is what makes the
     * title's load option refuse the board later.
     */
    final void clearScene(GameBoard board) {
        board.tiles = null;
        board.eventTable = null;
        board.entities.removeAllElements();
        board.units.removeAllElements();
        board.foreground.removeAllElements();
        board.middleground.removeAllElements();
        board.background.removeAllElements();
        // busy is set on the board after clearing.
        board.busy = true;
    }

    // ---- 模态窗口 ----

    private synchronized boolean waitAnswer(String title, String text, int[] face, boolean ask) {
        // These fields are read by paint and keyPressed, so they are set before dialogLines, whose
        // non-null value is what opens the dialog.
        dialogTitle = title;
        portrait = face;
        asking = ask;
        answer = 0;
        // The wrap width leaves a 4-pixel margin on each side, plus 36 more for a portrait: 8 or
        // 44 pixels in all.
        dialogLines = wrapLines(text, screenWidth - (face != null ? 44 : 8));
        repaint();
        // wait releases the canvas lock, so keyPressed can run and set answer. The loop waits
        // again after a wake-up that leaves answer at 0.
        while (answer == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        // Clearing the lines closes the window and lets keys reach the game again.
        dialogLines = null;
        repaint();
        return answer > 0;
    }

    /**
     * Blocks until any key closes the message. A non-null portrait animation shows its first frame
     * beside the text.
     */
    final void showMessage(String text, int[] portraitAnim) {
        waitAnswer(null, text, portraitAnim, false);
    }

    /**
     * Blocks until yes or no. Returns true only for yes.
     */
    final boolean askConfirm(String question) {
        return waitAnswer(null, question, null, true);
    }

    final void showDialog(String title, String text) {
        waitAnswer(title, text, null, false);
    }

    /**
     * Only untitled dialogs use this position, and it stays in force until it is set again; -1
     * restores the default.
     */
    final void showDialogAt(int x, int y) {
        dialogX = x;
        dialogY = y;
    }

    // ---- 文字 ----

    final String getString(int id, int arg) {
        // A negative arg returns the string unchanged. Otherwise {0} is replaced by the number, so
        // "Stage {0}" with 3 gives "Stage 3".
        return arg < 0 ? strings[id] : formatString(strings[id], new String[]{"" + arg});
    }

    /**
     * Replaces every {i} with args[i], in order from i = 0. For example, "{0}/{1}" with ["2","5"]
     * gives "2/5".
     */
    static String formatString(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at;
            while ((at = text.indexOf(mark)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    /**
     * Splits on '\n' and always returns at least one element: "" gives [""], and a trailing '\n'
     * gives a trailing empty line.
     */
    final String[] splitLines(String text) {
        Vector lines = new Vector();
        int from = 0;
        int at;
        while ((at = text.indexOf('\n', from)) >= 0) {
            lines.addElement(text.substring(from, at));
            from = at + 1;
        }
        lines.addElement(text.substring(from));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps each text line to the pixel width by cutting between characters, not words. Explicit
     * line breaks are kept.
     */
    final String[] wrapLines(String text, int width) {
        Vector lines = new Vector();
        String[] parts = splitLines(text);
        for (int i = 0; i < parts.length; i++) {
            String line = parts[i];
            while (font.stringWidth(line) > width) {
                int n = line.length() - 1;
                // The longest prefix that fits is found by trimming one character at a time,
                // keeping at least one character per piece so that the loop moves forward.
                while (n > 1 && font.substringWidth(line, 0, n) > width) {
                    n--;
                }
                lines.addElement(line.substring(0, n));
                line = line.substring(n);
            }
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---- 资源 ----

    // 每行一个字符串, "\n" 表示换行
    private static String[] readLines(String name) {
        // Returns null only when the resource is missing, which readRows turns into false.
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        String text = "";
        try {
            // The whole resource is read in one block whose size comes from available(). The bytes
            // are decoded as UTF-8.
            byte[] data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            text = new String(data, "UTF-8");
        } catch (IOException e) {
        }
        Vector lines = new Vector();
        int from = 0;
        // The loop stops when from reaches the end, so a final newline adds no empty line. Blank
        // lines in the middle are kept, so strings[i] is always line i of the file.
        while (from < text.length()) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(from, end);
            // Windows line endings are trimmed so that no '\r' ends up inside a string.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int at;
            // A literal backslash followed by n in the file becomes a real newline. Multi-line
            // text such as a menu can therefore sit on one line of strings.txt.
            while ((at = line.indexOf("\\n")) >= 0) {
                line = line.substring(0, at) + '\n' + line.substring(at + 2);
            }
            lines.addElement(line);
            from = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // 每行按空格拆成字段, '#' 之后为注释
    private static boolean readRows(String name, Vector rows) {
        String[] lines = readLines(name);
        if (lines == null) {
            return false;
        }
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Everything from the first '#' on is dropped.
            if (line.indexOf('#') >= 0) {
                line = line.substring(0, line.indexOf('#'));
            }
            Vector fields = new Vector();
            int from = -1;
            // Running one step past the end of the line acts as a final space, so the last field
            // is closed too. Runs of spaces or tabs count as a single separator.
            for (int c = 0; c <= line.length(); c++) {
                boolean space = c == line.length() || line.charAt(c) == ' ' || line.charAt(c) == '\t';
                if (space && from >= 0) {
                    fields.addElement(line.substring(from, c));
                    from = -1;
                } else if (!space && from < 0) {
                    from = c;
                }
            }
            // Rows that are empty or only a comment are left out, so row numbers count only rows
            // that hold fields.
            if (fields.size() > 0) {
                String[] row = new String[fields.size()];
                fields.copyInto(row);
                rows.addElement(row);
            }
        }
        return true;
    }

    final void loadTable(int table, Vector rows) {
        // The success flag is dropped: a missing table just leaves rows unchanged.
        readRows("/table" + table + ".txt", rows);
    }

    // names: 未使用
    static int readField(Vector rows, int row, int col, int def, String[] names, boolean hex) {
        // A missing row or column returns def, so short rows can leave out trailing fields.
        if (row >= rows.size() || col >= ((String[]) rows.elementAt(row)).length) {
            return def;
        }
        // Parsing as long and then casting to int lets 8-digit hex words such as ffffffff fit as
        // -1.
        return (int) Long.parseLong(((String[]) rows.elementAt(row))[col], hex ? 16 : 10);
    }

    // 关卡文件: size 列 行 / units 类型... / entities 类型... / map 后接地图行 /
    // at 列 行 层 值 / ev 事件组 事件字... / msg 事件组 文字
    final boolean loadScene(int level, GameBoard board, boolean reload) {
        // Returns false only when the scene file is missing; the board isn't changed in that case.
        Vector rows = new Vector();
        if (!readRows("/scene" + level + ".txt", rows)) {
            return false;
        }
        Vector tileTable = new Vector();
        loadTable(3, tileTable);
        // layout[1] to layout[4] are the bit shifts for layers 0 to 3 used by the "at" rows, and
        // layout[10] and layout[11] are a tile's width and height in pixels (24).
        board.layout = new byte[]{0, 0, 8, 16, 24, 0, 24, 0, 24, 0, 24, 24};
        board.tileMasks = new int[]{255, 255, 255, 127, 0};
        // tileImages holds two shorts per tile id, and its size comes from the id on the last row
        // of table 3, so that row must have the largest id.
        board.tileImages = new short[2 * readField(tileTable, tileTable.size() - 1, 1, 0, null, false)];
        for (int i = 0; i < tileTable.size(); i++) {
            // Tile ids start at 1: id n uses entries 2n-2 (image << 8 | cell) and 2n-1 (field 4).
            int at = 2 * readField(tileTable, i, 1, 0, null, false) - 2;
            board.tileImages[at] = (short) (readField(tileTable, i, 2, 0, null, false) << 8 | readField(tileTable, i, 3, 0, null, false));
            board.tileImages[at + 1] = (short) readField(tileTable, i, 4, 0, null, false);
        }
        board.spriteTypes[0] = new byte[0];
        board.spriteTypes[1] = new byte[0];
        // First pass: the highest group number on any ev or msg row sets the number of slots. For
        // example, groups 0 and 4 give 5 slots, each starting empty.
        int slots = 1;
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            if (row[0].equals("ev") || row[0].equals("msg")) {
                slots = Math.max(slots, readField(rows, i, 1, 0, null, false) + 1);
            }
        }
        board.eventTable = new int[slots][0];
        board.messages = new String[slots][0];
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            // A size row must come before the map and at rows, because they index into the tile
            // array it creates.
            if (row[0].equals("size")) {
                int cols = readField(rows, i, 1, 0, null, false);
                int lines = readField(rows, i, 2, 0, null, false);
                board.tiles = new int[lines][cols];
                // Camera entries 8 and 9 get the map size in pixels, and 10 and 11 the size in
                // tiles. For example, 20 columns give 480 pixels.
                board.camera[8] = (short) (cols * board.layout[10]);
                board.camera[9] = (short) (lines * board.layout[11]);
                board.camera[10] = (short) cols;
                board.camera[11] = (short) lines;
            } else if (row[0].equals("units") || row[0].equals("entities")) {
                byte[] types = new byte[row.length - 1];
                for (int t = 0; t < types.length; t++) {
                    types[t] = (byte) readField(rows, i, t + 1, 0, null, false);
                }
                board.spriteTypes[row[0].equals("units") ? 0 : 1] = types;
            } else if (row[0].equals("map")) {
                // Each of the next rows holds one map row as a single field, read by moving i past
                // it. A character not found in the tile table leaves its cell at 0.
                for (int r = 0; r < board.tiles.length; r++) {
                    String line = ((String[]) rows.elementAt(++i))[0];
                    for (int c = 0; c < board.tiles[r].length; c++) {
                        for (int t = 0; t < tileTable.size(); t++) {
                            // A map character is matched against the first character of each tile
                            // table row, and the last match wins.
                            if (((String[]) tileTable.elementAt(t))[0].charAt(0) == line.charAt(c)) {
                                board.tiles[r][c] = readField(tileTable, t, 1, 0, null, false);
                            }
                        }
                    }
                }
            } else if (row[0].equals("at")) {
                // The value is shifted into its layer's bits and ORed into the cell at (row field
                // 2, column field 1). For example, "at 5 3 1 2" ORs 2 << 8 into tiles[3][5].
                int layer = readField(rows, i, 3, 0, null, false);
                board.tiles[readField(rows, i, 2, 0, null, false)][readField(rows, i, 1, 0, null, false)]
                        |= readField(rows, i, 4, 0, null, false) << board.layout[layer + 1];
            } else if (row[0].equals("ev")) {
                // Several ev rows for one group are appended in order, and their words are read in
                // hex.
                int slot = readField(rows, i, 1, 0, null, false);
                int[] old = board.eventTable[slot];
                board.eventTable[slot] = new int[old.length + row.length - 2];
                System.arraycopy(old, 0, board.eventTable[slot], 0, old.length);
                for (int w = 2; w < row.length; w++) {
                    board.eventTable[slot][old.length + w - 2] = readField(rows, i, w, 0, null, true);
                }
            } else if (row[0].equals("msg")) {
                int slot = readField(rows, i, 1, 0, null, false);
                // The text is rebuilt from field 2 on with single spaces, so runs of spaces in the
                // file collapse into one.
                String text = row[2];
                for (int w = 3; w < row.length; w++) {
                    text = text + " " + row[w];
                }
                // Each msg row adds one message to its group, in file order.
                String[] old = board.messages[slot];
                board.messages[slot] = new String[old.length + 1];
                System.arraycopy(old, 0, board.messages[slot], 0, old.length);
                board.messages[slot][old.length] = text;
            }
        }
        return true;
    }

    // 矢量精灵文件: 组 序号 然后每 6 个字段一个图元: f/r/l 颜色 四个坐标
    final void loadSpriteSet(int file, Vector out, boolean keep) {
        // With keep set, new rows add to the existing sets, and rows for an index already present
        // replace that entry.
        if (!keep) {
            out.removeAllElements();
        }
        Vector rows = new Vector();
        readRows("/vector" + file + ".txt", rows);
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            int set = readField(rows, i, 0, 0, null, false);
            int index = readField(rows, i, 1, 0, null, false);
            // The lists grow as needed: missing sets become empty lists, and missing entries
            // become empty shapes that draw nothing.
            while (out.size() <= set) {
                out.addElement(new Vector());
            }
            Vector elements = (Vector) out.elementAt(set);
            while (elements.size() <= index) {
                elements.addElement(new int[0]);
            }
            int[] shape = new int[row.length - 2];
            for (int p = 0; p < shape.length; p++) {
                // In each group of six values, the first is stored as the character code of its
                // letter, the second as a hex colour, and the other four as decimal numbers.
                shape[p] = p % 6 == 0 ? row[p + 2].charAt(0) : readField(rows, i, p + 2, 0, null, p % 6 == 1);
            }
            elements.setElementAt(shape, index);
        }
    }

    // ---- 绘图 ----

    final void drawVectorSprite(Graphics g, Vector set, int x, int y, int group, int index) {
        Vector elements = (Vector) set.elementAt(group);
        // A negative index draws every entry of the group in order; otherwise only that entry is
        // drawn.
        int last = index < 0 ? elements.size() - 1 : index;
        for (int i = index < 0 ? 0 : index; i <= last; i++) {
            int[] p = (int[]) elements.elementAt(i);
            for (int j = 0; j < p.length; j += 6) {
                g.setColor(p[j + 1]);
                // 'l' draws a line between two points, relative to (x, y). 'r' draws an outline
                // and any other letter a filled rectangle, both from (x, y, width, height).
                if (p[j] == 'l') {
                    g.drawLine(x + p[j + 2], y + p[j + 3], x + p[j + 4], y + p[j + 5]);
                } else if (p[j] == 'r') {
                    g.drawRect(x + p[j + 2], y + p[j + 3], p[j + 4], p[j + 5]);
                } else {
                    g.fillRect(x + p[j + 2], y + p[j + 3], p[j + 4], p[j + 5]);
                }
            }
        }
    }

    /**
     * Writes the box as min x, min y, max x, max y, the layout that intersects compares.
     */
    final void getVectorBounds(int x, int y, Vector set, int group, short[] out, int index) {
        int[] p = (int[]) ((Vector) set.elementAt(group)).elementAt(index);
        // Starting from the extreme values lets the first shape set the box. An entry with no
        // shapes keeps those extremes.
        out[0] = out[1] = Short.MAX_VALUE;
        out[2] = out[3] = Short.MIN_VALUE;
        for (int j = 0; j < p.length; j += 6) {
            // For lines, the last two values are the second point; for rectangles, they are added
            // to the corner. For example, a rectangle at (2, 3) of size 4×5 drawn at (10, 20)
            // covers x 12 to 16 and y 23 to 28.
            int x2 = p[j] == 'l' ? p[j + 4] : p[j + 2] + p[j + 4];
            int y2 = p[j] == 'l' ? p[j + 5] : p[j + 3] + p[j + 5];
            out[0] = (short) Math.min(out[0], x + Math.min(p[j + 2], x2));
            out[1] = (short) Math.min(out[1], y + Math.min(p[j + 3], y2));
            out[2] = (short) Math.max(out[2], x + Math.max(p[j + 2], x2));
            out[3] = (short) Math.max(out[3], y + Math.max(p[j + 3], y2));
        }
    }

    final void drawSprite(Graphics g, short code, int x, int y, short[] clip, int transform) {
        // Bits 8 to 15 of the code pick the image. The image is a strip of square cells as tall as
        // it is high, and the low byte picks the cell.
        Image image = images[code >> 8 & 255];
        int size = image.getHeight();
        // The clip is given as corners (x1, y1, x2, y2) and turned into a width and height here.
        // The cell is drawn centred on (x, y).
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        g.drawRegion(image, (code & 255) * size, 0, size, size, Sprite.TRANS_NONE, x, y,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    final void drawFrame(Graphics g, int[] anim, int x, int y, int index, int transform, short[] clip) {
        drawSprite(g, (short) anim[index], x, y, clip, transform);
    }

    final void drawSpriteSet(Graphics g, int[] anim, int x, int y, int index, int transform, short[] clip) {
        // Taking the index modulo the frame count lets a counter that keeps rising loop the
        // animation.
        drawFrame(g, anim, x, y, index % anim.length, transform, clip);
    }

    final void getSpriteBounds(int x, int y, int frame, short[] out, int transform) {
        // The box is a square as tall as the frame's image, centred on (x, y).
        int half = images[frame >> 8 & 255].getHeight() >> 1;
        out[0] = (short) (x - half);
        out[1] = (short) (y - half);
        out[2] = (short) (x + half);
        out[3] = (short) (y + half);
    }

    final void drawNumber(Graphics g, int x, int y, String number) {
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(number, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- 规则 ----

    // 从 (x1,y1) 沿航向 dir 的火线是否穿过以 (x2,y2) 为中心、w x h 的方框
    final boolean onLineOfFire(int dir, int x1, int y1, int x2, int y2, int w, int h) {
        // The point steps along the heading at most 64 times, so only targets within 64 steps can
        // be hit.
        for (int i = 0; i < 64; i++) {
            if (Math.abs(x1 - x2) <= w / 2 && Math.abs(y1 - y2) <= h / 2) {
                return true;
            }
            // headingSteps gives the x and y step for each heading, from the current scene.
            x1 += scene.headingSteps[dir][0];
            y1 += scene.headingSteps[dir][1];
        }
        return false;
    }

    static boolean intersects(short[] a, short[] b) {
        // Edges are inclusive, so boxes that only touch count as overlapping.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    // 长度, 然后各元素
    static Object readArray(DataInputStream in, int type, int size) throws IOException {
        // A count comes first as a short, then that many shorts, which is the format writeArray
        // writes.
        short[] array = new short[in.readShort()];
        for (int i = 0; i < array.length; i++) {
            array[i] = in.readShort();
        }
        return array;
    }

    static void writeArray(DataOutputStream out, short[] array, int size) throws IOException {
        // The length is written as a short, so only arrays shorter than 32768 read back correctly.
        out.writeShort(array.length);
        for (int i = 0; i < array.length; i++) {
            out.writeShort(array[i]);
        }
    }
}
