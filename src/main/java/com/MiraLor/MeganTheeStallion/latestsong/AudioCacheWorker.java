package com.MiraLor.MeganTheeStallion.latestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: a cancel flag set when the
 * service is destroyed, the foreground notification of those started with
 * ContextCompat.startForegroundService, and the reply, the local broadcast
 * com.MiraLor.MeganTheeStallion.latestsong.<class name>.broadcast.<result> carrying the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    protected volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    void startForeground(int notificationId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    void reply(Intent request, String result) {
        Intent reply = new Intent("com.MiraLor.MeganTheeStallion.latestsong." + getClass().getSimpleName() + ".broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
