package jp.ne.obnonia.txt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the launcher does and reads what its screens show. */
public abstract class AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final File sdcard = Environment.getExternalStorageDirectory();

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The launcher's start; when the app asks for the storage permission, the user grants it. */
    public static TextViewerActivity launch(Application app) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<TextViewerActivity> controller = Robolectric.buildActivity(TextViewerActivity.class, intent).setup();
        TextViewerActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            shadowOf(activity).getNextStartedActivity(); // the prompt, in front of the explorer until answered
            controller.pause();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_GRANTED });
            controller.resume();
        }
        waitForList(activity);
        return activity;
    }

    protected TextViewerActivity launch() {
        return launch(app);
    }

    public static ListView listView(Activity activity) {
        return (ListView) activity.findViewById(R.id.fileNamesListView);
    }

    /** Waits until a listing has been shown and its progress dialog has closed. */
    public static void waitForList(Activity activity) {
        waitUntil(() -> (listView(activity).getAdapter() != null)
                && ((ShadowDialog.getLatestDialog() == null) || !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Runs the action and waits until it has shown a new listing. */
    public static void andWaitForNewList(Activity activity, Runnable action) {
        ListAdapter old = listView(activity).getAdapter();
        action.run();
        waitUntil(() -> listView(activity).getAdapter() != old);
    }

    /** Runs the action and waits until it has shown a new listing or a toast, or started another activity. */
    public static void andWaitForNewListStartOrToast(Activity activity, Runnable action) {
        ListAdapter old = listView(activity).getAdapter();
        int toasts = ShadowToast.shownToastCount();
        action.run();
        waitUntil(() -> (listView(activity).getAdapter() != old) || (shadowOf(activity).peekNextStartedActivity() != null)
                || (ShadowToast.shownToastCount() > toasts));
    }

    /** The names in the list's rows, in the order shown. */
    public static List<String> rows(Activity activity) {
        ListView list = listView(activity);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            rows.add(text(row, R.id.fileName));
        }
        return rows;
    }

    public static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String pathLabel(Activity activity) {
        return text(activity.getWindow().getDecorView(), R.id.pathLabel);
    }

    /** Taps a row by its name. */
    public static void tap(Activity activity, String name, boolean longPress) {
        List<String> rows = rows(activity);
        int position = rows.indexOf(name);
        assertTrue(name + " not in " + rows, position >= 0);
        ListView list = listView(activity);
        if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        } else {
            list.performItemClick(null, position, position);
        }
    }

    /** The activity that the last startActivity asked for, built with that intent. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        return Robolectric.buildActivity(cls, next).setup();
    }
}
