/*
 * Robolectric tests of TextViewerSubActivity. Each test opens a file, either by a tap in the
 * explorer or by building the viewer from an ACTION_VIEW intent. It then checks the generated
 * complete.html, the toasts, the dialogs, or what happens on a given open count. webView and
 * waitForPage are public because the other test classes reuse them. waitForPage relies on the page
 * file being written before the WebView is pointed at it. The review and interstitial tests count
 * opens across separate viewer instances built in one test, so their results depend on how many
 * viewers the test has created so far.
 */
package jp.ne.obnonia.txt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.ne.obnonia.tools.UtilEncode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTestBase {

    public static WebView webView(TextViewerSubActivity viewer) {
        // Walks from the content frame to its first child's first child; any change to the
        // viewer's layout nesting breaks this cast chain.
        ViewGroup content = (ViewGroup) viewer.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Waits for the page that the viewer builds and loads, and returns its text. */
    public static String waitForPage(TextViewerSubActivity viewer) throws Exception {
        WebView web = webView(viewer);
        // The last loaded URL stays null until the viewer calls loadUrl, so this waits for the
        // page build to finish.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        File page = new File(viewer.getFilesDir(), "complete.html");
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());
        return read(page);
    }

    /** Job 2: a tapped text file becomes complete.html, escaped and numbered, loaded in the viewer. */
    @Test
    public void tapTextFileShowsPage() throws Exception {
        // The first line holds <, & and quotes to check HTML escaping; ten lines make the numbers
        // two digits wide.
        StringBuilder text = new StringBuilder("x<y & \"z\"\n");
        for (int i = 2; i <= 10; i++) {
            text.append("line ").append(i).append('\n');
        }
        write(new File(sdcard, "a.txt"), text.toString());
        TextViewerActivity explorer = launch();

        tap(explorer, "a.txt", false);
        TextViewerSubActivity viewer = startNext(explorer, TextViewerSubActivity.class).get();
        String html = waitForPage(viewer);

        assertTrue(html, html.contains("<code>01:</code><tt>x&lt;y &amp; &quot;z&quot;</tt><br>"));
        assertTrue(html, html.contains("<code>10:</code><tt>line 10</tt><br>"));
        assertTrue(html, html.contains("HREF=\"text.css\""));
        assertTrue(new File(viewer.getFilesDir(), "text.css").exists());
        assertEquals("Text Viewer [a.txt]", viewer.getTitle().toString());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("Total number of lines : 10"));
    }

    /** The viewer as the explorer starts it for a file, up to its first page. */
    private ActivityController<TextViewerSubActivity> open(File file) throws Exception {
        // setup() runs the full start sequence (create, start, resume, visible), as a tap from the
        // explorer would.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(app, TextViewerSubActivity.class.getName())
                .setDataAndType(Uri.fromFile(file), "text/plain");
        ActivityController<TextViewerSubActivity> controller = Robolectric.buildActivity(TextViewerSubActivity.class, intent).setup();
        waitForPage(controller.get());
        return controller;
    }

    /** Runs the action and waits for the page that it rebuilds. */
    private String andWaitForNewPage(TextViewerSubActivity viewer, Runnable action) throws Exception {
        // Every rebuild ends with a toast, and the URL is already set from the previous page, so
        // waiting for one more toast keeps the old page from being returned.
        int toasts = ShadowToast.shownToastCount();
        action.run();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        return waitForPage(viewer);
    }

    /** Job 3: encoding, line numbers and wrap rebuild the page, and come back when the file is opened again. */
    @Test
    public void menuSettingsRebuildPageAndAreKeptPerFile() throws Exception {
        File file = new File(sdcard, "sjis.txt");
        // Shift_JIS bytes do not decode as the viewer's default, so the page changes only once the
        // encoding is picked.
        Files.write(file.toPath(), "日本語\nabc\n".getBytes("Shift_JIS"));
        ActivityController<TextViewerSubActivity> controller = open(file);
        TextViewerSubActivity viewer = controller.get();

        String html = andWaitForNewPage(viewer, () -> {
            shadowOf(viewer).clickMenuItem(R.id.menu_encode);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The list index comes from UtilEncode so the choice follows its encoding order; the
            // positive button applies it.
            shadowOf(dialog).clickOnItem(new UtilEncode(viewer).getIndex("Shift_JIS"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        // With two lines the width is one, so the number is "1:" without padding.
        assertTrue(html, html.contains("<code>1:</code><tt>日本語</tt>"));
        html = andWaitForNewPage(viewer, () -> shadowOf(viewer).clickMenuItem(R.id.menu_line_number));
        assertTrue(html, html.contains("<tt>日本語</tt>") && !html.contains("<code>"));
        html = andWaitForNewPage(viewer, () -> shadowOf(viewer).clickMenuItem(R.id.menu_line_flap));
        assertTrue(html, html.contains("HREF=\"text_flap.css\""));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Encoding : Shift_JIS\n\tLine number : Disabled\n\tLine wrap : Enable"));
        // The viewer is torn down and the file reopened; the three settings must come back for
        // this file.
        controller.pause().stop().destroy();

        html = waitForPage(open(file).get());
        assertTrue(html, html.contains("<tt>日本語</tt>") && !html.contains("<code>") && html.contains("text_flap.css"));
    }

    /** A file that can't be opened closes the viewer with a toast. */
    @Test
    public void missingFileClosesViewer() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(sdcard, "gone.txt")));
        // Only create runs: the missing file is expected to finish the viewer inside onCreate.
        TextViewerSubActivity viewer = Robolectric.buildActivity(TextViewerSubActivity.class, intent).create().get();
        assertTrue(viewer.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(viewer.getString(R.string.can_not_be_opened_file)));
    }

    /** Cancel on the progress dialog stops the page with a toast. */
    @Test
    public void cancelStopsLoading() throws Exception {
        // An executor that drops every task keeps the page from being built, so the progress
        // dialog is still up when Cancel is pressed.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // a large file: the page is not built before Cancel
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(write(new File(sdcard, "a.txt"), "a")));
        TextViewerSubActivity viewer = Robolectric.buildActivity(TextViewerSubActivity.class, intent).setup().get();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> viewer.getString(R.string.cancel_load_file).equals(ShadowToast.getTextOfLatestToast()));
        // A null URL proves nothing was loaded after the cancel.
        assertEquals(null, shadowOf(webView(viewer)).getLastLoadedUrl());
    }

    /** Job 11: the tenth file opened shows the review request once; its positive button opens the market page. */
    @Test
    public void tenthOpenAsksForReview() throws Exception {
        // the package scan has finished by the time onCreate asks for the market page (see the README)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File file = write(new File(sdcard, "a.txt"), "a");
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(file));
        // Nine opens using create only bring the count to nine, and none of them may show the
        // dialog.
        for (int i = 1; i < 10; i++) {
            TextViewerSubActivity viewer = Robolectric.buildActivity(TextViewerSubActivity.class, intent).create().get();
            assertEquals(null, viewer.getFragmentManager().findFragmentByTag("dialog"));
        }
        // The tenth open goes through setup so the dialog fragment is started and its dialog
        // shown.
        TextViewerSubActivity viewer = open(file).get();
        DialogFragment review = (DialogFragment) viewer.getFragmentManager().findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) review.getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the button's queued work run before the started intent is read.
        idle();
        assertEquals("market://details?id=jp.ne.obnonia.txt.viewer", shadowOf(viewer).getNextStartedActivity().getDataString());

        // The eleventh open must not ask again, so the request appears only on the tenth.
        TextViewerSubActivity eleventh = Robolectric.buildActivity(TextViewerSubActivity.class, intent).create().get();
        assertEquals(null, eleventh.getFragmentManager().findFragmentByTag("dialog"));
    }

    /** Job 12: the interstitial is loaded on one open in every five. */
    @Test
    public void interstitialLoadedOnceEveryFiveOpens() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(write(new File(sdcard, "a.txt"), "a")));
        // The private field is read by reflection because only its null-or-not state shows whether
        // an interstitial was made.
        java.lang.reflect.Field ad = TextViewerSubActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        StringBuilder loaded = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            // Each create counts as one open, appending 'x' when the field is set and '-'
            // otherwise.
            loaded.append(ad.get(Robolectric.buildActivity(TextViewerSubActivity.class, intent).create().get()) != null ? 'x' : '-');
        }
        // Expected on opens two and seven (i equals 1 and 6), five opens apart.
        assertEquals("-x----x----", loaded.toString());
    }
}
