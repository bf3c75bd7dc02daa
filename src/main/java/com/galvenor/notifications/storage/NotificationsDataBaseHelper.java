/*
 * Creates and upgrades the SQLite file that stores notifications and their dependencies, using the
 * contract's column names. SQLiteOpenHelper calls onCreate when the file is first opened and
 * onUpgrade when DATABASE_VERSION exceeds the stored version.
 */
package com.galvenor.notifications.storage;

import static com.galvenor.notifications.storage.DataProviderContract.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationsDataBaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "notifications.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which discards every stored
     * notification and dependency.
     */
    private static final int DATABASE_VERSION = 1;

    public NotificationsDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags such as EXACT_TIME, ACTIVE and SCHEDULED are INTEGER columns since SQLite has no
        // boolean type; times and counters are INTEGER too, wide enough for millisecond longs.
        db.execSQL("CREATE TABLE NOTIFICATIONS ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NOTIFICATION_ID_COLUMN + " INTEGER, "
                + NOTIFICATION_ID_NAME_COLUMN + " TEXT, "
                + NOTIFICATION_TITLE_COLUMN + " TEXT, "
                + NOTIFICATION_MESSAGE_COLUMN + " TEXT, "
                + NOTIFICATION_TICKER_TEXT_COLUMN + " TEXT, "
                + NOTIFICATION_EXACT_TIME_COLUMN + " INTEGER, "
                + NOTIFICATION_TIME_COLUMN + " INTEGER, "
                + NOTIFICATION_PRIORITY_COLUMN + " INTEGER, "
                + NOTIFICATION_REPEAT_COLUMN + " INTEGER, "
                + NOTIFICATION_REPEAT_TIME_COLUMN + " INTEGER, "
                + NOTIFICATION_ICON_NAME_COLUMN + " TEXT, "
                + NOTIFICATION_SOUND_NAME_COLUMN + " TEXT, "
                + NOTIFICATION_VIBRATION_PATTERN_COLUMN + " TEXT, "
                + NOTIFICATION_COLOR_COLUMN + " INTEGER, "
                + NOTIFICATION_ACTIVE_COLUMN + " INTEGER, "
                + NOTIFICATION_LAST_TIME_SHOWED_COLUMN + " INTEGER, "
                + NOTIFICATION_SCHEDULED_COLUMN + " INTEGER, "
                + NOTIFICATION_SHOWED_COUNTER_COLUMN + " INTEGER, "
                + NOTIFICATION_TIMESTAMP_COLUMN + " INTEGER)");
        // Each dependency row gets its own _id, independent of the notification rows.
        db.execSQL("CREATE TABLE DEPENDENCIES ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ID_NOTIFICATION_COLUMN + " TEXT, "
                + ID_NOTIFICATION_DEPENDS_ON_COLUMN + " TEXT, "
                + TIME_BETWEEN_NOTIFICATIONS_COLUMN + " INTEGER, "
                + DEPENDENCY_ACTIVE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped first because the CREATE TABLE statements have no IF NOT EXISTS
        // and would fail on a leftover table.
        db.execSQL("DROP TABLE IF EXISTS NOTIFICATIONS");
        db.execSQL("DROP TABLE IF EXISTS DEPENDENCIES");
        onCreate(db);
    }
}
