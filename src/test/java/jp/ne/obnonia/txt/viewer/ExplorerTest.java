/*
 * Robolectric tests that start the explorer with the AppTestBase helpers, as the launcher or
 * another app would. Each test first creates files on the emulated external storage, then taps
 * rows, presses Back or clicks menu items. It waits for a new listing, a toast or a started
 * activity, because listings and unzipping run off the main thread. The assertions read the path
 * label, the row names, toasts, dialogs, logs and the intents the explorer started.
 */
package jp.ne.obnonia.txt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.ne.obnonia.tools.AdmobLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest extends AppTestBase {

    /**
     * Calls onKeyDown directly with a Back key-down event, the way the hardware key reaches the
     * activity.
     */
    private void back(TextViewerActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Job 1: folders first, then files, with their icons; a folder is entered and Back goes up. */
    @Test
    public void startListsSdCardAndBrowses() throws Exception {
        write(new File(sdcard, "b.txt"), "b");
        write(new File(sdcard, "a.csv"), "a,b");
        new File(sdcard, "zdir").mkdirs();
        new File(sdcard, "empty").mkdirs();

        TextViewerActivity activity = launch();

        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(sdcard.getPath(), pathLabel(activity));
        // Folders come first and then files, each group in name order.
        assertEquals(Arrays.asList("empty", "zdir", "a.csv", "b.txt"), rows(activity));
        View row = listView(activity).getAdapter().getView(3, null, listView(activity));
        // Row 3 is the one-byte b.txt, so its size prints as 1B with no decimal. Its time follows
        // the yyyy/MM/dd HH:mm pattern.
        assertEquals("1B", text(row, R.id.fileSize));
        assertTrue(text(row, R.id.fileTime).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals(R.drawable.ic_text_file_48,
                shadowOf(((android.widget.ImageView) row.findViewById(R.id.iconImage)).getDrawable()).getCreatedFromResId());

        andWaitForNewList(activity, () -> tap(activity, "empty", false));
        assertEquals(new File(sdcard, "empty").getPath(), pathLabel(activity));
        // An empty folder shows one row holding the "file does not exist" text instead of file
        // names.
        assertEquals(Arrays.asList(activity.getString(R.string.file_does_not_exist)), rows(activity));

        andWaitForNewList(activity, () -> back(activity));
        assertEquals(sdcard.getPath(), pathLabel(activity));

        // A folder listed while the explorer is paused is shown when it resumes.
        tapWhilePaused(activity, "zdir");
        assertEquals(new File(sdcard, "zdir").getPath(), pathLabel(activity));
    }

    /** A file type with no viewer only shows the "not supported" toast. */
    @Test
    public void unsupportedTypeShowsToast() throws Exception {
        write(new File(sdcard, "x.bin"), "?");
        TextViewerActivity activity = launch();
        tap(activity, "x.bin", false);
        assertEquals(activity.getString(R.string.not_support_file), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Job 4: a zip made with folder entries lists its folders, opens a text file inside, and Back climbs out. */
    @Test
    public void zipArchiveIsListedAndOpened() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sdcard, "a.zip")))) {
            for (String name : new String[] { "docs/", "docs/in.txt", "top.txt" }) {
                zip.putNextEntry(new ZipEntry(name));
                // docs/ is written as a folder entry with no bytes, so the archive lists a real
                // docs folder.
                zip.write(name.endsWith("/") ? new byte[0] : ("text of " + name).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        TextViewerActivity activity = launch();

        andWaitForNewList(activity, () -> tap(activity, "a.zip", false));
        // Inside an archive, the path label is rooted at the archive's name rather than the
        // storage path.
        assertEquals("/a.zip", pathLabel(activity));
        assertEquals(Arrays.asList("docs", "top.txt"), rows(activity));
        andWaitForNewList(activity, () -> tap(activity, "docs", false));
        assertEquals(Arrays.asList("in.txt"), rows(activity));

        tap(activity, "in.txt", false);
        TextViewerSubActivity viewer = startNext(activity, TextViewerSubActivity.class).get();
        // The viewer is asked for the inner file through a path that treats the archive as a
        // folder.
        assertEquals(new File(sdcard, "a.zip/docs/in.txt").getPath(), viewer.getIntent().getData().getPath());
        assertTrue(ViewerTest.waitForPage(viewer).contains("<tt>text of docs/in.txt</tt>"));

        andWaitForNewList(activity, () -> back(activity));
        assertEquals("/a.zip", pathLabel(activity));
        andWaitForNewList(activity, () -> back(activity));
        assertEquals(sdcard.getPath(), pathLabel(activity));

        // An unzip that ends while the explorer is paused is listed when it resumes.
        tapWhilePaused(activity, "a.zip");
        assertEquals("/a.zip", pathLabel(activity));
    }

    /** Taps a row and pauses the explorer until the tap's task has ended, then resumes it. */
    private void tapWhilePaused(TextViewerActivity activity, String name) {
        // Only logs written after this count are searched, so older pause messages cannot satisfy
        // the wait.
        int logs = ShadowLog.getLogsForTag("BaseExplorerActivity").size();
        tap(activity, name, false);
        new Instrumentation().callActivityOnPause(activity);
        // Waits until the explorer logs that the tap's task ended while it was paused. Resuming
        // must then show that result, and no progress dialog may stay open.
        waitUntil(() -> ShadowLog.getLogsForTag("BaseExplorerActivity").stream().skip(logs).anyMatch(l -> l.msg.contains("in Pausing")));
        new Instrumentation().callActivityOnResume(activity);
        waitForList(activity);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** A file that is not a zip archive can't be opened as one. */
    @Test
    public void brokenZipShowsToast() throws Exception {
        write(new File(sdcard, "bad.zip"), "not a zip");
        TextViewerActivity activity = launch();
        tap(activity, "bad.zip", false);
        // Opening fails off the main thread, so the toast is waited for. The listing must stay at
        // the storage root.
        waitUntil(() -> activity.getString(R.string.can_not_be_opened_file).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sdcard.getPath(), pathLabel(activity));
    }

    /** Job 5: a long press on a CSV file offers the CSV viewer's download; Yes opens its market page. */
    @Test
    public void longPressOffersViewerDownload() throws Exception {
        write(new File(sdcard, "a.csv"), "a,b");
        TextViewerActivity activity = launch();

        tap(activity, "a.csv", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.download_dlg_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Yes click is handled on the main looper, so it is idled before the started intent is
        // read.
        idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market page is that of the CSV viewer package.
        assertEquals("market://details?id=jp.ne.obnonia.csv.viewer", market.getDataString());
    }

    /** Job 7: the first start's button sets the folder as my root, and Back stops there. */
    @Test
    public void myRootButtonSetsStopForBack() throws Exception {
        new File(sdcard, "sub").mkdirs();
        TextViewerActivity activity = launch();
        Button button = (Button) activity.findViewById(R.id.btnMyrootSet);
        assertEquals(View.VISIBLE, button.getVisibility());
        andWaitForNewList(activity, () -> tap(activity, "sub", false));

        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(new File(sdcard, "sub").getPath()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the button is hidden.
        assertEquals(View.GONE, button.getVisibility());

        back(activity);
        // Back at the chosen root finishes the app instead of going up a folder.
        assertTrue(activity.isFinishing());
        TextViewerActivity again = launch();
        // A fresh launch keeps the button hidden, and the menu now offers to remove the root, so
        // the setting was stored.
        assertEquals(View.GONE, again.findViewById(R.id.btnMyrootSet).getVisibility());
        shadowOf(again).clickMenuItem(R.id.menu_myroot);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(again.getString(R.string.dlg_msg_myroot_remove)));
    }

    /** Job 9: the Finish menu item closes the app. */
    @Test
    public void finishMenuCloses() {
        TextViewerActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_finish);
        assertTrue(activity.isFinishing());
    }

    private TextViewerActivity view(Uri uri, String type) {
        // The permission is granted first, so no prompt appears before the view request is
        // handled.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        return Robolectric.buildActivity(TextViewerActivity.class, intent).setup().get();
    }

    /** Job 10: another app's file:// or content:// view request starts the viewer, and the explorer finishes. */
    @Test
    public void viewRequestFromAnotherAppStartsViewer() throws Exception {
        File file = write(new File(sdcard, "a.txt"), "from a file");
        TextViewerActivity activity = view(Uri.fromFile(file), "text/plain");
        assertTrue(activity.isFinishing());
        assertTrue(ViewerTest.waitForPage(startNext(activity, TextViewerSubActivity.class).get()).contains("<tt>from a file</tt>"));

        Uri content = Uri.parse("content://other.app/docs/1");
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("a,b".getBytes()));
        activity = view(content, "text/csv");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(new File(app.getFilesDir(), "content.csv").getPath(), next.getData().getPath());
        assertEquals("a,b", read(new File(app.getFilesDir(), "content.csv")));

        activity = view(Uri.parse("content://other.app/img/1"), "image/png");
        // An image type has no viewer here, so only the toast appears and nothing is started.
        assertEquals(activity.getString(R.string.not_support_file), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Job 12: the explorer shows the ad banner under its list, but not in view mode. */
    @Test
    public void bannerUnderListOutsideViewMode() throws Exception {
        LinearLayout layout = (LinearLayout) launch().findViewById(R.id.mainLayout);
        View last = layout.getChildAt(layout.getChildCount() - 1);
        // The banner is the last child of the main layout and holds an AdView.
        assertTrue(last instanceof AdmobLayout && ((AdmobLayout) last).getChildAt(0) instanceof AdView);

        layout = (LinearLayout) view(Uri.fromFile(write(new File(sdcard, "a.txt"), "a")), "text/plain").findViewById(R.id.mainLayout);
        assertFalse(layout.getChildAt(layout.getChildCount() - 1) instanceof AdmobLayout);
    }

    /** Job 13: screens are reported through MeasurementGAManager. */
    @Test
    public void screensAreReported() {
        launch();
        // A launch logs the screen name under the MeasurementGAManager tag.
        assertTrue(ShadowLog.getLogsForTag("MeasurementGAManager").stream().anyMatch(l -> l.msg.equals("screen: TextViewerActivity")));
    }
}
