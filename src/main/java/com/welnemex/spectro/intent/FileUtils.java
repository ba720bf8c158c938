package com.welnemex.spectro.intent;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.welnemex.spectro.BuildConfig;

import java.io.File;

/**
 * The picture file the camera writes into, and the paths of pictures picked elsewhere.
 */
class FileUtils {
    /**
     * Must equal the authority of the FileProvider declared for the app. Otherwise getUriForFile
     * throws IllegalArgumentException.
     */
    private static final String AUTHORITY = String.format("%s.files", BuildConfig.APPLICATION_ID);

    /**
     * Creates a picture file in the app's pictures folder and starts the camera for a result
     * (CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE), letting it write the picture there through the
     * FileProvider. Returns the file's FileProvider uri.
     */
    static Uri openCameraIntent(Activity activity) {
        // The name comes from the current millisecond, so two pictures in the same millisecond
        // share one file.
        File picture = new File(picturesFolder(activity), String.format("IMG_%s.jpg", System.currentTimeMillis()));
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, picture);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write the picture through the uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, IntentLauncherModule.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        return uri;
    }

    /** The picture file behind a uri openCameraIntent gave. */
    static File getFile(Context context, Uri uri) {
        // Takes the uri's last segment as the file name inside the pictures folder, as for uris
        // openCameraIntent gave.
        return new File(picturesFolder(context), uri.getLastPathSegment());
    }

    /** The path of a file uri, or of a content uri whose provider gives its data column; else null. */
    static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // query may return a null cursor; try-with-resources skips closing a null resource.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Providers without a data column give index -1, and the result is null.
            if (cursor != null && cursor.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0 && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
        }
        return null;
    }

    private static File picturesFolder(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Created up front so the camera can write into it.
        folder.mkdirs();
        return folder;
    }
}
