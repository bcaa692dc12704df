package com.obrirex.nr01notruf;

/**
 * One field of a Bluetooth LE advertisement: its length byte, its type and its data.
 */
public class AdRecord {

    private final int length;
    private final int type;
    private final byte[] data;

    public AdRecord(int length, int type, byte[] data) {
        this.length = length;
        this.type = type;
        this.data = data;
    }
}
