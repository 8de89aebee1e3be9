/*
 * Handles each intent by reading an item's sound, either from the app's assets or from the file of
 * its cached download. It writes a copy into the public folder for the requested sound type,
 * registers the copy with the media store and sets the returned uri as the system default for that
 * type. The outcome goes out as a local broadcast, BROADCAST_RINGTONE_SET or BROADCAST_ERROR,
 * which carries the type so that receivers know which default was meant.
 */
package com.mivorio.dev331365.app807481;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * Sets a track as the default ringtone, notification sound or alarm: copies its sound to external
 * storage, registers the copy with the media store and makes it the default of its type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev331365.app807481.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the extra is missing the type is the ringtone; the type also picks the target
        // folder and which IS_ flag is set.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The error broadcast is the default and is replaced only when setSound returns a uri, so
        // a null item, a media store insert that returns null and an IOException all report an
        // error.
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            if (setSound(item, folder, type) != null) {
                result = new Intent(BROADCAST_RINGTONE_SET);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.putExtra(EXTRA_RINGTONE_TYPE, type));
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null) {
            return null;
        }
        // A non-empty folder is put in front of the asset path, so folder sounds and uri chime.ogg
        // open sounds/chime.ogg; for an item that is not an asset the path is not used.
        String asset = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
        byte[] sound;
        // an asset under the folder, or the file that the cache downloaded the uri to
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new FileInputStream(AudioCacheMap.EMPTY.createPath(item.uri))) {
            sound = Playlist.readAll(in);
        }
        // The copy is named after the last path segment of the item's uri; before Q,
        // FileOutputStream truncates and overwrites an existing copy of the same name.
        String name = new File(item.uri).getName();
        // Alarm and notification have folders of their own, and any other type value, the ringtone
        // included, goes to the ringtones folder.
        String directoryName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is looked up from the name's extension, so tone.mp3 gives audio/mpeg; an
        // extension the map does not know puts null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true for the ringtone, notification and alarm types;
        // any other type value leaves all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // the media store writes the copy into the shared storage folder of the sound's type
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // When the insert returns null nothing is written, and the null is passed on as a
            // failure.
            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    out.write(sound);
                }
            }
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // A folder that neither exists nor can be created aborts with an IOException, which
            // onHandleIntent reports as an error broadcast.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create " + directory);
            }
            File copy = new File(directory, name);
            try (OutputStream out = new FileOutputStream(copy)) {
                out.write(sound);
            }
            // Before Q the file is written first, and the media store is then told its path
            // through the DATA column; the insert goes to the content uri that matches that path.
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
        }
        // The default is changed only when the media store returned a uri, and the same uri or
        // null goes back to the caller as the success test.
        if (uri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        return uri;
    }
}
