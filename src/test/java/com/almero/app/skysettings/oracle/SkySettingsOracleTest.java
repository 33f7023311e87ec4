/*
 * Exercises the SkySettingsOracle content provider through the application ContentResolver under
 * Robolectric: first-use seeding, insert, query, update, delete, MIME types and the brightness
 * observer. The static helpers are shared with the receiver test: rows flattens the table into a
 * map, idOf finds a row id by name, and values builds ContentValues. Each test starts from a fresh
 * application, so the first query seeds the default rows again.
 */
package com.almero.app.skysettings.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SkySettingsOracleTest {
    static final Uri URI = SkySettingsOracle.CONTENT_URI;

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Each row as name to "value|isProp". */
    static Map<String, String> rows() {
        // A duplicate name keeps only the last row read, and a null column appears as the text
        // null.
        Map<String, String> rows = new HashMap<>();
        try (Cursor c = resolver().query(URI, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(c.getColumnIndex(SkySettingsOracle.KEY_NAME)),
                        c.getString(c.getColumnIndex(SkySettingsOracle.KEY_VALUE)) + "|"
                                + c.getString(c.getColumnIndex(SkySettingsOracle.KEY_ISPROP)));
            }
        }
        return rows;
    }

    /**
     * The name must exist: on an empty cursor moveToFirst returns false and getLong then throws.
     */
    static long idOf(String name) {
        try (Cursor c = resolver().query(URI, null, SkySettingsOracle.KEY_NAME + " = ?", new String[] {name}, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex(SkySettingsOracle.KEY_ID));
        }
    }

    static ContentValues values(String name, String value, String isProp) {
        ContentValues cv = new ContentValues();
        cv.put(SkySettingsOracle.KEY_NAME, name);
        cv.put(SkySettingsOracle.KEY_VALUE, value);
        // A null isProp leaves the column out, so the update tests below change only the name and
        // the value.
        if (isProp != null) cv.put(SkySettingsOracle.KEY_ISPROP, isProp);
        return cv;
    }

    @Test
    public void firstUseSeedsBuildValuesAndOtherAppsRecords() {
        // Gamma already has a property, which is expected to win over its meta-data value 3 when
        // the row is seeded.
        SystemProperties.set("persist.sys.sso.Gamma", "9");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Main";
        info.activityInfo.metaData = new Bundle();
        // SSODB holds records separated by semicolons, each a name and a value with an optional
        // isProp; Short has no value and is expected to be skipped.
        info.activityInfo.metaData.putString("SSODB", "Alpha,1;Short;Beta,2,true;Gamma,3");
        // Registers the other app as answering the Insight action, so its meta-data is found on
        // the first query.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.SkySettingOracle.Insight"), info);

        Map<String, String> rows = rows();

        assertEquals(Build.MODEL + "|false", rows.get("ModelName"));
        assertEquals(Build.DEVICE + "|false", rows.get("deviceName"));
        assertEquals("skt|false", rows.get("ServiceProvider"));
        assertEquals("true|true", rows.get("LogView"));
        assertEquals("1|false", rows.get("Alpha"));
        assertEquals("2|true", rows.get("Beta"));
        assertEquals("2", SystemProperties.get("persist.sys.sso.Beta"));
        assertEquals("9|false", rows.get("Gamma"));
        assertNull(rows.get("Short"));
        // The four default rows plus Alpha, Beta and Gamma give 7.
        assertEquals(7, rows.size());
    }

    @Test
    public void insertAddsThenUpdatesByNameAndMirrorsShortNames() {
        resolver().insert(URI, values("Volume", "3", "true"));
        assertEquals("3", SystemProperties.get("persist.sys.sso.Volume"));
        int size = rows().size();
        // A second insert for Volume updates the same row, so the count grows by one only, for
        // ANameOfSeventeen1.
        resolver().insert(URI, values("Volume", "5", "true"));
        resolver().insert(URI, values("ANameOfSeventeen1", "x", "true"));

        assertEquals(size + 1, rows().size());
        assertEquals("5|true", rows().get("Volume"));
        assertEquals("5", SystemProperties.get("persist.sys.sso.Volume"));
        // The 17-character name gets a row but no property, so get returns the empty default.
        assertEquals("", SystemProperties.get("persist.sys.sso.ANameOfSeventeen1"));
    }

    @Test
    public void queryAllAndOneRowById() {
        long id = idOf("deviceName");
        // A data/<id> path selects a single row by its id.
        try (Cursor c = resolver().query(Uri.withAppendedPath(URI, "data/" + id), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("deviceName", c.getString(c.getColumnIndex(SkySettingsOracle.KEY_NAME)));
        }
        // Reading one row leaves the table as it was: still the four seeded rows.
        assertEquals(4, rows().size());
    }

    @Test
    public void updateByWhereAndByIdButNotWithoutWhere() {
        String byName = SkySettingsOracle.KEY_NAME + " = ?";
        assertEquals(1, resolver().update(URI, values("LogView", "false", null), byName, new String[] {"LogView"}));
        assertEquals(1, resolver().update(Uri.withAppendedPath(URI, "data/" + idOf("deviceName")),
                values("deviceName", "dev2", null), null, null));
        // An update on the table URI without a selection is expected to change nothing and return
        // 0, so ModelName keeps Build.MODEL.
        assertEquals(0, resolver().update(URI, values("ModelName", "none", null), null, null));

        Map<String, String> rows = rows();
        assertEquals("false|true", rows.get("LogView"));
        assertEquals("dev2|false", rows.get("deviceName"));
        assertEquals(Build.MODEL + "|false", rows.get("ModelName"));
    }

    @Test
    public void deleteByWhereAndById() {
        assertEquals(1, resolver().delete(URI, SkySettingsOracle.KEY_NAME + " = ?", new String[] {"LogView"}));
        // With LogView deleted by name and deviceName by its data/<id> path, two seeded rows
        // remain.
        assertEquals(1, resolver().delete(Uri.withAppendedPath(URI, "data/" + idOf("deviceName")), null, null));
        assertEquals(2, rows().size());
        assertNull(rows().get("deviceName"));
    }

    @Test
    public void typeOfEachUriAndUnknownUriThrows() {
        // The bare table URI, data and data/<id> each map to their own type; any other path makes
        // the provider throw IllegalArgumentException, seen here through delete.
        assertEquals("vnd.android.cursor.name/skySettingsOracle", resolver().getType(URI));
        assertEquals("vnd.android.cursor.dir/skySettingsOracle", resolver().getType(Uri.withAppendedPath(URI, "data")));
        assertEquals("vnd.android.cursor.item/skySettingsOracle", resolver().getType(Uri.withAppendedPath(URI, "data/1")));
        assertThrows(IllegalArgumentException.class,
                () -> resolver().delete(Uri.withAppendedPath(URI, "other"), null, null));
    }

    @Test
    public void brightnessChangesAreRebroadcastOnceTheProviderStarts() {
        // The query starts the provider, which is expected to register the brightness observer;
        // without it no broadcasts follow.
        rows();
        Settings.System.putInt(resolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        // Idling after each put lets the observer run before the next change, so the two
        // broadcasts arrive in this order.
        shadowOf(Looper.getMainLooper()).idle();
        Settings.System.putInt(resolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.almero.app.SkySettingOracle.BrightLevel", sent.get(sent.size() - 2).getAction());
        assertEquals("com.almero.app.SkySettingOracle.BrightMode", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void releasedObserverStopsRebroadcasting() {
        // The provider is never queried here, so this observer is the only one, and after release
        // the broadcast list is expected to stay empty.
        new SystemSettingsObserver(RuntimeEnvironment.getApplication()).release();
        Settings.System.putInt(resolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
