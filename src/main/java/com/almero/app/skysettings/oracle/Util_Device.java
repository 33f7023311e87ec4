/*
 * Maps the device's model string to a carrier code. getServiceProvider first looks for a
 * case-insensitive exact match of the whole model in the table. If none is found, it compares the
 * model's last character with the single-letter rows. Otherwise it returns the first row's code as
 * the default.
 */
package com.almero.app.skysettings.oracle;

import android.os.Build;
import android.util.Log;

public class Util_Device {

    /**
     * Each row is {key, carrier code}. Rows 0 to 2 are single-letter suffix keys and the rest are
     * full model names. The first matching row wins, and row 0's code also serves as the default
     * result.
     */
    static String[][] deviceProviderTable = {
                {"S", "skt"},
                {"K", "kt"},
                {"L", "lgt"},
                {"IM-A830S", "skt"},
                {"ef47s", "skt"},
                {"IM-A830K", "kt"},
                {"ef45k", "kt"},
                {"IM-A830L", "lgt"},
                {"ef46l", "lgt"},
                {"ef44s", "skt"},
                {"IM-A840S", "skt"},
                {"ef48s", "skt"},
                {"IM-A850S", "skt"},
                {"ef49k", "kt"},
                {"IM-A850K", "kt"},
                {"ef50l", "lgt"},
                {"IM-A850L", "lgt"},
                {"EF51S", "skt"},
                {"IM-A860S", "skt"},
                {"EF51K", "kt"},
                {"IM-A860k", "kt"},
                {"EF51L", "lgt"},
                {"IM-A860L", "lgt"},
                {"EF52S", "skt"},
                {"IM-A870S", "skt"},
                {"EF52K", "kt"},
                {"IM-A870k", "kt"},
                {"EF52L", "lgt"},
                {"IM-A870L", "lgt"},
                {"EF56S", "skt"},
                {"IM-A870S", "skt"},
                {"EF57K", "kt"},
                {"IM-A870k", "kt"},
                {"EF58L", "lgt"},
                {"IM-A870L", "lgt"},
                {"EF59S", "skt"},
                {"IM-A890S", "skt"},
                {"EF59K", "kt"},
                {"IM-A890k", "kt"},
                {"EF59L", "lgt"},
                {"IM-A890L", "lgt"},
                {"EF60S", "skt"},
                {"IM-A900S", "skt"},
                {"EF61K", "kt"},
                {"IM-A900k", "kt"},
                {"EF62L", "lgt"},
                {"IM-A900L", "lgt"},
                {"EF63S", "skt"},
                {"IM-A910S", "skt"},
                {"EF63K", "kt"},
                {"IM-A910k", "kt"},
                {"EF63L", "lgt"},
                {"IM-A910L", "lgt"},
                };

    public static String getServiceProvider() {
        // Starting from row 0's code means a model that matches nothing yields "skt".
        String retProvider = deviceProviderTable[0][1];

        // Row 0 is skipped here because its code is already the default, so a match on it would
        // change nothing.
        for (int i=1; i<deviceProviderTable.length; i++) {
            // compareToIgnoreCase returns 0 on case-insensitive equality, so a model of "IM-A860K"
            // matches the "IM-A860k" row and yields "kt".
            if (Build.MODEL.compareToIgnoreCase(deviceProviderTable[i][0]) == 0 ) {
                retProvider = deviceProviderTable[i][1];
                Log.e(SkySettingsOracle.Tag, "Init_Oracle getServiceProvider deviceProviderTable "+deviceProviderTable[i][0]);
                return retProvider;
            }
        }

        // Fall back to the carrier letter at the end of the model name
        for (int i=1; i<3; i++) {
            // Takes only the final character of the model; for example, "ABC-L" gives "L".
            String lastKey = Build.MODEL.substring(Build.MODEL.length()-1);
            // Only rows 1 and 2 ("K" and "L") are tried, since a trailing "S" would give the same
            // code as the default. For example, an unlisted model "ABC-L" matches row 2 and
            // returns "lgt".
            if (lastKey.compareToIgnoreCase(deviceProviderTable[i][0]) == 0 ) {
                retProvider = deviceProviderTable[i][1];
                Log.e(SkySettingsOracle.Tag, "Init_Oracle getServiceProvider deviceProviderTable "+deviceProviderTable[i][0]);
                return retProvider;
            }
        }

        // Reached when neither the full model nor its last letter matched, as with a model ending
        // in "Q".
        Log.e(SkySettingsOracle.Tag, "Init_Oracle getServiceProvider None "+ deviceProviderTable[0][1]);
        return retProvider;
    }
}
