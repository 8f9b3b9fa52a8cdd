/*
 * Robolectric tests that call the library classes directly, as another app would. Only the dialog
 * test builds a screen, a plain Activity. Input files are written with the AppTestBase helpers to
 * the emulated external storage or the app's files folder. Results are checked through return
 * values and by reading back the files that each call wrote.
 */
package jp.ne.obnonia.tools;

import static jp.ne.obnonia.txt.viewer.AppTestBase.read;
import static jp.ne.obnonia.txt.viewer.AppTestBase.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.obnonia.tools.BaseUtil.FILE_TYPE;
import jp.ne.obnonia.tools.BaseUtil.IO_MODE;
import jp.ne.obnonia.tools.BaseUtil.RET_STATUS;
import jp.ne.obnonia.tools.BaseUtil.STORE_MODE;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library's calls as another app makes them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File sdcard = Environment.getExternalStorageDirectory();

    /** Job 14: one record per read (quotes, records over two lines, automatic header offset); rows written joined. */
    @Test
    public void csvReadsRecordsAndWritesRows() throws Exception {
        String path = write(new File(sdcard, "in.csv"), "a;\"b;c\";d\n\"two\nlines\";x\n\"three\nmore\nlines\";y\n").getPath();
        Map<String, Object> given = new HashMap<>();
        // A dynamic proxy that implements IfsViewerActivity. It copies every map passed to
        // setParam into given, so the test can see what the reader reports back.
        IfsViewerActivity activity = (IfsViewerActivity) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IfsViewerActivity.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setParam")) {
                        given.putAll((Map<String, Object>) args[0]);
                    }
                    // Each getParam call gets a new map asking for an automatic header offset and
                    // the semicolon delimiter. Every other method returns null.
                    return method.getName().equals("getParam")
                            ? new HashMap<String, Object>(Map.of(UtilCsv.PRE_KEY_HEADER_OFFSET, UtilCsv.AUTO_HEADER_OFFSET, UtilCsv.PRE_KEY_DELIMITER, "semicolon"))
                            : null;
                });
        UtilCsv csv = new UtilCsv(app, "test", STORE_MODE.SD_CARD, path);
        assertEquals(RET_STATUS.SUCCESS, csv.open(path, IO_MODE.READ));

        // Semicolons split the first line, but the quoted b;c stays one field and keeps its
        // quotes.
        assertEquals(Arrays.asList("a", "\"b;c\"", "d"), csv.read(null, activity, false));
        // The automatic header offset was resolved to 1 and handed back through setParam.
        assertEquals(1, given.get(UtilCsv.PRE_KEY_HEADER_OFFSET));
        // A quoted field running over two lines comes back as one field. With true, its inner
        // newline is returned as <br>.
        assertEquals(Arrays.asList("\"two<br>lines\"", "x"), csv.read(null, activity, 0, "semicolon", true));
        // With false, the inner newlines of a three-line field are kept as they are.
        assertEquals(Arrays.asList("\"three\nmore\nlines\"", "y"), csv.read(null, activity, 0, "semicolon", false));
        // Once the last record has been read, read returns null.
        assertEquals(null, csv.read(null, activity, 0, "semicolon", true));
        assertEquals(RET_STATUS.SUCCESS, csv.close());
        // Only surrounding quotes are stripped; unquoted and empty fields pass through unchanged.
        assertEquals(Arrays.asList("b;c", "x", ""), UtilCsv.removeDoubleQuotes(Arrays.asList("\"b;c\"", "x", "")));

        UtilCsv out = new UtilCsv(app, "test", STORE_MODE.SD_CARD, "out.csv");
        out.setDelimiterType(UtilCsv.DELIMITER_TYPE.TAB);
        assertEquals(RET_STATUS.SUCCESS, out.open("out.csv", IO_MODE.WRITE));
        // An empty row still writes its line break, and the Shift_JIS call encodes only that row.
        // Because the other rows are ASCII, the whole file decodes as Shift_JIS.
        out.write(Arrays.asList("a", "b"));
        out.write(Arrays.asList());
        out.write("Shift_JIS", Arrays.asList("\u3042"));
        assertEquals(RET_STATUS.SUCCESS, out.close());
        // A relative name in SD_CARD mode lands in the package-named folder on external storage.
        assertEquals("a\tb\n\n\u3042\n", new String(Files.readAllBytes(new File(sdcard, app.getPackageName() + "/out.csv").toPath()), "Shift_JIS"));
    }

    /** Job 15: records go into temp0.json, temp1.json, ... split by size. */
    @Test
    public void jsonRecordsSplitBySize() throws Exception {
        int max = UtilJson.FILE_SIZE_MAX;
        // FILE_SIZE_MAX is a shared static, so it is lowered for this part and restored in finally
        // for the other tests.
        UtilJson.FILE_SIZE_MAX = 1024 + 40;
        try {
            UtilJson json = new UtilJson(app, "test", STORE_MODE.DATA_FILES, "key", false);
            assertEquals(RET_STATUS.SUCCESS, json.startRecording(UtilJson.BASE_FILE_NAME, 64));
            // Fields are keyed data0, data1 and so on by position. Under the lowered limit, the
            // third record, an empty list written as {}, starts temp1.json.
            json.putDataList(Arrays.asList("a", "b"));
            json.putDataList(Arrays.asList("c"));
            json.putDataList(Arrays.asList());
            assertEquals(RET_STATUS.SUCCESS, json.stopRecording());

            assertEquals(2, json.getFileCount());
            assertEquals("[\n{\"data0\": \"a\", \"data1\": \"b\"},\n{\"data0\": \"c\"}\n]", read(new File(app.getFilesDir(), "temp0.json")));
            assertEquals("[\n{}\n]", read(new File(app.getFilesDir(), "temp1.json")));
            // The same object refuses a second recording after stopping.
            assertEquals(RET_STATUS.ERROR, json.startRecording(UtilJson.BASE_FILE_NAME, 64));
        } finally {
            UtilJson.FILE_SIZE_MAX = max;
        }

        // At the default size, records written out past the buffer still split the files.
        UtilJson json = new UtilJson(app, "test", STORE_MODE.DATA_FILES, "key", false);
        json.startRecording("big", 64);
        // Backslash, quotes and a newline in a value must survive the JSON round trip checked
        // below.
        json.putDataList(Arrays.asList("C:\\dir \"x\"\nnext"));
        for (int i = 0; i < 300; i++) {
            json.putDataList(Arrays.asList("x".repeat(1000)));
        }
        json.stopRecording();
        // At the default limit, about 300,000 characters in 301 records fill exactly two files.
        assertEquals(2, json.getFileCount());
        JSONArray first = new JSONArray(read(new File(app.getFilesDir(), "big0.json")));
        assertEquals("C:\\dir \"x\"\nnext", first.getJSONObject(0).getString("data0"));
        assertEquals(301, first.length() + new JSONArray(read(new File(app.getFilesDir(), "big1.json"))).length());
    }

    /** Job 16: a page that shows one image, and its file URI. */
    @Test
    public void imagePageShowsTheImage() throws Exception {
        UtilImage2Html html = new UtilImage2Html(app, "test", "key", false);
        // The title path holds an ampersand, which the page must escape as &amp;.
        html.setTitle("/sdcard/a&b.png");
        assertEquals(RET_STATUS.SUCCESS, html.imageCnvToWriteHtml(null, UtilHtml.HTML_STATE.NORMAL, "image.html"));
        File page = new File(app.getFilesDir(), "image.html");
        assertEquals(Uri.fromFile(page).toString(), html.getUri().toString());
        assertTrue(read(page).contains("<img src=\"/sdcard/a&amp;b.png\""));
    }

    /** Job 17: line-break type, move, remove, and whether a name is in the files folder. */
    @Test
    public void fileHelpers() throws Exception {
        // In the first file the first line break is CRLF.
        assertEquals(UtilFile.LINE_BREAK_TYPE.CRLF, UtilFile.getLineBreakType(write(new File(sdcard, "w.txt"), "a\r\nb\n").getPath(), "UTF-8"));
        // Here a lone CR comes first and the first LF has no CR before it; the expected type is
        // LF.
        assertEquals(UtilFile.LINE_BREAK_TYPE.LF, UtilFile.getLineBreakType(write(new File(sdcard, "u.txt"), "a\rb\nc\r\n").getPath(), "UTF-8"));
        assertEquals(UtilFile.LINE_BREAK_TYPE.UNKNOWN, UtilFile.getLineBreakType(write(new File(sdcard, "n.txt"), "abc").getPath(), "UTF-8"));
        // A missing file gives UNKNOWN rather than an error.
        assertEquals(UtilFile.LINE_BREAK_TYPE.UNKNOWN, UtilFile.getLineBreakType(new File(sdcard, "none").getPath(), "UTF-8"));

        File moved = new File(sdcard, "moved.txt");
        assertEquals(RET_STATUS.SUCCESS, UtilFile.moveFile(new File(sdcard, "n.txt").getPath(), moved.getPath()));
        assertEquals("abc", read(moved));
        assertEquals(RET_STATUS.SUCCESS, UtilFile.removeFile(moved.getPath()));
        // A second remove of the same file fails because it is already gone, and moving a missing
        // source fails likewise.
        assertEquals(RET_STATUS.ERROR, UtilFile.removeFile(moved.getPath()));
        assertEquals(RET_STATUS.ERROR, UtilFile.moveFile(moved.getPath(), new File(sdcard, "x").getPath()));

        write(new File(app.getFilesDir(), "kept.txt"), "k");
        UtilCsv file = new UtilCsv(app, "test", STORE_MODE.DATA_FILES, "kept.txt");
        // In DATA_FILES mode, names are looked up in the app's files folder.
        assertTrue(file.isExist("kept.txt"));
        assertFalse(file.isExist("other.txt"));
    }

    /** Job 18: an information dialog is marked shown per notice. */
    @Test
    public void informationShownOncePerNotice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] clicked = { 0 };
        CustomDialog dialog = new CustomDialog(activity, "test", "key", which -> clicked[0]++);
        assertFalse(dialog.isFinishInformation(CustomDialog.INFO_CONTENTS.INFO_TEXT_VIEWER_RELEASE));

        AlertDialog shown = dialog.CreateInformationDialog(CustomDialog.INFO_CONTENTS.INFO_TEXT_VIEWER_RELEASE, "released");
        shown.show();
        assertEquals("Information", shadowOf(shown).getTitle());
        // The click's listener is posted, so the main looper must be idled before the count is
        // checked.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, clicked[0]);

        // A new object with the same key sees the notice as shown, so the mark is stored. A
        // different notice or key is still unmarked.
        assertTrue(new CustomDialog(activity, "test", "key", null).isFinishInformation(CustomDialog.INFO_CONTENTS.INFO_TEXT_VIEWER_RELEASE));
        assertFalse(dialog.isFinishInformation(CustomDialog.INFO_CONTENTS.INFO_HTML_VIEWER_RELEASE));
        assertFalse(new CustomDialog(activity, "test", "other", null).isFinishInformation(CustomDialog.INFO_CONTENTS.INFO_TEXT_VIEWER_RELEASE));
    }

    /** The file type that the explorer lists and opens by: folder first, then extension in any case; no file is unknown. */
    @Test
    public void fileTypeByExtension() throws Exception {
        File dir = new File(sdcard, "dir.txt");
        // A folder whose name ends in .txt must still be typed as a folder.
        dir.mkdirs();
        assertEquals(FILE_TYPE.E_DIR, BaseUtil.getFileType(dir));
        Map<String, FILE_TYPE> types = Map.of("A.TXT", FILE_TYPE.E_TEXT_FILE, "b.Csv", FILE_TYPE.E_CSV_FILE,
                "c.htm", FILE_TYPE.E_HTML_FILE, "d.html", FILE_TYPE.E_HTML_FILE, "e.JPG", FILE_TYPE.E_IMAGE_FILE,
                "f.zip", FILE_TYPE.E_ZIP_FILE, "g.bin", FILE_TYPE.E_UNKNOWN_FILE, "txt", FILE_TYPE.E_UNKNOWN_FILE);
        for (Map.Entry<String, FILE_TYPE> type : types.entrySet()) {
            // The other names are never created, so their types come from the name alone. The key
            // is the assertion message, to name the failing entry.
            assertEquals(type.getKey(), type.getValue(), BaseUtil.getFileType(new File(sdcard, type.getKey())));
        }
        assertEquals(FILE_TYPE.E_UNKNOWN_FILE, BaseUtil.getFileType(null));
        assertEquals("text/csv", BaseUtil.getMimeType(Uri.fromFile(new File("/x/B.CSV"))));
        BaseUtil.MimeToFileType mime = BaseUtil.MimeToFileType.GetInstance();
        assertEquals(FILE_TYPE.E_CSV_FILE, mime.getFileType("text/comma-separated-values"));
        assertEquals(FILE_TYPE.E_UNKNOWN_FILE, mime.getFileType("application/pdf"));
        assertEquals(FILE_TYPE.E_UNKNOWN_FILE, mime.getFileType(null));
    }
}
