package jp.ne.obnonia.txt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferenceAboutTest extends AppTestBase {

    /** Job 6: the Preferences menu opens the screen; each summary ends in its current value, and a change is used by the viewer. */
    @Test
    public void preferencesShowCurrentValues() throws Exception {
        write(new File(sdcard, "new.txt"), "fresh");
        TextViewerActivity explorer = launch();
        shadowOf(explorer).clickMenuItem(R.id.menu_preferences);
        TextPreferenceActivity prefs = startNext(explorer, TextPreferenceActivity.class).get();

        ListPreference lineNumber = (ListPreference) prefs.findPreference(prefs.getString(R.string.pref_line_number_key));
        assertTrue(lineNumber.getSummary().toString().endsWith("\n\nCurrent value : Enable"));
        ListPreference encode = (ListPreference) prefs.findPreference(prefs.getString(R.string.pref_encode_key));
        assertTrue(encode.getSummary().toString().endsWith("Current value : UTF-8"));

        lineNumber.setValue("Disabled");
        assertEquals(prefs.getString(R.string.pref_line_number_summary) + "\n\nCurrent value : Disabled", lineNumber.getSummary().toString());

        tap(explorer, "new.txt", false);
        String html = ViewerTest.waitForPage(startNext(explorer, TextViewerSubActivity.class).get());
        assertTrue(html, html.contains("<tt>fresh</tt>") && !html.contains("<code>"));
    }

    /** Job 8: About app shows the "Apache License 2.0" dialog with the licence page built from LICENSE-2.0.txt. */
    @Test
    public void aboutShowsLicencePage() throws Exception {
        TextViewerActivity explorer = launch();
        shadowOf(explorer).clickMenuItem(R.id.menu_about_app);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Apache License 2.0", shadowOf(dialog).getTitle());
        WebView web = (WebView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        File page = new File(explorer.getFilesDir(), "LICENSE-2.0.html");
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());
        String html = read(page);
        assertTrue(html, html.contains("<tt>Apache License</tt>"));
    }
}
