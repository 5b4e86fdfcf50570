package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class GameController implements CommandListener {

    /**
     * Set once a client has sent READY; sendMove sends nothing until then, and backToMenu clears
     * it.
     */
    boolean readySent;
    private BluetoothServer server;

    private int tick;

    private BluetoothLink session;

    public byte phase;

    String[] mainMenu = {"建立游戏", "加入游戏", "修改名字"};
    String[] modeMenu = {"死亡模式", "阵地攻防模式"};
    /**
     * Id of this peer on the link. A client takes it from the target id of SYNC_REPLY and stamps
     * it as the source of its packets.
     */
    public byte localId;
    /**
     * On the host, the mode index picked in SELECT_MODE. It is sent to each syncing client in
     * ALLOCATE_SLOT, which overwrites the client's copy.
     */
    public byte playerId;
    int timer;

    TextField nameField;
    /**
     * Set on the host when a READY packet arrives; sendRoster broadcasts only after that.
     */
    public boolean ready;
    String[] statusLines = {"开始游戏"};

    // packet types
    static final int SYNC = 0;
    static final int SYNC_REPLY = 1;
    static final int PLAYER_NAME = 2;
    static final int PLAYER_LIST = 3;
    static final int START = 5;
    static final int READY = 6;
    static final int ROSTER = 7;
    static final int PLAYER_KEY = 8;
    static final int CREATE_UNIT = 10;
    static final int REMOVE_UNIT = 11;
    static final int PLAYER_LEFT = 13;
    static final int DISCONNECT = 16;
    static final int PLAYER_JOINED = 19;
    static final int ALLOCATE_SLOT = 20;

    // target id addressing every peer
    static final int ALL = -1;

    // results of GameCanvas.selectOption
    private static final int NO_CHOICE = -2;
    private static final int CHOICE_BACK = -1;

    // scene status while a battle is running
    private static final int BATTLE = 4;

    GameCanvas canvas;

    public final static byte WAIT_KEY = -1;
    public final static byte SELECT_MODE = 0;
    public final static byte INIT_BLUETOOTH = 1;
    final static byte SETTING = 2;
    public final static byte WAIT_CONNECTION = 3;
    private final static byte CONNECTING = 4;
    public final static byte PLAYING = 5;
    public final static byte MENU = 6;
    public final static byte EXIT = 8;

    /**
     * Phase dispatched by tick; BluetoothLink's worker thread also writes it through setPhase.
     */
    private byte state;

    public String playerName = "player1";

    public byte role;
    public static final byte
    SERVER = 0, CLIENT = 1;

    boolean stopped = false;

    /**
     * Filled by BluetoothLink's worker thread and emptied by drainInbox during tick.
     */
    protected Vector receivedPackets = new Vector();

    public final void setPhase(byte st) {
        state = st;
    }

    public GameController(GameCanvas gc) {
        canvas = gc;
        playerName = "player1";

        state = MENU;
    }


    /**
     * OK copies the text into playerName and Cancel keeps the old name; either way the canvas is
     * shown again.
     */
    public final void commandAction(Command c, Displayable d) {

        if (c.getCommandType() == Command.OK) {
            playerName = nameField.getString();
        }
        Display.getDisplay(canvas.midlet).setCurrent(canvas);
    }


    /**
     * Host packets go straight to BluetoothServer. Client packets are queued and written by
     * BluetoothLink's thread within about 50 ms.
     */
    private void send(Packet pkt) {
        if (role == SERVER) {
            server.sendPacket(pkt);
        } else {
            session.enqueue(pkt);
        }
    }

    /**
     * Grows the array by one and appends, e.g. [title, A] becomes [title, A, B].
     */
    private void addStatus(String line) {
        String[] lines = new String[statusLines.length + 1];
        System.arraycopy(statusLines, 0, lines, 0, statusLines.length);
        lines[lines.length - 1] = line;
        statusLines = lines;
    }

    // Serialises the scene and broadcasts it while a battle is running.
    private void sendRoster() {
        // Only the host broadcasts, and only once the battle runs and a READY has arrived. The
        // layout is: phase byte, each player's saved state with no count, entity count byte and
        // entities, then unit count byte and units. Because no player count is sent, the receiver
        // relies on having the same players in the same order.
        if (canvas.scene.statusByte(0, 0, false) == BATTLE && ready && role != CLIENT) {
            ByteArrayOutputStream bos;
            DataOutputStream out;
            try {
                bos = new ByteArrayOutputStream();
                out = new DataOutputStream(bos);
                out.writeByte(canvas.scene.phase);
                Player2 p;
                for (int i = 0; i < canvas.scene.players.size(); i++) {
                    p = (Player2) canvas.scene.players.elementAt(i);
                    p.save(out);
                }
                out.writeByte(canvas.scene.entities.size());
                Piece piece;
                for (int i = 0; i < canvas.scene.entities.size(); i++) {
                    piece = (Piece) canvas.scene.entities.elementAt(i);
                    piece.save(out);
                }
                out.writeByte(canvas.scene.units.size());
                for (int i = 0; i < canvas.scene.units.size(); i++) {
                    piece = (Piece) canvas.scene.units.elementAt(i);
                    piece.save(out);
                }
                Packet pk = new Packet(ROSTER, localId, ALL, bos
                        .toByteArray());
                send(pk);
                System.out.println(pk.getPayload().length);
                out.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Replies built into rep are sent after the switch; branches that send more than one packet
     * call send themselves.
     */
    private void handlePacket(Packet p) {
        Packet rep = null;
        byte srcId = p.sourceId;
        DataOutputStream out;
        DataInputStream in;
        ByteArrayOutputStream bos;
        ByteArrayInputStream bis;
        int type = p.getType();


        switch (type) {
            // Host side of the handshake: replies with SYNC_REPLY addressed to the sender and
            // passes on the chosen mode through ALLOCATE_SLOT.
            case SYNC:
                rep = new Packet(SYNC_REPLY, localId, srcId);
                send(new Packet(ALLOCATE_SLOT, localId, srcId, new byte[]{playerId}));
                break;
            case SYNC_REPLY:
                // The client adopts the reply's target id as its own id, introduces itself with
                // PLAYER_NAME and moves to the lobby with an emptied status list.
                if (role != SERVER) {
                    localId = p.targetId;
                    rep = new Packet(PLAYER_NAME, localId, srcId, playerName.getBytes());
                    setPhase(SETTING);
                    statusLines = new String[1];
                }
                break;

            // Host side. It sends the newcomer the current list as a count byte, then an id byte
            // and a UTF name per player. It then adds the newcomer, renaming on a clash, and
            // announces the newcomer to everyone as id digits followed by the name.
            case PLAYER_NAME:
                String msg = new String(p.getPayload());
                try {
                    bos = new ByteArrayOutputStream();
                    out = new DataOutputStream(bos);

                    out.writeByte(canvas.scene.players.size());
                    Player2 pp;
                    for (int i = 0; i < canvas.scene.players.size(); i++) {
                        pp = (Player2) canvas.scene.players.elementAt(i);
                        out.writeByte(pp.index);
                        out.writeUTF(pp.name);
                    }
                    rep = new Packet(PLAYER_LIST, localId, srcId, bos.toByteArray());
                } catch (IOException e) {
                }
                send(rep);

                addPlayer(p.sourceId, msg);

                send(new Packet(PLAYER_JOINED, 0, ALL, (p.sourceId + msg)
                        .getBytes()));
                return;

            // The client rebuilds its player list from the host's list and selects its own player
            // by localId. A short payload stops the rebuild at the player that failed.
            case PLAYER_LIST:
                try {
                    bis = new ByteArrayInputStream(p.getPayload());
                    in = new DataInputStream(bis);

                    byte count = in.readByte();

                    canvas.scene.players.removeAllElements();

                    for (int i = 0; i < count; i++) {
                        addPlayer(in.readByte(), in.readUTF());
                    }
                    canvas.scene.selectPlayer(localId);
                } catch (IOException ioe) {
                }
                break;

            case START:
                startBattle();
                break;

            case READY:
                ready = true;
                break;

            // Reads what sendRoster writes, in the same order. Each piece is expected to start
            // with an int slot and a byte kind, followed by what Piece.load reads. A local piece
            // of the same kind is taken out of the old list, so it matches only once, and
            // respawned with that slot's animation and sprite data. Otherwise a new unit is
            // created. The rebuilt vectors replace the scene's lists, so local pieces missing from
            // the snapshot are dropped, except entities with a negative slot.
            case ROSTER:
                bis = new ByteArrayInputStream(p.getPayload());
                in = new DataInputStream(bis);
                try {

                    canvas.scene.phase = in.readByte();
                    for (int i = 0; i < canvas.scene.players.size(); i++) {
                        Player2 pp = (Player2) canvas.scene.players.elementAt(i);
                        pp.load(in);
                    }
                    int entitiesCount = in.readByte();
                    Piece piece = null;
                    Vector temp = new Vector();
                    // pieces without a slot are kept as they are
                    for (int i = 0; i < canvas.scene.entities.size(); i++) {
                        piece = (Piece) canvas.scene.entities.elementAt(i);
                        if (piece.slot < 0) {
                            temp.addElement(piece);
                        }
                    }

                    for (int i = 0; i < entitiesCount; i++) {
                        int slot = in.readInt();
                        if (slot < 0) {
                            continue;
                        }
                        byte kind = in.readByte();
                        boolean found = false;
                        piece = null;
                        for (int j = 0; j < canvas.scene.entities.size(); j++) {
                            piece = (Piece) canvas.scene.entities.elementAt(j);
                            if (piece.kind == kind) {
                                canvas.scene.entities.removeElementAt(j);

                                piece.spawn(0, 0, canvas.animationData[slot], canvas.spriteInfo[slot], -1, (short) slot);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            piece = canvas.scene.createUnit(slot, kind, 0, 0);

                        }

                        try {
                            piece.load(in);
                        } catch (Exception ex) {
                        }
                        temp.addElement(piece);

                    }
                    canvas.scene.entities.removeAllElements();
                    canvas.scene.entities = temp;

                    int unitsCount = in.readByte();

                    piece = null;
                    temp = new Vector();
                    for (int i = 0; i < unitsCount; i++) {
                        boolean done = false;
                        int slot = in.readInt();
                        byte kind = in.readByte();

                        for (int j = 0; j < canvas.scene.units.size(); j++) {
                            piece = (Piece) canvas.scene.units.elementAt(j);
                            if (piece.kind == kind) {
                                canvas.scene.units.removeElementAt(j);
                                piece.spawn(0, 0, canvas.animationData[slot], canvas.spriteInfo[slot], -1, (short) slot);
                                done = true;
                                break;
                            }
                        }
                        if (!done) {


                            piece = canvas.scene.createUnit(slot, kind, 0, 0);

                        }
                        piece.load(in);
                        temp.addElement(piece);

                    }
                    canvas.scene.units.removeAllElements();
                    canvas.scene.units = temp;
                    in.close();
                    bis.close();
                } catch (Exception ex) {
                }
                break;

            // The payload is four ints handed to createUnitFromSlot; the new piece is appended to
            // entities.
            case CREATE_UNIT:
                try {

                    int[] t = decodeInts(p.getPayload());
                    Piece createdE = canvas.scene.createUnitFromSlot(t[0], t[1], t[2], t[3]);
                    canvas.scene.entities.addElement(createdE);
                } catch (Exception ioe) {
                }

                break;

            // The payload is one int, a position in entities, so both sides must keep their entity
            // lists in the same order (see removePiece).
            case REMOVE_UNIT:
                try {
                    int[] t = decodeInts(p.getPayload());
                    canvas.scene.entities.removeElementAt(t[0]);
                } catch (Exception ioe) {
                }
                break;

            case PLAYER_LEFT:
                removeStatusAt(p.getPayload()[0]);
                break;

            // payload[0] is the leaving player's index. The host drops that player and its client.
            // A client answers with its own DISCONNECT, and BluetoothLink ends the link after
            // writing it.
            case DISCONNECT:

                if (role == SERVER) {
                    removeStatusAt(p.getPayload()[0]);
                    server.removeClient(p.sourceId);
                } else {
                    sendDisconnect();
                }

                break;

            // The first character is the player id and the rest is the name, e.g. "3bob" adds
            // player 3 named bob.
            case PLAYER_JOINED: {
                String joined = new String(p.getPayload());
                addPlayer(Integer.parseInt(joined.substring(0, 1)), joined.substring(1, joined.length()));
                canvas.scene.selectPlayer(localId);
                break;
            }

            // The client stores the mode index chosen by the host.
            case ALLOCATE_SLOT:
                playerId = p.getPayload()[0];
                break;

        }
        if (rep != null) {
            send(rep);
        }
    }


    /**
     * Clears the screen to black and, outside PLAYING, draws sprite 6 of canvas.sprites at the
     * centre.
     */
    public final void paintScreen(Graphics g) {

        int screenHeight = GameCanvas.screenHeight;
        g.setClip(0, 0, GameCanvas.screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, screenHeight);

        g.setColor(0xffffff);
        if (state != PLAYING) {
            canvas.drawVectorSprite(g, canvas.sprites, GameCanvas.screenWidth / 2,
                    screenHeight / 2, 6, 0);
        }

    }

    public final void showStatus(String line) {
        addStatus(line);
    }

    public final void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Writes each int as four big-endian bytes, e.g. {1, 2} becomes 8 bytes.
     */
    private static byte[] encodeInts(int ints[]) throws Exception {
        ByteArrayOutputStream bis = new ByteArrayOutputStream();
        DataOutputStream dis = new DataOutputStream(bis);
        for (int p = 0; p < ints.length; p++) {
            dis.writeInt(ints[p]);

        }
        return bis.toByteArray();
    }

    /**
     * Inverse of encodeInts. It reads length / 4 ints, so bytes past a multiple of four are
     * ignored (10 bytes give 2 ints).
     */
    private static int[] decodeInts(byte byteArray[]) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
        DataInputStream dis = new DataInputStream(bis);
        int ints[] = new int[byteArray.length / 4];
        for (int p = 0; p < ints.length; p++) {
            ints[p] = dis.readInt();
        }
        return ints;
    }

    /**
     * Returns 0 only while PLAYING and -1 otherwise, including once stopped. Packets are handled
     * before the phase runs, so phase changes they cause apply in the same frame.
     */
    public final int tick(int k) {

        if (stopped) {
            return -1;
        }
        tick++;
        drainInbox();
        // The roster goes out on even ticks only, halving the traffic.
        if (tick % 2 == 0) {
            sendRoster();
        }

        switch (state) {
            case WAIT_KEY:
                if (k != 0) {
                    setPhase(MENU);
                }
                break;

            case SELECT_MODE:
                startHosting(canvas.selectOption(modeMenu, -1, -1, -1, true, k));
                break;

            // In the lobby a client shows a waiting line and can only back out. The host offers
            // start once statusLines holds the title plus at least two players, its own line and
            // one joined, i.e. length 3.
            case SETTING: {

                if (role != SERVER) {
                    statusLines[0] = "等待开始";
                    final int servCmd = canvas.selectOption(statusLines, -1, -1, 30, true, k);
                    if (servCmd == CHOICE_BACK) {
                        sendDisconnect();
                        session = null;
                        setPhase(MENU);
                    }
                } else {
                    if (statusLines.length > 2) {
                        statusLines[0] = "开始游戏";
                    } else {
                        statusLines[0] = "等待玩家加入";
                    }

                    handleHostMenu(canvas.selectOption(statusLines, -1, -1, 30, true, k));
                }
                break;
            }

            case WAIT_CONNECTION: {
                statusLines = new String[1];
                if (!session.searching) {
                    statusLines[0] = "重新搜索";
                } else if (session.devices.size() == 0) {
                    statusLines[0] = "搜索中";
                    for (int i = 0; i < tick % 4; i++) {
                        statusLines[0] = statusLines[0] + ".";
                    }
                } else {
                    statusLines[0] = "停止搜索";
                }
                for (int i = 0; i < session.devices.size(); i++) {
                    RemoteDevice device = (RemoteDevice) session.devices
                            .elementAt(i);
                    try {
                        addStatus(device.getFriendlyName(false));
                    } catch (IOException ex) {
                    }
                }

                final int servCmd = canvas.selectOption(statusLines, 8, -1, 30, true, k);
                handleModeChoice(servCmd);
                break;
            }

            // Adds 0–3 dots, e.g. tick 7 gives three. The phase leaves CONNECTING when a
            // SYNC_REPLY arrives or the service search fails.
            case CONNECTING: {
                statusLines[0] = "连接中";
                for (int i = 0; i < tick % 4; i++) {
                    statusLines[0] = statusLines[0] + ".";
                }
                canvas.selectOption(statusLines, -1, -1, 30, true, k);
                break;
            }

            case PLAYING:
                return 0;

            case MENU:
                handleMainMenu(canvas.selectOption(mainMenu, -1, -1, -1, true, k));
                break;

            case EXIT:

                statusLines[0] = "退出游戏";
                canvas.selectOption(statusLines, -1, -1, 30, true, k);
                break;
        }

        return -1;
    }

    /**
     * The host stops its server before the mission restarts; both sides then switch to PLAYING and
     * reset the canvas menu.
     */
    private void startBattle() {
        if (role == SERVER) {
            server.stop();
        }
        canvas.scene.restartMission();
        setPhase(PLAYING);
        canvas.resetMenu();
    }

    /**
     * Announces this peer's hero index to all peers.
     */
    public final void sendDisconnect() {
        byte payload[] = {canvas.scene.hero.index};
        send(new Packet(DISCONNECT, localId, ALL, payload));

    }

    public final void backToMenu() {
        readySent = false;

        setPhase(MENU);
        canvas.scene.busy = true;
        canvas.scene.statusByte(0, 0, true);

    }

    /**
     * Sends the key as one byte to id 0, only after READY was sent and while the battle runs.
     */
    public final void sendMove(int key) {
        if (readySent == false) {
            return;
        }
        int state = canvas.scene.statusByte(0, 0, false);
        if (state != BATTLE) {
            return;
        }

        byte[] payload = {(byte) key};

        send(new Packet(PLAYER_KEY, localId, 0,
                payload));

    }

    /**
     * Clients only, and only once until backToMenu clears readySent.
     */
    public final void sendReady() {
        if (role == SERVER) {
            return;
        }
        if (readySent) {
            return;
        }

        send(new Packet(READY, localId, 0));
        readySent = true;
    }

    /**
     * code is the index picked in the mode menu; a negative value means nothing was chosen or
     * back. The host becomes player 0 under its own name, and the lobby list starts with only the
     * title line.
     */
    private void startHosting(int code) {
        if (code >= 0) {
            playerId = (byte) code;
            setPhase(SETTING);
            server = new BluetoothServer(this);
            role = SERVER;
            statusLines = new String[1];
            canvas.scene.players.removeAllElements();
            addPlayer(0, playerName);
            canvas.scene.selectPlayer(0);
        }
    }

    /**
     * Back tells the others this player leaves, stops the server and returns to the main menu;
     * choice 0 starts the battle for everyone.
     */
    private void handleHostMenu(int commandCode) {
        if (commandCode == NO_CHOICE) {
            return;
        }
        if (commandCode == CHOICE_BACK) {
            sendDisconnect();
            server.stop();
            server = null;
            setPhase(MENU);
        } else if (commandCode == 0) {
            // the game starts only once another player has joined
            if (statusLines.length <= 2) {
                return;
            }
            send(new Packet(START, localId, ALL));
            startBattle();
        }
    }

    /**
     * Choice 0 is the action line. With devices listed it stops a running search or, when idle,
     * calls wake to search again; with no devices listed it calls wake. Any other choice connects
     * to device commandCode − 1, deferred until the inquiry ends if one is running.
     */
    private void handleModeChoice(int commandCode) {
        if (commandCode == NO_CHOICE) {
            return;
        }
        if (commandCode == CHOICE_BACK) {
            session.disconnect();
            session = null;
            setPhase(MENU);
        } else if (commandCode == 0) {
            if (statusLines.length > 1) {
                if (session.searching) {
                    session.cancelSearch();
                } else {
                    statusLines = new String[1];
                    session.wake();
                }
            } else {
                statusLines = new String[1];
                session.wake();
            }
        } else {


            statusLines = new String[1];
            // first, so that a failed search can go back to WAIT_CONNECTION
            setPhase(CONNECTING);
            if (session.searching) {
                session.setPendingDevice((commandCode - 1));
            } else {
                session.connectTo(commandCode - 1);
            }
        }
    }

    /**
     * Choice 0 opens mode selection for hosting. Choice 1 creates a BluetoothLink, which starts
     * discovery at once, and joins as client. Choice 2 opens a form to edit the name. Back hands
     * control to the canvas's title state.
     */
    private void handleMainMenu(int commandCode) {
        if (commandCode == NO_CHOICE) {
            return;
        }
        if (commandCode == CHOICE_BACK) {
            canvas.menu = null;
            // back to the canvas's own menu
            canvas.state = GameCanvas.TITLE;
            return;
        }

        if (commandCode == 0) {
            setPhase(SELECT_MODE);

        } else if (commandCode == 1) {

            session = new BluetoothLink(this);
            setPhase(WAIT_CONNECTION);
            role = CLIENT;
            statusLines = new String[1];


        } else if (commandCode == 2) {
            Form inputBox = new Form("输入名字");

            nameField = new TextField("修改名字", playerName, 20,
                    TextField.ANY);

            inputBox.append(nameField);
            Display.getDisplay(canvas.midlet).setCurrent(inputBox);
            Command create = new Command("确定", Command.OK, 1);
            Command back = new Command("返回", Command.CANCEL, 1);
            inputBox.addCommand(create);
            inputBox.addCommand(back);
            inputBox.setCommandListener(this);

        }
    }


    /**
     * Appends (1), (2)... until the name is unused, e.g. a second player1 becomes player1(1) and a
     * third becomes player1(2). The name goes both into the status list and into the scene.
     */
    private void addPlayer(int id, String name) {

        int uniquePlayerNumber = 1;

        String uniqueName = name;
        while (hasPlayerNamed(uniqueName)) {
            uniqueName = name + "(" + uniquePlayerNumber + ")";
            uniquePlayerNumber++;
        }

        addStatus(uniqueName);
        canvas.scene.addPlayer(id, uniqueName);
    }

    private boolean hasPlayerNamed(String pName) {
        Player2 pp;
        boolean find = false;
        for (int i = 0; i < canvas.scene.players.size(); i++) {
            pp = (Player2) canvas.scene.players.elementAt(i);
            if (pp.name.equals(pName)) {
                find = true;
                break;
            }
        }
        return find;
    }


    /**
     * Returns a copy one line shorter, e.g. [T, A, B, C] with id 2 becomes [T, A, C].
     */
    private void removeStatusLine(int id) {
        String newStatus[] = new String[statusLines.length - 1];

        if (id == 0) {
            System.arraycopy(statusLines, 1, newStatus, 0, newStatus.length - 1);
        } else if (id == statusLines.length - 1) {
            System.arraycopy(statusLines, 0, newStatus, 0, newStatus.length);
        } else {
            System.arraycopy(statusLines, 0, newStatus, 0, id);
            System.arraycopy(statusLines, id + 1, newStatus, id,
                    newStatus.length - id);
        }

        statusLines = newStatus;
    }


    /**
     * Scans the player list for player id, stopping at the last line if none matches. The host
     * also broadcasts PLAYER_LEFT so that clients drop the same player.
     */
    private void removeStatusAt(int id) {
        // the player's line follows the title line in the order of the player list
        int line = 1;
        while (line < statusLines.length - 1 && ((Player2) canvas.scene.players.elementAt(line - 1)).index != id) {
            line++;
        }
        canvas.scene.removePlayer(id);
        if (role == SERVER) {
            byte[] data = {(byte) id};
            send(new Packet(PLAYER_LEFT, 0, ALL, data));
        }
        removeStatusLine(line);
    }

    /**
     * Sends the piece's position in entities; indexOf gives -1 when it is absent.
     */
    final void removePiece(Piece piece) {
        sendRemoveAt(canvas.scene.entities.indexOf(piece));
    }

    private void sendRemoveAt(int id) {

        try {
            int[] t = new int[1];
            t[0] = id;
            byte[] result = encodeInts(t);
            send(new Packet(REMOVE_UNIT, localId, ALL,
                    result));
        } catch (Exception ex) {
        }

    }

    /**
     * Takes each packet off the front before handling it, so packets are handled in arrival order.
     */
    private void drainInbox() {

        while (receivedPackets.size() > 0) {
            Packet p = (Packet) receivedPackets.elementAt(0);
            receivedPackets.removeElementAt(0);
            handlePacket(p);
        }
    }

}
