/*
 * Lets JavaScript start Android activities and receive their outcome as promises: generic intents
 * built from a map, a share chooser for a copied file, an APK install, and a camera capture behind
 * permission checks. Each launching method stores its promise in one shared field.
 * onActivityResult, registered in the constructor, settles that promise by request code and then
 * clears it. Only one request can be pending at a time, since a new call replaces the stored
 * promise. Files handed to other apps go through a FileProvider whose authority is the application
 * id plus ".files".
 */
package com.welnemex.spectro.intent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.spectro.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntentLauncherModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    //region FIELDS
    Promise promise;

    /**
     * REQUEST_CODE tags results from startActivity, share and installUpdate. REQUEST_CAMERA_ACCESS
     * only tags the permission request, and onActivityResult does not handle it.
     */
    private static final int 
            REQUEST_CODE = 12,
            REQUEST_CAMERA_ACCESS = 13;
    //endregion

    //region ATTRIBUTES
    private static final String 
            ATTR_ACTION = "action",
            ATTR_DATA = "data",
            ATTR_TYPE = "type",
            ATTR_CATEGORY = "category",
            ATTR_CLASS_NAME = "className",
            ATTR_PACKAGE_NAME = "packageName",
            ATTR_FLAGS = "flags",
            TAG_EXTRA = "extra";
    //endregion

    //region CAMERA
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 111;

    /**
     * Holds the location the camera was told to write the photo to. onActivityResult reads it back
     * to find the captured file.
     */
    Uri mImageLocation;
    //endregion

    public IntentLauncherModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Registering here is what lets onActivityResult receive results for this module.
        reactContext.addActivityEventListener(this);
    }


    @Override
    public String getName() {
        return "IntentLauncher";
    }

    @ReactMethod
    public void askUserForPhotoSource(ReadableMap _options, Promise _promise) {
        // Rejects at once when there is no activity, since both the permission checks and the
        // camera intent need one.
        if(null == getCurrentActivity()) {
            _promise.reject(new Exception("activity is null"));
            return;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                getCurrentActivity().checkPermission(
                        Manifest.permission.CAMERA,
                        android.os.Process.myPid(),
                        android.os.Process.myUid()
                ) != PackageManager.PERMISSION_GRANTED
                || getCurrentActivity().checkPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.os.Process.myPid(),
                        android.os.Process.myUid()
                ) != PackageManager.PERMISSION_GRANTED))
        {
            // Both permissions are requested together even if only one is missing. The promise is
            // rejected immediately instead of waiting for the user's answer, so the caller must
            // ask again after granting.
            ActivityCompat.requestPermissions(
                    getCurrentActivity(),
                    new String[]
                            {
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                    REQUEST_CAMERA_ACCESS);
            _promise.reject(new Exception("camera and storage permissions are not granted"));
        }
        else {
            // The promise is stored before launching so the camera result can settle it.
            this.promise = _promise;
            mImageLocation = FileUtils.openCameraIntent(getCurrentActivity());
        }
    }

    @ReactMethod
    public void share(ReadableMap _options, Promise _promise) {
        File sourceFile = new File(_options.getString("file_path"));
        // A path that does not exist is retried by its file name in the cache directory, so
        // "/x/photo.jpg" falls back to cache/photo.jpg.
        if (!sourceFile.exists()) {
            sourceFile = new File(getReactApplicationContext().getCacheDir(), sourceFile.getName());
        }
        Log.d("Variable-SDK", "source_file: " + sourceFile.getPath());
        File shareFile;
        String destinationType = _options.getString("share_type");
        switch (destinationType) {
            case "inspections":
            case "images":
                break;
            default:
                break;
        }
        // The share type names a cache subfolder, and the copy is prefixed with the current time
        // in milliseconds. For example, photo.jpg shared at millisecond 1234 with type "images"
        // becomes cache/images/1234-photo.jpg, which keeps repeated shares of one name apart.
        File destinationFolder = new File(getReactApplicationContext().getCacheDir(), destinationType);
        String targetTimestampedName = String.format("%s-%s", System.currentTimeMillis(), sourceFile.getName());
        destinationFolder.mkdirs();
        shareFile = new File(destinationFolder, targetTimestampedName);
        try {
            copyContents(sourceFile, shareFile);
        } catch (IOException e) {
            _promise.reject(e);
            return;
        }
        // The source is removed only after a successful copy. If the copy fails, the promise is
        // rejected and the source stays.
        sourceFile.delete();
        String authority = String.format("%s.files", BuildConfig.APPLICATION_ID);
        // getUriForFile throws IllegalArgumentException unless the authority matches a declared
        // FileProvider whose paths cover this cache folder.
        Uri uriToImage = FileProvider.getUriForFile(getReactApplicationContext(), authority, shareFile);
        Intent intent = ShareCompat.IntentBuilder.from(getCurrentActivity())
                .setStream(uriToImage).getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (_options.hasKey("mime_type")) {
            intent.setType(_options.getString("mime_type"));
        }
        // The chooser's result comes back under REQUEST_CODE and resolves the promise with the
        // result code and any returned data.
        Intent chooser = Intent.createChooser(intent, _options.getString("dialog_text"));
        this.promise = _promise;
        getReactApplicationContext().startActivityForResult(chooser, REQUEST_CODE, null);
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, so a 10000-byte file is written as 4096,
     * 4096 and 1808 bytes. An existing destination is overwritten. An IOException is printed and
     * rethrown so the caller can reject.
     */
    public static void copyContents(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @ReactMethod
    public void startActivity(final ReadableMap params, Promise promise) {
        // Stored before launching so that a later result can settle it.
        this.promise = promise;

        Intent intent = new Intent();

        // Build intent by keys
        if (params.hasKey(ATTR_CLASS_NAME)) {
            ComponentName cn;
            if (params.hasKey(ATTR_PACKAGE_NAME)) {
                cn = new ComponentName(params.getString(ATTR_PACKAGE_NAME),
                        params.getString(ATTR_CLASS_NAME));
            } else {
                cn = new ComponentName(getReactApplicationContext(), params.getString(ATTR_CLASS_NAME));
            }
            intent.setComponent(cn);
        }
        if (params.hasKey(ATTR_ACTION)) intent.setAction(params.getString(ATTR_ACTION));
        if (params.hasKey(ATTR_DATA)) intent.setData(Uri.parse(params.getString(ATTR_DATA)));
        if (params.hasKey(ATTR_TYPE)) intent.setDataAndType(intent.getData(), params.getString(ATTR_TYPE));
        if (params.hasKey(TAG_EXTRA)) {
            Bundle extras = Arguments.toBundle(params.getMap(TAG_EXTRA));
            // Values from JavaScript arrive as strings, but receivers of the stream extra read a
            // Uri, so that one entry is replaced by the parsed Uri.
            if (extras.containsKey("android.intent.extra.STREAM")) {
                String stream = extras.getString("android.intent.extra.STREAM");
                extras.remove("android.intent.extra.STREAM");
                extras.putParcelable("android.intent.extra.STREAM", Uri.parse(stream));
            }
            intent.putExtras(extras);
        }
        // Flags arrive as an integer bit mask and are added to any flags already set.
        if (params.hasKey(ATTR_FLAGS)) intent.addFlags(params.getInt(ATTR_FLAGS));
        if (params.hasKey(ATTR_CATEGORY)) intent.addCategory(params.getString(ATTR_CATEGORY));

        // Start the activity and listen to the result
        try {
            getReactApplicationContext().startActivityForResult(intent, REQUEST_CODE, null);
        } catch (ActivityNotFoundException exception) {
            // Only a missing target activity is caught here. The promise is rejected and cleared
            // so no later result reaches it.
            this.promise.reject(exception);
            this.promise = null;
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A cancelled capture resolves with an empty "uri" string instead of rejecting.
            if (resultCode == Activity.RESULT_CANCELED) {
                WritableMap results = Arguments.createMap();
                results.putString("uri", "");
                this.promise.resolve(results);
            }
            else if (resultCode == Activity.RESULT_OK) {
                //check if camera intent has completed successfully, so some cameras may produce a 0 bytes image
                File file = FileUtils.getFile(activity, mImageLocation);

                //check if the file has less than 1kb
                if(file.length() < 1000 && data != null && data.getData() != null) {
                    //delete the file
                    //this happens sometimes when taking a picture from the gallery
                    file.delete();

                    //picture may have been taken from gallery. Let's try getting that image
                    Uri selectedImage = data.getData();
                    String path = FileUtils.getPath(activity, selectedImage);
                    // A null path means the picked item could not be mapped to a file. The promise
                    // is rejected with code "0001" and cleared, and a dialog tells the user.
                    if(path == null) {
                        this.promise.reject("0001", "file system error");
                        this.promise = null;
                        new AlertDialog.Builder(activity).setTitle("File Error").setMessage("We encountered an unknown error with your file system. Please try again later.").show();
                        return;
                    }
                    file = new File(FileUtils.getPath(activity, selectedImage));
                }

                WritableMap results = Arguments.createMap();
                results.putString("uri", Uri.fromFile(file).toString());
                this.promise.resolve(results);
            }
        }
        else if (requestCode == REQUEST_CODE) {
            // The map gets resultCode, the data URI and extras only when a result intent was
            // returned. With no intent, even on cancel, the promise resolves with an empty map.
            WritableMap map = Arguments.createMap();
            try {
                if(null != data) {
                    map.putInt("resultCode", resultCode);
                    Uri uri = data.getData();
                    if(null != uri) {
                        map.putString("data", uri.toString());
                    }
                    final Bundle extras = data.getExtras();
                    if(null != extras) {
                        map.putMap("extra", Arguments.fromBundle(extras));
                    }
                }
            } catch (android.os.BadParcelableException e) {
                // continue to resolve() with what has been read so far
            }
            finally {
                // Resolving in finally means that a BadParcelableException while reading extras
                // still resolves with the fields read before it.
                if (null != this.promise) this.promise.resolve(map);
            }
        }

        // Expire the promise after it has been resolved; a result for another request leaves it
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == REQUEST_CODE) this.promise = null;
    }

    @Override
    public void onNewIntent(Intent intent) {

    }


    @ReactMethod
    public void installUpdate(ReadableMap params, Promise promise) {
        Intent intent;
        File apkFile = new File(params.getString("file_path"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = String.format("%s.files", BuildConfig.APPLICATION_ID);
            Uri uriToFile = FileProvider.getUriForFile(getReactApplicationContext(), authority, apkFile);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uriToFile);

            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Before API 24 a plain file URI is allowed, and the package-archive MIME type routes
            // the intent to the installer.
            Uri apkUri = Uri.fromFile(apkFile);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The install result arrives under REQUEST_CODE and resolves the same way as any other
        // started activity.
        this.promise = promise;
        getReactApplicationContext().startActivityForResult(intent, REQUEST_CODE, null);
    }
}
