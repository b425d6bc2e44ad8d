/*
 * Drives the update flow of NumberLocatorActivity under Robolectric, with the test playing the
 * download manager's part. The first download is a settings list naming a file's type, version and
 * URL. Once the user confirms, a second download fetches that file, and the activity then either
 * replaces the lookup database or starts the package installer. Every helper shares the activity
 * and the download manager set up before each test. Each step runs the main looper so receivers
 * and dialog clicks have finished before anything is asserted.
 */
package zte.com.cn.numberlocator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Only the list's url attribute carries this address; updatesDatabase checks that the first
     * request, for the list itself, uses https.
     */
    private static final String DB_URL = "http://updates.example/location.db";
    private NumberLocatorActivity activity;
    private DownloadManager dm;

    @Before
    public void setUp() {
        // Mounted storage is needed for any request to be queued; needsSdCard removes it and sees
        // no request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(NumberLocatorActivity.class).setup().get();
        dm = activity.getSystemService(DownloadManager.class);
        // A phone starts the provider with the process; here the first lookup starts it.
        assertEquals("||error", NumberLocatorActivityTest.lookup(activity, "18600001234"));
    }

    /**
     * Broadcast receivers, dialog clicks and posted work only run when the main looper is drained,
     * so every step that hands control to the activity ends here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the most recent AlertDialog, so it must follow a step that showed one.
     */
    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle();
    }

    /**
     * Fires options menu item 100 and confirms the dialog that follows, which queues the download
     * of the settings list.
     */
    private void selectUpdate() {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(100, 0);
        pressOk();
    }

    /**
     * Picks the highest id in the download table, taking the newest request to have the largest
     * id; with no rows the id stays 0.
     */
    private ShadowDownloadManager.ShadowRequest latestRequest() {
        long id = 0;
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
                id = Math.max(id, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        // The shadow is what exposes the request's id, chosen destination and settable status.
        return Shadow.extract(shadowOf(dm).getRequest(id));
    }

    /** Does the download manager's part for the latest request: the file (none for null), its status, the news. */
    private void complete(int status, byte[] content) throws IOException {
        ShadowDownloadManager.ShadowRequest request = latestRequest();
        long id = request.getId();
        // The bytes go where the activity told the download manager to save; passing null leaves
        // no file, which is how reportsFailedDatabaseReplacement makes the replacement fail.
        if (content != null) {
            try (FileOutputStream out = new FileOutputStream(request.getDestination().getPath())) {
                out.write(content);
            }
        }
        // The status must be set before the broadcast, because the activity's receiver reads it
        // when the completion arrives.
        request.setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    private static byte[] list(String type, Object version, String url, String file) {
        return ("<settings><file type=\"" + type + "\" version=\"" + version + "\" url=\"" + url
                + "\">" + file + "</file></settings>").getBytes();
    }

    @Test
    public void updatesDatabase() throws IOException {
        selectUpdate();
        assertEquals("https", latestRequest().getUri().getScheme());
        complete(DownloadManager.STATUS_SUCCESSFUL, list("db", 2, DB_URL, "location.db"));
        assertEquals(activity.getString(R.string.update_db_reconfirm), latestMessage());
        pressOk();
        assertEquals(activity.getString(R.string.downloading_what, "location.db"),
                ShadowToast.getTextOfLatestToast());

        // The replacement is a real SQLite file with the three tables the provider reads. The
        // number 18600001234 reduces to the seven-digit prefix 1860000, which falls in the range
        // 1860000–1860999 and points to city 1. City 1 is Chengdu with zone 28, shown as "028",
        // whereas before the update the lookup showed only the error line.
        File file = new File(activity.getCacheDir(), "new.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table location(uuid_begin integer, uuid_end integer, city integer)");
        db.execSQL("create table city_zone(uuid integer, city text, zone integer)");
        db.execSQL("create table international(uuid integer, zone text)");
        db.execSQL("insert into location values (?, ?, ?)", new Object[] {1860000, 1860999, 1});
        db.execSQL("insert into city_zone values (?, ?, ?)", new Object[] {1, "Chengdu", 28});
        db.close();
        complete(DownloadManager.STATUS_SUCCESSFUL, Files.readAllBytes(file.toPath()));
        assertEquals(activity.getString(R.string.update_success), latestMessage());
        assertEquals("Chengdu|028|", NumberLocatorActivityTest.lookup(activity, "18600001234"));
    }

    @Test
    public void reportsFailedDatabaseReplacement() throws IOException {
        selectUpdate();
        complete(DownloadManager.STATUS_SUCCESSFUL, list("db", 2, DB_URL, "location.db"));
        pressOk();
        complete(DownloadManager.STATUS_SUCCESSFUL, null);
        assertEquals(activity.getString(R.string.update_failed), latestMessage());
    }

    @Test
    public void sameVersionHasNothingToUpdate() throws IOException {
        selectUpdate();
        complete(DownloadManager.STATUS_SUCCESSFUL, list("db", 1, DB_URL, "location.db"));
        assertEquals(activity.getString(R.string.nothing_to_be_updated), latestMessage());
    }

    @Test
    public void emptyVersionHasNothingToUpdate() throws IOException {
        selectUpdate();
        complete(DownloadManager.STATUS_SUCCESSFUL, list("db", "", DB_URL, "location.db"));
        assertEquals(activity.getString(R.string.nothing_to_be_updated), latestMessage());
    }

    @Test
    public void installsNewerApp() throws IOException {
        selectUpdate();
        complete(DownloadManager.STATUS_SUCCESSFUL,
                list("apk", 2, "http://updates.example/app.apk", "apps/app.apk"));
        assertEquals(activity.getString(R.string.update_apk_reconfirm), latestMessage());
        pressOk();
        // One byte is enough, since only the intent is checked, not the package.
        complete(DownloadManager.STATUS_SUCCESSFUL, new byte[] {1});
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory("numberlocator"),
                "app.apk").getPath(), install.getData().getPath());
    }

    @Test
    public void reportsFailedDownload() throws IOException {
        selectUpdate();
        complete(DownloadManager.STATUS_FAILED, null);
        assertEquals(activity.getString(R.string.download_failed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void needsSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        selectUpdate();
        assertEquals(activity.getString(R.string.download_no_sdcard_dlg_msg), latestMessage());
        assertEquals(0, shadowOf(dm).getRequestCount());
    }
}
