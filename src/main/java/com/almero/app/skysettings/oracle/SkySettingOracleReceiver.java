/*
 * Seeds and edits the provider's name/value table in response to broadcasts. On boot it queries
 * CONTENT_URI, and when the cursor is null or empty it seeds the device rows through Init_Oracle
 * and then the rows declared by other apps through Init. Any other intent is read as a set of
 * string-extra commands (Init, DB_Value_Log, Delete_Record, Insert_Record). Each command runs only
 * when its extra equals "true", ignoring case, and they run in that fixed order, so one intent can
 * reseed, dump, delete and insert in turn. The static Init methods take an optional SQLiteDatabase
 * so the provider can seed its own database while that database is still being created.
 */
package com.almero.app.skysettings.oracle;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SkySettingOracleReceiver extends BroadcastReceiver {

    private static final String Tag = SkySettingsOracle.Tag;

    @Override
    public void onReceive(Context context, Intent _intent) {
        Log.e(Tag, String.valueOf(_intent.getAction()));

        if( Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(_intent.getAction()) ) {
            // DB 가 없으면 생성하자. DB 가 생성되지 않으면 insert 하지 않는 등 에러가 난다.
            ContentResolver cr = context.getContentResolver();
            // CONTENT_URI has no path, so the provider matches it as ITEMS_NAME and, with no
            // selection, returns every row; the cursor is only used for its count.
            Cursor cur = cr.query(SkySettingsOracle.CONTENT_URI, null, null, null, null);
            if( cur == null || cur.getCount() == 0 ) {
                Init_Oracle(context);
                Init(context);
            }
            if(cur != null) cur.close();
        } else {
            // Init=true reseeds even when rows exist; inserts go through the provider, which
            // updates a row with the same _name instead of adding a second one.
            String Init = _intent.getStringExtra("Init");
            if( Init != null && Init.compareToIgnoreCase("true") == 0 ) {
                Log.e(Tag, "getStringExtra Init = "+Init);
                Init_Oracle(context);
                Init(context);
            }

            String DB_Value_Log = _intent.getStringExtra("DB_Value_Log");
            if( DB_Value_Log != null && DB_Value_Log.compareToIgnoreCase("true") == 0 ) {
                Log.e(Tag, "getStringExtra DB_Value_Log = "+DB_Value_Log);
                DB_Value_Log(context);
            }

            String Delete_Record = _intent.getStringExtra("Delete_Record");
            String Delete_Record_Start = _intent.getStringExtra("Delete_Record_Start");
            String Delete_Record_End = _intent.getStringExtra("Delete_Record_End");
            String Delete_Record_Ats = _intent.getStringExtra("Delete_Record_Ats");
            String Delete_Record_Settings = _intent.getStringExtra("Delete_Record_Setting");

            // Delete sub-commands run in a fixed order: the id range, then the listed ids, then
            // one name. Each is skipped when its extra is absent, and the range runs only if at
            // least one bound is given.
            if( Delete_Record != null && Delete_Record.compareToIgnoreCase("true") == 0 ) {
                Log.e(Tag, "getStringExtra Delete_Record = "+Delete_Record);
                Log.e(Tag, "getStringExtra Delete_Record_Start = "+Delete_Record_Start);
                Log.e(Tag, "getStringExtra Delete_Record_End = "+Delete_Record_End);
                Log.e(Tag, "getStringExtra Delete_Record_Ats = "+Delete_Record_Ats);
                Log.e(Tag, "getStringExtra Delete_Record_Settings = "+Delete_Record_Settings);
                if( Delete_Record_Start != null || Delete_Record_End != null ) {
                    Delete_Record_StartEnd(context, Delete_Record_Start, Delete_Record_End);
                }
                Delete_Record_Ats(context, Delete_Record_Ats);
                Delete_Record_Settings(context, Delete_Record_Settings);
            }

            String Insert_Record = _intent.getStringExtra("Insert_Record");
            String Insert_Record_Name = _intent.getStringExtra("Insert_Record_Name");
            String Insert_Record_Value = _intent.getStringExtra("Insert_Record_Value");
            String Insert_Record_Prop = _intent.getStringExtra("Insert_Record_Prop");
            if( Insert_Record != null && Insert_Record.compareToIgnoreCase("true") == 0 ) {
                Log.e(Tag, "getStringExtra Insert_Record = "+Insert_Record);
                Log.e(Tag, "getStringExtra Insert_Record_Name = "+Insert_Record_Name);
                Log.e(Tag, "getStringExtra Insert_Record_Value = "+Insert_Record_Value);
                Log.e(Tag, "getStringExtra Insert_Record_Prop = "+Insert_Record_Prop);
                Insert_Record(context, Insert_Record_Name, Insert_Record_Value, Insert_Record_Prop);
            }
        }
    }

    /**
     * Needs both a name and a value. _isPro becomes "false" when the Insert_Record_Prop extra is
     * absent. The provider's insert updates an existing row of the same name first, so this acts
     * as an upsert.
     */
    private void Insert_Record(Context context, String Name, String Value, String prop) {
        if( Name == null || Value == null ) {
            Log.e(Tag, "Insert_Record Bad Extra Name = "+Name+" Value = "+Value);
            return;
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        cv.put(SkySettingsOracle.KEY_NAME, Name);
        cv.put(SkySettingsOracle.KEY_VALUE, Value);

        if( prop != null ) {
            cv.put(SkySettingsOracle.KEY_ISPROP, prop);
        } else {
            cv.put(SkySettingsOracle.KEY_ISPROP, "false");
        }

        cr.insert(SkySettingsOracle.CONTENT_URI, cv);

        Log.e(Tag, "Insert_Record Bad Extra Name = "+Name+" Value = "+Value);
    }

    /**
     * Builds an exclusive id range: start=5, end=9 gives "_id > ? and _id < ?" with args [5, 9],
     * deleting ids 6 to 8. With no start the lower bound is "_id > 0", and with no end only the
     * lower bound applies.
     */
    private void Delete_Record_StartEnd(Context context, String start, String end) {
        String where = SkySettingsOracle.KEY_ID;
        List<String> args = new ArrayList<String>();

        if( start != null ) {
            where += " > ?";
            args.add(start);
        } else {
            where += " > 0";
        }
        if( end != null ) {
            where += " and ";
            where += SkySettingsOracle.KEY_ID+" < ?";
            args.add(end);
        }

        ContentResolver cr = context.getContentResolver();
        int recCount = cr.delete(SkySettingsOracle.CONTENT_URI, where, args.toArray(new String[args.size()]));

        Log.e(Tag, "Delete_Record_StartEnd recCount = "+recCount);
    }
    /**
     * Splits a comma-separated id list, so "3,7" deletes ids 3 and 7 with one delete each. Entries
     * are not trimmed before use.
     */
    private void Delete_Record_Ats(Context context, String ats) {
        if( ats != null ) {
            String[] Ats = ats.split(",");
            for(int c=0;c<Ats.length;c++) {
                Delete_Record_At(context, Ats[c]);
            }
        }
    }
    private void Delete_Record_At(Context context, String at) {
        Log.e(Tag, "Delete_Record_At at = "+at);
        String where = SkySettingsOracle.KEY_ID+" = ?";
        ContentResolver cr = context.getContentResolver();
        cr.delete(SkySettingsOracle.CONTENT_URI, where, new String[] { at });
    }
    /**
     * Deletes only the row whose _name matches exactly; the Delete_Record_Setting extra carries a
     * single name, not a list.
     */
    private void Delete_Record_Settings(Context context, String settings) {
        if( settings != null ) {
            String where = SkySettingsOracle.KEY_NAME+" = ?";
            ContentResolver cr = context.getContentResolver();
            cr.delete(SkySettingsOracle.CONTENT_URI, where, new String[] { settings });
        }
    }

    /**
     * Dumps every row to the log in columns: the id padded to 10 characters, the name, five
     * spaces, _isPro padded to 9 characters, then the value.
     */
    private void DB_Value_Log(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(SkySettingsOracle.CONTENT_URI, null, null, null, null);

        Log.e(Tag, "_id       _name                      _isPro   _value");
        if( cur != null ) {
            if( cur.moveToFirst() ) {
                do {
                    String ID = cur.getString(cur.getColumnIndex(SkySettingsOracle.KEY_ID));
                    String NAME = cur.getString(cur.getColumnIndex(SkySettingsOracle.KEY_NAME));
                    String ISPROP = cur.getString(cur.getColumnIndex(SkySettingsOracle.KEY_ISPROP));
                    String VALUE = cur.getString(cur.getColumnIndex(SkySettingsOracle.KEY_VALUE));
                    String space = "                              ";
                    String log = "";

                    log += ID;
                    log += space.substring(0, 10-ID.length());

                    log += NAME;

                    log += "     ";

                    log += ISPROP;
                    log += space.substring(0, 9-ISPROP.length());

                    log += VALUE;

                    Log.e(Tag, log);
                } while(cur.moveToNext());
            }
            // Closed only after the last row has been read.
            cur.close();
        }
    }

    /**
     * Overload used from broadcasts: a null database sends each row through the provider's insert,
     * which handles the upsert and property mirroring.
     */
    public static void Init(Context context) {
        Init(context, null);
    }
    public static void Init(Context context, SQLiteDatabase db) {
        ContentResolver cr = context.getContentResolver();

        PackageManager pm = context.getPackageManager();
        // Every activity declaring this action is scanned. Its meta-data string SSODB lists
        // records separated by ';', each as name,value[,isProp]. For example, "A,1,true;B,2" gives
        // A=1 flagged as a property and B=2 with _isPro "false"; records with fewer than two
        // fields are skipped.
        Intent baseIntent = new Intent("android.intent.action.SkySettingOracle.Insight");
        List<ResolveInfo> list = pm.queryIntentActivities(baseIntent, PackageManager.GET_META_DATA);
        Log.e(Tag, "Init list size = "+list.size());
        for( int c = 0 ; c < list.size() ; c++ ) {
            Log.e(Tag, "activityInfo = "+list.get(c).activityInfo.name);
            Bundle b = list.get(c).activityInfo.metaData;
            if( b != null ) {
                String metaData = b.getString("SSODB");
                if( metaData != null ) {
                    String[] records = metaData.split(";");
                    Log.e(Tag, "records = "+records.length);
                    for( int cc = 0 ; cc < records.length ; cc++ ) {
                        String[] items = records[cc].split(",");
                        Log.e(Tag, "items = "+items.length);
                        if( items.length >= 2 ) {
                            Log.e(Tag, "_name = "+items[0]);
                            Log.e(Tag, "_value = "+items[1]);
                            ContentValues cv = new ContentValues();
                            cv.put(SkySettingsOracle.KEY_NAME, items[0]);

                            String keyName = items[0];
                            String keyValue = items[1];

                            // For names of at most 16 characters, a nonempty
                            // persist.sys.sso.<name> property replaces the declared default, so a
                            // value already stored on the device survives reseeding.
                            if( keyName.length() <= 16 ) { // digit compare
                                String s = SystemProperties.get( "persist.sys.sso." + keyName );
                                if( s != null && s.length() > 0 ) { // if value exist
                                    keyValue = s;
                                }
                            }

                            cv.put(SkySettingsOracle.KEY_VALUE, keyValue);

                            if( items.length >= 3 ) {
                                Log.e(Tag, "_isPro = "+items[2]);
                                cv.put(SkySettingsOracle.KEY_ISPROP, items[2]);
                            } else {
                                Log.e(Tag, "_isPro = none");
                                cv.put(SkySettingsOracle.KEY_ISPROP, "false");
                            }

                            // With a raw database (during provider creation) the provider is
                            // bypassed, so this copies the flagged value to the system property
                            // itself. Otherwise the provider's insert does both the row write and
                            // the property write.
                            if( db != null ) {
                                db.insert(SkySettingsOracle.TABLE_NAME, null, cv);

                                // ref. SkySettingsOracle.java update()
                                if(cv.getAsString(SkySettingsOracle.KEY_ISPROP) != null && cv.getAsString(SkySettingsOracle.KEY_ISPROP).compareTo("true") == 0) {
                                    keyName = cv.getAsString(SkySettingsOracle.KEY_NAME);
                                    if(keyName.length() <= 16)
                                        SystemProperties.set("persist.sys.sso." + keyName, cv.getAsString(SkySettingsOracle.KEY_VALUE));
                                }
                            } else {
                                cr.insert(SkySettingsOracle.CONTENT_URI, cv);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void Init_Oracle(Context context) {
        Init_Oracle(context, null);
    }
    // ODB를 만들때마다 추가한다. ODB와 Name이 같게 한다.
    public static void Init_Oracle(Context context, SQLiteDatabase db) {
        // Seeds four fixed rows: the build model, the build device, the service provider and
        // LogView="true"; only the last is flagged as a system property.
        Log.e(Tag, "Init_Oracle");
        Init_Oracle(context,db, SkySettingOracle_SettingName.modelName, Build.MODEL);
        Init_Oracle(context,db, SkySettingOracle_SettingName.deviceName, Build.DEVICE);
        Init_Oracle(context,db, SkySettingOracle_SettingName.ServiceProvider, Util_Device.getServiceProvider());
        Init_Oracle(context,db, SkySettingOracle_SettingName.LogView, "true", true);
    }

    public static void Init_Oracle(Context context, SQLiteDatabase db, String Name, String Value) {
        Init_Oracle(context, db, Name, Value, false);
    }
    /**
     * _isPro is put only when prop is true. Otherwise a direct insert gets the column default
     * "false", and a provider insert that finds an existing row leaves that row's flag unchanged.
     */
    public static void Init_Oracle(Context context, SQLiteDatabase db, String Name, String Value, boolean prop) {
        ContentValues cv = new ContentValues();

        cv.put(SkySettingsOracle.KEY_NAME, Name);
        cv.put(SkySettingsOracle.KEY_VALUE, Value);
        if(prop) {
            cv.put(SkySettingsOracle.KEY_ISPROP, "true");
        }

        // A direct insert is used while the database is being created, so property mirroring for
        // names of at most 16 characters happens here rather than in the provider.
        if( db != null ) {
            db.insert(SkySettingsOracle.TABLE_NAME, null, cv);
            if(prop && Name.length() <= 16)
                SystemProperties.set("persist.sys.sso." + Name, Value);
        } else {
            ContentResolver cr = context.getContentResolver();
            cr.insert(SkySettingsOracle.CONTENT_URI, cv);
        }

        Log.e(Tag, "Init_Oracle "+Name+" "+Value);
    }
}
