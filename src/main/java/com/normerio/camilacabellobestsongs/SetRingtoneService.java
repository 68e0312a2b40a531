/*
 * Runs on the IntentService worker thread, one request at a time. It first resolves the source: an
 * asset path, or the file that AudioCacheService recorded for a remote uri. It then builds
 * MediaStore values from the track's name and the chosen type. The copy is written either through
 * a pending MediaStore row (Android 10 and up) or to a file in the public folder that is then
 * registered. The resulting content uri becomes that type's default. Every early exit and caught
 * failure sends one ERROR broadcast, and RINGTONE_SET is sent only when every step succeeded.
 */
package com.normerio.camilacabellobestsongs;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies the bundled asset
 * or the downloaded file to the public folder for that type, registers the copy in MediaStore,
 * sets it as the type's default and broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "com.normerio.camilacabellobestsongs.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.normerio.camilacabellobestsongs.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.normerio.camilacabellobestsongs.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both result actions go through LocalBroadcastManager, so only receivers in this app's
     * process see them.
     */
    static final String ACTION_RINGTONE_SET = "com.normerio.camilacabellobestsongs.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.normerio.camilacabellobestsongs.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.normerio.camilacabellobestsongs.SetRingtoneService.ERROR_MESSAGE";

    // The cache file both screens select in AudioCacheService.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no track, so the request is dropped without any broadcast.
        if(intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 matches no RingtoneManager type, so a missing extra ends in the unknown-type error
        // below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        if(item == null || !item.hasUri()) {
            broadcastError("No track given");
            return;
        }
        String directory = publicDirectoryOf(type);
        if(directory == null) {
            broadcastError("Unknown ringtone type " + type);
            return;
        }

        // An asset's path under the assets, or a downloaded track's file.
        String sourceName;
        if(item.isAsset()) {
            // Assets are opened by a path relative to the assets root: folder "songs" and uri
            // "a.ogg" give "songs/a.ogg". With no folder, the uri is used as it is.
            sourceName = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        } else {
            // A remote track must already be downloaded: its path comes from the shared cache map
            // and must name an existing regular file, or the error below ends the request.
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            sourceName = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
            if(sourceName == null || sourceName.length() == 0 || !new File(sourceName).isFile()) {
                broadcastError("The track has not been downloaded: " + item.uri);
                return;
            }
        }

        // The public copy is named after the uri's last segment, for example "a.ogg" for a uri
        // ending in /music/a.ogg. When the uri has no segment, the source file's own name is used.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if(fileName == null || fileName.length() == 0) {
            fileName = new File(sourceName).getName();
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(fileName));
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true for a valid type. IS_MUSIC is cleared so the copy
        // is listed as a sound and not among music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        try {
            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore creates the file in the public folder; it is written
                // through the new row, which is published once complete.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // IS_PENDING 1 keeps the new row hidden from other apps until the copy is written;
                // it is set back to 0 below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if(uri == null) {
                    broadcastError("MediaStore did not register " + fileName);
                    return;
                }
                try {
                    // The source is opened inside this try, so a failed open, a null output stream
                    // or a failed write all remove the half-made row before the error is rethrown
                    // to the outer catch.
                    copy(openTrack(item, sourceName), resolver.openOutputStream(uri));
                } catch(IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                ContentValues published = new ContentValues();
                published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, published, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs runs only when the folder is missing, and the request fails only if the
                // folder still cannot be created.
                if(!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File target = new File(dir, fileName);
                // An earlier copy with the same name is overwritten in place.
                copy(openTrack(item, sourceName), new FileOutputStream(target));
                String path = target.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // A copy set before is registered once: its old row goes first.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                uri = resolver.insert(contentUri, values);
                if(uri == null) {
                    broadcastError("MediaStore did not register " + path);
                    return;
                }
            }
            // Reached only with a registered uri from either branch; a SecurityException or other
            // runtime failure here is caught like an IO error.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch(IOException | RuntimeException e) {
            e.printStackTrace();
            // Some exceptions carry no message, so toString at least gives the exception class.
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Sent only after the default has been changed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_RINGTONE_SET));
    }

    /**
     * The Environment directory for a RingtoneManager type, or null for any other value.
     */
    private static String publicDirectoryOf(int type)
    {
        // Only the three RingtoneManager types map to a folder; TYPE_ALL or -1 give null.
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return null;
        }
    }

    private InputStream openTrack(AudioItem item, String sourceName) throws IOException
    {
        // The source name was built to match the item: a path relative to the assets root for an
        // asset, an absolute file path otherwise.
        return item.isAsset() ? getAssets().open(sourceName) : new FileInputStream(sourceName);
    }

    /**
     * Copies in to out and closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // The outer finally closes the input even when out is null or closing out throws. The
        // inner finally closes out even when a read or write fails. Data moves in 8 KB chunks
        // until read returns -1.
        try {
            if(out == null) {
                throw new IOException("No output stream");
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The error text travels under EXTRA_ERROR_MESSAGE on a local broadcast.
     */
    private void broadcastError(String message)
    {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
