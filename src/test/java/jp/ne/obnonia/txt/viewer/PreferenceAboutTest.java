/*
 * Robolectric tests of the preference screen and the About dialog. Each test launches the
 * explorer, picks an options-menu item, and checks the activity or dialog that the item brings up.
 * The first test also changes a value through the Preference API. It then taps a file to show that
 * the viewer honours the new setting. A nested activity builds a list inside a category in code,
 * so the same summary format can be checked there.
 */
package jp.ne.obnonia.txt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import jp.ne.obnonia.tools.BasePreferenceActivity;
import jp.ne.obnonia.tools.IfsPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferenceAboutTest extends AppTestBase {

    /** Job 6: the Preferences menu opens the screen; each summary ends in its current value, and a change is used by the viewer. */
    @Test
    public void preferencesShowCurrentValues() throws Exception {
        // The file is written before launch so the explorer's first listing already contains it
        // and the later tap can find the row.
        write(new File(sdcard, "new.txt"), "fresh");
        TextViewerActivity explorer = launch();
        shadowOf(explorer).clickMenuItem(R.id.menu_preferences);
        // The menu item starts TextPreferenceActivity by intent, and startNext hands back that
        // activity so its preferences can be looked up by the key strings from resources.
        TextPreferenceActivity prefs = startNext(explorer, TextPreferenceActivity.class).get();

        ListPreference lineNumber = (ListPreference) prefs.findPreference(prefs.getString(R.string.pref_line_number_key));
        // On a fresh install line numbers are expected to read Enable and the encoding UTF-8, each
        // appended after a blank line to the preference's own description.
        assertTrue(lineNumber.getSummary().toString().endsWith("\n\nCurrent value : Enable"));
        ListPreference encode = (ListPreference) prefs.findPreference(prefs.getString(R.string.pref_encode_key));
        assertTrue(encode.getSummary().toString().endsWith("Current value : UTF-8"));

        // setValue stores the new value, and the summary must follow at once; the exact comparison
        // pins the whole format: description, two newlines, then "Current value : " and the shown
        // entry.
        lineNumber.setValue("Disabled");
        assertEquals(prefs.getString(R.string.pref_line_number_summary) + "\n\nCurrent value : Disabled", lineNumber.getSummary().toString());

        // With line numbers now disabled, the viewer's page keeps each line in tt but has no code
        // element for a number.
        tap(explorer, "new.txt", false);
        String html = ViewerTest.waitForPage(startNext(explorer, TextViewerSubActivity.class).get());
        assertTrue(html, html.contains("<tt>fresh</tt>") && !html.contains("<code>"));

        // A list inside a category (as a sibling app's screen has it) shows its own summary too.
        ListPreference size = (ListPreference) Robolectric.buildActivity(CategoryPreferenceActivity.class).setup().get().findPreference("size");
        // The summary shows the entry "Large" rather than the stored value "L", so the current
        // value is taken from the entries list.
        assertEquals("Text size\n\nCurrent value : Large", size.getSummary().toString());
    }

    /**
     * Minimal screen used only by the category check: it passes itself to the base class's
     * onCreate and builds its screen in code, with listener hooks that do nothing.
     */
    public static class CategoryPreferenceActivity extends BasePreferenceActivity implements IfsPreferenceActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState, this);
        }

        @Override
        public void setPreferencesFromResource() {
            // The category joins the screen before it receives the list, so it already belongs to
            // the preference manager when the list is attached to it.
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
            PreferenceCategory category = new PreferenceCategory(this);
            getPreferenceScreen().addPreference(category);
            ListPreference size = new ListPreference(this);
            size.setKey("size");
            size.setSummary("Text size");
            size.setEntries(new String[] { "Large" });
            size.setEntryValues(new String[] { "L" });
            // Value "L" matches entry value index 0, whose entry is "Large", which is what the
            // assertion above expects.
            size.setValue("L");
            category.addPreference(size);
        }

        @Override
        public void registerOnSharedPreferenceChangeListener() {
        }

        @Override
        public void unregisterOnSharedPreferenceChangeListener() {
        }
    }

    /** Job 8: About app shows the "Apache License 2.0" dialog with the licence page built from LICENSE-2.0.txt. */
    @Test
    public void aboutShowsLicencePage() throws Exception {
        TextViewerActivity explorer = launch();
        shadowOf(explorer).clickMenuItem(R.id.menu_about_app);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Apache License 2.0", shadowOf(dialog).getTitle());
        // The dialog's custom view is a container, and the WebView is its first child.
        WebView web = (WebView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        File page = new File(explorer.getFilesDir(), "LICENSE-2.0.html");
        // The licence page is written to the app's files directory and loaded by file URL; reading
        // that same file checks that the licence text was turned into tt lines.
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());
        String html = read(page);
        assertTrue(html, html.contains("<tt>Apache License</tt>"));
    }
}
