/*
 * Answers any broadcast that carries an action by asking the media scanner to scan the intent's
 * data URI, then logs the action and records an analytics event.
 */
package com.ixrebex.xvideoplayer;

import common.base.util.LogUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixrebex.xvideoplayer.analytics.AnalyticsHelper;

public class StorageBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = StorageBroadcastReceiver.class.getSimpleName();

    public StorageBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored, so they trigger no scan and no event.
        if (TextUtils.isEmpty(action)) return;

        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = intent.getData();
        // The URI is passed on unchanged; it is null when the incoming intent had no data.
        scanIntent.setData(uri);
        context.sendBroadcast(scanIntent);

        LogUtil.log("onReceive:" + action + " uri===" + uri);

        AnalyticsHelper.logEvent(context, "Storage_onReceive_" + action, TAG);
    }
}
