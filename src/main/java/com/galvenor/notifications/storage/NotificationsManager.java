/*
 * Stores notifications and the dependencies between them in two SQLite tables, NOTIFICATIONS and
 * DEPENDENCIES, through a helper that hands out a database handle on each call. Writes turn
 * CustomNotification fields into rows, storing booleans as flags and the vibration pattern as a
 * "#"-joined string; reads rebuild CustomNotification objects column by column. The selection
 * queries return active notifications that are still pending and not blocked: a notification with
 * active dependency rows is held back while any notification it depends on is still scheduled,
 * unshown or repeating. Inserting a notification that has already been shown deactivates the
 * dependency rows that wait on it, which releases its dependents. Most single-row writes log an
 * error unless exactly one row changed, and many dump the affected table to the log afterwards.
 */
package com.galvenor.notifications.storage;

import static com.galvenor.notifications.storage.DataProviderContract.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galvenor.notifications.INotificationServiceManager;
import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.Logger;
import com.galvenor.notifications.common.NotificationDependency;

import java.util.Vector;

/**
 * Implements the notification storage interface on top of SQLite. No method keeps a database
 * handle between calls; each one asks dbHelper for a fresh readable or writable handle.
 */
public class NotificationsManager implements INotificationServiceManager {

	/*
	 * GetNotification Func GetUnlockedNotifications by dependsOnNameID
	 * Delete Notification Delete Dependencies by NotificationNameID or
	 * dependsOnNameID Get Notifications To Show Now
	 */

	private final String ARRAY_SEPARATOR = "#";
	private final String TAG = "NotificationsManager";

	/**
	 * Column list for getNotification(selection, args). It must name every column that the row
	 * mapping reads, or getColumnIndexOrThrow throws IllegalArgumentException. Its order does not
	 * matter, because columns are looked up by name.
	 */
	private String[] allColumnsProjection;

	private Vector<CustomNotification> notificationsToShowLater;

	/**
	 * The source of every database handle in this class. It lives as long as the manager and is
	 * closed by dispose.
	 */
	private NotificationsDataBaseHelper dbHelper;

	public NotificationsManager(Context context) {
		super();
		
		// The set of columns matches what the CustomNotification mapping needs: the constructor
		// fields plus the numeric id and the timestamp, which are set afterwards.
		this.allColumnsProjection = new String[] { 
				DataProviderContract.NOTIFICATION_ID_COLUMN,
				DataProviderContract.NOTIFICATION_ID_NAME_COLUMN,
				DataProviderContract.NOTIFICATION_TITLE_COLUMN,
				DataProviderContract.NOTIFICATION_MESSAGE_COLUMN,
				DataProviderContract.NOTIFICATION_TICKER_TEXT_COLUMN,
				DataProviderContract.NOTIFICATION_EXACT_TIME_COLUMN,
				DataProviderContract.NOTIFICATION_TIME_COLUMN,
				DataProviderContract.NOTIFICATION_PRIORITY_COLUMN,
				DataProviderContract.NOTIFICATION_REPEAT_COLUMN,
				DataProviderContract.NOTIFICATION_REPEAT_TIME_COLUMN,
				DataProviderContract.NOTIFICATION_ICON_NAME_COLUMN,
				DataProviderContract.NOTIFICATION_SOUND_NAME_COLUMN,
				DataProviderContract.NOTIFICATION_VIBRATION_PATTERN_COLUMN,
				DataProviderContract.NOTIFICATION_COLOR_COLUMN,
				DataProviderContract.NOTIFICATION_ACTIVE_COLUMN,
				DataProviderContract.NOTIFICATION_LAST_TIME_SHOWED_COLUMN,
				DataProviderContract.NOTIFICATION_SCHEDULED_COLUMN,
				DataProviderContract.NOTIFICATION_SHOWED_COUNTER_COLUMN,
				DataProviderContract.NOTIFICATION_TIMESTAMP_COLUMN };

		dbHelper = new NotificationsDataBaseHelper(context);
	}

	/**
	 * Inserts one NOTIFICATIONS row from the given values, with the caller's id stored as is and
	 * the timestamp set to now. A failed insert is only logged; nothing is thrown and nothing is
	 * returned.
	 */
	@Override
	public void addNotification(int id, String name, String title,
			String message, String tickerText, boolean exactTime, long time,
			int priority, int repeats, long repeatTime, String iconName, String soundName,
			long[] vibrationPattern, int color, int showedCounter, long lastTimeShowed,
			boolean scheduled, boolean active) {

		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DataProviderContract.NOTIFICATION_ID_COLUMN, id);
		values.put(DataProviderContract.NOTIFICATION_ID_NAME_COLUMN, name);
		values.put(DataProviderContract.NOTIFICATION_TITLE_COLUMN, title);
		values.put(DataProviderContract.NOTIFICATION_MESSAGE_COLUMN, message);
		values.put(DataProviderContract.NOTIFICATION_TICKER_TEXT_COLUMN,
				tickerText);
		// Stored explicitly as 1 or 0, because getNotificationsToShow compares this column with
		// the integer 0 or 1 that it puts into its SQL.
		values.put(DataProviderContract.NOTIFICATION_EXACT_TIME_COLUMN,
				exactTime ? 1 : 0);
		values.put(DataProviderContract.NOTIFICATION_TIME_COLUMN, time);
		values.put(DataProviderContract.NOTIFICATION_PRIORITY_COLUMN, priority);
		values.put(DataProviderContract.NOTIFICATION_REPEAT_COLUMN, repeats);
		values.put(DataProviderContract.NOTIFICATION_REPEAT_TIME_COLUMN,
				repeatTime);
		values.put(DataProviderContract.NOTIFICATION_ICON_NAME_COLUMN, iconName);
		values.put(DataProviderContract.NOTIFICATION_SOUND_NAME_COLUMN,
				soundName);
		// Example: {0, 200, 100} is stored as "0#200#100", and a null pattern stays null.
		values.put(DataProviderContract.NOTIFICATION_VIBRATION_PATTERN_COLUMN,
				longArrayToString(vibrationPattern));
		values.put(DataProviderContract.NOTIFICATION_COLOR_COLUMN, color);

		// A Boolean is bound as 1 or 0. The readers test these flags with "== 1" and the queries
		// test them with "= 1".
		values.put(DataProviderContract.NOTIFICATION_ACTIVE_COLUMN, active);
		values.put(DataProviderContract.NOTIFICATION_SHOWED_COUNTER_COLUMN, showedCounter);
		values.put(DataProviderContract.NOTIFICATION_LAST_TIME_SHOWED_COLUMN, lastTimeShowed);
		values.put(DataProviderContract.NOTIFICATION_SCHEDULED_COLUMN, scheduled);

		// The timestamp always records when the row was written, never a value from the caller.
		values.put(DataProviderContract.NOTIFICATION_TIMESTAMP_COLUMN,
				System.currentTimeMillis());

		// SQLiteDatabase.insert reports a failure, such as a constraint conflict, by returning -1
		// rather than throwing.
		long newRow = database.insert("NOTIFICATIONS",
				null, values);
		if (newRow == -1)
			Logger.log(TAG, "DB insert error!");
		else {
			Logger.log(TAG, "DB insert successfully!! ID:" + newRow);
			// The whole table is logged after each successful insert, so this cost grows with the
			// number of rows.
			Logger.log("Notifications",
					getTableAsString("NOTIFICATIONS"));
		}

		// Runs even if the insert failed. A positive counter means the notification has already
		// been shown, so the dependency rows that wait on it are turned off. Their dependents then
		// pass the "not in active dependencies" branch of the show queries, provided they have no
		// other active rows.
		if (showedCounter > 0)
			updateDependenciesOf(name);
		
	}

	/**
	 * Unpacks every getter into the full overload in the order of its parameters. Priority is
	 * passed as its int form, which getPriorityFromInt turns back into a priority on read.
	 */
	public void addNotification(CustomNotification cn) {
		this.addNotification(cn.getId(), cn.getName(), cn.getTitle(),
				cn.getMessage(), cn.getTickerText(), cn.isExactTime(), cn.getTime(),
				cn.getPriorityInt(), cn.getRepeats(), cn.getRepeatTime(),
				cn.getIconName(), cn.getSoundName(), cn.getVibrationPattern(),
				cn.getColor(), cn.getShowedCounter(), cn.getLastShowedTime(), cn.isScheduled(), cn.isActive());
	}

	/**
	 * Stores a dependency with replace semantics and returns the new row id as an int, or -1 if
	 * the insert failed. Example: adding "B depends on A" twice leaves one row holding the second
	 * call's time and active flag.
	 */
	public int addNotificationDependency(NotificationDependency nd) {

		// Deleting the same (notification, depends-on) pair first keeps that pair unique in
		// DEPENDENCIES.
		this.removeNotificationDependency(nd);

		SQLiteDatabase database = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(DataProviderContract.ID_NOTIFICATION_COLUMN,
				nd.getNotificationNameID());
		values.put(DataProviderContract.ID_NOTIFICATION_DEPENDS_ON_COLUMN,
				nd.getDependsOnNameID());
		values.put(DataProviderContract.TIME_BETWEEN_NOTIFICATIONS_COLUMN,
				nd.getTimeBetween());
		values.put(DataProviderContract.DEPENDENCY_ACTIVE, nd.isActive());

		long newRow = database.insert(
				"DEPENDENCIES", null,
				values);

		if (newRow == -1)
			Logger.log(TAG, "DB insert error!");
		else {
			Logger.log(TAG, "DB insert successfully!! ID:" + newRow);
			Logger.log(
					"Notifications",
					getTableAsString("DEPENDENCIES"));
		}

		return (int) newRow;
	}

	/**
	 * Returns true when the named notification is active, still pending (never shown, or repeats >
	 * 0) and not blocked by dependencies. Unlike getNotificationsToShow, it ignores the exact-time
	 * and scheduled flags. It returns false if no database can be opened.
	 */
	public boolean canBeShowedFinally(String nameID) {

		boolean toReturn = false;
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase();
		} catch (android.database.sqlite.SQLiteException sqlE) {
			// If the database cannot be opened, the notification is treated as not showable
			// instead of letting the exception through.
			return toReturn;
		}

		// Example: B has an active dependency row on A. While A is active and its counter is 0,
		// the NOT EXISTS check fails, and B is also in the active-dependency set, so no row
		// matches and the result is false. Once A is shown with repeats 0 and is not scheduled, or
		// once A is inactive, B passes. The inner "d" lookup collects every depends-on name of the
		// notification in "b", whatever the ACTIVE flag of those rows.
		String query = "SELECT * FROM NOTIFICATIONS a WHERE "
				+ "a."

				/*
				 * show only notifications with the specified name id
				 */

				+ NOTIFICATION_ID_NAME_COLUMN + " = ? AND "

				/*
				 * only active notifications are included in the query
				 */
				+ " a." + NOTIFICATION_ACTIVE_COLUMN
				+ " = 1 " +

				/*
				 * show only not repeated notifications (repeated == 0) or not
				 * yet repeated notifications
				 */
				" " + "AND (" + "a." + NOTIFICATION_SHOWED_COUNTER_COLUMN
				+ " = 0 OR a." + NOTIFICATION_REPEAT_COLUMN + " > 0 ) " +

				/*
				 * start of the filter to know if the actual notification can be
				 * shown or not because of another notification is depending on
				 * it Looks for notification dependencies an check if the notif
				 * depending on is active and if there is a non-active
				 * notification that the notification depends on
				 */

				" AND (a." + NOTIFICATION_ID_NAME_COLUMN + " IN ( SELECT distinct " + 
				DataProviderContract.ID_NOTIFICATION_COLUMN + " FROM " + 
				"DEPENDENCIES" + " b" + " WHERE b." + DEPENDENCY_ACTIVE + " = 1 " + // if the
																													// dependency
																													// is
																													// canceled
																													// just
																													// ignore
				"AND NOT EXISTS ( " + "SELECT * FROM " + "NOTIFICATIONS" + " c WHERE (" + "c." + 
				
				// is showing
				NOTIFICATION_SCHEDULED_COLUMN + " = 1 OR c." + 
				
				// is pending to show for the first time
				NOTIFICATION_SHOWED_COUNTER_COLUMN + " = 0 OR c." + 
				
				// is pending to show again
				NOTIFICATION_REPEAT_COLUMN + " > 0) " + 
				
				// is active
				" AND c." + NOTIFICATION_ACTIVE_COLUMN + " = 1 " + 
				
				// check if it's not finished showing yet
				// for the exact notification that exists
				"AND c." + NOTIFICATION_ID_NAME_COLUMN + " IN (" + "SELECT " + 
				DataProviderContract.ID_NOTIFICATION_DEPENDS_ON_COLUMN + " FROM " + 
				"DEPENDENCIES" + " d" + " WHERE d." + 
				ID_NOTIFICATION_COLUMN  + " = " + "b." + ID_NOTIFICATION_COLUMN + " )))" +
				"  OR a." + NOTIFICATION_ID_NAME_COLUMN + " NOT IN (SELECT distinct " + 
				DataProviderContract.ID_NOTIFICATION_COLUMN + " FROM " + 
				"DEPENDENCIES" + " e" + " WHERE e.ACTIVE = 1))";

		// Logs the full SQL text on every call.
		Logger.log(TAG, query);
		// The name is bound as a parameter, so its content cannot change the SQL. String.valueOf
		// turns a null name into the literal text "null".
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(nameID) });

		// Any matching row counts, so duplicate names still give true.
		if (cursor.getCount() > 0) {
			toReturn = true;
		}
		cursor.close();

		return toReturn;
	}

	/**
	 * Removes every row from both tables. The where clause "1" is always true, so it matches every
	 * row.
	 */
	@Override
	public void clearNotifications() {

		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.delete("NOTIFICATIONS", "1", null);
		database.delete(
				"DEPENDENCIES", "1",
				null);
	}

	/**
	 * Looks a notification up by name and returns its "_id" value only when exactly one row
	 * matches. It returns -1 when no row matches or when several rows share the name.
	 */
	public int contains(CustomNotification cn) {

		int toReturn = -1;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("NOTIFICATIONS",
				new String[] { DataProviderContract.NOTIFICATION_ID_NAME_COLUMN,
						DataProviderContract.NOTIFICATION_ID_COLUMN,
						"_id" },
				DataProviderContract.NOTIFICATION_ID_NAME_COLUMN + " = ?",
				new String[] { cn.getName() }, null, null, null);

		// Duplicate names are treated the same as a missing name.
		if (cursor.getCount() == 1) {

			cursor.moveToFirst();
			toReturn = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("_id"));
		}

		cursor.close();
		return toReturn;
	}

	/**
	 * Closes the helper's database. Call it once the manager is no longer needed.
	 */
	public void dispose() {
		dbHelper.close();
	}

	/**
	 * Finds the row whose numeric id column equals id. The id is passed as a string argument.
	 */
	public CustomNotification getNotification(int id) {

		String[] selectionArgs = { String.valueOf(id) };

		return getNotification(
				DataProviderContract.NOTIFICATION_ID_COLUMN + " = ?",
				selectionArgs);
	}

	/**
	 * Finds the row by the notification's name, matched exactly with "=".
	 */
	public CustomNotification getNotification(CustomNotification notification) {

		String[] selectionArgs = { notification.getName() };

		return getNotification(
				DataProviderContract.NOTIFICATION_ID_NAME_COLUMN + " = ?",
				selectionArgs);
	}

	/**
	 * Same lookup by name, but takes the name directly.
	 */
	public CustomNotification getNotification(String nameID) {

		String[] selectionArgs = { nameID };
		return getNotification(
				DataProviderContract.NOTIFICATION_ID_NAME_COLUMN + " = ?",
				selectionArgs);
	}

	/**
	 * Shared reader behind the getNotification overloads. It returns null unless the selection
	 * matches exactly one row, so zero rows and several rows both give null.
	 */
	public CustomNotification getNotification(String selection,
			String[] selectionArgs) {

		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query(
				"NOTIFICATIONS", allColumnsProjection,
				selection, selectionArgs, null, null, null);

		CustomNotification toReturn = null;

		if (cursor.getCount() == 1) {
			cursor.moveToFirst();

			// The constructor arguments follow the CustomNotification parameter order: name,
			// title, message, ticker, exactTime, time, priority, repeats, repeatTime, icon, sound,
			// vibration, color, active, lastTimeShowed, scheduled, showedCounter. This order
			// differs from the order in addNotification. Each flag is true only when the stored
			// value is 1.
			toReturn = new CustomNotification(
					cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ID_NAME_COLUMN)),
					
					cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TITLE_COLUMN)),
					
					cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_MESSAGE_COLUMN)),
					
					cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TICKER_TEXT_COLUMN)),
					
					cursor.getInt(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_EXACT_TIME_COLUMN)) == 1,
					
					cursor.getLong(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TIME_COLUMN)),
					
					CustomNotification.getPriorityFromInt(cursor.getInt(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_PRIORITY_COLUMN))),
					
					cursor.getInt(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_REPEAT_COLUMN)),
					
					cursor.getLong(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_REPEAT_TIME_COLUMN)),
					
					cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ICON_NAME_COLUMN)),
					
					cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SOUND_NAME_COLUMN)),
					
					stringToLongArray(cursor.getString(cursor   
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_VIBRATION_PATTERN_COLUMN))),
					
					cursor.getInt(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_COLOR_COLUMN)),
					
					cursor.getInt(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ACTIVE_COLUMN)) == 1,
				
				    cursor.getLong(cursor
				    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_LAST_TIME_SHOWED_COLUMN)),
				
				    cursor.getInt(cursor
				    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SCHEDULED_COLUMN)) == 1,
				
				    cursor.getInt(cursor
				    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SHOWED_COUNTER_COLUMN)));


			// The constructor takes neither the numeric id nor the timestamp, so both are set
			// after construction.
			toReturn.setId(cursor.getInt(cursor.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ID_COLUMN)));

			toReturn.setTimestamp(cursor.getLong(cursor
					.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TIMESTAMP_COLUMN)));

		}

		cursor.close();

		return toReturn;
	}

	/**
	 * Returns every stored notification without any filter, mapped the same way as in
	 * getNotification. An empty table gives an empty Vector.
	 */
	@Override
	public Vector<CustomNotification> getNotificationsList() {

		Vector<CustomNotification> list = new Vector<CustomNotification>();

		SQLiteDatabase database = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM NOTIFICATIONS";

		Cursor cursor = database.rawQuery(sql, null);

		CustomNotification notif = null;

		// moveToFirst returns false on an empty result, which skips the loop.
		if (cursor.moveToFirst()) {
		do {

			notif = new CustomNotification(
					cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ID_NAME_COLUMN)),

					cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TITLE_COLUMN)),

					cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_MESSAGE_COLUMN)),

					cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TICKER_TEXT_COLUMN)),
					
					cursor.getInt(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_EXACT_TIME_COLUMN)) == 1,

							cursor.getLong(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TIME_COLUMN)),

							CustomNotification.getPriorityFromInt(cursor
							.getInt(cursor
									.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_PRIORITY_COLUMN))),

									cursor.getInt(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_REPEAT_COLUMN)),

							cursor.getLong(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_REPEAT_TIME_COLUMN)),

							cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ICON_NAME_COLUMN)),

							cursor.getString(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SOUND_NAME_COLUMN)),
												
							stringToLongArray(cursor.getString(cursor   
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_VIBRATION_PATTERN_COLUMN))),
							
							cursor.getInt(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_COLOR_COLUMN)),
							
							cursor.getInt(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ACTIVE_COLUMN)) == 1,
							
						    cursor.getLong(cursor
						    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_LAST_TIME_SHOWED_COLUMN)),
						    		
						    cursor.getInt(cursor
						    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SCHEDULED_COLUMN)) == 1,
						    
						    cursor.getInt(cursor
						    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SHOWED_COUNTER_COLUMN)));
			
					
			// The id and the timestamp are not constructor arguments, so they are set on each
			// object after it is built.
			notif.setId(cursor.getInt(cursor
							.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ID_COLUMN)));

					notif.setTimestamp(cursor
							.getLong(cursor
									.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TIMESTAMP_COLUMN)));

					list.add(notif);

				} while (cursor.moveToNext());
		}

				cursor.close();

				return list;
			}

			/**
			 * Returns active, unscheduled, pending notifications that are not blocked by
			 * dependencies and whose exact-time flag equals the argument. Callers pass 0 or 1. It
			 * returns an empty Vector if no database can be opened.
			 */
			public Vector<CustomNotification> getNotificationsToShow(int exactTime) {

				Vector<CustomNotification> toReturn = new Vector<CustomNotification>();

				SQLiteDatabase database = null;
				try {
					database = dbHelper.getReadableDatabase();
				} catch (android.database.sqlite.SQLiteException sqlE) {
					return toReturn;
				}

				// This is the same filter as canBeShowedFinally, without the name condition and
				// with two more: a matching exact-time flag and scheduled = 0. Example: A has
				// exact flag 1, counter 0 and scheduled 0, and B has an active dependency row on
				// A. Then getNotificationsToShow(1) returns A but not B.
				String query = "SELECT * FROM "
						+ "NOTIFICATIONS"
						+ " a WHERE a."
						+
		
						/*
						 * only active notifications are included in the query
						 */
						NOTIFICATION_ACTIVE_COLUMN
						+ " = 1 "
						+ " AND "
						+ NOTIFICATION_EXACT_TIME_COLUMN
						+ " = "
						+ exactTime
						+ " AND ("
						+
		
						/*
						 * show only not repeated notifications (repeated == 0) or not
						 * yet repeated notifications
						 */
						"a."
						+ NOTIFICATION_SHOWED_COUNTER_COLUMN
						+ " = 0 OR a."
						+ NOTIFICATION_REPEAT_COLUMN + " > 0 ) "
						+ " AND a." + NOTIFICATION_SCHEDULED_COLUMN + " = 0 " +
		
						/*
						 * start of the filter to know if the actual notification can be
						 * shown or not because of another notification is depending on
						 * it Looks for notification dependencies an check if the notif
						 * depending on is active and if there is a non-active
						 * notification that the notification depends on
						 */
						" AND (" +
						"a."
						+ NOTIFICATION_ID_NAME_COLUMN 
						+ " IN ( SELECT distinct " + 
						DataProviderContract.ID_NOTIFICATION_COLUMN + " FROM "
						+ "DEPENDENCIES" + " b" 
						+ " WHERE b." + DataProviderContract.DEPENDENCY_ACTIVE
						+ " = 1 " + "AND NOT EXISTS ( " 
						+ "SELECT * FROM " + "NOTIFICATIONS" + " c" 
						+ " WHERE (" +
		
						"c." + DataProviderContract.NOTIFICATION_SCHEDULED_COLUMN + " = 1 OR c." + // is
											// showing

						DataProviderContract.NOTIFICATION_SHOWED_COUNTER_COLUMN + " = 0 OR c." + // is pending
																		// to
																		// show for
																		// the first
																		// time

						DataProviderContract.NOTIFICATION_REPEAT_COLUMN + " > 0) " + // is pending
																	// to show
																	// again

						" AND c." + DataProviderContract.NOTIFICATION_ACTIVE_COLUMN + " = 1 " + "AND c."
						+ DataProviderContract.NOTIFICATION_ID_NAME_COLUMN + " IN (" + "SELECT "
						+ DataProviderContract.ID_NOTIFICATION_DEPENDS_ON_COLUMN + " FROM "
						+ "DEPENDENCIES" // coming from
																	// notification
																	// b ==> the
																	// one I want to
																	// know if
																	// it's depending
																	// on another
																	// not yet
																	// showed
																	// notification
						+ " d WHERE d."
						+ DataProviderContract.ID_NOTIFICATION_COLUMN + " = " + "b."
						+ DataProviderContract.ID_NOTIFICATION_COLUMN + " )))" + "  OR a."
						+ DataProviderContract.NOTIFICATION_ID_NAME_COLUMN + " NOT IN (SELECT distinct "
						+ DataProviderContract.ID_NOTIFICATION_COLUMN + " FROM "
						+ "DEPENDENCIES" + " e"
						+ " WHERE e.ACTIVE = 1))";
						// The exact-time value is part of the SQL text itself, so rawQuery takes
						// no bind arguments.
						Logger.log(TAG, query);
						Cursor cursor = database.rawQuery(query, null);

						if (cursor.getCount() > 0) {
							cursor.moveToFirst();

							do {
								CustomNotification cn = new CustomNotification(
		
										cursor.getString(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ID_NAME_COLUMN)),
		
												cursor.getString(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TITLE_COLUMN)),
		
												cursor.getString(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_MESSAGE_COLUMN)),
		
												cursor.getString(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TICKER_TEXT_COLUMN)),
		
												cursor.getInt(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_EXACT_TIME_COLUMN)) == 1,
		
												cursor.getLong(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TIME_COLUMN)),
		
												CustomNotification.getPriorityFromInt(cursor
												.getInt(cursor
														.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_PRIORITY_COLUMN))),
		
														cursor.getInt(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_REPEAT_COLUMN)),
		
												cursor.getLong(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_REPEAT_TIME_COLUMN)),
		
												cursor.getString(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ICON_NAME_COLUMN)),
		
												cursor.getString(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SOUND_NAME_COLUMN)),
		
												stringToLongArray(cursor.getString(cursor   
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_VIBRATION_PATTERN_COLUMN))),
		
												cursor.getInt(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_COLOR_COLUMN)),
		
												cursor.getInt(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ACTIVE_COLUMN)) == 1,
									
											    cursor.getLong(cursor
											    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_LAST_TIME_SHOWED_COLUMN)),
									
											    cursor.getInt(cursor
											    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SCHEDULED_COLUMN)) == 1,
									
											    cursor.getInt(cursor
											    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SHOWED_COUNTER_COLUMN)));

										
								// The id and the timestamp are set after construction, as in the
								// other readers.
								cn.setId(cursor.getInt(cursor
										.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ID_COLUMN)));

								cn.setTimestamp(cursor
										.getLong(cursor
												.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TIMESTAMP_COLUMN)));

								toReturn.add(cn);

							} while (cursor.moveToNext());
						}

						cursor.close();

						return toReturn;
			}

			/**
			 * Notifications whose exact-time flag is 0.
			 */
			public Vector<CustomNotification> getNotificationsToShowLater() {
				return getNotificationsToShow(0);
			}

			/**
			 * Notifications whose exact-time flag is 1.
			 */
			public Vector<CustomNotification> getNotificationsToShowNow() {
				return getNotificationsToShow(1);
			}

			/**
			 * Returns active notifications whose scheduled flag is 1, with no dependency
			 * filtering. Unlike getNotificationsToShow, it does not catch a failure to open the
			 * database.
			 */
			public Vector<CustomNotification> getScheduledNotifications() {
				Vector<CustomNotification> toReturn = new Vector<CustomNotification>();
				SQLiteDatabase database = dbHelper.getReadableDatabase();

				String query = "SELECT * FROM "
						+ "NOTIFICATIONS"
						+ " a WHERE a."
						+ NOTIFICATION_ACTIVE_COLUMN
						+ " = 1"
						+ " AND "
						+ NOTIFICATION_SCHEDULED_COLUMN + " =  1";

				Cursor cursor = database.rawQuery(query, null);

				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					do {

						CustomNotification cn = new CustomNotification(
								cursor.getString(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ID_NAME_COLUMN)),
		
								cursor.getString(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TITLE_COLUMN)),
		
								cursor.getString(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_MESSAGE_COLUMN)),
		
								cursor.getString(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TICKER_TEXT_COLUMN)),
		
								cursor.getInt(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_EXACT_TIME_COLUMN)) == 1,
		
								cursor.getLong(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TIME_COLUMN)),
		
								CustomNotification.getPriorityFromInt(cursor
								.getInt(cursor
										.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_PRIORITY_COLUMN))),
		
										cursor.getInt(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_REPEAT_COLUMN)),
		
								cursor.getLong(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_REPEAT_TIME_COLUMN)),
		
								cursor.getString(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ICON_NAME_COLUMN)),
		
								cursor.getString(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SOUND_NAME_COLUMN)),
		
								stringToLongArray(cursor.getString(cursor   
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_VIBRATION_PATTERN_COLUMN))),
		
								cursor.getInt(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_COLOR_COLUMN)),
		
								cursor.getInt(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ACTIVE_COLUMN)) == 1,
	
							    cursor.getLong(cursor
							    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_LAST_TIME_SHOWED_COLUMN)),
	
							    cursor.getInt(cursor
							    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SCHEDULED_COLUMN)) == 1,
	
							    cursor.getInt(cursor
							    		.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_SHOWED_COUNTER_COLUMN)));

					
						cn.setId(cursor.getInt(cursor
								.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_ID_COLUMN)));

						cn.setTimestamp(cursor
								.getLong(cursor
										.getColumnIndexOrThrow(DataProviderContract.NOTIFICATION_TIMESTAMP_COLUMN)));

						toReturn.add(cn);

					} while (cursor.moveToNext());

				}

				cursor.close();

				return toReturn;
			}

			/**
			 * Dumps every row as "column: value" lines, with a blank line after each row. Example:
			 * "Table DEPENDENCIES:\n" followed by the rows. The table name is concatenated into
			 * the SQL, so it must be a plain table name; this class passes only "NOTIFICATIONS" or
			 * "DEPENDENCIES". A NULL value prints as "null".
			 */
			public String getTableAsString(String tableName) {
				Logger.log(TAG, "getTableAsString called");
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				String tableString = String.format("Table %s:\n", tableName);
				Cursor allRows = db.rawQuery("SELECT * FROM " + tableName, null);
				if (allRows.moveToFirst()) {
					String[] columnNames = allRows.getColumnNames();
					do {
						for (String name : columnNames) {
							tableString += String.format(
									"%s: %s\n",
									name,
									allRows.getString(allRows
											.getColumnIndex(name)));
						}
						tableString += "\n";
		
					} while (allRows.moveToNext());
				}
		
				allRows.close();
				return tableString;
			}

			/**
			 * Returns every dependency row whose depends-on equals nameID, that is, the
			 * notifications waiting on it. Rows are returned whether or not they are active, and
			 * each row's ACTIVE value is mapped to a boolean that is true only for 1.
			 */
			public Vector<NotificationDependency> getUnlockedNotificationsBy(String nameID) {
				Vector<NotificationDependency> toReturn = new Vector<NotificationDependency>();

				SQLiteDatabase database = dbHelper.getReadableDatabase();

				String query = "SELECT * FROM " + "DEPENDENCIES" + " WHERE "
						+ ID_NOTIFICATION_DEPENDS_ON_COLUMN + " = ?";
				Logger.log(TAG,
						"getUnlockedNotificationsBy: " + nameID + " query: " + query);
				Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(nameID) });

				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					do {
						toReturn.add(new NotificationDependency(cursor.getString(cursor
								.getColumnIndexOrThrow(ID_NOTIFICATION_COLUMN)), cursor
								.getString(cursor
										.getColumnIndexOrThrow(ID_NOTIFICATION_DEPENDS_ON_COLUMN)), cursor
								.getLong(cursor
										.getColumnIndexOrThrow(TIME_BETWEEN_NOTIFICATIONS_COLUMN)),
								cursor.getInt(cursor.getColumnIndexOrThrow(DEPENDENCY_ACTIVE)) == 1));
					} while (cursor.moveToNext());
				}
				cursor.close();

				return toReturn;
			}

			@Override
			public void removeNotification(int id) {

				SQLiteDatabase database = dbHelper.getReadableDatabase();

				// LIKE with no wildcard in the argument acts as an equality test. In SQLite it
				// ignores ASCII case, and a "%" or "_" in the argument acts as a wildcard. The
				// name-based selections in this class match names exactly with "=".
				String selection = NOTIFICATION_ID_COLUMN + " LIKE ?";

				String[] selectionArgs = { String.valueOf(id) };

				// Only the notification row is deleted. Dependency rows that name it stay in
				// DEPENDENCIES.
				database.delete("NOTIFICATIONS", selection, selectionArgs);
			}

			/**
			 * Deletes the notifications whose name equals nameID exactly. Dependency rows are left
			 * as they are.
			 */
			public void removeNotification(String nameID) {
				SQLiteDatabase database = dbHelper.getReadableDatabase();

				String selection = NOTIFICATION_ID_NAME_COLUMN + " = ?";

				String[] selectionArgs = { nameID };

				database.delete("NOTIFICATIONS", selection, selectionArgs);
			}

			/**
			 * Deletes only the row for this exact (notification, depends-on) pair.
			 * addNotificationDependency uses it to replace a pair.
			 */
			public void removeNotificationDependency(NotificationDependency nd) {

				SQLiteDatabase database = dbHelper.getReadableDatabase();

				String selection = ID_NOTIFICATION_COLUMN + " = ? AND "
						+ ID_NOTIFICATION_DEPENDS_ON_COLUMN + " = ?";

				String[] selectionArgs = { nd.getNotificationNameID(), nd.getDependsOnNameID() };

				database.delete("DEPENDENCIES", selection, selectionArgs);
			}

			/**
			 * Deletes every row whose depends-on is nid, which releases the notifications waiting
			 * on nid. Rows in which nid is the waiting notification are kept.
			 */
			public void removeNotificationDependency(String nid) {

				SQLiteDatabase database = dbHelper.getReadableDatabase();

				String selection = ID_NOTIFICATION_DEPENDS_ON_COLUMN + " = ?";

				String[] selectionArgs = { nid };

				database.delete("DEPENDENCIES", selection, selectionArgs);
			}

			/**
			 * Puts back into the pending state the rows that were scheduled but never shown
			 * (scheduled 1, counter 0): it clears scheduled and sets active.
			 * getNotificationsToShow can then return them again. LIKE with "1" and "0" acts here
			 * as an equality test.
			 */
			public void rescheduleNotifications() {
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(NOTIFICATION_SCHEDULED_COLUMN, 0);
				values.put(NOTIFICATION_ACTIVE_COLUMN, 1);

				String selection = NOTIFICATION_SCHEDULED_COLUMN + " LIKE ? AND "
						+ NOTIFICATION_SHOWED_COUNTER_COLUMN + " LIKE ?";
				String selectionArgs[] = { "1", "0" };

				int val = database.update("NOTIFICATIONS", values, selection,
						selectionArgs);

				// Zero updated rows is logged as an error, even though that is the normal result
				// when nothing was waiting.
				if (val == 0) {
					Logger.log(TAG,
							"DB update error! no notifications updated for reschedule");
				} else {
					Logger.log(TAG, "DB update successfully!!");
					Logger.log("Notifications",
							getTableAsString("NOTIFICATIONS"));
				}
			}

			/**
			 * Sets the active flag of the row whose id matches through LIKE. It logs an error
			 * unless exactly one row changed.
			 */
			@Override
			public void setNotificationsActive(int id, boolean active) {
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(NOTIFICATION_ACTIVE_COLUMN, active);

				String selection = NOTIFICATION_ID_COLUMN + " LIKE ?";
				String selectionArgs[] = { String.valueOf(id) };

				int val = database.update("NOTIFICATIONS", values, selection,
						selectionArgs);

				if (val != 1) {
					Logger.log(TAG, "DB update error!");
				} else {
					Logger.log(TAG, "DB update successfully!!");
				}
			}

			/**
			 * Sets the active flag on every notification row. The updated row count is not
			 * checked.
			 */
			@Override
			public void setNotificationsActive(boolean active) {

				SQLiteDatabase database = dbHelper.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put(NOTIFICATION_ACTIVE_COLUMN, active);

				database.update("NOTIFICATIONS", values, null, null);

			}

			/**
			 * Overwrites a stored notification, matched by name, with the object's fields. The
			 * numeric id, the name and the last shown time are left unchanged, and the timestamp
			 * is reset to now. Unlike addNotification, a positive counter here does not deactivate
			 * any dependency rows.
			 */
			public void updateNotification(CustomNotification cn) {
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(NOTIFICATION_TITLE_COLUMN, cn.getTitle());
				values.put(NOTIFICATION_MESSAGE_COLUMN, cn.getMessage());
				values.put(NOTIFICATION_TICKER_TEXT_COLUMN, cn.getTickerText());
				values.put(NOTIFICATION_EXACT_TIME_COLUMN, (cn.isExactTime() ? 1 : 0));
				values.put(NOTIFICATION_TIME_COLUMN, cn.getTime());
				values.put(NOTIFICATION_PRIORITY_COLUMN, cn.getPriorityInt());
				values.put(NOTIFICATION_REPEAT_COLUMN, cn.getRepeats());
				values.put(NOTIFICATION_REPEAT_TIME_COLUMN, cn.getRepeatTime());
				values.put(NOTIFICATION_ICON_NAME_COLUMN, cn.getIconName());
				values.put(NOTIFICATION_SOUND_NAME_COLUMN, cn.getSoundName());
				values.put(NOTIFICATION_VIBRATION_PATTERN_COLUMN,
						longArrayToString(cn.getVibrationPattern()));
				values.put(NOTIFICATION_COLOR_COLUMN, cn.getColor());

				values.put(NOTIFICATION_ACTIVE_COLUMN, cn.isActive());
				values.put(NOTIFICATION_SHOWED_COUNTER_COLUMN,
						cn.getShowedCounter());
				values.put(NOTIFICATION_SCHEDULED_COLUMN, cn.isScheduled());

				values.put(NOTIFICATION_TIMESTAMP_COLUMN,
						System.currentTimeMillis());

				String selection = NOTIFICATION_ID_NAME_COLUMN + " = ?";
				String selectionArgs[] = { cn.getName() };

				int val = database.update("NOTIFICATIONS", values, selection,
						selectionArgs);

				if (val != 1) {
					Logger.log(TAG, "DB update error!");
				} else {
					Logger.log(TAG, "DB update successfully!!");
					Logger.log("Notifications",
							getTableAsString("NOTIFICATIONS"));
				}

			}

			/**
			 * Replaces the stored numeric id of the notification with this name. It logs an error
			 * unless exactly one row matched.
			 */
			public void updateNotificationId(String nameID, int id) {
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(NOTIFICATION_ID_COLUMN, id);

				String selection = NOTIFICATION_ID_NAME_COLUMN + " = ?";
				String selectionArgs[] = { nameID };

				int val = database.update("NOTIFICATIONS", values, selection,
						selectionArgs);

				if (val != 1) {
					Logger.log(TAG, "DB update error!");
				} else {
					Logger.log(TAG, "DB update successfully!!");
				}
			}



			/**
			 * Changes only the active and scheduled flags of the named notification.
			 */
			public void updateNotificationSentData(String nID, boolean scheduled,
					boolean active) {
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(NOTIFICATION_ACTIVE_COLUMN, active);
				values.put(NOTIFICATION_SCHEDULED_COLUMN, scheduled);

				String selection = NOTIFICATION_ID_NAME_COLUMN + " = ?";
				String selectionArgs[] = { nID };

				int val = database.update("NOTIFICATIONS", values, selection,
						selectionArgs);

				if (val != 1) {
					Logger.log(TAG, "DB update error!");
				} else {
					Logger.log(TAG, "DB update successfully!!");
					Logger.log("Notifications",
							getTableAsString("NOTIFICATIONS"));
				}
			}

			/**
			 * Also overwrites the repeats count and the time of the named notification, along with
			 * its active and scheduled flags.
			 */
			public void updateNotificationSentData(String nID, boolean scheduled,
					boolean active, int repeats, long time) {
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(NOTIFICATION_ACTIVE_COLUMN, active);
				values.put(NOTIFICATION_SCHEDULED_COLUMN, scheduled);
				values.put(NOTIFICATION_REPEAT_COLUMN, repeats);
				values.put(NOTIFICATION_TIME_COLUMN, time);

				String selection = NOTIFICATION_ID_NAME_COLUMN + " = ?";
				String selectionArgs[] = { nID };

				int val = database.update("NOTIFICATIONS", values, selection,
						selectionArgs);

				if (val != 1) {
					Logger.log(TAG, "DB update error!");
				} else {
					Logger.log(TAG, "DB update successfully!!");
					Logger.log("Notifications",
							getTableAsString("NOTIFICATIONS"));
				}
			}

			/**
			 * Writes the boolean into the counter column as 1 or 0, so it does not count up. true
			 * gives 1, which ends the pending state unless repeats > 0. false gives 0, which makes
			 * the notification pending again. Dependency rows are not touched here.
			 */
			public void updateNotificationSetShowed(String nID, boolean wasShowedNow) {

				SQLiteDatabase database = dbHelper.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put(NOTIFICATION_SHOWED_COUNTER_COLUMN, wasShowedNow);

				String selection = NOTIFICATION_ID_NAME_COLUMN + " = ?";
				String selectionArgs[] = { nID };

				int val = database.update("NOTIFICATIONS", values, selection,
						selectionArgs);

				if (val != 1) {
					Logger.log(TAG, "DB update error!");
				} else {
					Logger.log(TAG, "DB update successfully!!");
					Logger.log("Notifications",
							getTableAsString("NOTIFICATIONS"));
				}
			}

			/**
			 * Sets only scheduled = 1. This removes the notification from getNotificationsToShow
			 * and keeps the notifications that depend on it blocked.
			 */
			public void updateNotificationToShowLater(CustomNotification cn) {
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(NOTIFICATION_SCHEDULED_COLUMN, 1);

				String selection = NOTIFICATION_ID_NAME_COLUMN + " = ?";
				String selectionArgs[] = { cn.getName() };

				int val = database.update("NOTIFICATIONS", values, selection,
						selectionArgs);

				if (val != 1) {
					Logger.log(TAG, "DB update error!");
				} else {
					Logger.log(TAG, "DB update successfully!!");
				}
			}
			
			/**
			 * Inverse of longArrayToString: "0#200#100" becomes {0, 200, 100}. Null gives null, empty
			 * input an empty array. A piece that is not a whole number throws NumberFormatException.
			 */
			private long [] stringToLongArray(String str) { 

				if(str == null)
					return null;
				else if(str.isEmpty())
					return new long[0];
				else{

				
				// String.split treats "#" as a regex with no special meaning. Trailing empty
				// pieces are dropped.
				String [] strVals = str.split(ARRAY_SEPARATOR);
				
				long[] toReturn = new long [strVals.length];
				for (int i = 0; i < strVals.length; i++) {
					
					toReturn[i] = Long.parseLong(strVals[i]);
				}
				
				return toReturn;
				}
			}
			
			/**
			 * Joins the values with ARRAY_SEPARATOR: {0, 200, 100} becomes "0#200#100". A null
			 * array stores null, which reads back as null; an empty one stores "".
			 */
			private String longArrayToString(long [] strArray){
				
				if(strArray == null)
					return null;
				
				else{
				
				String toReturn = "";
				
				// i is declared outside the loop because it is used afterwards to reach the last
				// element. Example: for {0, 200, 100}, the loop appends "0#" and "200#" and ends
				// with i = 2.
				int i = 0;
				for (i = 0; i < strArray.length - 1; i++) {
					
					toReturn += strArray[i] + ARRAY_SEPARATOR;
				}
				
				// The last element goes without a separator; an empty array adds nothing.
				if (strArray.length > 0)
					toReturn += strArray[i];
				
				return toReturn;
				}
			}
			
			/**
			 * Sets ACTIVE to 0 on every dependency row that waits on nID. The rows are kept, so
			 * getUnlockedNotificationsBy still returns them, but the show queries no longer count
			 * them as blocking. It is called only from addNotification, when the counter is
			 * positive.
			 */
			private void updateDependenciesOf(String nID){
		
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(DataProviderContract.DEPENDENCY_ACTIVE,  0);

				String selection = DataProviderContract.ID_NOTIFICATION_DEPENDS_ON_COLUMN + " = ?";
				String selectionArgs[] = { nID };

				database.update("DEPENDENCIES", values, selection, selectionArgs);

				Logger.log(TAG, "DB updateDependenciesOf " + nID + " successfully!!");
				Logger.log(TAG, getTableAsString("DEPENDENCIES"));
			}

}
