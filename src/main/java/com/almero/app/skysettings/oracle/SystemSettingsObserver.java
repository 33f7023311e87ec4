/*
 * Turns changes to the system screen brightness and brightness mode settings into app broadcasts.
 * The constructor registers two inner observers on the matching Settings.System URIs, descendants
 * included. Each onChange sends an intent whose action is the prefix plus BrightLevel or
 * BrightMode, with no extras. Callbacks run on the Looper of the thread that built the object, and
 * they stop only when release is called.
 */
package com.almero.app.skysettings.oracle;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

class SystemSettingsObserver extends ContentObserver {

    private static final String Tag = SkySettingsOracle.Tag;
    private static final String BroadcastName_PreFix = "com.almero.app.SkySettingOracle.";
    private static final String BroadcastName_BrightLevel = "BrightLevel";
    private static final String BroadcastName_BrightMode = "BrightMode";
    private static final int BroadcastEValue_None = 0;

    Context context;
    ContentResolver resolver;

    public SystemSettingsObserver(Context ctx) {
        // new Handler() binds to the calling thread's Looper, so construction must happen on a
        // thread that has one, such as the main thread where the provider is created.
        super(new Handler());
        this.context = ctx;
        resolver = context.getContentResolver();

        // The inner observer fields are initialized before this constructor body runs, so they are
        // non-null when registered here.
        resolver.registerContentObserver(
                Uri.withAppendedPath(Settings.System.CONTENT_URI, Settings.System.SCREEN_BRIGHTNESS),
                true, mBrightnessObserver);

        resolver.registerContentObserver(
                Uri.withAppendedPath(Settings.System.CONTENT_URI, Settings.System.SCREEN_BRIGHTNESS_MODE),
                true, mBrightnessModeObserver );
    }

    public void release() {
        resolver.unregisterContentObserver(mBrightnessObserver);
        resolver.unregisterContentObserver(mBrightnessModeObserver);
    }

    private ContentObserver mBrightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {

            Log.e(Tag, "mBrightnessObserver onChange selfChange "+selfChange);

            sendBroadcast(BroadcastName_BrightLevel);
        }
    };

    private ContentObserver mBrightnessModeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {

            Log.e(Tag, "mBrightnessModeObserver onChange selfChange "+selfChange);
            sendBroadcast(BroadcastName_BrightMode);
        }
    };

    private void sendBroadcast(String name) {
        sendBroadcast(name, BroadcastEValue_None);
    }
    private void sendBroadcast(String name, int value) {
        // The action is the prefix plus the name, for example
        // com.almero.app.SkySettingOracle.BrightLevel; receivers get only the action.
        Intent mIntent = new Intent(BroadcastName_PreFix+name);
        context.sendBroadcast(mIntent);
        Log.e(Tag, "sendBroadcast "+mIntent.getAction()+"|");
    }
}
