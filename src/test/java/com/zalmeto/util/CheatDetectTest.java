/*
 * Exercises the detection helpers on a Robolectric device whose installed packages, files dir,
 * Build.MODEL, system properties and sensors the tests change: Utils.existVirtApp,
 * CheckVirtual.judgeVirt, CommandUtil.exec and EmulatorDetectUtil.isEmulator. Utils caches its
 * file root, so it is cleared before each test, and the sa.so list written under that root is
 * deleted after each test. The application instance is shared by the whole process, so a test that
 * changes its files dir or Build.MODEL puts them back in a finally block.
 */
package com.zalmeto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.SpannableString;
import android.util.Base64;

import com.zalmeto.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CheatDetectTest {

    /**
     * The process-wide application; changes to its base context are visible to every later test.
     */
    private final MainApplication app = MainApplication.getInstance();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void rootInThisTestsFilesDir() {
        // Utils caches the root; Robolectric gives each test a new files dir
        ReflectionHelpers.setStaticField(Utils.class, "fileRootPath_", null);
    }

    @After
    public void removeSaFile() {
        // Deleting sa.so stops the extra names one test writes from reaching the next.
        saFile().delete();
    }

    private static File saFile() {
        return new File(Utils.getFileRootPath() + "data/sa.so");
    }

    /**
     * Builds a package with a given label and system flag; installing the same package name again
     * replaces the earlier entry, which the label test relies on.
     */
    private void install(String pkg, CharSequence label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void writeSa(String text) throws Exception {
        saFile().getParentFile().mkdirs();
        Files.write(saFile().toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void existVirtAppNamesAListedAppThatIsInstalled() {
        // An empty string means no listed app is installed.
        assertEquals("", Utils.existVirtApp());
        install("com.bly.dkplat", "Dual Box", false);
        assertEquals("Dual Box", Utils.existVirtApp());
        // a styled label is read as its text
        install("com.bly.dkplat", new SpannableString("Dual Box"), false);
        assertEquals("Dual Box", Utils.existVirtApp());
    }

    @Test
    public void existVirtAppTakesExtraNamesFromSaFile() throws Exception {
        install("org.example.cloner", "Cloner", false);
        assertEquals("", Utils.existVirtApp());
        // Content that is not Base64-encoded JSON is ignored without error, so only the built-in
        // list applies.
        writeSa("not Base64 of JSON"); // unreadable: the built-in list stays
        assertEquals("", Utils.existVirtApp());
        // The file holds Base64 of a JSON object whose "ea" array adds package names to the list.
        writeSa(Base64.encodeToString("{\"ea\":[\"org.example.cloner\"]}".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        assertEquals("Cloner", Utils.existVirtApp());
    }

    @Test
    public void existVirtAppMatchesPartOfAUserAppsNameButNoSystemApp() {
        // The package name contains the listed part, but the system flag excludes it; the same
        // part in a user app's package matches, and the app's label is returned.
        install("com.vendor.mockloc", "System Tool", true);
        assertEquals("", Utils.existVirtApp());
        install("org.mockloc.pro", "Mock Pro", false);
        assertEquals("Mock Pro", Utils.existVirtApp());
    }

    /** A files dir of exactly that many "/" inside the app's own package folder. */
    private String filesDirWithSlashes(int slashes) {
        StringBuilder path = new StringBuilder(tmp.getRoot().getAbsolutePath());
        // Appends "/d" until the path has slashes − 2 separators; the suffix adds two more. For
        // example, "/tmp/x" with slashes 7 becomes "/tmp/x/d/d/d" plus the suffix: 7 in all. A
        // root already deeper than that is not shortened.
        while (path.chars().filter(c -> c == '/').count() < slashes - 2) {
            path.append("/d");
        }
        return path.append("/com.ningyun.truthcam.client/files").toString();
    }

    private void setFilesDir(String path) {
        // Overwrites the context's cached files dir, so getFilesDir returns the new path without
        // creating it.
        ReflectionHelpers.setField(app.getBaseContext(), "mFilesDir", new File(path));
    }

    @Test
    public void judgeVirtOnThisMachineAndItsPathRules() throws Exception {
        // own package folder, few levels, no listed name mapped in, no app uid in cgroup here
        assertFalse(CheckVirtual.judgeVirt(app));
        String log = new String(Files.readAllBytes(new File(Utils.getFileRootPath() + "log.txt").toPath()), StandardCharsets.UTF_8);
        // log.txt gets a line "yyyy-MM-dd HH:mm:ss:judgeVirt end  result:false" ended by CRLF; the
        // (?s) flag lets the match span other lines.
        assertTrue(log, log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:judgeVirt end  result:false\r\n.*"));

        String model = Build.MODEL;
        try {
            setFilesDir(tmp.getRoot() + "/other.app/files"); // redirected under another package
            // A files dir under a folder other than the app's own package counts as virtual.
            assertTrue(CheckVirtual.judgeVirt(app));
            ReflectionHelpers.setStaticField(Build.class, "MODEL", "MT7-TL10"); // exempt from the path rule
            assertFalse(CheckVirtual.judgeVirt(app));
            ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
            // Seven separators is still accepted, and eight is judged too deep.
            setFilesDir(filesDirWithSlashes(7));
            assertFalse(CheckVirtual.judgeVirt(app));
            setFilesDir(filesDirWithSlashes(8)); // too deep
            assertTrue(CheckVirtual.judgeVirt(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
            // Restores the files dir to the real data dir's files folder for later tests.
            setFilesDir(app.getDataDir() + "/files");
        }
    }

    @Test
    public void judgeVirtFindsAVirtualAppsFileMappedIntoTheProcess() throws Exception {
        // The folder is named after a package that judgeVirt looks for, and mapping the file puts
        // that path into /proc/self/maps.
        File lib = new File(app.getCacheDir(), "com.svm.box/lib.so");
        lib.getParentFile().mkdirs();
        Files.write(lib.toPath(), new byte[64]);
        MappedByteBuffer map;
        try (RandomAccessFile file = new RandomAccessFile(lib, "r")) {
            map = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, 64);
        }
        try {
            assertTrue(CheckVirtual.judgeVirt(app)); // the path shows in /proc/self/maps
        } finally {
            // unmap now, so no later test sees it
            Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            unsafe.getType().getMethod("invokeCleaner", java.nio.ByteBuffer.class).invoke(unsafe.get(null), map);
        }
        assertFalse(CheckVirtual.judgeVirt(app));
    }

    /** The emulator check's shell command: an output larger than the pipe's buffer is read whole. */
    @Test(timeout = 60000)
    public void execReadsAllOfALongOutput() {
        StringBuilder expected = new StringBuilder();
        // seq 1 100000 prints 588,895 bytes (9·2 + 90·3 + 900·4 + 9000·5 + 90000·6 + 7), much more
        // than a pipe holds; the 60 s timeout fails the test instead of letting it hang.
        for (int i = 1; i <= 100000; i++) {
            expected.append(i).append('\n');
        }
        assertEquals(expected.toString(), CommandUtil.getSingleInstance().exec("seq 1 100000"));
    }

    @Test
    public void isEmulatorWhenMoreThanThreeSignsAgree() {
        EmulatorDetectUtil detector = EmulatorDetectUtil.getSingleInstance();
        // here: no ro.build.flavor, ro.board.platform or gsm.version.baseband, and no light sensor
        assertTrue(detector.isEmulator(app));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // Adding a light sensor leaves three signs, one short of the four needed.
        assertFalse(detector.isEmulator(app)); // three signs are not enough
        ShadowSystemProperties.override("ro.build.flavor", "phone-user");
        ShadowSystemProperties.override("ro.board.platform", "kona");
        ShadowSystemProperties.override("gsm.version.baseband", "21C20B686S000C000");
        // With all three properties present and the sensor added, no signs remain.
        assertFalse(detector.isEmulator(app));
        // emulator words, in any case
        ShadowSystemProperties.override("ro.build.flavor", "sdk_gphone64_x86_64-userdebug");
        ShadowSystemProperties.override("ro.product.model", "Android SDK built for x86");
        ShadowSystemProperties.override("ro.product.board", "goldfish_x86");
        // The flavor, model and board words count as three signs, still not enough.
        assertFalse(detector.isEmulator(app));
        ShadowSystemProperties.override("ro.hardware", "RANCHU");
        // An upper-case hardware value adds a fourth sign, so the match ignores case.
        assertTrue(detector.isEmulator(app));
    }
}
