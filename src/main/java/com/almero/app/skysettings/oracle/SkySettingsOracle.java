/*
 * Serves one SQLite table of unique _name/_value/_isPro rows through a ContentProvider. onCreate
 * opens the database; on first creation this builds the table and seeds it through the receiver's
 * static Init methods, and onCreate then starts a SystemSettingsObserver. insert is an upsert: it
 * first runs update with a _name match and inserts only when no row changed. Both insert and
 * update notify CONTENT_URI/<name>. When _isPro is "true" and the name has at most 16 characters,
 * both also copy the value into the system property persist.sys.sso.<name>.
 */
package com.almero.app.skysettings.oracle;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.almero.util.skysettings.Util;

public class SkySettingsOracle extends ContentProvider {
    public static final String Tag = "SkySettingsOracle";

    // Contract
    private static final String  AUTHORITY = "com.almero.apps.SkySetting.SkySettingsOracle";
    /**
     * This authority-only URI matches ITEMS_NAME and is the URI the receiver uses for every call.
     */
    public static final Uri CONTENT_URI =  Uri.parse("content://" + AUTHORITY);

    // Create the constants used to differentiate between the different URI
    // requests.
    private static final int ITEMS = 1;
    private static final int ITEM_ID = 2;
    private static final int ITEMS_NAME = 3;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "data", ITEMS); // 모든 _name 이 대상
        uriMatcher.addURI(AUTHORITY, "data/#", ITEM_ID); // _id가 대상
        // A null path matches the bare authority, which is CONTENT_URI itself.
        uriMatcher.addURI(AUTHORITY, null, ITEMS_NAME);
    }

    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "_name";
    public static final String KEY_VALUE = "_value";
    public static final String KEY_ISPROP = "_isPro";

    private static final String DATABASE_NAME = "skySettingsOracle.db";

    // Keep track of the database version.
    private static final int DATABASE_VERSION = 11;

    public static final String TABLE_NAME = "skySettingsOracle";

    private static class SkySettingsOracleDatabaseHelper extends SQLiteOpenHelper {
        Context ctx;
        public SkySettingsOracleDatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            ctx = context;
        }

        /**
         * ON CONFLICT REPLACE means a raw insert of an existing name deletes the old row and adds
         * a new one with a new _id. _isPro is "false" whenever it is not supplied.
         */
        private static final String DATABASE_CREATE = "CREATE TABLE "
                + TABLE_NAME + " (" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY_NAME + " TEXT UNIQUE ON CONFLICT REPLACE," +
                KEY_VALUE + " TEXT," +
                KEY_ISPROP + " TEXT DEFAULT \"false\"" +
                ");";

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
            Util.log("onCreate");

            // Seeding passes db directly because this runs inside getWritableDatabase, before
            // m_DataBase is assigned, so the provider's own methods would find no database yet.
            SkySettingOracleReceiver.Init_Oracle(ctx,db);
            SkySettingOracleReceiver.Init(ctx,db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs the versions; a version change leaves the existing table and rows as they
            // are.
            Util.loe("Upgrading database from version " +
                                      oldVersion + " to " +
                                      newVersion);
        }
    }
    private SQLiteDatabase m_DataBase;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        SkySettingsOracleDatabaseHelper dbHelper = new SkySettingsOracleDatabaseHelper(context, DATABASE_NAME,
                                                       null, DATABASE_VERSION);

        // On the first run, opening here triggers the helper's onCreate, so seeding finishes
        // before any query is served.
        m_DataBase = dbHelper.getWritableDatabase();
        // The observer registers its listeners in its constructor; no reference to it is kept
        // here.
        new SystemSettingsObserver(context);

        return (m_DataBase == null) ? false : true;
    }

    @Override
    public String getType(Uri uri) {
        String ret = null;
        switch(uriMatcher.match(uri)) {
            //---get all names---
            case ITEMS:
                return "vnd.android.cursor.dir/skySettingsOracle";
            //---get a particular _name---
            case ITEM_ID:
                ret = "vnd.android.cursor.item/skySettingsOracle";
                break;
            //---get as name---
            case ITEMS_NAME:
                ret = "vnd.android.cursor.name/skySettingsOracle";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return ret;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // Sets the tables to query
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);

        switch(uriMatcher.match(uri)) {
            //---if getting a particular _name---
            case ITEM_ID:
                // For data/<id>, path segment 1 is the id, which the # pattern limits to digits.
                // Every other URI queries the whole table, filtered only by the caller's
                // selection.
                qb.appendWhere(KEY_ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                break;
        }

        Cursor c = qb.query(m_DataBase, projection, selection, selectionArgs, null, null, sortOrder);
        // Register the contexts ContentResolver to be notified if
        // the cursor result set changes.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        // Return a cursor to the query result.
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Insert the new row
        Util.log(Tag, "insert");
        // The name is the upsert key. The update below changes rows only for CONTENT_URI or a
        // data/<id> URI, because update writes nothing for data.
        String keyName = initialValues.getAsString(KEY_NAME);

        Util.log(Tag, "insert pre Update "+keyName);
        int count = update(uri, initialValues, KEY_NAME+" = ?" , new String[] { keyName });

        Util.log(Tag, "insert Update count " + count);
        // The returned URI is CONTENT_URI/<name>, whether the row was updated, inserted or not
        // written at all.
        Uri _uri = Uri.withAppendedPath(CONTENT_URI, keyName);

        if( count == 0 ) {
            Util.log(Tag, "insert exec");
            // Reached only when no row with this name was updated, so a new row is added here.
            long rowID = m_DataBase.insert(TABLE_NAME, TABLE_NAME, initialValues);

            Util.log(Tag, "insert rowID " + rowID);
            // Return a URI to the newly inserted row on success.
            if (rowID > 0) {
                Util.log(Tag, "insert noti " + _uri);
                // notify a change to the existing result Cursor.
                getContext().getContentResolver().notifyChange(_uri, null);

                Util.log(Tag, "insert property " + initialValues.getAsString(KEY_ISPROP));
                // Mirrors the value into the system property only for a new row; an updated row is
                // mirrored inside update.
                if(initialValues.getAsString(KEY_ISPROP) != null && initialValues.getAsString(KEY_ISPROP).compareTo("true") == 0) {
                    if(keyName.length() <= 16) {
                        Util.log(Tag, "insert persist.sys.sso." + keyName + " " + initialValues.getAsString(KEY_VALUE));
                        SystemProperties.set("persist.sys.sso." + keyName, initialValues.getAsString(KEY_VALUE));
                    } else {
                        Util.loe(Tag, "insert ERROR 16 < "+keyName);
                    }
                }

                return _uri;
            }
        }

        return _uri;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        Util.log(Tag, "delete "+uri);
        int count = 0;
        switch (uriMatcher.match(uri)){
        case ITEMS:
        case ITEMS_NAME:
            // The caller's where clause passes through unchanged; a null where deletes every row.
            count = m_DataBase.delete(TABLE_NAME, where, whereArgs);
            break;
        case ITEM_ID:
            String segment = uri.getPathSegments().get(1);
            // For data/<id>, the caller's clause is ANDed with the id match: data/4 with "_name =
            // ?" becomes "_id=4 AND (_name = ?)".
            count = m_DataBase.delete(TABLE_NAME, KEY_ID + "=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        default:
            Log.d(Tag, "delete--default="+uriMatcher.match(uri));
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        Util.log(Tag, "delete count "+count);
        Util.log(Tag, "delete noti "+uri);
        // Notifies the URI that was passed in, whereas insert and update notify a per-name URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        Util.log(Tag, "update "+uri);
        int count = 0;

        switch (uriMatcher.match(uri)){
            // Nothing is written for data, so count stays 0, and an insert through this URI falls
            // back to a plain insert.
            case ITEMS:
                Util.loe(TABLE_NAME+" Update items not impliment !!");
                // 구현을 하자면
                // 1. 배치로 하밤에 참조해서 해당 필드만 저장한다.
                // 2. Array 로 넘어온 ContentValues 의 key 값을 이용 update(uri, values, where, null); 를 호출
                break;

            case ITEMS_NAME:
                // A where clause is required here; without one, no row is changed and the result
                // is 0.
                if( where != null ) {
                    count = m_DataBase.update(TABLE_NAME, values, where, whereArgs);
                } else {
                    Util.loe(Tag, "update selection is null!!  (ex. _name = 'keyName')");
                }
                break;

            case ITEM_ID:
                String id = uri.getPathSegments().get(1);
                count = m_DataBase.update(
                    TABLE_NAME,
                    values,
                    KEY_ID + "=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);

                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if( count > 0 ) {
            // Notification and mirroring read _name and _isPro from values, not from the matched
            // rows, so the caller must supply them for either to happen.
            String keyName = values.getAsString(KEY_NAME);
            Uri _uri = Uri.withAppendedPath(CONTENT_URI, keyName);
            Util.log(Tag, "update noti " + _uri);
            getContext().getContentResolver().notifyChange(_uri, null);

            Util.log(Tag, "update property " + values.getAsString(KEY_ISPROP));
            if(values.getAsString(KEY_ISPROP) != null && values.getAsString(KEY_ISPROP).compareTo("true") == 0) {
                // Names longer than 16 characters are logged and not mirrored.
                if(keyName.length() <= 16) {
                    Util.log(Tag, "update persist.sys.sso." + keyName + " " + values.getAsString(KEY_VALUE));
                    SystemProperties.set("persist.sys.sso." + keyName, values.getAsString(KEY_VALUE));
                } else {
                    Util.loe(Tag, "update ERROR 16 < "+keyName);
                }
            }
        } else {
            Util.loe(Tag, "update count == 0 ");
        }

        return count;
    }
}
