/*
 * Network message of a type, a source slot, a target slot and an optional payload. toBytes frames
 * it with a 2-byte big-endian length counting the three header bytes plus the payload, and the
 * byte-array constructor parses the bytes that ClientThread reads after that length.
 */
package jdev;

public final class Packet {
    private byte msgType;
    public byte sourceId;
    public byte targetId;
    private byte[] payload;

    public Packet(int type, int sourceId, int targetId) {
        msgType = (byte) type;
        this.sourceId = (byte) sourceId;
        this.targetId = (byte) targetId;
    }

    public Packet(int type, int sourceId, int targetId, byte[] payload) {
        msgType = (byte) type;
        this.sourceId = (byte) sourceId;
        this.targetId = (byte) targetId;
        // The payload array is stored as given.
        this.payload = payload;
    }

    /**
     * data must hold at least the three header bytes; ClientThread discards frames shorter than
     * that.
     */
    public Packet(byte[] data) {
        msgType = data[0];
        this.sourceId = data[1];
        this.targetId = data[2];
        payload = new byte[data.length - 3];
        System.arraycopy(data, 3, payload, 0, payload.length);
    }

    public final byte[] getPayload() {
        return payload;
    }

    public final byte getType() {
        return msgType;
    }

    // Layout: 2-byte length, type, source, target, payload
    public final byte[] toBytes() {
        byte[] buffer = null;
        // No payload means a length of 3, just the header.
        if (payload == null) {
            buffer = new byte[5];
            buffer[0] = 0;
            buffer[1] = 3;
        } else {
            buffer = new byte[5 + payload.length];
            // Example: a 4-byte payload gives a 9-byte buffer and a length of 7, written as bytes
            // 0 and 7.
            int payloadLength = buffer.length - 2;
            buffer[0] = (byte) (payloadLength >> 8 & 0xFF);
            buffer[1] = (byte) (payloadLength & 0xFF);
        }

        buffer[2] = msgType;
        buffer[3] = sourceId;
        buffer[4] = targetId;
        if (payload != null)
            System.arraycopy(payload, 0, buffer, 5, payload.length);
        return buffer;
    }
}
