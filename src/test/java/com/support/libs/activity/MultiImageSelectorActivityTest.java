/*
 * Runs MultiImageSelectorActivity under Robolectric against MediaStoreStandIn, a ContentProvider
 * registered under the media store authority and backed by an SQLite table in memory. Before each
 * test, setUp registers the provider again and resets its query counter. addPicture writes a small
 * file and inserts its row, start() launches the activity, and waitUntilLoaded polls until the
 * grid, filled from a loader thread, reaches the expected count. The tests then click grid cells
 * and the menu item R.id.action_right2, and check the activity's result code and the paths in its
 * result intent.
 */
package com.support.libs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.support.libs.App;
import com.support.libs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The picture picker: pictures in the media store show in its grid, choosing two hands both
 * paths back in "select_result", and with no pictures there is nothing to hand back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = App.class)
public class MultiImageSelectorActivityTest {

    /** The media store's image table, in memory; counts the queries it answers. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so setUp and waitUntilLoaded can reach it without the provider instance; atomic
         * because queries run on the loader thread while the test thread reads the count.
         */
        static final AtomicInteger queries = new AtomicInteger();
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Each provider instance gets its own empty database, and setUp registers a new
            // instance before every test, so no rows carry over.
            db = SQLiteDatabase.create(null);
            // The activity's projection, selection and sort order are passed straight to SQLite,
            // so they can only name these columns.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, date_added INTEGER, mime_type TEXT, title TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            Cursor cursor = db.query("images", projection, selection, args, null, null, sortOrder);
            // Counted after the cursor is built: a count above zero means a query has finished on
            // this side, though its delivery to the grid may still be pending.
            queries.incrementAndGet();
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("images", null, values);
            // Notifies observers of the URI so they can reload; in these tests the rows are added
            // before the activity starts.
            getContext().getContentResolver().notifyChange(uri, null);
            // AUTOINCREMENT in a fresh table gives the first row id 1, so the first insert returns
            // the given URI with "/1" appended.
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("images", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("images", values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            // The same MIME type for every URI.
            return "vnd.android.cursor.dir/image";
        }
    }

    private File pictureDir;

    @Before
    public void setUp() {
        // The counter is static, so it survives from the previous test unless reset.
        MediaStoreStandIn.queries.set(0);
        // Content resolver calls under MediaStore.AUTHORITY, Images.Media.EXTERNAL_CONTENT_URI
        // included, now reach this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        pictureDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
        // Created up front so addPicture can open files in it.
        pictureDir.mkdirs();
    }

    @Test
    public void twoChosenPicturesAreHandedBackToTheCaller() throws Exception {
        // Distinct date_added values (1000 and 2000) give the two rows a definite order.
        String older = addPicture("older.jpg", 1000);
        String newer = addPicture("newer.jpg", 2000);

        ActivityController<MultiImageSelectorActivity> controller = start();
        MultiImageSelectorActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.image_grid);
        // Three cells: the camera cell plus the two pictures.
        waitUntilLoaded(grid, 3);

        // The camera cell comes first, then the pictures, newest first
        assertEquals(3, grid.getAdapter().getCount());
        // performItemClick(view, position, id): positions 1 and 2 are the two pictures; position 0
        // is skipped.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        shadowOf(activity).clickMenuItem(R.id.action_right2);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull(result);
        ArrayList<String> paths = result.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
        // Compared as sets because the order of the returned paths is not checked; the size check
        // that follows catches a repeated path that the set would hide.
        assertEquals(new HashSet<>(Arrays.asList(newer, older)), new HashSet<>(paths));
        assertEquals(2, paths.size());
    }

    @Test
    public void withNoPicturesNothingIsHandedBack() throws Exception {
        ActivityController<MultiImageSelectorActivity> controller = start();
        MultiImageSelectorActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.image_grid);
        // One cell is expected here, and waitUntilLoaded also needs a counted query, so the check
        // is not met before the load has run.
        waitUntilLoaded(grid, 1);

        // Only the camera cell
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.action_right2);
        assertFalse(activity.isFinishing());
        // RESULT_CANCELED is an activity's result code until setResult is called.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * Returns the absolute path, the same string stored in the DATA column, so it can be compared
     * with the paths handed back.
     */
    private String addPicture(String name, long dateAdded) throws Exception {
        File file = new File(pictureDir, name);
        FileOutputStream out = new FileOutputStream(file);
        // Writes four fixed bytes so the file exists and is not empty.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        assertNotNull(uri);
        return file.getAbsolutePath();
    }

    private ActivityController<MultiImageSelectorActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiImageSelectorActivity.class);
        ActivityController<MultiImageSelectorActivity> controller =
                Robolectric.buildActivity(MultiImageSelectorActivity.class, intent);
        // Set before setup(), which runs onCreate, so the theme is in place when the activity
        // builds its views.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        return controller.setup();
    }

    /** The pictures are read on a loader thread; idle the main looper until they are shown. */
    private void waitUntilLoaded(GridView grid, int expectedCount) throws InterruptedException {
        // A wall-clock limit of 10 s; on timeout nothing fails here, and the assertions after the
        // call report it.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Runs every task posted to the main looper so far, deliveries from the loader
            // included.
            shadowOf(Looper.getMainLooper()).idle();
            if (MediaStoreStandIn.queries.get() > 0 && grid.getAdapter().getCount() >= expectedCount) {
                break;
            }
            // Gives the loader thread time to progress before the next check.
            Thread.sleep(20);
        }
        // let the delivery of the query that was counted reach the grid
        for (int i = 0; i < 10; i++) {
            // About 200 ms more in total, idling after each pause.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
