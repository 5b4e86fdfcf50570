/*
 * Serves one connected client on its own thread: opens the connection's data streams, then every
 * 50 ms reads whatever complete packets have arrived and writes out everything queued in the
 * outbox. Incoming packets are stamped with this client's slot and added to the game's
 * receivedPackets; player-key packets are also applied at once when there is more than one player.
 * The outbox is filled by BluetoothServer.sendPacket from other threads. The loop ends when
 * shouldRun is cleared by stop, setRunning, a sent DISCONNECT or a failed write, and the streams
 * and connection are then closed.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

final class ClientThread implements Runnable {
    private final BluetoothServer server;
    private boolean shouldRun = true;
    private byte clientId;
    private Thread thread;
    private StreamConnection connection;
    private DataInputStream input;
    private DataOutputStream output;
    private Vector outbox = new Vector();

    ClientThread(BluetoothServer server, StreamConnection connection, byte clientId) {
        this.server = server;
        this.connection = connection;
        this.clientId = clientId;
        thread = new Thread(this);
        thread.start();
        // Priority is raised after start, so the thread may already be running at normal priority.
        thread.setPriority(Thread.MAX_PRIORITY);
    }

    static boolean setRunning(ClientThread thread, boolean running) {
        thread.shouldRun = running;
        return running;
    }

    static Vector getOutbox(ClientThread thread) {
        return thread.outbox;
    }

    /**
     * Reads only while available() reports bytes, so an idle connection does not hold up the 50 ms
     * loop.
     */
    private void readPackets(DataInputStream stream) {
        int available = 0;

        try {
            available = stream.available();
        } catch (Exception e) {
            return;
        }
        if (available <= 0)
            return;
        if (stream == null)
            return;

        do {
            if (available <= 0)
                return;

            try {
                // Each frame is a 2-byte length followed by that many bytes (type, source, target,
                // payload), e.g. a 2-byte payload gives length 5; a length under 3 cannot hold the
                // header, so everything buffered is discarded.
                short length = stream.readShort();
                if (length < 3) {
                    stream.skip(stream.available());
                    return;
                }
                byte[] data = new byte[length];
                stream.readFully(data);
                Packet packet = new Packet(data);
                // The source is overwritten with this connection's slot, whatever the client put
                // in the header.
                packet.sourceId = clientId;
                // PLAYER_KEY carries a player key that is applied at once in multiplayer
                if (packet.getType() == GameController.PLAYER_KEY &&
                        packet.getPayload().length > 0 &&
                        BluetoothServer.getGame(server).canvas.scene.players.size() > 1) {
                    byte action = packet.getPayload()[0];
                    BluetoothServer.getGame(server).canvas.scene.applyPlayerAction(clientId, action);
                }

                // Every packet, PLAYER_KEY included, is also queued for the game to process.
                BluetoothServer.getGame(server).receivedPackets.addElement(packet);
                available = stream.available();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } while (true);
    }

    /**
     * If opening the streams or the first read fails, the game goes to WAIT_KEY, the connection is
     * closed, and the thread ends without entering the loop or telling the server.
     */
    public final void run() {
        boolean success = false;
        synchronized (this) {
            try {
                input = ((InputConnection) connection).openDataInputStream();
                output = ((OutputConnection) connection).openDataOutputStream();
                readPackets(input);
                success = true;
            } catch (Exception e) {
                BluetoothServer.getGame(server).setPhase(GameController.WAIT_KEY);
                e.printStackTrace();
                try {
                    if (input != null)
                        input.close();
                } catch (IOException ex) {
                }
                try {
                    connection.close();
                } catch (IOException ex) {
                }
            }
        }
        if (success) {
            while (shouldRun) {
                readPackets(input);
                writePackets(output);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    shouldRun = false;
                }
            }
            try {
                input.close();
            } catch (IOException e) {
            }
            try {
                output.close();
            } catch (IOException e) {
            }
            try {
                connection.close();
            } catch (IOException e) {
            }
            System.out.println("shutdown clientThread:" + clientId);
        }
    }

    public final void stop() {
        shouldRun = false;
    }

    /**
     * Drains the outbox front to back; toBytes already carries the length prefix the client
     * expects.
     */
    private void writePackets(DataOutputStream stream) {
        if (stream == null)
            return;
        try {
            while (outbox.size() > 0) {
                Packet packet = (Packet) outbox.elementAt(0);
                outbox.removeElementAt(0);

                if (packet == null)
                    continue;

                stream.write(packet.toBytes());
                // A DISCONNECT closes this client's connection
                if (packet.getType() == GameController.DISCONNECT) {
                    stream.flush();
                    // Packets queued behind the DISCONNECT are discarded, and dropping the slot
                    // may shut the whole server if this was the last client.
                    outbox.removeAllElements();
                    stop();
                    BluetoothServer.dropClient(server, clientId);
                    return;
                }
            }
            stream.flush();
        } catch (Exception e) {
            // the client is gone: drop it as a DISCONNECT would
            if (shouldRun) {
                stop();
                BluetoothServer.dropClient(server, clientId);
            }
        }
    }
}
