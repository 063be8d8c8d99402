/*
 * Runs on the IntentService worker thread, one request at a time. It copies the track into the
 * public folder for the requested type, deletes any MediaStore row already held for that path,
 * inserts a new row flagged for the type, and then sets that row's URI as the system default.
 * Every failure from the first check to the last call is turned into one ERROR broadcast and stops
 * the work, so RINGTONE_SET is sent only after the default has been set. Both results are local
 * broadcasts, so only receivers inside this app get them.
 */
package com.sellemex.musik90;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (bundled asset or local file) into the public Ringtones, Notifications or Alarms
 * folder, registers the copy with MediaStore and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET when done, or ERROR with an ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Keys of the request intent's extras: the AudioItem, the playlist folder used for bundled
     * assets, and a RingtoneManager type.
     */
    static final String EXTRA_AUDIO_ITEM = "com.sellemex.musik90.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.sellemex.musik90.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.sellemex.musik90.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Extra of the ERROR broadcast that holds the formatted message.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.sellemex.musik90.SetRingtoneService.ERROR_MESSAGE";
    /**
     * Result actions; each is sent with CATEGORY_DEFAULT.
     */
    static final String ACTION_RINGTONE_SET = "com.sellemex.musik90.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.sellemex.musik90.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so it is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final boolean located = item != null && item.hasLocation();
        // The file name is the text after the last '/', so "music/evening.mp3" gives
        // "evening.mp3". A location with no '/' is used whole, because lastIndexOf gives -1. The
        // name stays empty when there is no track.
        final String name = located ? item.location.substring(item.location.lastIndexOf('/') + 1) : "";
        try {
            // Thrown inside the try so that a missing track is reported through the same error
            // broadcast.
            if (!located) {
                throw new IOException("no track");
            }
            final File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // Fails when the folder is not a directory and mkdirs can't create it. A null folder
            // gives the message "no folder null".
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                throw new IOException("no folder " + dir);
            }
            // A file of the same name already in the folder is overwritten, because
            // FileOutputStream truncates it.
            final File target = new File(dir, name);
            // The stream from open is closed by copy, even if the write fails.
            copy(open(item, folder), target);

            final String path = target.getAbsolutePath();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            // The title falls back to the file name when the item has none.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
            // One flag is true for each of the three known types. Any other type value sets none
            // of them, while directoryFor still picks Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            final ContentResolver resolver = getContentResolver();
            // Picks the internal or the external audio table, depending on where the path lies.
            final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Removes any row left by an earlier copy to the same path, so a repeated request
            // doesn't pile up duplicate rows.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            final Uri uri = resolver.insert(contentUri, values);
            // insert returns null when the provider refuses the row; throwing here sends that case
            // to the error broadcast.
            if (uri == null) {
                throw new IOException("MediaStore insert failed for " + path);
            }
            // Writing the default needs permission to change system settings; a SecurityException
            // is a RuntimeException and so also becomes an error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            broadcastError(getString(R.string.unable_to_set_sound, name, String.valueOf(e.getMessage())));
            // Returns early so the success broadcast is not sent.
            return;
        }
        final Intent done = new Intent(ACTION_RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    private static String directoryFor(int type) {
        // Maps the type to a public folder name; every value other than notification or alarm uses
        // Ringtones.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** A bundled asset under the playlist's folder, else a local file path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // A bundled asset is looked up under the playlist's folder. For example, folder "sets"
        // with location "evening.mp3" opens "sets/evening.mp3". A null or empty folder opens the
        // location from the assets root.
        if (item.hasLocalAsset()) {
            final boolean root = folder == null || folder.isEmpty();
            return getAssets().open(root ? item.location : folder + "/" + item.location);
        }
        // Otherwise the location is read as a file path on the device.
        return new FileInputStream(item.location);
    }

    private static void copy(InputStream in, File target) throws IOException {
        // Closes both streams in reverse order, out first, whether or not the copy succeeds; if
        // FileOutputStream can't be made, in is still closed.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static String mimeType(String name) {
        // Takes the text after the last '.', or the whole name when there is no '.', and
        // lowercases it, so "Song.MP3" gives "mp3".
        final String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // An extension the map doesn't know falls back to "audio/" plus the extension, for example
        // "audio/xyz".
        return mime != null ? mime : "audio/" + ext;
    }

    private void broadcastError(String message) {
        final Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
