package jp.ne.obnonia.txt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest extends AppTestBase {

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

        assertEquals(sdcard.getPath(), pathLabel(activity));
        assertEquals(Arrays.asList("empty", "zdir", "a.csv", "b.txt"), rows(activity));
        View row = listView(activity).getAdapter().getView(3, null, listView(activity));
        assertEquals("1B", text(row, R.id.fileSize));
        assertEquals(R.drawable.ic_text_file_48,
                shadowOf(((android.widget.ImageView) row.findViewById(R.id.iconImage)).getDrawable()).getCreatedFromResId());

        andWaitForNewList(activity, () -> tap(activity, "empty", false));
        assertEquals(new File(sdcard, "empty").getPath(), pathLabel(activity));
        assertEquals(Arrays.asList(activity.getString(R.string.file_does_not_exist)), rows(activity));

        andWaitForNewList(activity, () -> back(activity));
        assertEquals(sdcard.getPath(), pathLabel(activity));
    }
}
