/*
 * Runs the joining side of a Bluetooth game session on its own thread: it discovers nearby
 * devices, searches a chosen device for the game's service, opens a stream connection and then
 * moves packets both ways. The thread started in the constructor blocks in wait() between stages,
 * and inquiryCompleted, onServiceSearch and wake call notify() to move it on. The JSR-82 discovery
 * callbacks fill devices and services. Once connected, packets queued with enqueue are written
 * from outbox, and incoming ones are appended to the controller's receivedPackets every 50 ms
 * until disconnect clears connected.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class BluetoothLink implements DiscoveryListener, Runnable {

    /**
     * Keeps the discovery loop in run going. It is cleared after each inquiry, so the next notify
     * either restarts discovery (wake sets it again) or lets run fall through to the connected
     * loop.
     */
    private boolean running = true;
    private Thread thread;
    private GameController game;
    protected Vector devices;
    private ServiceRecord service;
    private boolean connected = false;
    boolean searching;

    /**
     * Tracks which discovery step is active; cancelSearch calls cancelInquiry only while it is
     * DEVICE_SEARCH.
     */
    private int searchState = NO_SEARCH;

    /**
     * Index into devices picked while an inquiry was still running; inquiryCompleted connects to
     * it once the inquiry ends. It stays -1 when none was picked.
     */
    private byte pendingDevice = -1;

    private UUID[] uuids = new UUID[1];
    private StreamConnection connection;

    private DataOutputStream output;
    private DataInputStream input;

    private static final int NO_SEARCH = -2, DEVICE_SEARCH = 2, SERVICE_SEARCH = 1, NOTIFIED =
            -1;
    private LocalDevice localDevice;

    public BluetoothLink(GameController cons) {
        devices = new Vector();
        searching = true;
        game = cons;
        uuids[0] = new UUID("F0E0D0C0B0A000908070605040302010", false);

        thread = new Thread(this);

        thread.start();
    }
    /**
     * FIFO of packets waiting to be written, filled by enqueue and openConnection and drained by
     * writePackets on the worker thread.
     */
    protected Vector outbox = new Vector();

    public final void enqueue(Packet p) {
        outbox.addElement(p);
    }


    /**
     * Opens a stream to the service's first connection URL (no authentication or encryption, not
     * master). It queues SYNC so that it is the first packet sent. Returns false if any step
     * throws.
     */
    private boolean openConnection() {
        boolean state = false;
        try {
            final String u = service.getConnectionURL(0, false);
            connection = (StreamConnection) Connector.open(u);
            output = ((OutputConnection) connection).openDataOutputStream();
            input = ((InputConnection) connection).openDataInputStream();
            Packet pkt = new Packet(GameController.SYNC, -1, 0);


            outbox.addElement(pkt);
            state = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;

    }

    /**
     * Stops any running inquiry, then asks the device at index pos for records matching uuids.
     * services is cleared first, so index 0 in onServiceSearch is a record from this search.
     */
    public final void connectTo(int pos) {
        cancelSearch();
        RemoteDevice device = (RemoteDevice) devices.elementAt(pos);
        searchState = SERVICE_SEARCH;

        services.removeAllElements();

        try {
            agent.searchServices(null, uuids, device, this);
        } catch (BluetoothStateException e) {
            onServiceSearch(-1);
        }
    }

    /**
     * A negative code reports failure and returns the controller to WAIT_CONNECTION. Otherwise it
     * opens the record at that index and wakes the worker thread, which leaves the discovery loop
     * because running is already false.
     */
    private void onServiceSearch(int code) {
        if (code < 0) {

            game.canvas.showMessage("该设备没有找到服务", null);
            game.setPhase(GameController.WAIT_CONNECTION);
        } else {
            service = (ServiceRecord) services.elementAt(code);

            if (!openConnection()) {
                onServiceSearch(-1);
                return;
            }
            connected = true;

            synchronized (this) {
                notify();
            }
            searchState = NOTIFIED;
        }

    }


    private Vector services = new Vector();



    public final void deviceDiscovered(RemoteDevice remoteDevice,
            DeviceClass deviceClass) {
        // Ignores repeat reports of the same device, so each appears once in the list shown to the
        // player.
        if (devices.indexOf(remoteDevice) == -1) {
            game.log("find device");
            devices.addElement(remoteDevice);
        }
    }

    /**
     * Also runs after cancelInquiry. It wakes the worker thread from its first wait and, if a
     * device was chosen during the inquiry, starts the service search on it.
     */
    public final void inquiryCompleted(int discType) {
        searchState = NOTIFIED;
        synchronized (this) {
            this.notify();
            game.log("device search complete");
        }

        if (pendingDevice >= 0) {
            connectTo(pendingDevice);
        }

    }
    /**
     * run holds this object's monitor for its whole life; wait releases it so the callbacks can
     * enter their synchronized blocks.
     */
    private void awaitNotify() {
        try {
            synchronized (this) {
                this.wait();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets running before notifying, so the worker thread, waiting after an inquiry, loops back
     * and starts a fresh inquiry.
     */
    public final void wake() {
        running = true;
        synchronized (this) {
            this.notify();
        }
    }


    // Reads length-prefixed packets and queues them for the game.
    private void readPackets(DataInputStream dis) {

        // Only bytes already available are read, so the 50 ms loop never blocks here. Each packet
        // is a two-byte length and then that many bytes. For example, 12 available bytes holding a
        // 4-byte packet and then a 6-byte packet give 12 − 6 = 6, then 6 − 8 = −2, which ends the
        // loop.
        int size;
        try {
            size = dis.available();
        } catch (Exception e) {
            return;
        }
        if (size <= 0) {
            return;
        }
        Packet pk;
        byte data[];

        if (dis != null) {
            while (size > 0) {
                try {
                    int len = dis.readShort();
                    data = new byte[len];
                    dis.readFully(data);

                    pk = new Packet(data);
                    game.receivedPackets.addElement(pk);

                    size -= len + 2;

                } catch (Exception ioe) {
                    ioe.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Each pass of the first loop starts a general inquiry and waits twice. It waits first for
     * inquiryCompleted, then, with running and searching cleared, for either wake (search again)
     * or a successful onServiceSearch (connected).
     */
    public final synchronized void run() {
        searching = true;
        game.log("初始化蓝牙");
        game.setPhase(GameController.INIT_BLUETOOTH);

        boolean ready = false;
        try {
            localDevice = LocalDevice.getLocalDevice();
            agent = localDevice.getDiscoveryAgent();
            ready = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        if (!ready) {
            return;
        }
        if (!searching) {
            return;
        }

        game.log("初始化蓝牙成功");

        while (running) {
            try {
                searching = true;
                game.setPhase(GameController.WAIT_CONNECTION);
                game.log("查找服务器");
                devices.removeAllElements();
                searchState = DEVICE_SEARCH;
                agent.startInquiry(DiscoveryAgent.GIAC, this);
            } catch (Exception e) {
                game.canvas.showMessage("初始化蓝牙失败", null);
                game.setPhase(GameController.MENU);
                return;
            }
            awaitNotify();

            searching = false;
            running = false;
            awaitNotify();
        }


        // Every 50 ms, sends everything queued and then reads what has arrived. After disconnect
        // the streams and the connection are closed, each close failing on its own.
        while (connected) {
            writePackets(output);
            readPackets(input);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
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
        return;

    }

    private DiscoveryAgent agent;

    /**
     * 0 picks the first discovered record; any other response code (none found, error, terminated,
     * unreachable) becomes -1.
     */
    public final void serviceSearchCompleted(int txID, int respCode) {
        onServiceSearch((respCode == SERVICE_SEARCH_COMPLETED) ? 0 : -1);
    }

    public final void servicesDiscovered(int transID,
            ServiceRecord[] servRecord) {
        for (int i = 0; i < servRecord.length; i++) {
            services.addElement(servRecord[i]);
            game.showStatus("");
            game.log("find service in transaction:" + transID);
        }
    }

    public final void disconnect() {
        cancelSearch();
        connected = false;
    }

    /**
     * Cancelling the inquiry makes inquiryCompleted run, which then connects to this device.
     */
    public final void setPendingDevice(int pendingDevice) {
        this.pendingDevice = (byte) pendingDevice;
        cancelSearch();
    }

    public final void cancelSearch() {

        if (searchState == DEVICE_SEARCH) {
            agent.cancelInquiry(this);
        }
        searching = false;
    }

    /**
     * Flushes once after the queue is empty. A DISCONNECT packet is flushed at once, anything
     * queued after it is dropped, and the controller returns to the menu. Any write error also
     * disconnects and returns to the menu.
     */
    private void writePackets(DataOutputStream dos) {
        if (dos != null) {
            try {
                while (outbox.size() > 0) {
                    Packet pkt = (Packet) outbox.elementAt(0);
                    outbox.removeElementAt(0);
                    if (pkt == null) {
                        continue;
                    }
                    dos.write(pkt.toBytes());

                    if (pkt.getType() == GameController.DISCONNECT) {
                        dos.flush();
                        outbox.removeAllElements();

                        disconnect();
                        game.backToMenu();
                        return;
                    }
                }
                dos.flush();
            } catch (Exception io) {
                disconnect();


                game.backToMenu();
            }
        }
    }
}
