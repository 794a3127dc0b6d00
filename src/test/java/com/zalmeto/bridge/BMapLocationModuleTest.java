/*
 * Drives the location bridge module through ExampleHost with a simulated fix and checks the events
 * it emits. Each test starts the host, sets a position with #location, usually calls init, and
 * then reads emitted events by name. Simulated time is advanced on Robolectric's main looper, so
 * timed updates fire without real waiting. The tests cover a single GCJ-02 fix, repeated BD-09
 * updates that stop on request, errors before init, errors with no fix and at zero latitude, and
 * clamping of the scan span.
 */
package com.zalmeto.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalmeto.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BMapLocationModuleTest {

    /**
     * An event line carries JSON after a prefix. Parsing starts at the first brace and returns its
     * coords object.
     */
    private static JSONObject coords(String eventLine) throws Exception {
        return new JSONObject(eventLine.substring(eventLine.indexOf('{'))).getJSONObject("coords");
    }

    /**
     * Runs main-looper tasks that fall due within ms of simulated time.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns a host with a fix at (39.9, 116.4) and init already called.
     */
    private static ExampleHost started() throws Exception {
        ExampleHost host = ExampleHost.start();
        host.call("#location 39.9 116.4");
        host.call("BMapLocationModule.init");
        return host;
    }

    @Test
    public void currentPositionIsOneFixInGcj02() throws Exception {
        ExampleHost host = started();
        host.call("BMapLocationModule.getCurrentPosition [\"gcj02\"]");
        // Five simulated seconds would reveal any repeat, and the count below shows there is none.
        advance(5000);
        List<String> ev = host.events("BMapGetCurrentLocationPosition");
        assertEquals(1, ev.size());
        // WGS-84 (39.9, 116.4) by the published GCJ-02 formula
        assertEquals(39.901403529849404, coords(ev.get(0)).getDouble("latitude"), 1e-9);
        assertEquals(116.40624278491117, coords(ev.get(0)).getDouble("longitude"), 1e-9);
        assertTrue(host.events("BMapLocationError").isEmpty());
    }

    @Test
    public void locatingSendsUpdatesInBd09llUntilStopped() throws Exception {
        ExampleHost host = started();
        host.call("BMapLocationModule.startLocating [\"bd09ll\", 1000, 0]");
        host.call("#wait 2100");
        List<String> ev = host.events("BMapLocationUpdate");
        // With a 1000 ms span and 2100 ms waited, updates at 0, 1000 and 2000 ms make three.
        assertEquals(3, ev.size());
        // For the same fix, these BD-09 values differ from the GCJ-02 values above.
        assertEquals(39.90773378164862, coords(ev.get(2)).getDouble("latitude"), 1e-9);
        assertEquals(116.41262802928223, coords(ev.get(2)).getDouble("longitude"), 1e-9);
        host.call("BMapLocationModule.stopLocating");
        advance(5000);
        // No updates arrive after stopLocating, even five simulated seconds later.
        assertEquals(3, host.events("BMapLocationUpdate").size());
    }

    @Test
    public void errorsBeforeInitWithoutFixAndOnAZeroCoordinate() throws Exception {
        ExampleHost host = ExampleHost.start();
        host.call("#location 39.9 116.4");
        host.call("BMapLocationModule.getCurrentPosition [\"gcj02\"]");
        host.call("BMapLocationModule.startLocating [\"gcj02\", 1000, 0]");
        // Each call before init fails with one error. The last output line mentions that the
        // privacy agreement is not initialized.
        assertEquals(2, host.events("BMapLocationError").size());
        assertTrue(host.out.get(host.out.size() - 1).contains("隐私协议未初始化"));

        host.call("BMapLocationModule.init");
        host.call("#location none");
        host.call("BMapLocationModule.getCurrentPosition [\"gcj02\"]");
        // With no fix available, the call gives an error instead of a position.
        assertEquals(3, host.events("BMapLocationError").size());
        // a point on the equator counts as an invalid fix
        host.call("#location 0 30");
        host.call("BMapLocationModule.getCurrentPosition [\"gcj02\"]");
        assertEquals(4, host.events("BMapLocationError").size());
        // The fourth error reports the fix as invalid.
        assertTrue(host.events("BMapLocationError").get(3).contains("定位无效"));
        assertTrue(host.events("BMapGetCurrentLocationPosition").isEmpty());
    }

    @Test
    public void scanSpanIsClamped() throws Exception {
        ExampleHost host = started();
        // A span of 0 is raised to 3000 ms, so one update comes at once and the next only at 3000
        // ms.
        host.call("BMapLocationModule.startLocating [\"gcj02\", 0, 0]");   // 3000 ms
        advance(2999);
        assertEquals(1, host.events("BMapLocationUpdate").size());
        advance(1);
        assertEquals(2, host.events("BMapLocationUpdate").size());
        // 45000 is cut to 10000 ms. The restart adds an immediate update, 3, and one more after
        // ten seconds, 4.
        host.call("BMapLocationModule.startLocating [\"gcj02\", 45000, 0]");   // 10000 ms
        advance(10000);
        assertEquals(4, host.events("BMapLocationUpdate").size());
        // 30000 lies inside the allowed range and is kept. Within 29999 ms only the immediate
        // update arrives, making 5.
        host.call("BMapLocationModule.startLocating [\"gcj02\", 30000, 0]");   // kept
        advance(29999);
        assertEquals(5, host.events("BMapLocationUpdate").size());
    }
}
