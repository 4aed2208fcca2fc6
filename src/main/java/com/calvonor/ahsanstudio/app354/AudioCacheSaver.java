/*
 * Each save request becomes a foreground run. onStartCommand posts the notification before the
 * intent is queued. onHandleIntent then writes the registered map, broadcasts the outcome and
 * removes the notification. onDestroy cancels a save still in progress through the shared
 * Cancellable, and save then returns without writing.
 */
package com.calvonor.ahsanstudio.app354;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap that AudioCacheService registered under a file name to that file, on a
 * worker thread, and reports SAVED, CANCELLED or ERROR as a local broadcast carrying the request's
 * extras. It is started as a foreground service, so each intent shows a notification while it
 * runs on Android 8+.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The outcome name is appended, so receivers listen for actions ending in SAVED, CANCELLED or
     * ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.calvonor.ahsanstudio.app354.AudioCacheSaver.broadcast.";
    /**
     * Every request uses the same id, so a new save notice replaces the previous one.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Non-null only while save runs; volatile because onDestroy reads it on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Cancellable currentTask;

    /**
     * Guards stopForeground so it runs only after startForeground was called.
     */
    private boolean isForeground;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android 8; low importance with no badge, lights, vibration or
        // lock-screen display keeps the notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            mNM.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        Cancellable task = currentTask;
        if (task != null) {
            task.cancel();
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started in the foreground on Android 8+ must call startForeground promptly, so
        // it happens here, before the intent waits in the queue. A null intent gets no
        // notification.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            isForeground = true;
            startForeground(notificationId, notification);
        }
        // The superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // Without a registered map there is nothing to write, and the broadcast still goes out
            // as ERROR.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            String result = "ERROR";
            if (map != null) {
                Cancellable task = new CancellationFlag();
                currentTask = task;
                try {
                    map.save(this, filename, task);
                    // A cancelled save returns normally without writing, so the flag, not an
                    // exception, separates CANCELLED from SAVED.
                    result = task.isCancelled() ? "CANCELLED" : "SAVED";
                } catch (IOException e) {
                    // The result stays ERROR.
                    e.printStackTrace();
                }
                currentTask = null;
            }
            Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied back so a receiver can match the broadcast to its
            // request.
            broadcastIntent.putExtras(intent);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        // The notification is removed after each request; the next intent's onStartCommand posts
        // it again.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }
}
