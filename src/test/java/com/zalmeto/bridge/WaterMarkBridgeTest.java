/*
 * Runs WaterMarkBridge's calls through the example host and checks the text line each produces:
 * "return" for synchronous results, "resolve" or "reject" for asynchronous ones, and "started"
 * when an activity is launched. Covered are the pause/resume background flag, key-value storage,
 * page and event calls seen in the log, the login and push-token results, and the device checks
 * compared with the util classes called directly. Also covered are the image editor round trip
 * through the CustomViewObservable singleton, the soft keyboard and copying a video into the
 * gallery.
 */
package com.zalmeto.bridge;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;

import com.zalmeto.example.ExampleHost;
import com.zalmeto.util.CheckVirtual;
import com.zalmeto.util.EmulatorDetectUtil;
import com.zalmeto.util.Utils;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.selnotec.imaging.IMGEditActivity;
import me.selnotec.imaging.observable.CVOReturn;
import me.selnotec.imaging.observable.CustomViewObservable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WaterMarkBridge's jobs through the example host. */
@RunWith(RobolectricTestRunner.class)
public class WaterMarkBridgeTest {

    private ExampleHost host;

    @Before
    public void start() throws Exception {
        // Utils caches its root folder; Robolectric gives each test a new files dir
        ReflectionHelpers.setStaticField(Utils.class, "fileRootPath_", null);
        host = ExampleHost.start();
    }

    /** The JSON object inside a resolved JSON string. */
    private static JSONObject resolved(String line) throws Exception {
        assertTrue(line, line.startsWith("resolve "));
        // The payload is a JSON string whose text is itself JSON, so nextValue unwraps the string
        // before it is parsed as an object.
        return new JSONObject((String) new JSONTokener(line.substring(8)).nextValue());
    }

    /** A JPEG made with the example host's #image directive. */
    private File jpeg(String name, int width, int height) throws Exception {
        File file = new File(host.context.getCacheDir(), name);
        host.call("#image " + file + " " + width + " " + height + " #000000");
        return file;
    }

    @Test
    public void checkIsBackgroundFollowsTheHostLifecycle() throws Exception {
        assertEquals("return false", host.call("WaterMarkBridge.checkIsBackground []"));
        // The directive's output is prepended, so this equality also requires #pause to print
        // nothing.
        assertEquals("return true", host.call("#pause") + host.call("WaterMarkBridge.checkIsBackground []"));
        assertEquals("return false", host.call("#resume") + host.call("WaterMarkBridge.checkIsBackground []"));
    }

    @Test
    public void storage() throws Exception {
        host.call("WaterMarkBridge.setStorageSync [{\"key\": \"theme\", \"value\": \"dark\"}]");
        host.call("WaterMarkBridge.setStorageSync [{\"key\": \"lang\"}]");
        host.call("WaterMarkBridge.setStorageSync [{\"key\": \"\", \"value\": \"lost\"}]");
        assertEquals("return \"dark\"", host.call("WaterMarkBridge.getStorageSync [\"theme\"]"));
        // Reading the empty key gives "", so the value set under an empty key is not returned.
        assertEquals("return \"\"", host.call("WaterMarkBridge.getStorageSync [\"\"]"));
        host.call("WaterMarkBridge.removeStorageSync [\"theme\"]");
        // A removed or missing key reads as an empty string.
        assertEquals("return \"\"", host.call("WaterMarkBridge.getStorageSync [\"theme\"]"));
        host.call("WaterMarkBridge.setStorageSync [{\"key\": \"theme\", \"value\": \"light\"}]");
        // "light" was just set, so only the clear can make the next read empty.
        host.call("WaterMarkBridge.clearStorageSync []");
        assertEquals("return \"\"", host.call("WaterMarkBridge.getStorageSync [\"theme\"]"));
    }

    @Test
    public void umengStoresChannelAndOaidAsJsonStringsAndRecordsPagesAndEvents() throws Exception {
        host.call("WaterMarkBridge.initUmeng []");
        // The stored value contains its own quotes, "default" as JSON text, which the return line
        // escapes again.
        assertEquals("return \"\\\"default\\\"\"", host.call("WaterMarkBridge.getStorageSync [\"UMENG_CHANNEL\"]"));
        String oaid = host.call("WaterMarkBridge.getStorageSync [\"oaid\"]");
        // The oaid must be 36 lowercase hex digits and hyphens inside quotes.
        assertTrue(oaid, oaid.matches("return \"\\\\\"[0-9a-f-]{36}\\\\\"\""));

        host.call("WaterMarkBridge.enterPage [\"home\"]");
        host.call("WaterMarkBridge.leavePage [\"home\"]");
        host.call("WaterMarkBridge.sendEventLabel [\"shot\", \"photo\"]");
        host.call("WaterMarkBridge.sendEventData [\"shot\", {\"kind\": \"video\"}]");
        List<String> told = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMStandIn")) {
            told.add(item.msg);
        }
        // containsAll ignores order and any extra log lines.
        assertTrue(told.toString(), told.containsAll(List.of("onPageStart home", "onPageEnd home",
                "onEvent shot photo", "onEventObject shot {kind=video}")));
    }

    @Test
    public void onePassResolvesTheFailedLoginAsJson() throws Exception {
        // This call resolves rather than rejects, and its message field is a JSON object of its
        // own.
        JSONObject result = resolved(host.call("WaterMarkBridge.onePass [\"0\"]"));
        assertEquals("4", result.getString("code"));
        assertEquals(1023, result.getInt("errCode"));
        assertTrue(new JSONObject(result.getString("message")).has("innerDesc"));
    }

    @Test
    public void getPushRegIdResolvesTheVendorToken() throws Exception {
        for (String maker : new String[]{"xiaomi", "huawei"}) {
            // #maker changes the maker the host reports, and each maker must give code 0 and a
            // non-empty regID.
            host.call("#maker " + maker);
            JSONObject result = resolved(host.call("WaterMarkBridge.getPushRegID []"));
            assertEquals(maker, 0, result.getInt("code"));
            assertTrue(maker, result.getString("regID").length() > 0);
        }
    }

    @Test
    public void checkCheatDetectorResolvesFourFieldsAsComputedHere() throws Exception {
        // The expected values are computed in the same process, so the test holds whatever the
        // environment reports; haveCheatApp is compared as a string and the other three as
        // booleans.
        JSONObject result = resolved(host.call("WaterMarkBridge.checkCheatDetector []"));
        Context context = host.context;
        assertEquals(Utils.existVirtApp(), result.getString("haveCheatApp"));
        assertEquals(CheckVirtual.judgeVirt(context), result.getBoolean("isShellApp"));
        assertEquals(Utils.isRootSystem(), result.getBoolean("isRoot"));
        assertEquals(EmulatorDetectUtil.getSingleInstance().isEmulator(context), result.getBoolean("isEmulator"));
    }

    @Test
    public void openImageEditResolvesTheEditedFile() throws Exception {
        File photo = jpeg("photo.jpg", 300, 200);
        // The target size 600 x 400 differs from the 300 x 200 source, so the size checks below
        // show the saved file follows the requested size.
        assertEquals("started " + IMGEditActivity.class.getName(),
                host.call("WaterMarkBridge.openImageEditSize [\"" + Uri.fromFile(photo) + "\", 600, 400]"));
        host.call("#drag Image 0.2 0.5 0.8 0.5");
        // The resolve line comes back as the output of the Done click, after the drag.
        String line = host.call("#click Done");
        String path = (String) new JSONTokener(line.substring("resolve ".length())).nextValue();
        assertTrue(path, path.startsWith(Utils.getFileRootPath() + "data/"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the header is read, which is enough for the size.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        assertEquals(600, size.outWidth);
        assertEquals(400, size.outHeight);
        // After delivering the result, the bridge's observer is no longer registered.
        assertEquals(0, CustomViewObservable.getInstance().countObservers());
    }

    @Test
    public void imageEditRefusesOver10MbAndIgnoresResultsForOthers() throws Exception {
        File big = new File(host.context.getCacheDir(), "big.jpg");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // One byte past 10 MiB; the refusal comes without the file being decoded, since its
            // content is all zeros.
            f.setLength(10L * 1024 * 1024 + 1);
        }
        assertEquals("reject IMAGE_TOO_LARGE Image is larger than 10MB, editing is not allowed.",
                host.call("WaterMarkBridge.openImageEdit [\"" + big + "\"]"));
        assertTrue(host.call("WaterMarkBridge.openImageEdit [\"" + jpeg("small.jpg", 30, 20) + "\"]").startsWith("started"));
        assertFalse(host.started.isFinishing()); // a plain path opens in the editor too

        CVOReturn other = new CVOReturn();
        other.returnTo = "another observer";
        // A return addressed to another observer but carrying an IMAGE_EDIT type and a path, which
        // the bridge must ignore.
        other.returnData = new android.content.Intent().putExtra("type", CVOReturn.TYPE.IMAGE_EDIT).putExtra("path", "/x.jpg");
        CustomViewObservable.getInstance().sendReturn(other);
        assertEquals(1, CustomViewObservable.getInstance().countObservers());
        // "\/x.jpg" is how the JSON payload would escape the path.
        assertFalse(host.out.contains("resolve \"\\/x.jpg\""));
        // The singleton would otherwise carry the still-waiting observer into later tests.
        CustomViewObservable.getInstance().deleteObservers();
    }

    @Test
    public void showKeyboardShowsTheSoftKeyboard() throws Exception {
        assertEquals("resolve null", host.call("WaterMarkBridge.showKeyboard []"));
        InputMethodManager imm = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void saveVideoToGalleryCopiesIntoMoviesWatermarkVideos() throws Exception {
        File video = new File(host.context.getCacheDir(), "clip.mp4");
        // The first eight bytes of an MP4 "ftyp" box are enough, because the copy is compared byte
        // for byte.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String line = host.call("WaterMarkBridge.saveVideoToGallery [\"" + Uri.fromFile(video) + "\"]");
        Uri uri = Uri.parse((String) new JSONTokener(line.substring("resolve ".length())).nextValue());
        // The gallery helper maps the returned content URI back to the file that stores it.
        File copy = host.gallery.file(uri);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/WatermarkVideos"), copy.getParentFile());
        assertTrue(copy.getName().matches("watermark_video_\\d+\\.mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));

        // A missing source gives E_NOT_FOUND, and an empty one gives E_INVALID_PATH with the exact
        // message shown.
        assertTrue(host.call("WaterMarkBridge.saveVideoToGallery [\"/no/such.mp4\"]").startsWith("reject E_NOT_FOUND "));
        assertEquals("reject E_INVALID_PATH sourcePath is empty", host.call("WaterMarkBridge.saveVideoToGallery [\"\"]"));
    }
}
