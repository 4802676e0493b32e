/*
 * Keeps records of class a in one SQLite table, opening a new helper on each call and closing it
 * in a finally block. b(Context, List) writes records with replace, so a record with a positive
 * row id overwrites that row and any other is inserted. c reads every row whose type is in the
 * given array, and a deletes every such row. All three are static synchronized, so calls from
 * different threads run one at a time.
 */
package com.tencent.beacon.core.a.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The record store on SQLite.
 */
public final class b extends SQLiteOpenHelper {
    private static final String TABLE = "t_record";

    private b(Context context) {
        super(context, "core_records.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here is the order c reads by index: 0 id, 1 type, 2 flag, 3 time, 4 data.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _type INTEGER, _flag INTEGER, _time INTEGER, _data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Saves records: one with a row id replaces that row, one without is added and gets its id.
     */
    public static synchronized void b(Context context, List<a> records) {
        b helper = new b(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            for (a record : records) {
                ContentValues values = new ContentValues();
                // A row id of 0 or less leaves _id out, so SQLite assigns the next one; replace
                // returns that id, or -1 on failure, into record.a.
                if (record.a > 0) {
                    values.put("_id", record.a);
                }
                values.put("_type", record.b);
                values.put("_flag", record.c);
                values.put("_time", record.d);
                values.put("_data", record.e);
                record.a = db.replace(TABLE, null, values);
            }
        } finally {
            helper.close();
        }
    }

    public static synchronized List<a> c(Context context, int[] types) {
        List<a> records = new ArrayList<a>();
        b helper = new b(context);
        try {
            // Ordered by _id, so rows come back in the order they were first inserted.
            Cursor cursor = helper.getReadableDatabase().query(TABLE, null, where(types), args(types),
                    null, null, "_id");
            while (cursor.moveToNext()) {
                a record = new a(cursor.getInt(1), cursor.getInt(2), cursor.getLong(3), cursor.getBlob(4));
                record.a = cursor.getLong(0);
                records.add(record);
            }
            cursor.close();
        } finally {
            helper.close();
        }
        return records;
    }

    public static synchronized void a(Context context, int[] types) {
        b helper = new b(context);
        try {
            helper.getWritableDatabase().delete(TABLE, where(types), args(types));
        } finally {
            helper.close();
        }
    }

    /**
     * One placeholder per type, e.g. {8, 9} gives "_type IN (?,?)" and args gives "8", "9" to
     * match.
     */
    private static String where(int[] types) {
        StringBuilder where = new StringBuilder("_type IN (");
        for (int i = 0; i < types.length; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        return where.append(")").toString();
    }

    private static String[] args(int[] types) {
        String[] args = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = String.valueOf(types[i]);
        }
        return args;
    }
}
