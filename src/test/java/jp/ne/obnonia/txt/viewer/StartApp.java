/*
 * Copies a host folder into the emulated external storage and launches the explorer. It then dumps
 * and renders each screen that a run reaches. show() is the step shared by the explorer screen and
 * whatever a tap opens: it prints the title, the latest toast, the path and the rows, then draws
 * the window into a PNG.
 */
package jp.ne.obnonia.txt.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here (see README): copies the folder named by
 * -Dsdcard into the emulated SD card, starts TextViewerActivity from its launcher intent with the
 * storage permission granted, prints the screen and saves it as target/start/explorer.png; with
 * -Dopen=NAME it taps that row and does the same for what the tap shows, a toast included.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Made absolute so that relativize works against the paths Files.walk returns, which share
        // this root.
        Path from = new File(System.getProperty("sdcard", "")).getAbsoluteFile().toPath();
        Path to = Environment.getExternalStorageDirectory().toPath();
        // Files.walk yields a directory before its contents, so each target directory exists
        // before files are copied into it; the root itself maps onto the storage directory.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Resolving the relative part as a string keeps the target on the storage
                // directory's file system, whatever file system the walked path came from.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING lets a rerun overwrite files already copied.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        TextViewerActivity explorer = AppTestBase.launch(RuntimeEnvironment.getApplication());
        show(explorer, "explorer");

        String open = System.getProperty("open");
        if ((open != null) && !open.isEmpty()) {
            // The tap runs through the base class's wait helper, so the screen is dumped only
            // after the tap has had its effect.
            AppTestBase.andWaitForNewListStartOrToast(explorer, () -> AppTestBase.tap(explorer, open, false));
            // No started activity means the tap stayed in the explorer, for example a folder
            // change or a toast, so the explorer is shown again; otherwise the viewer is built and
            // its page awaited before rendering.
            if (shadowOf(explorer).peekNextStartedActivity() == null) {
                show(explorer, "opened");
            } else {
                TextViewerSubActivity viewer = AppTestBase.startNext(explorer, TextViewerSubActivity.class).get();
                String page = ViewerTest.waitForPage(viewer);
                show(viewer, "opened");
                System.out.println("loaded: " + shadowOf(ViewerTest.webView(viewer)).getLastLoadedUrl());
                System.out.println(page);
            }
        }
    }

    /** Prints what the screen shows and saves it as a PNG. */
    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + ": " + activity.getTitle());
        // ShadowToast returns null when no toast has been shown, so the line is printed only after
        // one.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Only the explorer layout has the path label, so the rows are listed only for that
        // screen.
        View path = activity.findViewById(R.id.pathLabel);
        if (path != null) {
            System.out.println("path: " + AppTestBase.pathLabel(activity));
            ListView list = AppTestBase.listView(activity);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Passing null as the recycled view makes the adapter build a fresh row for every
                // position, including rows the ListView never laid out.
                View row = adapter.getView(i, null, list);
                System.out.println("  " + AppTestBase.text(row, R.id.fileName) + "  " + AppTestBase.text(row, R.id.fileSize)
                        + "  " + AppTestBase.text(row, R.id.fileTime));
            }
        }
        View decor = activity.getWindow().getDecorView();
        // createBitmap needs a positive width and height, so the decor view must already be laid
        // out; native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + png.getAbsolutePath());
    }
}
