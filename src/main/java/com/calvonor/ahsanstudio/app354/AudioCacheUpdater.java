/*
 * Records, on a background worker thread, that one cached audio item has finished downloading, and
 * reports the outcome by in-app broadcast. onStartCommand runs on the main thread: on Android 8+
 * it puts the service in the foreground with a quiet "saving" notification, handles CANCEL at
 * once, then queues the intent. onHandleIntent loads the cache map from the named file, sets the
 * key's path, downloaded flag and DOWNLOADED status, and writes the file back. It then sends
 * SAVED, CANCELLED or ERROR carrying the request's extras. The main and worker threads share
 * currentTask and isForeground.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    // Variables
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * The channel created in onCreate and the notification built in onStartCommand both use this
     * id, so the two must stay the same string.
     */
    private static String channelId = "audio_cache";

    /**
     * Holds the flag for the load or save in progress. The worker sets it, and onStartCommand and
     * onDestroy read it on the main thread to stop that work. It is null between steps.
     */
    private Cancellable currentTask;

    /**
     * Set when onStartCommand calls startForeground. It is cleared by the end of onHandleIntent,
     * by a CANCEL request or by onDestroy, so foreground mode is left only once.
     */
    private boolean isForeground;

    /**
     * Assigned in onCreate, which runs before any request is delivered, so the broadcast helpers
     * can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**** Service Methods ****/

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies every extra of the request, such as filename, key and path, so receivers can tell
     * which item was affected. A null request yields a broadcast with no extras.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when an extra is missing or empty, when loading fails with an error other than a
     * missing file, and when saving fails.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, so older versions skip this step and never
        // post the notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel (depending on version)
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), importance);
            // Low importance, no lockscreen content, no badge, no lights and no vibration keep the
            // short "saving" notification quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            mNM.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // The main thread may clear currentTask here while the worker is still using it; the
        // worker checks its own reference.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every exit below still leaves foreground mode at the end
        handleAction:
        if (intent != null) {
            String action = intent.getAction();
            if ("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

                // Get parameters
                String filesFilename = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be non-null and non-empty. The first one that
                // fails sends ERROR and jumps to the foreground cleanup without touching the file.
                if (filesFilename == null || filesFilename.length() <= 0) {
                    broadcastError(intent);
                    break handleAction;
                }

                String key = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.KEY");
                if (key == null || key.length() <= 0) {
                    broadcastError(intent);
                    break handleAction;
                }

                String path = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.PATH");
                if (path == null || path.length() <= 0) {
                    broadcastError(intent);
                    break handleAction;
                }

                // Create the AudioCacheMap
                AudioCacheMap map = new AudioCacheMap();

                // Load the existing file set. The worker keeps its own reference, because onDestroy
                // on the main thread may clear currentTask while the load or save runs.
                Cancellable task = currentTask = new CancellationFlag();
                try {
                    // Loading first means the update merges into the existing entries. A missing
                    // file is treated as an empty cache: the fresh map is kept, and the save below
                    // creates the file.
                    map.load(this, filesFilename, task);

                    // Check if cancelled
                    if (task.isCancelled()) {
                        broadcastCancelled(intent);
                        currentTask = null;
                        break handleAction;
                    }

                    currentTask = null;
                } catch (FileNotFoundException ignored) {
                    // Don't care
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(intent);
                    currentTask = null;
                    break handleAction;
                }

                // Set the downloaded file to this path
                map.setFilePath(key, path);

                // Mark this as downloaded
                map.setDownloaded(key, true);

                // Mark the status as downloaded
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                // Save the data at the end
                if (filesFilename != null && filesFilename.length() > 0) {
                    // Save the files list
                    task = currentTask = new CancellationFlag();
                    try {
                        // The whole map is written back under the same filename. An IOException
                        // here leaves the try and falls through to the ERROR broadcast below.
                        map.save(this, filesFilename, task);

                        // Check if cancelled
                        if (task.isCancelled()) {
                            broadcastCancelled(intent);
                            break handleAction;
                        }

                        currentTask = null;

                        // Save successful
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        if (intent != null) {
                            broadcastIntent.putExtras(intent);
                        }

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Done
                        break handleAction;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Failed!
                broadcastError(intent);
            }
            else if ("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Nothing to do: the current task is cancelled in onStartCommand
            }
        }

        // Every break from handleAction lands here, as do CANCEL and unknown actions, so the
        // notification started in onStartCommand is removed once this request is finished.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // For Android 8+, build a temporary notification and mark it foreground
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8+ every non-null start, CANCEL included, posts this notification and
                // enters foreground before the action is examined.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                // The same id is passed on each start, so repeated requests replace one
                // notification instead of adding more.
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // CANCEL is acted on here on the main thread because IntentService runs queued intents
            // one at a time, and onHandleIntent would reach this CANCEL only after the running
            // save had ended.
            if (action != null && action.equals("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.action.CANCEL")) {
                if (currentTask != null) {
                    currentTask.cancel();
                }
                stopForeground(true);
                isForeground = false;
                // Stopping the service also runs onDestroy, which cancels currentTask again and
                // clears it.
                stopSelf();
            }
        }

        // The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
