/*
 * Drives the command receiver with real broadcasts and checks the provider rows and system
 * properties it leaves behind. The tests reuse the helpers of SkySettingsOracleTest: resolver
 * reaches the provider and rows reads the table. Each command is one broadcast whose extras name
 * the action and its arguments. The expected sizes assume the four rows seeded at first use, with
 * ids 1 to 4: ModelName, deviceName, ServiceProvider and LogView.
 */
package com.almero.app.skysettings.oracle;

import static com.almero.app.skysettings.oracle.SkySettingsOracleTest.resolver;
import static com.almero.app.skysettings.oracle.SkySettingsOracleTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SkySettingOracleReceiverTest {

    /**
     * Robolectric delivers broadcasts on the main looper, so idling it makes the receiver run
     * before the caller's assertions read the table.
     */
    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Extras come as name and value pairs, a key at each even index followed by its value, so an
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static void command(String... extras) {
        Intent intent = new Intent("com.almero.app.SkySettingOracle.Command");
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        send(intent);
    }

    @Test
    public void insertRecordAddsRowAndPropertyButNeedsNameAndValue() {
        command("Insert_Record", "true", "Insert_Record_Name", "Fan", "Insert_Record_Value", "on",
                "Insert_Record_Prop", "true");
        // Each of these lacks either the name or the value, so neither may add a row; the size of
        // 5 below is the four seeded rows plus Fan.
        command("Insert_Record", "true", "Insert_Record_Name", "NoValue");
        command("Insert_Record", "true", "Insert_Record_Value", "noName");

        Map<String, String> rows = rows();
        assertEquals("on|true", rows.get("Fan"));
        // With the Prop flag set, the value is also mirrored to the persist.sys.sso. property of
        // that name.
        assertEquals("on", SystemProperties.get("persist.sys.sso.Fan"));
        assertEquals(5, rows.size());
    }

    @Test
    public void deleteRecordStartEndDeletesJustTheIdsBetween() {
        // Start and end are exclusive: of ids 1 to 4 only 2 and 3 go, so ModelName and LogView
        // stay.
        command("Delete_Record", "true", "Delete_Record_Start", "1", "Delete_Record_End", "4");
        assertEquals(Map.of("ModelName", "robolectric|false", "LogView", "true|true"), rows());
    }

    @Test
    public void deleteRecordAtsAndSettingDeleteJustTheRowsNamed() {
        // Ats lists ids separated by commas: ids 1 and 3 remove ModelName and ServiceProvider.
        command("Delete_Record", "true", "Delete_Record_Ats", "1,3");
        assertEquals(Map.of("deviceName", "robolectric|false", "LogView", "true|true"), rows());
        command("Delete_Record", "true", "Delete_Record_Setting", "LogView");
        assertEquals(Map.of("deviceName", "robolectric|false"), rows());
    }

    @Test
    public void initSeedsAgain() {
        // Empties the table with no selection, so Init has to seed all four rows again.
        resolver().delete(SkySettingsOracle.CONTENT_URI, null, null);
        command("Init", "true");
        assertEquals(4, rows().size());
    }

    @Test
    public void bootSeedsAnEmptyTableAndLeavesAFilledOne() {
        // Leaves only LogView, then rewrites it through the receiver; inserting an existing name
        // updates that row, and with no Prop extra isProp becomes false.
        resolver().delete(SkySettingsOracle.CONTENT_URI, SkySettingsOracle.KEY_NAME + " <> ?", new String[] {"LogView"});
        command("Insert_Record", "true", "Insert_Record_Name", "LogView", "Insert_Record_Value", "kept");
        // A boot with a non-empty table must not seed, so the single row survives unchanged.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Map.of("LogView", "kept|false"), rows());

        resolver().delete(SkySettingsOracle.CONTENT_URI, null, null);
        // With the table empty, boot seeds again and LogView returns to its default true|true.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("true|true", rows().get("LogView"));
        assertEquals(4, rows().size());
    }

    @Test
    public void dbValueLogWritesALineARow() {
        // Queries first so the provider is created and seeded before the log is cleared, keeping
        // seeding lines out of the checked tail.
        rows();
        ShadowLog.clear();
        command("DB_Value_Log", "true");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(SkySettingsOracle.Tag);
        // The last five lines are a header and then one line per row by id; the spacing is fixed
        // in these strings, so any change to the format breaks them.
        assertEquals("_id       _name                      _isPro   _value", logs.get(logs.size() - 5).msg);
        assertEquals("1         ModelName     false    robolectric", logs.get(logs.size() - 4).msg);
        assertEquals("4         LogView     true     true", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void serviceProviderByTableModelThenSuffixThenDefault() {
        // ef46l is expected to be found in the model table and gives lgt; the first query seeds
        // with it.
        ShadowBuild.setModel("ef46l");
        assertEquals("lgt|false", rows().get("ServiceProvider"));
        // IM-A880K gives kt and IM-A880X falls back to skt; Init reseeds, so the changed
        // Build.MODEL is read again.
        ShadowBuild.setModel("IM-A880K");
        command("Init", "true");
        assertEquals("kt|false", rows().get("ServiceProvider"));
        ShadowBuild.setModel("IM-A880X");
        command("Init", "true");
        assertEquals("skt|false", rows().get("ServiceProvider"));
        // A match in the model table also logs a message ending with the model name.
        assertTrue(ShadowLog.getLogsForTag(SkySettingsOracle.Tag).stream()
                .anyMatch(l -> l.msg.endsWith("deviceProviderTable ef46l")));
    }
}
