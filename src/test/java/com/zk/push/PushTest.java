/*
 * Runs the push module's register, listener, message and token paths for each maker channel on
 * Robolectric; ExampleAndroid picks the maker string and runs Android's loopers and the SDK
 * threads. A Recorder listener turns each callback into one text line, and await keeps the threads
 * running until enough lines arrive or 20 s pass. MAKERS and ROMS are parallel arrays: index i
 * pairs a maker string with the PushConst rom that RomUtil should pick for it. manager(rom) builds
 * the matching IPushManager, so a test can call a channel directly after registering through Push.
 */
package com.zk.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hihonor.push.sdk.HonorPushDataMsg;
import com.huawei.hms.push.RemoteMessage;
import com.zalmeto.example.ExampleAndroid;
import com.zk.push.emui.EMHuaWeiPushService;
import com.zk.push.emui.EMPushManager;
import com.zk.push.honor.HonorPushManager;
import com.zk.push.honor.HonorPushService;
import com.zk.push.meizu.MeizuPushManager;
import com.zk.push.meizu.MeizuPushReceiver;
import com.zk.push.miui.MiuiPushManager;
import com.zk.push.miui.MiuiReceiver;
import com.zk.push.model.TokenModel;
import com.zk.push.oppo.OppoPushManager;
import com.zk.push.utils.PushLog;
import com.zk.push.utils.RomUtil;
import com.zk.push.vivo.PushMessageReceiverImpl;
import com.zk.push.vivo.VivoPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Parallel to ROMS below: the same index is the same channel in every loop.
     */
    private static final String[] MAKERS = {"huawei", "honor", "meizu", "xiaomi", "oppo", "vivo"};
    private static final int[] ROMS = {PushConst.EMUI, PushConst.HONOR, PushConst.MEIZU, PushConst.MIUI, PushConst.OPPO, PushConst.VIVO};

    private final Application app = RuntimeEnvironment.getApplication();

    /** Prints each PushInterface call as one line. */
    static class Recorder implements PushInterface {
        /**
         * Synchronized because callbacks arrive from the main thread and from SDK threads.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        public void onRegister(Context c, int code, String regId) { lines.add("register " + code + " " + regId); }
        public void onMessage(Context c, PushMessage m) { lines.add("message " + m); }
        public void onMessageThrough(Context c, PushMessage m) { lines.add("through " + m); }
        public void onMessageClicked(Context c, PushMessage m) { lines.add("clicked " + m); }
        public void onUnRegister(Context c) { lines.add("unregister"); }
        public void onPaused(Context c) { lines.add("paused"); }
        public void onResume(Context c) { lines.add("resume"); }
    }

    /**
     * The default branch serves VIVO and any other rom value.
     */
    private static IPushManager manager(int rom) {
        switch (rom) {
            case PushConst.EMUI: return new EMPushManager();
            case PushConst.HONOR: return new HonorPushManager();
            case PushConst.MEIZU: return new MeizuPushManager();
            case PushConst.MIUI: return new MiuiPushManager();
            case PushConst.OPPO: return new OppoPushManager();
            default: return new VivoPushManager();
        }
    }

    /** Lets Android and the SDK threads run until the recorder has n lines (or 20 s pass). */
    private static List<String> await(Recorder r, int n) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // `|` binds tighter than `&&`, so this reads (run() | fewer than n lines) && time left;
        // the non-short-circuit `|` calls run() every round, so the loop also keeps going while
        // Android still has work. It returns the lines even when short, and callers assert on
        // them.
        while (ExampleAndroid.run() | r.lines.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return r.lines;
    }

    private String register(String maker, Recorder r) throws Exception {
        ExampleAndroid.setMaker(maker);
        // The log dir is the files dir's push folder; the maker chosen above decides which channel
        // registers.
        Push.register(app, true, app.getFilesDir() + "/push/", r);
        String line = await(r, 1).get(0);
        assertTrue(maker + ": " + line, line.startsWith("register 0 "));
        // Code 0 is success, and the rest of the line is the token.
        return line.substring("register 0 ".length());
    }

    @Test
    public void registerPerMakerReachesOnRegisterWithTheTokenGetTokenGives() throws Exception {
        for (int i = 0; i < MAKERS.length; i++) {
            String token = register(MAKERS[i], new Recorder());
            // A null token prints as "null" through the Recorder's concatenation, so that is
            // rejected as well as the empty string.
            assertFalse(MAKERS[i], token.isEmpty() || token.equals("null"));
            TokenModel model = manager(ROMS[i]).getToken(app);
            assertEquals(MAKERS[i], token, model.getToken());
            // The token kept by the channel carries the same token and rom type that registration
            // reported.
            assertEquals(MAKERS[i], ROMS[i], model.getRomType());
            assertEquals(ROMS[i], RomUtil.romtype());
        }
    }

    @Test
    public void pauseResumeUnregisterReachTheListenerSetLast() throws Exception {
        for (int i = 0; i < MAKERS.length; i++) {
            Recorder first = new Recorder();
            register(MAKERS[i], first);
            Recorder later = new Recorder();
            IPushManager manager = manager(ROMS[i]);
            // Only the listener set last should get the calls below, while the first one keeps
            // just its register lines.
            manager.setPushInterface(later);
            manager.pause(app);
            manager.resume(app);
            manager.unregister(app);
            // Oppo's pause and resume go only to the SDK.
            List<String> expected = ROMS[i] == PushConst.OPPO ? Arrays.asList("unregister") : Arrays.asList("paused", "resume", "unregister");
            assertEquals(MAKERS[i], expected, await(later, expected.size()));
            assertTrue(MAKERS[i], first.lines.stream().allMatch(l -> l.startsWith("register 0 "))); // HMS: getToken and onNewToken
        }
    }

    /** Another start of the app: register with no listener reports to the one kept, and getToken gives the token again. */
    @Test
    public void registerWithoutAListenerReportsToTheKeptOne() throws Exception {
        for (int i = 0; i < MAKERS.length; i++) {
            String token = register(MAKERS[i], new Recorder());
            // Clearing the static token makes the HMS service behave as in a new process.
            ReflectionHelpers.setStaticField(EMHuaWeiPushService.class, "mToken", null); // a new process
            Recorder r = new Recorder();
            IPushManager manager = manager(ROMS[i]);
            manager.setPushInterface(r);
            // A null listener makes register report to the listener set just before.
            manager.register(app, true, null);
            assertEquals(MAKERS[i], "register 0 " + token, await(r, 1).get(0));
            assertEquals(MAKERS[i], token, manager.getToken(app).getToken());
        }
    }

    /** A message taken while unregister's clearing of the listener still waits on the main thread is dropped. */
    @Test
    public void messagesTakenJustAfterUnregisterAreDropped() throws Exception {
        Recorder r = new Recorder();
        // OPPO is left out because no receiver is called for it below.
        int[] receiving = {PushConst.EMUI, PushConst.HONOR, PushConst.MEIZU, PushConst.MIUI, PushConst.VIVO};
        for (int rom : receiving) {
            manager(rom).setPushInterface(r);
            // unregister posts the clearing of the listener to the main thread, so right after
            // this the listener is still set.
            manager(rom).unregister(app);
        }
        String pkg = app.getPackageName();
        String json = "{\"title\":\"T\",\"message\":\"M\"}";
        // each SDK hands its message over at once, before the main thread runs what was posted
        new EMHuaWeiPushService().onMessageReceived(new RemoteMessage(json));
        new HonorPushService().onMessageReceived(new HonorPushDataMsg(json));
        new MeizuPushReceiver().onReceive(app, new Intent("com.meizu.flyme.push.intent.MESSAGE").setPackage(pkg)
                .putExtra("type", "arrived").putExtra("title", "T").putExtra("content", "C"));
        new MiuiReceiver().onReceive(app, new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(pkg)
                .putExtra("messageId", "x1").putExtra("notifyType", 4).putExtra("title", "t").putExtra("content", json).putExtra("passThrough", 1));
        new PushMessageReceiverImpl().onReceive(app, new Intent("com.vivo.pushclient.action.RECEIVE").setPackage(pkg)
                .putExtra("msgId", 77L).putExtra("title", "T").putExtra("content", "C"));
        // Only the unregister callbacks arrive: each of the five messages was dropped.
        assertEquals(Collections.nCopies(receiving.length, "unregister"), await(r, receiving.length));
    }

    @Test
    public void messagesFromEachSdkReachTheListenerWithTheirChannel() throws Exception {
        Recorder r = new Recorder();
        for (int rom : ROMS) {
            manager(rom).setPushInterface(r);
        }
        String pkg = app.getPackageName();
        String json = "{\"title\":\"T\",\"message\":\"M\"}";
        // Sent through the manifest-registered services and receivers, so the intent routing is
        // tested too.
        app.startService(new Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(pkg).putExtra("data", json));
        app.startService(new Intent("com.hihonor.push.action.MESSAGING_EVENT").setPackage(pkg).putExtra("data", json));
        app.sendBroadcast(new Intent("com.meizu.flyme.push.intent.MESSAGE").setPackage(pkg)
                .putExtra("type", "arrived").putExtra("title", "T").putExtra("content", "C"));
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(pkg)
                .putExtra("messageId", "x1").putExtra("notifyType", 4).putExtra("title", "t").putExtra("content", json).putExtra("passThrough", 1));
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(pkg)
                .putExtra("messageId", "x2").putExtra("title", "t").putExtra("content", json));
        app.sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").setPackage(pkg)
                .putExtra("messageId", "x3").putExtra("title", "t").putExtra("content", "plain"));
        app.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE").setPackage(pkg)
                .putExtra("msgId", 77L).putExtra("title", "T").putExtra("content", "C"));
        // romType shows the PushConst value of the channel. A MIUI pass-through message has its
        // JSON content parsed into title and message, as does a notification click without
        // notifyType; MESSAGE_ARRIVED keeps its raw title and content.
        assertEquals(Arrays.asList(
                "through PushMessage{messageID='null', notifyID=0, title='T', message='" + json + "', romType=2}",
                "through PushMessage{messageID='null', notifyID=0, title='T', message='" + json + "', romType=5}",
                "message PushMessage{messageID='null', notifyID=0, title='T', message='C', romType=6}",
                "through PushMessage{messageID='x1', notifyID=4, title='T', message='M', romType=1}",
                "clicked PushMessage{messageID='x2', notifyID=0, title='T', message='M', romType=1}",
                "message PushMessage{messageID='x3', notifyID=0, title='t', message='plain', romType=1}",
                "clicked PushMessage{messageID='77', notifyID=1, title='T', message='C', romType=3}"), await(r, 7));
    }

    @Test
    public void tokenRefreshesAndEmptyTokensFromTheServicesAndReceivers() throws Exception {
        Recorder r = new Recorder();
        for (int rom : ROMS) {
            manager(rom).setPushInterface(r);
        }
        String pkg = app.getPackageName();
        app.startService(new Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(pkg).putExtra("token", "hms-new"));
        app.startService(new Intent("com.hihonor.push.action.MESSAGING_EVENT").setPackage(pkg).putExtra("token", "honor-new"));
        // An empty token, from HMS here and from the vivo regId below, is reported as UNKNOWN_CODE
        // with a null token.
        app.startService(new Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(pkg).putExtra("token", ""));
        app.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE").setPackage(pkg).putExtra("regId", ""));
        // A failed register command reports its resultCode (2) with no token.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(pkg)
                .putExtra("command", "register").putExtra("resultCode", 2L));
        String unknown = "register " + PushConst.UNKNOWN_CODE + " null";
        assertEquals(Arrays.asList("register 0 hms-new", "register 0 honor-new", unknown, unknown, "register 2 null"), await(r, 5));
        // an empty token leaves the one kept before
        assertEquals("hms-new", new EMPushManager().getToken(app).getToken());
        assertEquals("honor-new", new HonorPushManager().getToken(app).getToken());
    }

    @Test
    public void withoutAppKeysEachChannelReportsItsFailure() throws Exception {
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // Copies the keys first, since removing while iterating the Bundle's own key set is not
        // allowed.
        for (String key : new ArrayList<>(meta.keySet())) {
            meta.remove(key);
        }
        String unknown = "register " + PushConst.UNKNOWN_CODE + " null";
        // One entry per maker in MAKERS order; null means no callback is expected (await for 0
        // lines), so the channel at index 1 stays silent.
        String[] expected = {unknown, null, unknown, "register 1 null", "register -1 null", "register 1 null"};
        for (int i = 0; i < MAKERS.length; i++) {
            ExampleAndroid.setMaker(MAKERS[i]);
            Recorder r = new Recorder();
            Push.register(app, true, app.getFilesDir() + "/push/", r);
            List<String> lines = await(r, expected[i] == null ? 0 : 1);
            assertEquals(MAKERS[i], expected[i] == null ? Collections.emptyList() : Arrays.asList(expected[i]), lines);
        }
        // HMS refuses with an exception the manager's thread logs and reports
        File file = new File(app.getFilesDir(), "push/" + PushLog.PushLogFile);
        String log = "";
        // Polls for up to 5 s, because the failure is written from the manager's own thread and
        // may come after the callback.
        for (long end = System.currentTimeMillis() + 5000; !log.contains("emui register fail:") && System.currentTimeMillis() < end; Thread.sleep(5)) {
            log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        }
        assertTrue(log, log.contains("emui register fail:"));
        // other makers have no channel: no token
        ExampleAndroid.setMaker("samsung");
        Recorder r = new Recorder();
        Push.register(app, true, app.getFilesDir() + "/push/", r);
        // An unknown maker maps to NOPUSH, and register still reports once, with UNKNOWN_CODE.
        assertEquals(PushConst.NOPUSH, RomUtil.rom(app));
        assertEquals(Arrays.asList(unknown), await(r, 1));
    }

    @Test
    public void pushLogWritesItsFileAndRotatesPastTwoMegabytes() throws Exception {
        String dir = app.getFilesDir() + "/logs/";
        PushLog.setDebug(true, dir);
        PushLog.i("first");
        File log = new File(dir + PushLog.PushLogFile);
        // Each line is "<timestamp>:<message>" ended by CRLF, and it also goes to logcat under the
        // tag "zkpush".
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").endsWith(":first\r\n"));
        assertEquals("first", ShadowLog.getLogsForTag("zkpush").get(0).msg);
        try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
            // 2 MiB + 1 = 2,097,153 bytes, just past the limit, so the next write rotates.
            f.setLength(2 * 1024 * 1024 + 1);
        }
        PushLog.i("second");
        // The full file is moved to ".1" unchanged, and a new file starts with only the new line.
        assertEquals(2 * 1024 * 1024 + 1, new File(dir + PushLog.PushLogFile + ".1").length());
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").matches("[-0-9 :]+:second\r\n"));
        // without debug nothing more is written
        PushLog.setDebug(false, dir);
        PushLog.i("third");
        assertFalse(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("third"));
    }
}
