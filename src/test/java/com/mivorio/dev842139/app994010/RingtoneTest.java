/*
 * Robolectric tests for setting the device's ringtone, notification and alarm sounds from the
 * Audio551664 screen and from SetRingtoneService. setUp puts an in-memory media store in place of
 * Robolectric's, mounts storage, grants the storage and write-settings permissions, and collects
 * local RINGTONE_SET and ERROR broadcasts. The screen tests pick a context-menu item whose group
 * is the sound type (1 ringtone, 2 notification, 3 alarm) and whose id is a track index, then run
 * any service the screen started on the test thread. The service tests build the service intent
 * directly and check the copied file, its media store row, the system default URI and the last
 * broadcast.
 */
package com.mivorio.dev842139.app994010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The device's media store as this app (legacy storage, targetSdk 28) sees it, in place of
     * Robolectric's, which takes scoped-storage inserts only.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Deleted rows are set to null rather than removed, so each row keeps its position and the
         * id that insert returned for it still maps to index id - 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Like the device's, it keeps one row per file.
            for (ContentValues row : rows) {
                // A row whose DATA path equals that of a live row is refused with a null URI and
                // nothing is added.
                if (row != null && values.getAsString(MediaStore.MediaColumns.DATA).equals(row.getAsString(MediaStore.MediaColumns.DATA))) return null;
            }
            rows.add(values);
            // The id is the list size after the add, so the first row gets id 1 at index 0, and a
            // third insert returns an id of 3 for rows.get(2).
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only args[0] is matched against each live row's DATA path and the selection text is
            // ignored, so every row for that file is cleared and counted.
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.set(i, null);
                    count++;
                }
            }
            return count;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private Audio551664 activity;
    private MediaStoreStandIn media;
    /**
     * Filled by the receiver registered in setUp, in delivery order; tests read the last entry to
     * see how the most recent run ended.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered under MediaStore.AUTHORITY so the app's resolver calls reach this instance,
        // and the tests read its rows directly.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWriteSettings(true);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The two audio services are created and handed to TestHost before the screen is built.
        TestHost.bindServices(app, Robolectric.buildService(AudioService.class).create().get(),
                Robolectric.buildService(AudioCacheService.class).create().get());
        activity = Robolectric.buildActivity(Audio551664.class).setup().get();
        // Runs work the screen posted while starting, then forgets the services it started, so
        // getNextStartedService later returns only what a test's menu choice started.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The WRITE_SETTINGS app op is set for this app's uid and package; MODE_ERRORED makes the
        // screen ask for the grant through a dialog first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The index of the first of the screen's tracks of the given type. */
    private int track(String type) {
        // The types come from the same resource array the screen uses, and the assertion makes a
        // missing type fail with the list in its message instead of returning -1.
        List<String> types = Arrays.asList(app.getResources().getStringArray(R.array.Audio551664_track_types));
        assertTrue(type + " track in " + types, types.contains(type));
        return types.indexOf(type);
    }

    private void choose(int group, int index) {
        // The item id is the track index and the overridden group id carries the sound type.
        activity.onContextItemSelected(new RoboMenuItem(index) {
            @Override
            public int getGroupId() {
                return group;
            }
        });
    }

    /** Runs the SetRingtoneService that the screen started, or returns null when none was. */
    private Intent runStartedService() {
        // Only the next started service is taken, and it must be SetRingtoneService.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            runService(intent);
        }
        return intent;
    }

    private void runService(Intent intent) {
        // onHandleIntent runs on the calling thread, so the copy and settings change are done when
        // it returns; idling the main looper then delivers the local broadcasts it sent.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media store row of the type's default sound. */
    private ContentValues defaultSound(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(sound));
        return media.rows.get((int) ContentUris.parseId(sound) - 1);
    }

    private static byte[] read(InputStream in) throws Exception {
        // The stream is closed in the finally block even when a read throws.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Test
    public void contextMenuSetsEachTypeFromTheAssetTrack() throws Exception {
        int index = track("asset");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The ringtone twice: the second copy replaces the first one's media store row.
        for (int group : new int[] {1, 2, 3, 1}) {
            choose(group, index);
            Intent intent = runStartedService();
            assertEquals(types[group - 1], intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
            AudioItem item = intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM);
            String folder = intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER);
            // A null or empty folder opens item.uri as the asset path; otherwise the two are
            // joined, so folder "a" with uri "b.mp3" opens "a/b.mp3".
            byte[] asset = read(app.getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri));

            // Each pass checks that the copy sits in the public folder for its type, holds the
            // asset's bytes, carries that type's flag and the track's title, and that the run
            // ended with RINGTONE_SET.
            ContentValues values = defaultSound(types[group - 1]);
            File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(dirs[group - 1]), copy.getParentFile());
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            assertTrue(values.getAsBoolean(flags[group - 1]));
            assertEquals(item.title, values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(broadcasts.size() - 1).getAction());
        }
    }

    @Test
    public void writeSettingsStepContinuesWhenGrantedAndStopsWhenRefused() {
        int index = track("asset");
        // With the op refused, choosing the notification sound shows the request dialog instead of
        // starting the service.
        setCanWriteSettings(false);
        choose(2, index);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog opens the system write-settings screen for a result with request
        // code 50.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Coming back without the grant changes nothing.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result with the op still refused starts no service and leaves the
        // notification default unset.
        assertNull(runStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        choose(2, index);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings = shadowOf(activity).getNextStartedActivityForResult();
        // The op is granted before the result comes back, so the screen's recheck sees it allowed
        // and starts the service.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        runStartedService();
        assertTrue(defaultSound(RingtoneManager.TYPE_NOTIFICATION).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    /** Answers the screen's storage permission request as the system's permission dialog does. */
    private void answerPermissionRequest(int requestCode, int result) {
        // The request code must be the one the screen used, here the alarm group 3, and only the
        // storage permission may be asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The names and results go under the extra keys the system's permission screen uses, and
        // the result is delivered against the activity the request started, so the screen's
        // permission callback receives them.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void storagePermissionContinuesWhenGrantedAndStopsWhenDenied() {
        int index = track("asset");
        // Denying the permission first makes the alarm choice ask for it instead of starting the
        // service.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(3, index);
        // A denied answer starts no service and leaves the alarm default unset.
        answerPermissionRequest(3, PackageManager.PERMISSION_DENIED);
        assertNull(runStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        choose(3, index);
        // The same choice answered with a grant goes on to set the alarm sound.
        answerPermissionRequest(3, PackageManager.PERMISSION_GRANTED);
        runStartedService();
        assertTrue(defaultSound(RingtoneManager.TYPE_ALARM).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void screenRefusesLiveStreamsMissingStorageAndRingtonesWithoutTelephony() {
        // A live stream is refused with a toast naming the notification sound, and no service
        // starts.
        choose(2, track("stream"));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Unmounted storage refuses the alarm choice with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, track("asset"));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage back, a phone type of none refuses only the ringtone choice here; the
        // ringtone default stays unset.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, track("asset"));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Builds the intent the screen would send, with a FILE item titled "Tone", an empty folder and
     * the sound type, so the service runs without the screen.
     */
    private static Intent serviceIntent(String uri, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Tone", null, AudioItem.Type.FILE));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        return intent;
    }

    @Test
    public void remoteTrackIsDownloadedAndUnreadableOneEndsInError() throws Exception {
        byte[] body = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free port on loopback; the chosen port is read back when
        // building the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // Only /tone.mp3 is served, with status 200 and its exact length; other paths get the
            // server's 404.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            runService(serviceIntent(base + "/tone.mp3", RingtoneManager.TYPE_NOTIFICATION));
            ContentValues values = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
            assertArrayEquals(body, Files.readAllBytes(new File(values.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
            // The row's MIME type is expected to be audio/mpeg for the .mp3 download.
            assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // Kept so the failed download below can be shown to leave the default untouched.
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);

            runService(serviceIntent(base + "/missing.mp3", RingtoneManager.TYPE_NOTIFICATION));
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(SetRingtoneService.ERROR, error.getAction());
            // The error broadcast's message must mention the 404 status.
            assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));
            assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void cachedTrackIsCopiedFromTheDownloadCache() throws Exception {
        // No server is started for this URL, so the expected bytes can come only from the cached
        // file.
        String uri = "http://127.0.0.1:9/cached.mp3";
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setItemPath(uri, "cached-file");
        cache.setItemDownloaded(uri, true);
        // The file path is whatever the cache map gives for the URI, and its folder is made before
        // writing.
        File cached = new File(cache.getItemPath(uri));
        cached.getParentFile().mkdirs();
        byte[] body = {9, 8, 7};
        try (OutputStream out = new FileOutputStream(cached)) {
            out.write(body);
        }
        // The map is registered under this name for the service's run and cleared in finally so
        // later tests don't see it.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            runService(serviceIntent(uri, RingtoneManager.TYPE_ALARM));
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
        // The run must end with RINGTONE_SET, and the alarm copy must hold the cached bytes.
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(broadcasts.size() - 1).getAction());
        assertArrayEquals(body, Files.readAllBytes(new File(defaultSound(RingtoneManager.TYPE_ALARM).getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }
}
