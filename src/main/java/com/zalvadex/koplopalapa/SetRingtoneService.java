/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, its asset
 * folder and the sound type from extras and picks the public directory. open and copy then write
 * the track there, and after that the media store row and the system default are set. Any
 * IOException or RuntimeException on the way, including one from a missing track extra, ends in
 * the ERROR broadcast instead of RINGTONE_SET.
 */
package com.zalvadex.koplopalapa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it into the public folder of
 * that kind of sound, adds it to the media store and makes it the default. Broadcasts RINGTONE_SET,
 * or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.zalvadex.koplopalapa.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any type other than notification or alarm also goes
        // to the Ringtones directory below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // The file keeps the last path segment of the uri: "media/intro.wav" gives
            // "intro.wav", and a uri with no '/' is used whole because lastIndexOf returns -1.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    item.uri.substring(item.uri.lastIndexOf('/') + 1));
            target.getParentFile().mkdirs();
            // FileOutputStream truncates any existing file of the same name, so it is overwritten.
            copy(open(item, folder), target);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // The MIME type is guessed from the file name's extension and is null for an extension
            // it doesn't know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(target.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // When the insert returns no row uri, the default points at the file itself.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri != null ? uri : Uri.fromFile(target));
            broadcast(new Intent(PREFIX + "RINGTONE_SET"));
        }
        catch (IOException | RuntimeException e) {
            // A null item leaves the title empty in the message.
            broadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                    getString(R.string.error_could_not_set_sound, item != null ? item.title : "", e.getMessage())));
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under folder when it is non-empty: folder "tones" and uri
            // "a.wav" open "tones/a.wav".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLink()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            // Copies until read reports the end of the stream with -1; the finally block closes
            // both streams even when a write fails.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            out.close();
            in.close();
        }
    }

    private void broadcast(Intent intent) {
        // A local broadcast that carries CATEGORY_DEFAULT reaches only receivers whose filter
        // lists that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
