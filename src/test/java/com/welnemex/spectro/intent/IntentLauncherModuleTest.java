/*
 * Exercises IntentLauncher calls through ReactHost on Robolectric. Each call starts an activity
 * for result on host.activity, and started() inspects that intent. "Host.activityResult" then
 * delivers an outcome that settles the pending call. Files are placed beforehand in the app's
 * cache, files or external pictures folders, and paths written as ${cacheDir} or ${filesDir} point
 * there. Outcomes are read from the "resolve", "reject" or "threw" member of the returned JSON.
 */
package com.welnemex.spectro.intent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.welnemex.host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentLauncherModuleTest {
    private ReactHost host;

    @Before
    public void setUp() {
        host = new ReactHost(new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    public void startActivityResolvesTheActivitysResult() {
        // The JSON fields map onto the intent: className under the app's own package, data, type,
        // category, flags, and an extra map. The EXTRA_STREAM string in that map arrives as a Uri.
        host.call("IntentLauncher.startActivity [{\"className\": \"android.app.Activity\", \"action\": \"android.intent.action.VIEW\","
                + " \"data\": \"content://com.example/colors/1\", \"type\": \"text/plain\", \"category\": \"android.intent.category.DEFAULT\","
                + " \"flags\": 1, \"extra\": {\"android.intent.extra.STREAM\": \"content://com.example/colors/1\", \"title\": \"Colors\"}}]");
        Intent intent = started();
        assertEquals("com.welnemex.inspire.ncs/android.app.Activity", intent.getComponent().flattenToShortString());
        assertEquals("content://com.example/colors/1", intent.getDataString());
        assertEquals("text/plain", intent.getType());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(Uri.parse("content://com.example/colors/1"), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Colors", intent.getStringExtra("title"));
        // -1 is Activity.RESULT_OK. The result's "extras" comes back under "extra", next to the
        // result code and the data string.
        assertEquals("{\"resultCode\":-1,\"data\":\"content://com.example/colors/2\",\"extra\":{\"name\":\"Sky\"}}",
                host.call("Host.activityResult [-1, {\"data\": \"content://com.example/colors/2\", \"extras\": {\"name\": \"Sky\"}}]")
                        .get("resolve").toString());
    }

    @Test
    public void startActivityRejectsAnActivityNotFound() {
        // After Host.checkActivities [true], a class name that no activity matches makes
        // startActivity reject with EUNSPECIFIED.
        host.call("Host.checkActivities [true]");
        assertEquals("EUNSPECIFIED", host.call("IntentLauncher.startActivity [{\"className\": \"com.example.Missing\"}]")
                .getAsJsonObject("reject").get("code").getAsString());
    }

    @Test
    public void shareHandsACopyToAChooser() throws IOException {
        File source = new File(host.context.getCacheDir(), "report.pdf");
        Files.writeString(source.toPath(), "report");
        // share copies the file into cache/inspections with a numeric prefix, served under the
        // app's files authority, and the source is gone afterwards. The chooser wraps an
        // ACTION_SEND carrying the mime type.
        host.call("IntentLauncher.share [{\"file_path\": \"${cacheDir}/report.pdf\", \"share_type\": \"inspections\","
                + " \"mime_type\": \"application/pdf\", \"dialog_text\": \"Share the report\"}]");
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.toString().matches("content://com\\.welnemex\\.inspire\\.ncs\\.files/cache/inspections/\\d+-report\\.pdf"));
        assertEquals("report", read(stream));
        assertFalse(source.exists());
        // Even a result code of 0 (RESULT_CANCELED) resolves, with an empty object.
        assertEquals("{}", host.call("Host.activityResult [0]").get("resolve").toString());
    }

    @Test
    public void shareFallsBackToTheCachedFileOfThatName() throws IOException {
        Files.writeString(new File(host.context.getCacheDir(), "swatch.png").toPath(), "swatch");
        // The given path does not exist, but a cached file of the same name does, and its content
        // is what gets shared.
        host.call("IntentLauncher.share [{\"file_path\": \"/gone/swatch.png\", \"share_type\": \"images\", \"dialog_text\": \"Share\"}]");
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("swatch", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void shareRejectsAFileItCannotCopy() {
        // With neither the path nor a cached file of that name, the call rejects and no activity
        // is started.
        assertTrue(host.call("IntentLauncher.share [{\"file_path\": \"/gone/report.pdf\", \"share_type\": \"inspections\", \"dialog_text\": \"Share\"}]")
                .has("reject"));
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
    }

    @Test
    public void installUpdateHandsTheApkToTheInstaller() {
        // The APK under the files folder must become a content URI with
        // FLAG_GRANT_READ_URI_PERMISSION as its only flag. A RESULT_OK result then resolves.
        host.call("IntentLauncher.installUpdate [{\"file_path\": \"${filesDir}/updates/app.apk\"}]");
        Intent intent = started();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("content://com.welnemex.inspire.ncs.files/files/updates/app.apk", intent.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        assertTrue(host.call("Host.activityResult [-1]").has("resolve"));
        // The FileProvider hands out only the app's own folders.
        assertTrue(host.call("IntentLauncher.installUpdate [{\"file_path\": \"/sdcard/app.apk\"}]").get("threw").getAsString()
                .startsWith("java.lang.IllegalArgumentException"));
    }

    @Test
    public void askUserForPhotoSourceResolvesThePicture() throws IOException {
        // Permissions are granted first; without them the call requests them and rejects, as the
        // next test shows.
        grantCameraAndStorage();
        host.call("IntentLauncher.askUserForPhotoSource [{}]");
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test acts as the camera by writing 2000 bytes to the file named in EXTRA_OUTPUT,
        // inside the external pictures folder.
        Files.write(new File(host.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), new byte[2000]);
        // A picture the camera wrote wins over any data it returns.
        File picture = new File(Uri.parse(host.call("Host.activityResult [-1, {\"data\": \"file:///elsewhere.jpg\"}]")
                .getAsJsonObject("resolve").get("uri").getAsString()).getPath());
        // The resolved uri points at that written file, not at the data URI the result carried.
        assertEquals(output.getLastPathSegment(), picture.getName());
        assertEquals(2000, picture.length());
    }

    @Test
    public void askUserForPhotoSourceNeedsAnActivityAndPermissions() {
        // Without the permissions, the call rejects and also starts a permission request naming
        // camera and storage, in that order.
        assertEquals("camera and storage permissions are not granted",
                host.call("IntentLauncher.askUserForPhotoSource [{}]").getAsJsonObject("reject").get("message").getAsString());
        Intent request = started();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // With no foreground activity, the call rejects with "activity is null" instead.
        host.context.onHostResume(null);
        assertEquals("activity is null", host.call("IntentLauncher.askUserForPhotoSource [{}]").getAsJsonObject("reject").get("message").getAsString());
    }

    @Test
    public void askUserForPhotoSourceTakesAPickedPictureOrNone() throws IOException {
        grantCameraAndStorage();
        File picked = new File(host.context.getCacheDir(), "picked.jpg");
        Files.writeString(picked.toPath(), "picked");
        host.call("IntentLauncher.askUserForPhotoSource [{}]");
        Uri output = started().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera left a picture too small to be one: the picked picture is taken instead.
        File empty = new File(host.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // A 10-byte file is taken as no picture while a 2000-byte file passes. Here the returned
        // data URI is used and the short file is deleted.
        Files.write(empty.toPath(), new byte[10]);
        assertEquals(Uri.fromFile(picked).toString(), host.call("Host.activityResult [-1, {\"data\": \"" + Uri.fromFile(picked) + "\"}]")
                .getAsJsonObject("resolve").get("uri").getAsString());
        assertFalse(empty.exists());

        // A content URI is turned into a file path through the DATA column of the cursor the
        // resolver returns, here the picked file's path.
        Uri media = Uri.parse("content://com.example.gallery/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.MediaColumns.DATA));
        cursor.setResults(new Object[][]{{picked.getPath()}});
        shadowOf(host.activity.getContentResolver()).setCursor(media, cursor);
        host.call("IntentLauncher.askUserForPhotoSource [{}]");
        assertEquals(Uri.fromFile(picked).toString(), host.call("Host.activityResult [-1, {\"data\": \"" + media + "\"}]")
                .getAsJsonObject("resolve").get("uri").getAsString());

        host.call("IntentLauncher.askUserForPhotoSource [{}]");
        // A content URI the resolver has no cursor for rejects with code 0001.
        assertEquals("0001", host.call("Host.activityResult [-1, {\"data\": \"content://media/external/images/media/8\"}]")
                .getAsJsonObject("reject").get("code").getAsString());

        host.call("IntentLauncher.askUserForPhotoSource [{}]");
        // A cancelled result resolves with an empty uri rather than rejecting.
        assertEquals("{\"uri\":\"\"}", host.call("Host.activityResult [0]").get("resolve").toString());
    }

    private void grantCameraAndStorage() {
        // Host.grant takes the permission names as a JSON array.
        host.call("Host.grant [\"android.permission.CAMERA\", \"android.permission.WRITE_EXTERNAL_STORAGE\"]");
    }

    private Intent started() {
        // Reads the intent of a started activity without removing it. When none was started the
        // peek is null and this throws, so shareRejectsAFileItCannotCopy checks the peek directly.
        return shadowOf(host.activity).peekNextStartedActivityForResult().intent;
    }

    /** The content of a file the FileProvider hands out from the cache. */
    private String read(Uri uri) throws IOException {
        // For a URI path of /cache/inspections/123-report.pdf, "/cache/" is dropped and
        // inspections/123-report.pdf is read from the cache folder.
        return Files.readString(new File(host.context.getCacheDir(), uri.getPath().replaceFirst("^/cache/", "")).toPath());
    }
}
