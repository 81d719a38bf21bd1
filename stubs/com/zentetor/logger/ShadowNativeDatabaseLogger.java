package com.zentetor.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentetor.flirsdk.instrument.interfaces.LogReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the native log database behind NativeDatabaseLogger (the natives the project's code
 * calls), as a Robolectric shadow. The log is a SQLite file at the logger's path with the tables
 * channel (id = channel checksum, name, instrument_type, instrument_name, instrument, quantity_id,
 * quantity, function_id, function), measurement (id, channel_id, measurement_id, measurement,
 * precision, value, timestamp), annotation (id, grab_id, image, text, timestamp) and session_setup
 * (channel_id, plot_name, color; one plot per channel). The logged range is the first and last
 * timestamp of the measurements and annotations; annotations report a missing image or text as
 * "(null)", as the readers expect.
 * Reads answer through the LogReader call-backs on the caller's thread.
 */
@Implements(className = "com.zentetor.flirsdk.logging.NativeDatabaseLogger")
public class ShadowNativeDatabaseLogger {

    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS channel (id INTEGER PRIMARY KEY, name TEXT, instrument_type TEXT,"
                    + " instrument_name TEXT, instrument TEXT, quantity_id INTEGER, quantity TEXT,"
                    + " function_id INTEGER, function TEXT)",
            "CREATE TABLE IF NOT EXISTS measurement (id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + " measurement_id INTEGER, measurement TEXT, precision INTEGER, value REAL, timestamp INTEGER)",
            "CREATE TABLE IF NOT EXISTS annotation (id INTEGER PRIMARY KEY AUTOINCREMENT, grab_id INTEGER,"
                    + " image TEXT, text TEXT, timestamp INTEGER)",
            "CREATE TABLE IF NOT EXISTS session_setup (channel_id INTEGER PRIMARY KEY, plot_name TEXT, color INTEGER)" };

    private SQLiteDatabase mDb;

    @Implementation
    protected boolean openDB(String path, boolean isEditable) {
        if (!isEditable && !new File(path).isFile()) {
            return false;
        }
        mDb = SQLiteDatabase.openDatabase(path, null, isEditable
                ? SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY : SQLiteDatabase.OPEN_READONLY);
        if (isEditable) {
            for (String table : TABLES) {
                mDb.execSQL(table);
            }
        }
        return true;
    }

    /** Every row is committed as it is written, so there is nothing left to save. */
    @Implementation
    protected void closeDB(boolean saveData) {
        mDb.close();
        mDb = null;
    }

    @Implementation
    protected boolean log(int id, String channelName, String instrumentType, String instrumentName, String instrument,
            int quantityId, String quantity, int functionId, String function, int measurementId, String measurement,
            int precision, double value, long timestamp) {
        mDb.execSQL("INSERT OR IGNORE INTO channel VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { id, channelName,
                instrumentType, instrumentName, instrument, quantityId, quantity, functionId, function });
        mDb.execSQL("INSERT INTO measurement (channel_id, measurement_id, measurement, precision, value, timestamp)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] { id, measurementId, measurement, precision, value, timestamp });
        return true;
    }

    @Implementation
    protected boolean addAnnotation(int grabId, String image, String text, long timestamp) {
        mDb.execSQL("INSERT INTO annotation (grab_id, image, text, timestamp) VALUES (?, ?, ?, ?)",
                new Object[] { grabId, image, text, timestamp });
        return true;
    }

    @Implementation
    protected boolean addSessionSetup(String plotName, int channelId, int color) {
        mDb.execSQL("INSERT OR REPLACE INTO session_setup VALUES (?, ?, ?)", new Object[] { channelId, plotName, color });
        return true;
    }

    @Implementation
    protected void getChannels(LogReader reader) {
        try (Cursor c = mDb.rawQuery("SELECT * FROM channel ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                reader.jChannel(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5),
                        c.getString(6), c.getInt(7), c.getString(8));
            }
        }
    }

    /** A range of 0 to 0 reads every measurement (a grab). */
    @Implementation
    protected void getMeasurements(LogReader reader, long min, long max) {
        String all = min == 0 && max == 0 ? "1" : "timestamp BETWEEN ? AND ?";
        String[] args = min == 0 && max == 0 ? null : new String[] { String.valueOf(min), String.valueOf(max) };
        try (Cursor c = mDb.rawQuery("SELECT id, channel_id, measurement_id, measurement, precision, value, timestamp"
                + " FROM measurement WHERE " + all + " ORDER BY timestamp, id", args)) {
            while (c.moveToNext()) {
                reader.jMeasurement(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getInt(4), c.getDouble(5),
                        c.getLong(6));
            }
        }
    }

    @Implementation
    protected void getLoggedRange(LogReader reader) {
        try (Cursor c = mDb.rawQuery("SELECT MIN(timestamp), MAX(timestamp) FROM (SELECT timestamp FROM measurement"
                + " UNION ALL SELECT timestamp FROM annotation)", null)) {
            c.moveToNext();
            reader.jRange(c.getLong(0), c.getLong(1));
        }
    }

    @Implementation
    protected void getAnnotation(LogReader reader) {
        try (Cursor c = mDb.rawQuery("SELECT grab_id, IFNULL(image, '(null)'), IFNULL(text, '(null)'), timestamp"
                + " FROM annotation ORDER BY id", null)) {
            while (c.moveToNext()) {
                reader.jAnnotation(c.getInt(0), c.getString(1), c.getString(2), c.getLong(3));
            }
        }
    }

    @Implementation
    protected void getSessionSetup(LogReader reader) {
        try (Cursor c = mDb.rawQuery("SELECT plot_name, channel_id, color FROM session_setup ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                reader.jSessionSetup(c.getString(0), c.getInt(1), c.getInt(2));
            }
        }
    }
}
