/*
 * Copies one audio item into the public folder that matches the requested sound type and records
 * it in the MediaStore. onHandleIntent reads the extras and passes them to store. On Q and later,
 * store inserts the row first and then writes the bytes through the resolver; on older versions it
 * writes the file first and then inserts a row pointing at its path. copy moves the bytes in both
 * branches. The outcome is then broadcast with the type, whether the call succeeded or threw.
 */
package com.calvonor.ahsanstudio.app354;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, registers it in the
 * MediaStore and makes it the default sound of that type. Reports RINGTONE_SET or ERROR as a local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Receivers must use these exact strings, because the extra keys and both result actions are
     * built from this prefix.
     */
    private static final String PREFIX = "com.calvonor.ahsanstudio.app354.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there are no extras to act on, so no result is broadcast.
        if (intent == null) {
            return;
        }
        // 1, 2 or 4: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false unless both store and setActualDefaultRingtoneUri return. Any IOException or
        // RuntimeException from either step ends in the ERROR broadcast.
        boolean done = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            done = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The type extra tells the receiver which of the three defaults the result is about.
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the item into the shared folder of the type and returns its MediaStore uri. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Thrown as a FileNotFoundException, which is an IOException, so onHandleIntent reports
        // ERROR.
        if (item == null || TextUtils.isEmpty(item.url)) {
            throw new FileNotFoundException("no track");
        }
        String name = item.isAsset() ? new File(item.url).getName() : Uri.parse(item.url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            throw new FileNotFoundException(item.url);
        }
        // Any type other than notification or alarm, including an unknown value, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, !TextUtils.isEmpty(item.title) ? item.title : name);
        // An unrecognised extension yields null, which leaves MIME_TYPE unset.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Each of the three known types sets exactly one of these flags. An unknown type sets none
        // of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // When a folder is given, it is joined to the asset path: folder "sounds" and url
        // "bell.mp3" open "sounds/bell.mp3". Opening happens before the try, so a failed open
        // leaves nothing to close.
        InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url)
                : new URL(item.url).openStream();
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Q and later reject a written _data path; the file is placed by RELATIVE_PATH.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore insert failed");
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // No row is left for a partial copy.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored. If the folder is missing, FileOutputStream
                // throws FileNotFoundException.
                dir.mkdirs();
                File file = new File(dir, name);
                // The file is written before the row is inserted because SIZE needs the finished
                // file's length. A file with the same name is overwritten.
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                // A row left by an earlier copy of the same file is replaced.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("MediaStore insert failed");
                }
            }
        } finally {
            // The input is closed here on every path; copy closes the output.
            in.close();
        }
        return uri;
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null. Turning that into an IOException lets the Q branch
        // delete its row.
        if (out == null) {
            throw new IOException("no output stream");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
