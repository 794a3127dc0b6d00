/*
 * Drives BeautyProcessorBridge through the example host with a 40 x 30 PNG whose left half is
 * opaque red and right half transparent, then decodes the file named in each resolve line to check
 * its size and pixels. processImage is checked for output naming, size and kept transparency, and
 * for how its parameters are scaled and clamped, read back from the bridge's log.
 * composeWithBackground is checked for cover scaling onto a background colour, for loading from a
 * local path or a local HTTP server, for a load failure and for the colour formats it accepts.
 * Each test starts its own host.
 */
package com.zalmeto.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;
import com.zalmeto.example.ExampleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BeautyProcessorBridgeTest {

    /** A 40 x 30 PNG: left half opaque red, right half transparent. */
    private static File picture(ExampleHost host) throws Exception {
        // A new ARGB_8888 bitmap starts fully transparent, so only the first 20 columns get colour
        // and the right half keeps alpha 0.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                b.setPixel(x, y, Color.RED);
            }
        }
        // The stem "pic" is what the output-name patterns expect, as in pic_beauty_ and
        // pic_composed_.
        File f = new File(host.context.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static Bitmap resolved(String line) throws Exception {
        assertTrue(line, line.startsWith("resolve "));
        // The payload after "resolve " (8 characters) is a JSON string literal, so wrapping it in
        // brackets lets JSONArray undo its escaping, turning "\/a\/b.png" into /a/b.png.
        return BitmapFactory.decodeFile(new JSONArray("[" + line.substring(8) + "]").getString(0));
    }

    private static String compose(ExampleHost host, String path, String options) throws Exception {
        // The path is JSON-quoted while options is pasted in raw, so it must already be a JSON
        // object.
        return host.call("BeautyProcessorBridge.composeWithBackground [" + JSONObject.quote(path) + ", " + options + "]");
    }

    private static void assertColor(int expected, int actual) {
        // A tolerance of 8 per channel allows for JPEG loss, and alpha is not compared.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    @Test
    public void processImageWritesABeautyPngOfTheSourceSize() throws Exception {
        ExampleHost host = ExampleHost.start();
        File src = picture(host);
        String r = host.call("BeautyProcessorBridge.processImage [\"file://" + src + "\", "
                + "{\"white\": 50, \"smooth\": 60, \"faceSlim\": 40, \"eyeBig\": 30}]");
        // Only a pattern is checked: the source stem, "_beauty_", digits, an underscore, six
        // digits and ".png".
        assertTrue(r, r.matches("resolve \".*/pic_beauty_\\d+_\\d{6}\\.png\""));
        Bitmap out = resolved(r);
        assertEquals(40, out.getWidth());
        assertEquals(30, out.getHeight());
        // Exact equality is possible because the output is a lossless PNG.
        assertEquals(Color.RED, out.getPixel(5, 5));
        assertEquals(0, Color.alpha(out.getPixel(35, 5)));
    }

    @Test
    public void composeCoverCropsOntoTheBackgroundFromAPathOrAUrl() throws Exception {
        ExampleHost host = ExampleHost.start();
        File src = picture(host);
        // Against the 40 x 30 source, the cover scale is max(80/40, 30/30) = 2, giving 80 x 60
        // cropped to 30 rows, so columns 0–39 are red and 40–79 come from the transparent half.
        String options = "{\"backgroundColor\": \"#00ff00\", \"width\": 80, \"height\": 30}";
        String r = compose(host, src.getPath(), options);
        assertTrue(r, r.matches("resolve \".*/pic_composed_\\d+_\\d{6}\\.jpg\""));
        Bitmap out = resolved(r);
        assertEquals(80, out.getWidth());
        assertEquals(30, out.getHeight());
        assertColor(Color.RED, out.getPixel(2, 15));     // scaled to cover: no margin at the left
        assertColor(Color.GREEN, out.getPixel(77, 15));  // the transparent half shows the background

        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Files.readAllBytes(src.toPath());
        // The handler ignores the request path and answers every request with the same PNG bytes.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        try {
            out = resolved(compose(host, "http://127.0.0.1:" + server.getAddress().getPort() + "/img/pic.png", options));
            assertEquals(80, out.getWidth());
            assertColor(Color.GREEN, out.getPixel(77, 15));
        } finally {
            // The server is stopped in finally so it is released even when an assertion fails.
            server.stop(0);
        }

        assertTrue(compose(host, src.getPath() + ".missing", options).startsWith("reject LOAD_FAILED"));
    }

    @Test
    public void beautyParametersAreMappedAndClampedWithSmoothOverBlur() throws Exception {
        ExampleHost host = ExampleHost.start();
        String src = JSONObject.quote(picture(host).getPath());
        // Each pair is the options and the expected log fragment: smooth 50 gives blur 0.5
        // although blur is 90, white 1000 is capped at 0.2, blur 300 at 1.0, faceSlim 500 at 0.05,
        // and eyeBig -5 is floored at 0.0.
        String[][] cases = {
                {"{\"white\": 50, \"smooth\": 50, \"blur\": 90, \"faceSlim\": 40, \"eyeBig\": 50}", "white: 0.1, blur: 0.5, faceSlim: 0.02, eyeBig: 0.1"},
                {"{\"white\": 1000, \"blur\": 300, \"faceSlim\": 500, \"eyeBig\": -5}", "white: 0.2, blur: 1.0, faceSlim: 0.05, eyeBig: 0.0"},
                {"{\"white\": 50}", "white: 0.1, blur: 0.1, faceSlim: 0.0, eyeBig: 0.0"},   // no smooth/blur: follows white
        };
        for (String[] c : cases) {
            // The log is cleared so anyMatch only sees lines from this call.
            ShadowLog.clear();
            host.call("BeautyProcessorBridge.processImage [" + src + ", " + c[0] + "]");
            // The whole message must match, so number formatting such as 0.0 matters.
            assertTrue(c[0], ShadowLog.getLogsForTag("BeautyProcessorBridge").stream()
                    .anyMatch(l -> l.msg.equals("Beauty params - " + c[1])));
        }
    }

    @Test
    public void backgroundColoursParseAsRgbRgbaAndHex() throws Exception {
        ExampleHost host = ExampleHost.start();
        String src = picture(host).getPath();
        String[] colours = {"rgb(0, 255, 0)", "rgba(0, 0, 255, 0.5)", "#ff00ff", "rgb(1, 2)"};
        // For the rgba case, half alpha over black gives a blue of about 255 × 0.5 ≈ 128, and the
        // malformed "rgb(1, 2)" falls back to white.
        int[] expected = {Color.GREEN, Color.rgb(0, 0, 128), Color.MAGENTA, Color.WHITE};   // JPEG: alpha over black
        for (int i = 0; i < colours.length; i++) {
            Bitmap out = resolved(compose(host, src, "{\"backgroundColor\": \"" + colours[i] + "\"}"));
            assertColor(expected[i], out.getPixel(35, 15));
        }
    }
}
