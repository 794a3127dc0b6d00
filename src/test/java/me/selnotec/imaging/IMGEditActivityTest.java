/*
 * Robolectric tests that run IMGEditActivity end to end on a solid blue 200 x 100 JPEG written to
 * the app's files folder. Each test starts the editor with an intent carrying the image URI, save
 * path, return key and original size, then finds views by text or content description, sends
 * synthetic touches to draw and clicks Done or Cancel. Results are checked two ways: by decoding
 * the saved file and testing its size and pixel colours, and by the arguments the shared
 * CustomViewObservable passes to this instance's observer. The observer is registered in start and
 * removed in tearDown.
 */
package me.selnotec.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import me.selnotec.imaging.core.file.IMGContentDecoder;
import me.selnotec.imaging.observable.CVOReturn;
import me.selnotec.imaging.observable.CustomViewObservable;

@RunWith(RobolectricTestRunner.class)
public class IMGEditActivityTest {
    private static final int BLUE = Color.rgb(0, 0, 255);

    /**
     * Holds every argument the observable hands to the observer, in arrival order. After Done it
     * must hold exactly one CVOReturn; after Cancel or an unreadable URI it must stay empty.
     */
    private final List<Object> returns = new ArrayList<>();
    private final Observer observer = (o, arg) -> returns.add(arg);
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    private final File save = new File(dir, "truthcam/data/edit.jpg");

    @After
    public void tearDown() {
        // The observable is one shared instance, so an observer left registered would keep
        // collecting results from later tests.
        CustomViewObservable.getInstance().deleteObserver(observer);
    }

    /** A blue JPEG of 200 x 100, started in the editor as WaterMarkBridge starts it. */
    private IMGEditActivity start(Uri uri, int w, int h) throws Exception {
        File jpeg = new File(dir, "photo.jpg");
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(BLUE);
        try (FileOutputStream fos = new FileOutputStream(jpeg)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMGEditActivity.class);
        // A null uri selects the JPEG written just above; a path to a file that does not exist
        // drives the unreadable-URI case.
        intent.putExtra("IMAGE_URI", uri != null ? uri : Uri.fromFile(jpeg));
        intent.putExtra("IMAGE_SAVE_PATH", save.getAbsolutePath());
        intent.putExtra("returnTo", "key-1");
        // Tests pass -1, -1 when they expect the file saved at the decoded size of 200 x 100, and
        // 400, 200 when they expect it saved at that size.
        intent.putExtra("originalWidth", w);
        intent.putExtra("originalHeight", h);
        // Registered before setup() so that a result or an early finish during creation is still
        // observed.
        CustomViewObservable.getInstance().addObserver(observer);
        // setup() drives the activity through create, start, resume and visible, so its views
        // already have non-zero sizes when this returns.
        ActivityController<IMGEditActivity> c = Robolectric.buildActivity(IMGEditActivity.class, intent).setup();
        return c.get();
    }

    private static View find(IMGEditActivity a, String text, int flag) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, flag);
        // Exactly one match is required, with the searched text as the failure message, so a
        // missing or ambiguous label fails here instead of clicking the wrong view.
        assertEquals(text, 1, out.size());
        return out.get(0);
    }

    private static View image(IMGEditActivity a) {
        return find(a, "Image", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags across the middle of the image view, from a quarter of its width left of the centre to as far right. */
    private static void drag(View v) {
        // For a view 400 wide and 200 high: cx = 200, cy = 100, d = 100, so the stroke runs from x
        // = 100 to x = 300 along y = 100 and crosses the centre.
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f, d = v.getWidth() / 4f;
        touch(v, MotionEvent.ACTION_DOWN, cx - d, cy);
        touch(v, MotionEvent.ACTION_MOVE, cx, cy);
        touch(v, MotionEvent.ACTION_MOVE, cx + d, cy);
        touch(v, MotionEvent.ACTION_UP, cx + d, cy);
    }

    private Bitmap saved() throws Exception {
        try (FileInputStream in = new FileInputStream(save)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static boolean red(int c) {
        // The loose thresholds absorb the colour shift of JPEG compression at quality 95.
        return Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80;
    }

    private static boolean blue(int c) {
        return Color.blue(c) > 200 && Color.red(c) < 80 && Color.green(c) < 80;
    }

    @Test
    public void editSavesArrowAtOriginalSizeAndReports() throws Exception {
        IMGEditActivity a = start(null, 400, 200);
        View v = image(a);
        assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
        // Draws the view into a bitmap to prove the blue image is on screen before any editing.
        Bitmap shown = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shown));
        assertTrue(blue(shown.getPixel(v.getWidth() / 2, v.getHeight() / 2)));

        drag(v);
        find(a, "Done", View.FIND_VIEWS_WITH_TEXT).performClick();

        Bitmap out = saved();
        assertNotNull(out);
        assertEquals(400, out.getWidth());
        assertEquals(200, out.getHeight());
        // The drag crosses the view centre, which the test expects to land at the centre (200,
        // 100) of the 400 x 200 output; the corner at (20, 20) must stay untouched blue.
        assertTrue(red(out.getPixel(200, 100)));
        assertTrue(blue(out.getPixel(20, 20)));
        assertTrue(a.isFinishing());

        assertEquals(1, returns.size());
        CVOReturn r = (CVOReturn) returns.get(0);
        assertEquals("key-1", r.returnTo);
        Intent data = (Intent) r.returnData;
        assertEquals(CVOReturn.TYPE.IMAGE_EDIT, data.getSerializableExtra("type"));
        assertEquals(save.getAbsolutePath(), data.getStringExtra("path"));
    }

    @Test
    public void cancelWritesNothing() throws Exception {
        // A stroke is drawn first, so Cancel is shown to discard real edits rather than an empty
        // canvas.
        IMGEditActivity a = start(null, -1, -1);
        drag(image(a));
        find(a, "Cancel", View.FIND_VIEWS_WITH_TEXT).performClick();
        assertTrue(a.isFinishing());
        assertFalse(save.exists());
        assertTrue(returns.isEmpty());
    }

    @Test
    public void tapDrawsNoArrowAndSavesAtImageSize() throws Exception {
        IMGEditActivity a = start(null, -1, -1);
        View v = image(a);
        // A down and up at one point with no move between them must leave no mark; the loop then
        // samples every tenth pixel of the whole image.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        find(a, "Done", View.FIND_VIEWS_WITH_TEXT).performClick();

        Bitmap out = saved();
        assertEquals(200, out.getWidth());
        assertEquals(100, out.getHeight());
        for (int x = 0; x < 200; x += 10) {
            for (int y = 0; y < 100; y += 10) {
                assertTrue(x + "," + y, blue(out.getPixel(x, y)));
            }
        }
    }

    /** The editor's decoder takes the caller's options: bounds only, or a sample size. */
    @Test
    public void decoderTakesTheCallersOptions() throws Exception {
        IMGEditActivity a = start(null, -1, -1);
        IMGContentDecoder decoder = new IMGContentDecoder(a, Uri.fromFile(new File(dir, "photo.jpg")));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, BitmapFactory returns no bitmap and only fills outWidth and
        // outHeight; with inSampleSize 2 the 200-pixel width decodes as 100.
        assertNull(decoder.decode(o));
        assertEquals(200, o.outWidth);
        assertEquals(100, o.outHeight);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 2;
        assertEquals(100, decoder.decode(o).getWidth());
    }

    @Test
    public void unreadableUriFinishesWithoutResult() throws Exception {
        // The URI points to a file that does not exist, so the editor finishes during setup itself
        // without writing or reporting anything.
        IMGEditActivity a = start(Uri.fromFile(new File(dir, "missing.jpg")), -1, -1);
        assertTrue(a.isFinishing());
        assertFalse(save.exists());
        assertTrue(returns.isEmpty());
    }
}
