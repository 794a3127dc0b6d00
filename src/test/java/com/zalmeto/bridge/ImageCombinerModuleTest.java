package com.zalmeto.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zalmeto.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImageCombinerModuleTest {
    private ExampleHost host;
    private String dir;

    @Before
    public void setUp() throws Exception {
        host = ExampleHost.start();
        dir = host.context.getFilesDir().getPath();
    }

    /** An image of one colour made with the example host's #image directive. */
    private String image(String name, int w, int h, String color) throws Exception {
        host.call("#image " + dir + "/" + name + " " + w + " " + h + " " + color);
        return dir + "/" + name;
    }

    /** Calls ImageCombiner.method, expects a resolve and returns its map. */
    private JSONObject resolve(String method, Object... args) throws Exception {
        String r = host.call("ImageCombiner." + method + " " + new org.json.JSONArray(args));
        assertTrue(r, r.startsWith("resolve "));
        return new JSONObject(r.substring(8));
    }

    private static void assertColor(int expected, Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        String msg = Integer.toHexString(p) + " at " + x + "," + y;
        assertEquals(msg, Color.red(expected), Color.red(p), 12);
        assertEquals(msg, Color.green(expected), Color.green(p), 12);
        assertEquals(msg, Color.blue(expected), Color.blue(p), 12);
    }

    /** The result's file, decoded, after checking it is in the cache as a JPEG. */
    private Bitmap output(JSONObject r) throws Exception {
        String path = r.getString("path");
        assertEquals("file://" + path, r.getString("uri"));
        assertTrue(path, path.startsWith(host.context.getCacheDir().getPath() + "/combined_") && path.endsWith(".jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap b = BitmapFactory.decodeFile(path, o);
        assertEquals("image/jpeg", o.outMimeType);
        return b;
    }

    /** The watermark, scaled to the photo's width, goes under the photo. */
    @Test
    public void combineImagesVertically() throws Exception {
        String photo = image("photo.jpg", 200, 100, "#0000FF");
        String mark = image("mark.png", 100, 20, "#FF0000");
        JSONObject r = resolve("combineImagesVertically", "file://" + photo, mark, 90, 0, "#FFFFFF");
        assertEquals(200, r.getInt("width"));
        assertEquals(140, r.getInt("height"));
        assertEquals(100, r.getInt("photoHeight"));
        assertEquals(40, r.getInt("watermarkHeight"));
        Bitmap b = output(r);
        assertEquals(200, b.getWidth());
        assertEquals(140, b.getHeight());
        assertColor(Color.BLUE, b, 100, 50);
        assertColor(Color.RED, b, 100, 120);
    }

    /** bgColor shows through a transparent watermark: 6 hex digits with or without '#', else white. */
    @Test
    public void backgroundColour() throws Exception {
        String photo = image("photo.jpg", 40, 20, "#0000FF");
        String clear = image("clear.png", 40, 20, "#00000000");
        String[][] cases = {{"#00FF00", "#00FF00"}, {"FF0000", "#FF0000"}, {"#0F0", "#FFFFFF"}, {"#GGGGGG", "#FFFFFF"}, {"", "#FFFFFF"}};
        for (String[] c : cases) {
            Bitmap b = output(resolve("combineImagesVertically", photo, clear, 100, 0, c[0]));
            assertColor(Color.parseColor(c[1]), b, 20, 30);
        }
    }

    /** Over maxBytes the quality walks down; if that is not enough, the image is shrunk (to half a side at most). */
    @Test
    public void maxBytesShrinking() throws Exception {
        int[] noise = new int[300 * 300];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        Bitmap b = Bitmap.createBitmap(noise, 300, 300, Bitmap.Config.ARGB_8888);
        String photo = dir + "/noise.png";
        try (FileOutputStream fos = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        String mark = image("mark.png", 30, 3, "#FF0000");
        JSONObject full = resolve("combineImagesVertically", photo, mark, 100, 0, "#FFFFFF");
        long big = new File(full.getString("path")).length();

        // quality alone fits it: full size, within the limit
        JSONObject r = resolve("combineImagesVertically", photo, mark, 100, (int) (big / 2), "#FFFFFF");
        assertTrue(new File(r.getString("path")).length() <= big / 2);
        assertEquals(300, output(r).getWidth());

        // a limit no quality reaches: each side shrinks, by half at most
        r = resolve("combineImagesVertically", photo, mark, 100, 2000, "#FFFFFF");
        Bitmap small = output(r);
        assertEquals(150, small.getWidth());
        assertEquals(165, small.getHeight());
        assertEquals(330, r.getInt("height"));
    }

    /** The scaled watermark sits paddingRight/paddingBottom from the bottom-right corner. */
    @Test
    public void overlayImageAtBottomRight() throws Exception {
        String bg = image("bg.jpg", 300, 200, "#0000FF");
        String mark = image("mark.png", 50, 25, "#FF0000");
        JSONObject r = resolve("overlayImageAtBottomRight", bg, mark, 2, 10, 20, 95);
        assertEquals(100, r.getInt("watermarkWidth"));
        assertEquals(50, r.getInt("watermarkHeight"));
        assertEquals(190, r.getDouble("watermarkX"), 0);
        assertEquals(130, r.getDouble("watermarkY"), 0);
        Bitmap b = output(r);
        assertEquals(300, b.getWidth());
        assertEquals(200, b.getHeight());
        assertColor(Color.RED, b, 240, 155);
        assertColor(Color.BLUE, b, 180, 155);
        assertColor(Color.BLUE, b, 295, 155);
        assertColor(Color.BLUE, b, 240, 190);

        // a mark larger than the background is put at (0, 0)
        r = resolve("overlayImageAtBottomRight", bg, mark, 10, 10, 20, 95);
        assertEquals(0, r.getDouble("watermarkX"), 0);
        assertEquals(0, r.getDouble("watermarkY"), 0);
    }

    /** The watermark sits paddingLeft/paddingTop from the top-left corner. */
    @Test
    public void overlayImageAtTopLeft() throws Exception {
        String bg = image("bg.jpg", 300, 200, "#0000FF");
        String mark = image("mark.png", 50, 25, "#FF0000");
        JSONObject r = resolve("overlayImageAtTopLeft", bg, mark, 1.5, 10, 20, 95);
        assertEquals(75, r.getInt("watermarkWidth"));
        assertEquals(37, r.getInt("watermarkHeight"));
        assertEquals(10, r.getDouble("watermarkX"), 0);
        assertEquals(20, r.getDouble("watermarkY"), 0);
        Bitmap b = output(r);
        assertColor(Color.RED, b, 45, 35);
        assertColor(Color.BLUE, b, 5, 35);
        assertColor(Color.BLUE, b, 45, 15);
        assertColor(Color.BLUE, b, 90, 35);
    }

    /** The top-left clamp: negative padding to 0, past an edge back onto it, a mark wider than the background at a negative x. */
    @Test
    public void topLeftClamp() throws Exception {
        String bg = image("bg.jpg", 300, 200, "#0000FF");
        String mark = image("mark.png", 50, 25, "#FF0000");
        double[][] cases = {{1, -5, -5, 0, 0}, {1, 280, 190, 250, 175}, {8, 0, 0, -100, 0}};
        for (double[] c : cases) {
            JSONObject r = resolve("overlayImageAtTopLeft", bg, mark, c[0], c[1], c[2], 95);
            assertEquals(c[3], r.getDouble("watermarkX"), 0);
            assertEquals(c[4], r.getDouble("watermarkY"), 0);
        }
    }

    /** The stored size from the header, with or without file://; LOAD_ERROR for what is no image. */
    @Test
    public void getImageInfo() throws Exception {
        String photo = image("photo.jpg", 64, 48, "#123456");
        JSONObject r = resolve("getImageInfo", "file://" + photo);
        assertEquals(64, r.getInt("width"));
        assertEquals(48, r.getInt("height"));
        assertEquals(1.0, r.getDouble("scale"), 0);
        assertEquals(64, resolve("getImageInfo", photo).getInt("width"));
        assertTrue(host.call("ImageCombiner.getImageInfo [\"" + dir + "/none.jpg\"]").startsWith("reject LOAD_ERROR "));
        assertTrue(host.call("ImageCombiner.getImageInfo [null]").startsWith("reject LOAD_ERROR "));
    }

    /** An image that does not load is named in the rejection; the photo or background is checked first. */
    @Test
    public void loadErrors() throws Exception {
        String photo = image("photo.jpg", 20, 20, "#0000FF");
        String none = dir + "/none.png";
        String[][] cases = {
                {"combineImagesVertically", none, none, "PHOTO_LOAD_ERROR"},
                {"combineImagesVertically", photo, none, "WATERMARK_LOAD_ERROR"},
                {"overlayImageAtBottomRight", "", photo, "BACKGROUND_LOAD_ERROR"},
                {"overlayImageAtBottomRight", photo, none, "WATERMARK_LOAD_ERROR"},
                {"overlayImageAtTopLeft", none, photo, "BACKGROUND_LOAD_ERROR"},
                {"overlayImageAtTopLeft", photo, "content://nothing/x", "WATERMARK_LOAD_ERROR"}};
        for (String[] c : cases) {
            String args = c[0].startsWith("combine") ? ", 90, 0, \"#FFFFFF\"]" : ", 1, 0, 0, 90]";
            String r = host.call("ImageCombiner." + c[0] + " [\"" + c[1] + "\", \"" + c[2] + "\"" + args);
            assertTrue(r, r.startsWith("reject " + c[3] + " "));
        }
    }
}
