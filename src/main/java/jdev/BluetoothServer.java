/*
 * Runs a Bluetooth serial-port server on its own thread, started by the constructor, that makes
 * the device discoverable and accepts up to four client connections. Each accepted connection gets
 * a ClientThread stored in a 1-based slot (slot n lives at clients[n - 1]). sendPacket only queues
 * packets on client outboxes, and each ClientThread writes its own queue. Clients leave through
 * dropClient or removeClient, which free the slot and lower clientCount, and losing the last
 * client shuts the server down and returns the game to the menu. The clients array and clientCount
 * are shared between the accept thread and every client thread.
 */
package jdev;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer implements Runnable {
    private StreamConnectionNotifier notifier;
    private StreamConnection connection = null;
    private LocalDevice localDevice;
    private Thread thread;
    private GameController game;
    private ClientThread[] clients = new ClientThread[4];
    /**
     * 1-based slot the next accepted connection will fill; -1 once all four slots are taken, which
     * ends the accept loop.
     */
    private int nextSlot = 1;
    private byte clientCount;
    public boolean running;

    public BluetoothServer(GameController controller) {
        game = controller;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Returns the 1-based number of the first empty slot, e.g. slots 1 and 2 taken and index 2
     * empty gives 3; all four taken gives -1.
     */
    private int findFreeSlot() {
        for (int i = 0; i < clients.length; i++) {
            if (clients[i] == null) {
                return i + 1;
            }
        }
        return -1;
    }

    public final void run() {
        game.setPhase(GameController.INIT_BLUETOOTH);
        game.log("初始化兰牙");

        try {
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            String uuid = "F0E0D0C0B0A000908070605040302010";
            String connectionString = "btspp://localhost:" + uuid + ";authorize=false";

            notifier = (StreamConnectionNotifier) Connector.open(connectionString);
            localDevice.getRecord(notifier);
        } catch (Exception e) {
            e.printStackTrace();
            game.setPhase(GameController.WAIT_KEY);
            game.log(e.getMessage());
            return;
        }

        game.log("初始化兰牙成功");
        game.setPhase(GameController.SETTING);

        running = true;
        game.log("等待玩家加入");
        nextSlot = 1;

        // Ends when stop() clears running or every slot is full; freeing a slot later only updates
        // nextSlot.
        while (running && nextSlot > 0) {
            connection = null;

            try {
                // Blocks until a client connects; once stop() has closed and nulled the notifier
                // this throws, and continue re-tests running so the loop exits.
                connection = notifier.acceptAndOpen();
            } catch (Exception e) {
                continue;
            }

            if (nextSlot > 0) {
                // The ClientThread starts its own thread in its constructor, so the client is live
                // as soon as it is stored.
                ClientThread clientThread = new ClientThread(this, connection, (byte) nextSlot);
                clients[nextSlot - 1] = clientThread;
                clientCount++;
            }

            nextSlot = findFreeSlot();
        }
    }

    private void shutDown() {
        stop();

        for (int i = 0; i < clients.length; i++) {
            if (clients[i] != null)
                ClientThread.setRunning(clients[i], false);
        }

        System.out.println("shutDown Server");
    }

    /**
     * slot is 1-based, as handed out by the accept loop.
     */
    public final void removeClient(int slot) {
        // a client whose connection broke has dropped itself already
        if (clients[slot - 1] == null)
            return;
        clients[slot - 1].stop();
        clients[slot - 1] = null;
        nextSlot = findFreeSlot();
        clientCount--;
    }

    /**
     * Closing the notifier is what unblocks acceptAndOpen in run(); a repeat call throws on the
     * null notifier and the exception is swallowed.
     */
    public final void stop() {
        synchronized (this) {
            try {
                running = false;
                notifier.close();
                notifier = null;
                localDevice = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * targetId is a 1-based slot (1 to 4) or negative for broadcast; packets go out on each client
     * thread's next pass.
     */
    public final void sendPacket(Packet packet) {
        byte targetId = packet.targetId;
        // A DISCONNECT with no clients left ends the server
        if (packet.getType() == GameController.DISCONNECT && clientCount == 0) {
            shutDown();
            game.backToMenu();
        }

        // A negative target means broadcast to every client
        if (targetId < 0) {
            for (int i = 0; i < clients.length; i++) {
                if (clients[i] != null)
                    ClientThread.getOutbox(clients[i]).addElement(packet);
            }

            return;
        }
        if (clients[targetId - 1] != null)
            ClientThread.getOutbox(clients[targetId - 1]).addElement(packet);
    }

    static GameController getGame(BluetoothServer server) {
        return server.game;
    }

    static void dropClient(BluetoothServer server, int slot) {
        server.dropClientSlot(slot);
    }

    /**
     * Called from a client thread after it sent a DISCONNECT or its write failed; the last client
     * leaving shuts the server and returns to the menu.
     */
    private void dropClientSlot(int slot) {
        clients[slot - 1] = null;
        clientCount--;
        if (clientCount <= 0) {
            shutDown();
            game.backToMenu();
        }
    }
}
