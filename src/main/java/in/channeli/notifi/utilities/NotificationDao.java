/*
 * Wraps one SQLite database, built by the nested DatabaseHelper, that keeps notifications and app
 * settings on the device. It holds a notification table with starred, read, reminder and visited
 * flags, reminder dates and times, a list of subscribed apps, one subgroup table per app, stored
 * push messages, and queue tables of read, deleted and pending-star ids. Constructing the class
 * opens the database. On first run this creates every table and seeds one subscription row per
 * entry of AppUtils.appNames. Per-app subgroup tables are addressed through tableName, so an app's
 * subgroup methods need that table to exist first, made by onCreate or addAppSubscription. The
 * queue tables are filled by insert methods and emptied by their matching delete methods, and
 * markAllRead feeds the read queue as it flags rows.
 */
package in.channeli.notifi.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import in.channeli.notifi.AppUtils;
import in.channeli.notifi.R;
import in.channeli.notifi.models.KeyValue;
import in.channeli.notifi.models.Message;
import in.channeli.notifi.models.Notification;
import in.channeli.notifi.models.NotificationUpdate;
import in.channeli.notifi.models.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Each public method runs one statement, or a short query-then-write sequence, directly on the
 * database with no transaction around it. If a later step of a multi-step method throws, the
 * earlier steps stay applied.
 */
public class NotificationDao {

    /**
     * Opens and owns the database; its onCreate and onUpgrade define every table queried here.
     */
    DatabaseHelper helper;
    /**
     * Opened once in the constructor and used by many methods. Other methods call
     * helper.getWritableDatabase again, which for an already open helper hands back the same open
     * database.
     */
    SQLiteDatabase database;

    public NotificationDao(Context context) {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * Maps an app name to its subgroup table by dropping every character that is not an ASCII
     * letter and appending Table, so "Placement Online 2" becomes "PlacementOnlineTable". The same
     * expression is inlined in addSubgroups, addAppSubscription, onCreate and onUpgrade and must
     * stay identical to this one. A name with no letters gives just "Table".
     */
    private String tableName(String appName) {
        return appName.replaceAll("[^a-zA-Z]", "") + "Table";
    }

    /**
     * Sets the starred flag of the notification with the given server id. ContentValues stores the
     * boolean as 1 or 0, which readers test with getInt > 0. Returns the number of rows changed, 0
     * when the id is not stored.
     */
    public int updateStarred(boolean starred, int id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("starred", starred);
        return database.update("notificationTable", content, "notificationId =? ", new String[]{String.valueOf(id)});
    }

    /**
     * Changes subscription for the rows named subgroupName in the app's subgroup table. That
     * column has no UNIQUE constraint, so every row with the name changes. An SQLException from
     * update is printed and the method returns 0.
     */
    public int updateSubgroupSubscribed(boolean subscribed, String subgroupName, String appName) {
        int returnValue = 0;
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("subscribed", subscribed);
        String table = tableName(appName);
        try {
            returnValue = database.update(table, content, "subgroupName = ? ", new String[]{subgroupName});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Queues an id in deletedNotificationTable. The column is UNIQUE, so queuing the same id twice
     * leaves one row and insert returns -1 for the repeat. getDeletedNotificationIds reads the
     * queue and deleteDeletedNotifications empties it.
     */
    public long insertDeletedNotification(int notificationId) {
        ContentValues content = new ContentValues();
        content.put("notificationId", notificationId);
        return database.insert("deletedNotificationTable", null, content);
    }

    /**
     * Stores the date and time strings of a reminder, which getReminderDate and getReminderTime
     * return as stored. notificationId is UNIQUE here, so a second reminder for the same id is not
     * inserted and -1 is returned; deleteReminder removes the existing row.
     */
    public long insertReminder(int notificationId, String date, String time) {
        ContentValues content = new ContentValues();
        content.put("notificationId", notificationId);
        content.put("reminderDate", date);
        content.put("reminderTime", time);
        return database.insert("reminderTable", null, content);
    }

    /**
     * Keeps the latest star state per notification. The ids already queued are read into a list,
     * then the row is updated if the id is present and inserted otherwise. The return value
     * differs by path: the count of rows updated, or the new row id from insert. getPendingStars
     * reads the queue and deletePendingStars empties it.
     */
    public long insertPendingStar(int notificationId, String date, boolean state) {
        String[] columns = new String[]{"notificationId"};
        List<Integer> list = new ArrayList<>();
        Cursor result = database.query("pendingStarsNotificationTable", columns, null, null, null, null, null);
        while (result.moveToNext()) {
            list.add(result.getInt(0));
        }
        result.close();

        ContentValues content = new ContentValues();
        content.put("notificationId", notificationId);
        content.put("date", date);
        content.put("state", state);
        // list holds Integer objects; contains boxes notificationId and compares by value, so the
        // lookup matches stored ids.
        if (list.contains(notificationId)) {
            return database.update("pendingStarsNotificationTable", content, "notificationId = ? ", new String[]{String.valueOf(notificationId)});
        } else {
            return database.insert("pendingStarsNotificationTable", null, content);
        }
    }

    /**
     * Inserts one notification row. notificationId is UNIQUE in notificationTable, so inserting an
     * id already stored fails and insert returns -1 instead of a row id. remindered and visited
     * are left at their column default of 0.
     */
    public long insertNotification(Integer notificationId, String notificationText, String notificationTitle, String appName, String date,
                                   String url, Boolean starred, Boolean read, String subgroupName, String eventTime, String eventPlace) {
        // A null starred or read is stored as false, matching the column defaults, rather than as
        // SQL NULL.
        if (starred == null) {
            starred = false;
        }
        if (read == null) {
            read = false;
        }
        ContentValues content = new ContentValues();
        content.put("notificationId", notificationId);
        content.put("notificationText", notificationText);
        content.put("notificationTitle", notificationTitle);
        content.put("appName", appName);
        content.put("date", date);
        content.put("url", url);
        content.put("starred", starred);
        content.put("read", read);
        content.put("subgroupName", subgroupName);
        content.put("eventTime", eventTime);
        content.put("eventPlace", eventPlace);
        // notificationTitle is the null-column hack: if content were empty, SQLite would get an
        // explicit NULL for that column so the insert stays valid.
        return database.insert("notificationTable", "notificationTitle", content);
    }

    /**
     * Stores a received push message. Rows have no key beyond _id, so equal messages are each
     * stored. getFcmNotifications reads them back and deleteFcmNotifications clears the table.
     */
    public long insertFcmNotification(String appName, String title, String message) {
        ContentValues content = new ContentValues();
        content.put("appName", appName);
        content.put("title", title);
        content.put("message", message);
        return database.insert("fcmNotificationTable", "message", content);
    }

    /**
     * Returns every stored push message in query order, or an empty list when none are stored.
     */
    public List<Message> getFcmNotifications() {
        String[] columns = new String[]{"appName", "title", "message"};
        List<Message> list = new ArrayList<>();
        Cursor result = database.query("fcmNotificationTable", columns, null, null, null, null, null);
        while (result.moveToNext()) {
            Message message = new Message();
            message.setAppName(result.getString(0));
            message.setTitle(result.getString(1));
            message.setMessage(result.getString(2));
            list.add(message);
        }
        result.close();
        return list;
    }

    /**
     * A null flag returns every app name, true returns only apps with appSubscribed = 1, and false
     * only those with 0. An app added twice appears twice.
     */
    public List<String> getSubscribedAppNames(Boolean subscribed) {
        SQLiteDatabase database = helper.getWritableDatabase();
        String[] columns = new String[]{"appName"};
        Cursor result;
        if (subscribed == null) {
            result = database.query("appSubscriptionTable", columns, null, null, null, null, null);
        } else if (subscribed) {
            result = database.query("appSubscriptionTable", columns, "appSubscribed = 1", null, null, null, null);
        } else {
            result = database.query("appSubscriptionTable", columns, "appSubscribed = 0", null, null, null, null);
        }
        List<String> list = new ArrayList<>();
        while (result.moveToNext()) {
            list.add(result.getString(0));
        }
        result.close();
        return list;
    }

    /**
     * Builds the WHERE clause from an app filter and a fragment filter joined by AND. For
     * currentApp "Home" and fragmentType "Bookmarks" the clause is "1 = 1 AND starred = 1 " with
     * no arguments; for app "X" and "Reminders" it is "appName = ? AND remindered = 1 " with
     * argument X. Rows come back newest first by date. fragmentType must not be null, since a
     * switch on a null String throws NullPointerException.
     */
    public List<Notification> getNotifications(String currentApp, String fragmentType) {
        SQLiteDatabase database = helper.getWritableDatabase();
        String and = " AND ";
        String[] columns = new String[]{"notificationId", "appName", "date", "notificationText",
                "notificationTitle", "url", "starred", "read", "remindered", "visited", "subgroupName", "eventTime", "eventPlace"};

        String selection = null;
        switch (fragmentType) {
            case "Reminders":
                selection = "remindered = 1 ";
                break;
            case "Bookmarks":
                selection = "starred = 1 ";
                break;
            default:
                // Any other fragment type lists all rows of the chosen app; "1 = 1" keeps the AND
                // join valid.
                selection = "1 = 1";
                break;
        }
        String appSelection = null;
        String[] selectionArgs = null;
        if (currentApp.equals("Home"))
            appSelection = "1 = 1";
        else {
            appSelection = "appName = ? ";
            selectionArgs = new String[]{currentApp};
        }
        selection = appSelection + and + selection;
        String orderBy = "date DESC ";
        Cursor result = database.query("notificationTable", columns, selection, selectionArgs, null, null, orderBy);
        List<Notification> list = new ArrayList<>();
        // Cursor indexes follow the order of the columns array. Adding or moving a column means
        // updating these getters here and in getAllNotifications.
        while (result.moveToNext()) {
            Notification notification = new Notification();
            notification.setId(result.getInt(0));
            notification.setAppName(result.getString(1));
            notification.setDatetimeCreated(result.getString(2));
            notification.setNotificationText(result.getString(3));
            notification.setTitle(result.getString(4));
            notification.setUrl(result.getString(5));
            notification.setStarred(result.getInt(6) > 0);
            notification.setRead(result.getInt(7) > 0);
            notification.setRemindered(result.getInt(8) > 0);
            notification.setVisited(result.getInt(9) > 0);
            notification.setSubgroupName(result.getString(10));
            notification.setEventDatetime(result.getString(11));
            notification.setEventPlace(result.getString(12));
            list.add(notification);
        }
        result.close();
        return list;
    }

    /**
     * Inserts one subscribed row per subgroup name, all under one category, in the app's subgroup
     * table. desc may be null, which leaves descriptions NULL; otherwise it must be at least as
     * long as names, since desc[i] is read for each i. The table must already exist. Call
     * clearSubgroups first to replace the list rather than add to it.
     */
    public void addSubgroups(String appName, String category, String[] names, String[] desc) {
        for (int i = 0; i < names.length; i++) {
            ContentValues content = new ContentValues();
            content.put("subgroupName", names[i]);
            if (desc != null) {
                content.put("subgroupDescription", desc[i]);
            }
            content.put("subscribed", true);
            content.put("category", category);
            try {
                database.insert(appName.replaceAll("[^a-zA-Z]", "") + "Table", "subgroupDescription", content);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a subscription row with the default icon and both flags on, then creates the app's
     * subgroup table with the same schema as onCreate. appName is not UNIQUE, so repeated calls
     * add further rows, while IF NOT EXISTS makes the table creation a no-op after the first time.
     */
    public void addAppSubscription(String appName) {
        ContentValues content = new ContentValues();
        content.put("appName", appName);
        content.put("appIcon", R.drawable.icon_default);
        content.put("appSubscribed", true);
        content.put("appSubscribedForPopup", true);
        try {
            database.insert("appSubscriptionTable", null, content);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        String createCommand = "CREATE TABLE IF NOT EXISTS " + appName.replaceAll("[^a-zA-Z]", "") + "Table (_id INTEGER PRIMARY KEY AUTOINCREMENT, subgroupName VARCHAR(255), subgroupDescription VARCHAR(255), subscribed BOOLEAN DEFAULT 1, category VARCHAR(255));";
        try {
            database.execSQL(createCommand);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets subscribed on every row of the app's subgroup table at once.
     */
    public void setSubgroupsSubscribed(boolean checked, String appName) {
        ContentValues content = new ContentValues();
        content.put("subscribed", checked);
        String table = tableName(appName);
        try {
            database.update(table, content, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads appSubscribedForPopup when popup is true and appSubscribed otherwise, from the first
     * row matching appName. An app with no row counts as not subscribed.
     */
    public boolean isAppSubscribedFlag(String appName, boolean popup) {
        boolean flag = false;
        Cursor result = helper.getWritableDatabase().query("appSubscriptionTable", popup ? new String[]{"appSubscribedForPopup"} : new String[]{"appSubscribed"}, "appName =? ", new String[]{appName}, null, null, null);
        if (result.getCount() != 0) {
            result.moveToNext();
            flag = result.getInt(0) > 0;
        }
        result.close();
        return flag;
    }

    /**
     * Empties the push message store and returns how many rows were removed.
     */
    public int deleteFcmNotifications() {
        return database.delete("fcmNotificationTable", null, null);
    }

    /**
     * Marks one notification read or unread. Unlike markAllRead, this does not touch
     * readNotificationTable.
     */
    public int setRead(boolean read, int notificationId) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("read", read);
        return database.update("notificationTable", content, "notificationId =? ", new String[]{String.valueOf(notificationId)});
    }

    /**
     * Returns the number of rows changed; 0 means appName has no subscription row.
     */
    public int setAppSubscribed(boolean subscribed, String appName) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("appSubscribed", subscribed);
        return database.update("appSubscriptionTable", content, "appName =? ", new String[]{appName});
    }

    /**
     * Queues an id in readNotificationTable. The UNIQUE column keeps one row per id, so a repeat
     * returns -1.
     */
    public long insertReadNotification(int notificationId) {
        ContentValues content = new ContentValues();
        content.put("notificationId", notificationId);
        return database.insert("readNotificationTable", null, content);
    }

    /**
     * Removes every subgroup row of the app but keeps the table, so addSubgroups can refill it.
     */
    public void clearSubgroups(String appName) {
        String table = tableName(appName);
        try {
            database.delete(table, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the reminder date and time. The remindered flag in notificationTable is
     * separate and is set through setReminded.
     */
    public int deleteReminder(int notificationId) {
        SQLiteDatabase database = helper.getWritableDatabase();
        return database.delete("reminderTable", "notificationId =? ", new String[]{String.valueOf(notificationId)});

    }

    public int setReminded(boolean remindered, int id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("remindered", remindered);
        return database.update("notificationTable", content, "notificationId =? ", new String[]{String.valueOf(id)});

    }

    /**
     * The name "All" is a switch, not an app: it updates the popup flag of every subscription row
     * at once. Any other name updates only the rows with that name.
     */
    public int setAppPopupSubscribed(boolean subscribed, String appName) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("appSubscribedForPopup", subscribed);
        if (appName.equals("All"))
            return database.update("appSubscriptionTable", content, null, null);
        return database.update("appSubscriptionTable", content, "appName =? ", new String[]{appName});
    }

    /**
     * Returns the queued deleted ids, or an empty list when the queue is empty.
     */
    public List<Integer> getDeletedNotificationIds() {
        String[] columns = new String[]{"notificationId"};
        List<Integer> list = new ArrayList<>();
        Cursor result = database.query("deletedNotificationTable", columns, null, null, null, null, null);
        while (result.moveToNext()) {
            list.add(result.getInt(0));
        }
        result.close();
        return list;
    }

    /**
     * Groups subgroup rows by category. A DISTINCT query lists the categories, then one query per
     * category fetches its rows, so the outer list holds one inner list per category. An app with
     * no subgroups gives an empty outer list.
     */
    public List<List<Preferences>> getSubgroupsByCategory(String appName) {
        List<List<Preferences>> mainList = new ArrayList<>();
        SQLiteDatabase database = helper.getWritableDatabase();
        String[] columns = new String[]{"subgroupName", "subgroupDescription", "subscribed"};
        String tableName = tableName(appName);
        Cursor categories = database.query(true, tableName, new String[]{"category"}, null, null, null, null, null, null);
        while (categories.moveToNext()) {
            List<Preferences> categoryWise = new ArrayList<>();
            Cursor result = database.query(tableName, columns, "category =? ", new String[]{categories.getString(0)}, null, null, null, null);
            while (result.moveToNext()) {
                Preferences preferences = new Preferences();
                preferences.setSubgroupName(result.getString(0));
                preferences.setSubgroupDescription(result.getString(1));
                preferences.setSubscribed(result.getInt(2) > 0);
                // The category comes from the outer cursor, which stays on the current category
                // while the inner cursor is read.
                preferences.setCategory(categories.getString(0));
                preferences.setAppName(appName);
                categoryWise.add(preferences);
            }
            result.close();
            mainList.add(categoryWise);
        }
        categories.close();
        return mainList;
    }

    public int setVisited(boolean visited, int notificationId) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("visited", visited);
        return database.update("notificationTable", content, "notificationId =? ", new String[]{String.valueOf(notificationId)});
    }

    /**
     * notificationId is UNIQUE in reminderTable, so the loop sees at most one row. The date stays
     * null when no reminder is stored.
     */
    public String getReminderDate(int notificationId) {
        String date = null;
        SQLiteDatabase database = helper.getWritableDatabase();
        String[] columns = new String[]{"reminderDate"};
        String selection = "notificationId = " + notificationId;
        Cursor result = database.query("reminderTable", columns, selection, null, null, null, null);
        while (result.moveToNext()) {
            date = result.getString(0);
        }
        result.close();
        return date;
    }

    public List<Integer> getReadNotificationIds() {
        String[] columns = new String[]{"notificationId"};
        List<Integer> list = new ArrayList<>();
        Cursor result = database.query("readNotificationTable", columns, null, null, null, null, null);
        while (result.moveToNext()) {
            list.add(result.getInt(0));
        }
        result.close();
        return list;
    }

    /**
     * Returns false once any row of the app's subgroup table has subscribed set, and true for an
     * empty table. The break leaves only the inner loop; later categories are still queried but
     * cannot set hasNone back to true.
     */
    public boolean hasNoSubscribedSubgroups(String appName) {
        boolean hasNone = true;
        String tableName = tableName(appName);
        String[] categoryColumns = new String[]{"category"};
        String[] subgroupColumns = new String[]{"subgroupName", "subscribed"};
        Cursor categories = database.query(true, tableName, categoryColumns, null, null, null, null, null, null);
        while (categories.moveToNext()) {
            String categoryName = categories.getString(0);
            String[] args = new String[]{categoryName};
            Cursor subgroups = database.query(tableName, subgroupColumns, "category =? ", args, null, null, null, null);
            while (subgroups.moveToNext()) {
                int subscribed = subgroups.getInt(1);
                if (subscribed > 0) {
                    hasNone = false;
                    break;
                }
            }
            subgroups.close();
        }
        categories.close();
        return hasNone;
    }

    /**
     * Same lookup as getReminderDate but for the time column; returns null when no reminder is
     * stored.
     */
    public String getReminderTime(int notificationId) {
        String time = null;
        SQLiteDatabase database = helper.getWritableDatabase();
        String[] columns = new String[]{"reminderTime"};
        String selection = "notificationId = " + notificationId;
        Cursor result = database.query("reminderTable", columns, selection, null, null, null, null);
        while (result.moveToNext()) {
            time = result.getString(0);
        }
        result.close();
        return time;
    }

    /**
     * Converts each queued star change into a NotificationUpdate, reading state back as a boolean
     * from its stored 1 or 0.
     */
    public List<NotificationUpdate> getPendingStars() {
        String[] columns = new String[]{"notificationId", "date", "state"};
        List<NotificationUpdate> list = new ArrayList<>();
        Cursor result = database.query("pendingStarsNotificationTable", columns, null, null, null, null, null);
        while (result.moveToNext()) {
            NotificationUpdate notificationUpdate = new NotificationUpdate();
            notificationUpdate.setNotificationId(result.getInt(0));
            notificationUpdate.setDateModified(result.getString(1));
            notificationUpdate.setStar(result.getInt(2) > 0);
            list.add(notificationUpdate);
        }
        result.close();
        return list;
    }

    /**
     * Checks the appSubscribed column, not the popup one.
     */
    public boolean isAppSubscribed(String appName) {
        return isAppSubscribedFlag(appName, false);
    }

    public int deleteDeletedNotifications() {
        return database.delete("deletedNotificationTable", null, null);
    }

    /**
     * Removes only the notification row; any reminder row or queued id for it stays.
     */
    public int deleteNotification(int notificationId) {
        return helper.getWritableDatabase().delete("notificationTable", "notificationId =? ", new String[]{String.valueOf(notificationId)});
    }

    public int deleteReadNotifications() {
        return database.delete("readNotificationTable", null, null);
    }

    public int deletePendingStars() {
        return database.delete("pendingStarsNotificationTable", null, null);
    }

    /**
     * Same column order and mapping as getNotifications, with no filter and newest first.
     */
    public List<Notification> getAllNotifications() {
        SQLiteDatabase database = helper.getWritableDatabase();
        String[] columns = new String[]{"notificationId", "appName", "date", "notificationText",
                "notificationTitle", "url", "starred", "read", "remindered", "visited", "subgroupName", "eventTime", "eventPlace"};
        String orderBy = "date DESC ";
        Cursor result = database.query("notificationTable", columns, null, null, null, null, orderBy);
        List<Notification> data = new ArrayList<>();
        while (result.moveToNext()) {
            Notification notification = new Notification();
            notification.setId(result.getInt(0));
            notification.setAppName(result.getString(1));
            notification.setDatetimeCreated(result.getString(2));
            notification.setNotificationText(result.getString(3));
            notification.setTitle(result.getString(4));
            notification.setUrl(result.getString(5));
            notification.setStarred(result.getInt(6) > 0);
            notification.setRead(result.getInt(7) > 0);
            notification.setRemindered(result.getInt(8) > 0);
            notification.setVisited(result.getInt(9) > 0);
            notification.setSubgroupName(result.getString(10));
            notification.setEventDatetime(result.getString(11));
            notification.setEventPlace(result.getString(12));
            data.add(notification);
        }
        result.close();
        return data;
    }

    /**
     * Returns true unless some app has both appSubscribed and appSubscribedForPopup set; an empty
     * table gives true.
     */
    public boolean noAppsSubscribedWithPopup() {
        boolean noPopup = true;
        String[] columns = new String[]{"appSubscribed", "appSubscribedForPopup"};
        Cursor result = database.query("appSubscriptionTable", columns, null, null, null, null, null);
        while (result.moveToNext()) {
            if (result.getInt(0) > 0 && result.getInt(1) > 0) {
                noPopup = false;
                break;
            }
        }
        result.close();
        return noPopup;
    }

    /**
     * Clears starred on every notification without adding entries to
     * pendingStarsNotificationTable. Returns the number of rows in the table.
     */
    public int unstarAll() {
        ContentValues content = new ContentValues();
        content.put("starred", false);
        return database.update("notificationTable", content, null, null);
    }

    /**
     * Pairs each app name with its stored icon value, the drawable resource id written by onCreate
     * or addAppSubscription.
     */
    public List<KeyValue> getAppSubscriptions() {
        Cursor result = helper.getWritableDatabase().query("appSubscriptionTable", new String[]{"appName", "appIcon"}, null, null, null, null, null);
        List<KeyValue> list = new ArrayList<>();
        while (result.moveToNext()) {
            KeyValue keyValue = new KeyValue();
            keyValue.setKey(result.getString(0));
            keyValue.setValue(result.getInt(1));
            list.add(keyValue);
        }
        result.close();
        return list;
    }

    /**
     * Collects the ids still unread, queues each one through insertReadNotification, then sets
     * read on every row. The update has no WHERE clause, so the return value is the total row
     * count: for 10 rows of which 3 are unread, it queues 3 ids and returns 10.
     */
    public int markAllRead() {
        SQLiteDatabase database = helper.getWritableDatabase();
        String[] columns = new String[]{"notificationId"};
        List<Integer> list = new ArrayList<>();
        // The read = 0 query has to run before the update, because afterwards no row is unread and
        // the ids to queue could no longer be found.
        Cursor query = database.query("notificationTable", columns, "read = 0 ", null, null, null, null);
        while (query.moveToNext()) {
            list.add(query.getInt(0));
        }
        query.close();
        for (int i = 0; i < list.size(); i++) {
            insertReadNotification(list.get(i));
        }
        ContentValues content = new ContentValues();
        content.put("read", true);
        return database.update("notificationTable", content, null, null);
    }

    /**
     * Creates, seeds and upgrades the database named notificationDatabase. SQLiteOpenHelper runs
     * onCreate the first time the file is opened and onUpgrade when the stored version is lower
     * than version.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        private final Context context;
        /**
         * Schema version. Raising it makes onUpgrade drop and rebuild all tables on the next open,
         * which loses stored data.
         */
        private static int version = 1;

        public DatabaseHelper(Context context) {
            super(context, "notificationDatabase", null, version);
            this.context = context;
        }

        /**
         * Opens the database, creating and seeding it on first use.
         */
        public void initialize() {
            getWritableDatabase();
        }

        /**
         * Empties every table, the subgroup tables included.
         */
        public void clearData() {
            // sqlite_master lists every table, including subgroup tables made by
            // addAppSubscription; android_metadata and sqlite_sequence are internal and are
            // excluded. Only rows are deleted, so the schema stays, but the seeded subscription
            // rows are removed as well.
            SQLiteDatabase db = getWritableDatabase();
            Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
            while (tables.moveToNext()) {
                db.delete(tables.getString(0), null, null);
            }
            tables.close();
        }

        /**
         * Each CREATE sits in its own try block, so a failure is printed and the remaining tables
         * are still made.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            //NotificationTable
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS notificationTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, notificationId INTEGER UNIQUE, notificationText VARCHAR(555), notificationTitle VARCHAR(255), appName VARCHAR(255), date DATE, url VARCHAR(255), starred BOOLEAN DEFAULT 0, read BOOLEAN DEFAULT 0, remindered BOOLEAN DEFAULT 0, visited BOOLEAN DEFAULT 0, subgroupName VARCHAR(255), eventTime VARCHAR(255), eventPlace VARCHAR(255) );");
                Log.i("Created", "Notification Table");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            //ReminderTable
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS reminderTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, notificationId INTEGER UNIQUE, reminderDate VARCHAR(255), reminderTime VARCHAR(255) );");
                Log.i("Created", "ReminderTable");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            //AppSubscriptionTable
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS appSubscriptionTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, appName VARCHAR(255), appIcon INTEGER, appSubscribed BOOLEAN DEFAULT 1, appSubscribedForPopup BOOLEAN DEFAULT 1);");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Seeding reads the two arrays in parallel, so appIcons must hold at least as many
            // entries as appNames.
            String[] names = AppUtils.appNames;
            int icons[] = AppUtils.appIcons;

            for (int i = 0; i < names.length; i++) {
                ContentValues content = new ContentValues();
                content.put("appName", names[i]);
                content.put("appIcon", icons[i]);
                content.put("appSubscribed", true);
                content.put("appSubscribedForPopup", true);
                db.insert("appSubscriptionTable", null, content);
            }

            //SubgroupTable
            for (String name : names) {
                // Creates one subgroup table per app name, named the same way tableName derives
                // it.
                String sqlCommand = "CREATE TABLE IF NOT EXISTS " + name.replaceAll("[^a-zA-Z]", "") + "Table (_id INTEGER PRIMARY KEY AUTOINCREMENT, subgroupName VARCHAR(255), subgroupDescription VARCHAR(255), subscribed BOOLEAN DEFAULT 1, category VARCHAR(255));";
                try {
                    db.execSQL(sqlCommand);
                    Log.i("Created", "subgroup table " + name);
                } catch (SQLException e) {
                    e.printStackTrace();
                    Log.i("not created", "subgroup table " + name);
                }
            }

            //FCM NOTIFICATION TABLE
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS fcmNotificationTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, appName VARCHAR(255), title VARCHAR(255), message VARCHAR(255) );");
                Log.i("Created", "FCMNotificationTable");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            //DeletedNotificationTable
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS deletedNotificationTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, notificationId INTEGER UNIQUE);");
                Log.i("Created", "DeletedNotificationTable");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            //ReadNotificationTable
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS readNotificationTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, notificationId INTEGER UNIQUE);");
                Log.i("Created", "ReadNotificationTable");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            //PendingStarsNotificationTable
            try {
                // state has no default, so insertPendingStar sets it on every row.
                db.execSQL("CREATE TABLE IF NOT EXISTS pendingStarsNotificationTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, notificationId INTEGER UNIQUE, date VARCHAR(255), state BOOLEAN )");
                Log.i("Created", "PendingStarsNotificationTable");
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops every fixed table and the subgroup table of each name in AppUtils.appNames,
            // then onCreate rebuilds and reseeds them.
            db.execSQL("DROP TABLE IF EXISTS notificationTable");
            db.execSQL("DROP TABLE IF EXISTS appSubscriptionTable");
            db.execSQL("DROP TABLE IF EXISTS reminderTable");
            db.execSQL("DROP TABLE IF EXISTS pendingStarsNotificationTable");
            db.execSQL("DROP TABLE IF EXISTS readNotificationTable");
            db.execSQL("DROP TABLE IF EXISTS deletedNotificationTable");
            db.execSQL("DROP TABLE IF EXISTS fcmNotificationTable");
            String[] names = AppUtils.appNames;
            for (String name : names) db.execSQL("DROP TABLE IF EXISTS " + name.replaceAll("[^a-zA-Z]", "") + "Table");
            onCreate(db);
        }
    }
}
