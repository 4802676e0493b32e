package com.tencent.beacon.core.a.a;

/**
 * A stored record: its row id, type, flag, time and serialized data.
 */
public class a {
    /**
     * Row id; 0 for a record not yet stored.
     */
    public long a;
    /**
     * Record type; b.java reads and deletes records by this value.
     */
    public int b;
    public int c;
    public long d;
    public byte[] e;

    /**
     * The row id stays 0 until b.b(Context, List) saves the record.
     */
    public a(int type, int flag, long time, byte[] data) {
        this.b = type;
        this.c = flag;
        this.d = time;
        this.e = data;
    }
}
