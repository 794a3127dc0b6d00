package com.zalmeto.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;

import com.zalmeto.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlateRecognitionModuleTest {

    /** PNG bytes of a white 200 x 100 picture with a plate-blue rectangle at (30, 40), 100 x 30. */
    private static byte[] picture() {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(10, 60, 180));
        // drawRect takes left, top, right and bottom, so (30, 40, 130, 70) is x 30, y 40, width
        // 100, height 30, the box assertOneBluePlate expects.
        new Canvas(b).drawRect(30, 40, 130, 70, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void assertOneBluePlate(String line) throws Exception {
        assertTrue(line, line.startsWith("resolve "));
        JSONObject r = new JSONObject(line.substring(8));
        assertEquals(1, r.getInt("count"));
        JSONObject plate = r.getJSONArray("plates").getJSONObject(0);
        assertEquals("蓝牌", plate.getString("plateType"));
        // The number is expected to be empty and the confidence 1.0, so only the type and the box
        // come from the picture.
        assertEquals("", plate.getString("plateNumber"));
        assertEquals(1.0, plate.getDouble("confidence"), 1e-6);
        JSONObject loc = plate.getJSONObject("location");
        // The four bounds are joined into one string so a failure shows all of them at once.
        assertEquals("30 40 100 30", loc.getInt("x") + " " + loc.getInt("y") + " " + loc.getInt("width") + " " + loc.getInt("height"));
    }

    private static ExampleHost initialized() throws Exception {
        ExampleHost host = ExampleHost.start();
        // Every recognition test needs this resolve first, or it gets NOT_INITIALIZED.
        assertTrue(host.call("PlateRecognitionModule.initialize").startsWith("resolve "));
        return host;
    }

    @Test
    public void initializeAndReleaseAreReportedAndGateRecognition() throws Exception {
        ExampleHost host = ExampleHost.start();
        assertEquals("resolve false", host.call("PlateRecognitionModule.isInitialized"));
        // The refusal comes before the path is used, so "/x.png" need not exist.
        assertTrue(host.call("PlateRecognitionModule.recognizePlate [\"/x.png\"]").startsWith("reject NOT_INITIALIZED"));
        assertEquals("resolve \"HyperLPR3 initialized successfully\"", host.call("PlateRecognitionModule.initialize"));
        assertEquals("resolve true", host.call("PlateRecognitionModule.isInitialized"));
        JSONObject info = new JSONObject(host.call("PlateRecognitionModule.getPlatformInfo").substring(8));
        assertEquals("Android", info.getString("platform"));
        assertTrue(info.getBoolean("hyperLPRInitialized"));
        host.call("PlateRecognitionModule.release");
        assertEquals("resolve false", host.call("PlateRecognitionModule.isInitialized"));
        // After release even the Base64 call is refused, so its empty input is never decoded.
        assertTrue(host.call("PlateRecognitionModule.recognizePlateFromBase64 [\"\"]").startsWith("reject NOT_INITIALIZED"));
    }

    @Test
    public void recognizePlateFromAFileOrAContentUri() throws Exception {
        ExampleHost host = initialized();
        File f = new File(host.context.getCacheDir(), "car.png");
        Files.write(f.toPath(), picture());
        assertOneBluePlate(host.call("PlateRecognitionModule.recognizePlate [\"file://" + f + "\"]"));
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver hands out this stream for the URI, and the stream can be read only
        // once.
        shadowOf(host.context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture()));
        assertOneBluePlate(host.call("PlateRecognitionModule.recognizePlate [\"" + uri + "\"]"));
    }

    @Test
    public void recognizePlateFromBase64() throws Exception {
        ExampleHost host = initialized();
        // NO_WRAP keeps line breaks out of the Base64 text, which must sit inside a quoted JSON
        // string.
        assertOneBluePlate(host.call("PlateRecognitionModule.recognizePlateFromBase64 [\""
                + Base64.encodeToString(picture(), Base64.NO_WRAP) + "\"]"));
    }

    @Test
    public void plateTypeNames() throws Exception {
        Method name = PlateRecognitionModule.class.getDeclaredMethod("getPlateTypeString", int.class);
        // The lookup is private, so it has to be made accessible before it is invoked.
        name.setAccessible(true);
        // The module is built straight from a context, and initialize is not needed for the name
        // lookup.
        PlateRecognitionModule module = new PlateRecognitionModule(ExampleHost.start().context);
        String[] expected = {"蓝牌", "黄牌", "白牌", "绿牌", "黑牌", "香港车牌", "香港车牌", "澳门车牌", "澳门车牌", "黄牌", "未知", "未知"};
        // Paired with expected, codes 5 and 6 share a name, 7 and 8 share one, 9 repeats code 1's,
        // and 10 and -1 get the same fallback name.
        int[] types = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1};
        for (int i = 0; i < types.length; i++) {
            assertEquals(expected[i], name.invoke(module, types[i]));
        }
    }
}
