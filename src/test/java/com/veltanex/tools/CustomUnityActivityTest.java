/*
 * Robolectric tests for CustomUnityActivity that drive it through real intent resolution and read
 * back what it reports to the game. Each start goes through launch, which first checks that the
 * app's manifest routes the intent to the activity, then runs it through setup. The Media provider
 * is registered under MediaStore's authority before each test, so media queries from the activity
 * and from PathHelper are answered from the static rows map that each test fills. Messages the
 * activity sends are collected from Android's log under the tag "UnityPlayer" by sent(), in the
 * order they were written.
 */
package com.veltanex.tools;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Component of the activity under test, used both to check what the manifest resolves and to
     * address intents explicitly.
     */
    private final ComponentName self = new ComponentName(app, CustomUnityActivity.class);

    /** Answers queries for the _data column as MediaStore would, from the rows a test puts in. */
    public static class Media extends ContentProvider {
        /**
         * Static so a test can fill it before the provider is queried. Keys are the queried uri as
         * a string, or the uri plus "/" plus the first selection argument when arguments are
         * given. For example, a query of the video table with arguments {"5"} reads the key
         * EXTERNAL_CONTENT_URI + "/5".
         */
        static final Map<String, String> rows = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so getColumnIndex finds the requested
            // column at index 0. An unknown key leaves the cursor empty, which makes PathHelper's
            // moveToFirst fail and return null.
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = rows.get(args == null ? uri.toString() : uri + "/" + args[0]);
            if (path != null)
                cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * Returning true lets Robolectric treat the provider as started; the other operations are
         * never exercised here.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void registerMedia() {
        // The map is static and outlives a test, so it is emptied before each one.
        Media.rows.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Starts the activity that the app's manifest resolves the intent to, as Android would. */
    private ActivityController<CustomUnityActivity> launch(Intent intent) {
        // If nothing matches, resolveActivity returns null and the test fails with a
        // NullPointerException here rather than a plain assertion.
        assertEquals(self.getClassName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup() carries the activity through create, start and resume, so share handling has
        // already run when the caller reads it.
        return Robolectric.buildActivity(CustomUnityActivity.class, intent).setup();
    }

    private CustomUnityActivity start(Intent intent) {
        return launch(intent).get();
    }

    private CustomUnityActivity start() {
        return start(app.getPackageManager().getLaunchIntentForPackage("com.velrerel.lite"));
    }

    private static Intent share(String type, Uri stream) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
    }

    /** What reached the game's _DeepLinkReceiver, as "method message". */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        // Each entry is "gameObject method message", so dropping the receiver name leaves "method
        // message"; an empty message keeps its trailing space.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            messages.add(item.msg.replaceFirst("^_DeepLinkReceiver ", ""));
        return messages;
    }

    @Test
    public void startsFromTheLauncherWithNoShare() {
        assertEquals("", start().getShareArgument());
    }

    @Test
    public void receivesSharedText() {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain");
        assertEquals("hello", start(new Intent(text).putExtra(Intent.EXTRA_TEXT, "hello")).getShareArgument());
        // A text share with no EXTRA_TEXT yields an empty argument, not null.
        assertEquals("", start(text).getShareArgument());
    }

    @Test
    public void receivesSharedImage() {
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3");
        Media.rows.put(image.toString(), "/sdcard/Pictures/cat.png");
        assertEquals("/sdcard/Pictures/cat.png", start(share("image/png", image)).getShareArgument());
        // A share whose EXTRA_STREAM is absent yields an empty argument.
        assertEquals("", start(new Intent(Intent.ACTION_SEND).setType("image/png")).getShareArgument());
    }

    @Test
    public void receivesSharedVideo() {
        Uri video = Uri.parse("file:///sdcard/Movies/clip.mp4");
        // A file uri needs no provider; its path is returned as it stands.
        assertEquals("/sdcard/Movies/clip.mp4", start(share("video/mp4", video)).getShareArgument());
        assertEquals("", start(new Intent(Intent.ACTION_SEND).setType("video/mp4")).getShareArgument());
        // With an explicit component the intent reaches the activity by name; an audio type still
        // yields an empty argument although the stream is a readable file uri.
        assertEquals("", start(share("audio/mp3", video).setComponent(self)).getShareArgument());
    }

    @Test
    public void newIntentRereadsTheShareAndSendsItsData() throws Exception {
        // singleTask makes a later intent reach the running instance through onNewIntent instead
        // of a new activity.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(self, 0).launchMode);
        ActivityController<CustomUnityActivity> controller = launch(new Intent().setComponent(self));
        // newIntent delivers to the same instance; the base class makes the new intent current, so
        // getShareArgument rereads it.
        controller.newIntent(new Intent(Intent.ACTION_SEND)
                .setDataAndType(Uri.parse("app://open/1"), "text/plain").putExtra(Intent.EXTRA_TEXT, "again"));
        assertEquals("again", controller.get().getShareArgument());
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals("", controller.get().getShareArgument());
        // The first send carries the intent's data uri; the ACTION_VIEW intent has no data, so its
        // message is empty.
        assertEquals(List.of("OnNewIntent app://open/1", "OnNewIntent "), sent());
    }

    private static void press(Activity activity, int key) {
        // Both halves must return true, meaning the activity consumed the key.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
    }

    @Test
    public void volumeKeysStepMusicWithinItsRange() {
        CustomUnityActivity activity = start();
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(STREAM_MUSIC);
        // Starting one step below the top, two presses must land on max, not above it.
        audio.setStreamVolume(STREAM_MUSIC, max - 1, 0);
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(max, audio.getStreamVolume(STREAM_MUSIC));
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(max - 1, audio.getStreamVolume(STREAM_MUSIC));
        // At zero a further press down must leave the volume at zero.
        audio.setStreamVolume(STREAM_MUSIC, 0, 0);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void permissionResultsAreReported() {
        CustomUnityActivity activity = start();
        String[] two = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        // Grant code 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(0, two, new int[]{0, 0});
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        activity.onRequestPermissionsResult(0, two, new int[]{0, -1});
        // Four calls give three messages: empty arrays count as ok, one denial makes fail, and
        // request code 1 sends nothing.
        activity.onRequestPermissionsResult(1, two, new int[]{0, 0});
        assertEquals(List.of("OnPermissionDone ok", "OnPermissionDone ok", "OnPermissionDone fail"), sent());
    }

    @Test
    public void openFileStartsAChooserWhereAnAppTakesIt() throws Exception {
        CustomUnityActivity activity = start();
        activity.openFile("Pick a video");
        // With no app able to take the document request, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ComponentName picker = new ComponentName("com.example.files", "com.example.files.Picker");
        // The picker's filter matches the activity's ACTION_OPEN_DOCUMENT request with its default
        // and openable categories.
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT, "application/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        activity.openFile("Pick a video");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(666, started.requestCode);
        assertEquals("Pick a video", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent open = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/*", open.getType());
        assertArrayEquals(new String[]{"video/mp4"}, open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void pickedFileIsSentAsItsPath() {
        Media.rows.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/5", "/sdcard/Movies/trip.mp4");
        start().onActivityResult(666, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/video%3A5")));
        assertEquals(List.of("OnOpenFile /sdcard/Movies/trip.mp4"), sent());
    }

    @Test
    public void pickThatResolvesToNothingSendsErrorAndCancelledSendsNothing() {
        CustomUnityActivity activity = start();
        activity.onActivityResult(666, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(666, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(666, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "9")));
        // The cancelled result sends nothing, and the two RESULT_OK calls together produce only
        // this one message.
        assertEquals(List.of("OnOpenFile error"), sent());
    }

    @Test
    public void getPathReadsStorageAndMediaDocuments() {
        Media.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7", "/sdcard/DCIM/a.jpg");
        String documents = "content://com.android.%s.documents/document/%s";
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/a.mp4",
                PathHelper.getPath(app, Uri.parse(String.format(documents, "externalstorage", "primary%3AMovies%2Fa.mp4"))));
        assertEquals("/sdcard/DCIM/a.jpg", PathHelper.getPath(app, Uri.parse(String.format(documents, "providers.media", "image%3A7"))));
        // Only image and video ids have a table, so an audio id returns null without a query.
        assertNull(PathHelper.getPath(app, Uri.parse(String.format(documents, "providers.media", "audio%3A7"))));
        // Schemes other than file and content return null.
        assertNull(PathHelper.getPath(app, Uri.parse("https://example.com/a.mp4")));
    }
}
