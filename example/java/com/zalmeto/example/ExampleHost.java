/*
 * Plays React Native's part under Robolectric so that a text file of calls can drive the app's
 * native modules and its WatermarkRecorder view manager. start() gives a ReactApplicationContext a
 * proxy CatalystInstance whose JS modules print events, and it collects the modules and view
 * managers of the app's non-Turbo packages by name. call() expands ${…} file values, then sends
 * each line to a directive, a view prop or command, or a @ReactMethod, converting JSON to bridge
 * types, and idles the looper. Every output line goes through print() into out. A Promise method
 * holds its line until it settles, an Activity is launched or timeoutMs passes.
 */
package com.zalmeto.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.zalmeto.MainApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The example host: does React Native's part for the project's modules and view under Robolectric.
 * It reads calls, one a line: {@code Module.method [json args]}, {@code WatermarkRecorder.<prop> json},
 * {@code WatermarkRecorder.<command> [json args]}, and {@code #directive args}; it prints
 * {@code resolve <json>}, {@code reject <code> <message>}, {@code return <json>} and
 * {@code event <name> <json>}. {@code #image <path> <w> <h> <#rrggbb>} and {@code #font <path>} make an image
 * and a font for the run; {@code ${base64:<path>}} in a call stands for that file's Base64, and
 * {@code ${uri:<path>}} for its file:// URI.
 * Run: {@code java -cp <test class path> com.zalmeto.example.ExampleHost calls.txt}.
 */
public class ExampleHost {

    /** The font that #font copies (Robolectric's native runtime ships it). */
    public static final String FONT = "fonts/CutiveMono.ttf";
    /**
     * Group 1 is the kind and group 2 the path, which runs up to the first closing brace, so a
     * path cannot contain one.
     */
    private static final Pattern FILE_VALUE = Pattern.compile("\\$\\{(base64|uri):([^}]*)}");
    /**
     * How long a Promise method may take, read from the system property example.timeoutMs and
     * 20000 ms by default.
     */
    private static final long TIMEOUT_MS = Long.getLong("example.timeoutMs", 20000);

    /**
     * Every printed line, in order. print is synchronized because module threads can reach it, and
     * the copy-on-write list lets call() and events() read it without that lock.
     */
    public final List<String> out = new CopyOnWriteArrayList<>();
    public ReactApplicationContext context;
    public Activity activity;
    /** The last Activity a module started, launched as Android would; it then waits for the user. */
    public Activity started;
    public Gallery gallery;
    /**
     * Per host, so a caller can shorten or lengthen the wait.
     */
    public long timeoutMs = TIMEOUT_MS;
    /**
     * Created by the first line addressed to a view manager and shared by all later view lines,
     * #frame included.
     */
    public View view;
    /**
     * Keyed by getName(); a later package's module with the same name replaces an earlier one.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final Map<String, ViewManager> managers = new HashMap<>();

    /** Starts MainApplication's React Native side: the context, its modules and view managers, an Activity. */
    public static ExampleHost start() throws Exception {
        ExampleHost host = new ExampleHost();
        MainApplication app = MainApplication.getInstance();
        host.context = new ReactApplicationContext(app);
        // Background queue failures become "error …" lines instead of going unreported.
        ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> host.print("error " + e));
        // Only the methods named in the switch get real answers; any other instance method returns
        // false, zero or null from defaultValue, so modules see a quiet instance.
        host.context.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(
                ExampleHost.class.getClassLoader(), new Class<?>[]{CatalystInstance.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReactQueueConfiguration": return queues;
                        // Every JS module a module asks for, such as the event emitters, is a
                        // proxy that prints the events.
                        case "getJSModule": return host.emitter((Class<?>) args[0]);
                        // Identity hashCode and equals let the proxy sit in hash maps and compare
                        // equal only to itself.
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: return defaultValue(method.getReturnType());
                    }
                }));
        ReactNativeHost nativeHost = app.getReactNativeHost();
        // getPackages is protected, hence the reflective call.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object p : (List<?>) getPackages.invoke(nativeHost)) {
            if (p instanceof TurboReactPackage) {
                continue; // React Native's own package
            }
            ReactPackage pkg = (ReactPackage) p;
            for (NativeModule m : pkg.createNativeModules(host.context)) {
                host.modules.put(m.getName(), m);
            }
            for (ViewManager vm : pkg.createViewManagers(host.context)) {
                host.managers.put(vm.getName(), vm);
            }
        }
        host.gallery = Gallery.install();
        // setup() takes the Activity through create, start and resume; onHostResume then makes it
        // the context's current Activity for modules that start Activities or need a window.
        host.activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.context.onHostResume(host.activity);
        return host;
    }

    /** Runs one line of a calls file and returns what it printed last (or "" when it printed nothing). */
    public String call(String line) throws Exception {
        line = line.trim();
        // The size before this line, so the value returned is a line this call printed and never
        // an older one.
        int before = out.size();
        if (line.isEmpty()) {
            return "";
        }
        if (line.startsWith("#")) {
            directive(line.substring(1));
        } else {
            Matcher value = FILE_VALUE.matcher(line);
            while (value.find()) {
                Path file = Paths.get(value.group(2));
                line = line.replace(value.group(), value.group(1).equals("uri") ? file.toAbsolutePath().toUri().toString()
                        : Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
            }
            // Everything after the first space is the JSON, e.g. Media.save ["x", {"q": 1}] gives
            // target Media.save and json ["x", {"q": 1}].
            int space = line.indexOf(' ');
            String target = space < 0 ? line : line.substring(0, space);
            String json = space < 0 ? "" : line.substring(space + 1).trim();
            // The target needs a dot: the module is what precedes the first dot and the member is
            // the rest.
            int dot = target.indexOf('.');
            String module = target.substring(0, dot);
            String member = target.substring(dot + 1);
            // A view manager's name wins over a module with the same name.
            if (managers.containsKey(module)) {
                viewCall(managers.get(module), member, json);
            } else {
                // Module arguments must form a JSON array; no text after the target means no
                // arguments.
                moduleCall(module, member, json.isEmpty() ? new JSONArray() : new JSONArray(json));
            }
        }
        // With 0 this is one pass of ExampleAndroid.run, which itself repeats until nothing is
        // left to run.
        idle(0);
        return out.size() > before ? out.get(out.size() - 1) : "";
    }

    /** Every printed event line with that name. */
    public List<String> events(String name) {
        List<String> list = new ArrayList<>();
        for (String l : out) {
            // The trailing space keeps a name from matching a longer one, e.g. "progress" does not
            // pick up "event progressEnd …".
            if (l.startsWith("event " + name + " ")) {
                list.add(l);
            }
        }
        return list;
    }

    /**
     * Creates the missing directories and returns the absolute path, for directives that write
     * files.
     */
    private static Path parent(String path) throws IOException {
        Path p = Paths.get(path).toAbsolutePath();
        Files.createDirectories(p.getParent());
        return p;
    }

    private void directive(String line) throws IOException {
        // "#" followed by a space is a comment line.
        if (line.startsWith(" ")) {
            return; // "# a comment"
        }
        // At most two parts: the directive name and its whole argument text.
        String[] parts = line.trim().split("\\s+", 2);
        switch (parts[0]) {
            case "pause":
                context.onHostPause();
                break;
            case "resume":
                context.onHostResume(activity);
                break;
            case "wait":
                // When the Choreographer runs unpaused, idle does not move the looper clock, so
                // posted delays of the same length are run here.
                idle(Long.parseLong(parts[1]));
                if (!org.robolectric.shadows.ShadowChoreographer.isPaused()) { // else idle moved the clock
                    org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Long.parseLong(parts[1])));
                }
                break;
            case "maker": // #maker <maker>: the phone's maker (Build.MANUFACTURER), e.g. xiaomi
                ExampleAndroid.setMaker(parts[1]);
                break;
            case "location": // the phone's fix: #location <lat> <lon> | #location none
                // No argument or "none" gives an empty array; otherwise every number in the
                // argument text is parsed, e.g. "#location 48.85 2.35" gives {48.85, 2.35}.
                PhoneLocation.set(parts.length < 2 || parts[1].equals("none") ? new double[0]
                        : java.util.Arrays.stream(parts[1].split("\\s+")).mapToDouble(Double::parseDouble).toArray());
                break;
            case "image": // #image <path> <width> <height> <#rrggbb>: a PNG (.png) or JPEG of one colour
                String[] a = parts[1].split("\\s+");
                // a holds path, width, height and colour; a path not ending in .png is written as
                // JPEG, and the quality 95 only affects JPEG.
                Bitmap b = Bitmap.createBitmap(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.parseColor(a[3]));
                try (OutputStream os = Files.newOutputStream(parent(a[0]))) {
                    b.compress(a[0].endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, os);
                }
                break;
            case "font": // #font <path>: a copy of a font that Robolectric's native graphics ship
                // The font comes from the class path resource FONT, and an existing file at the
                // path is replaced.
                try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(FONT)) {
                    Files.copy(in, parent(parts[1]), StandardCopyOption.REPLACE_EXISTING);
                }
                break;
            case "click": // #click <text>: the user taps the started Activity's button with that text
                // Needs an Activity already launched by launchStarted.
                find(parts[1]).performClick();
                break;
            case "drag": // #drag <description> x1 y1 x2 y2: a finger drag across that view, in fractions of its size
                String[] d = parts[1].split("\\s+");
                View v = find(d[0]);
                // Coordinates are fractions of the view's size, e.g. 0.1 0.5 0.9 0.5 on a 200×100
                // view drags from (20, 50) to (180, 50) as down, move and up, 10 ms apart.
                float w = v.getWidth(), h = v.getHeight();
                long t = android.os.SystemClock.uptimeMillis();
                float x1 = Float.parseFloat(d[1]) * w, y1 = Float.parseFloat(d[2]) * h;
                float x2 = Float.parseFloat(d[3]) * w, y2 = Float.parseFloat(d[4]) * h;
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
                break;
            case "frame": // #frame <exposureNs> <iso>: a preview frame's capture result (ExampleCamera)
                String[] frame = parts[1].split("\\s+");
                // Needs the view that the first WatermarkRecorder line created.
                ExampleCamera.frame(view, Long.parseLong(frame[0]), Integer.parseInt(frame[1]));
                break;
            default:
                // a comment
        }
    }

    /**
     * Takes the next Activity the host Activity started, builds it through resume with that
     * intent, and prints "started <class>". A true result ends a Promise's wait, since the
     * Activity then waits for #click or #drag lines.
     */
    private boolean launchStarted() throws Exception {
        Intent intent = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        // Only explicit intents are followed; the component names the class to build.
        String name = intent.getComponent().getClassName();
        started = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        print("started " + name);
        return true;
    }

    /** The started Activity's view with that text or content description. */
    private View find(String text) {
        ArrayList<View> found = new ArrayList<>();
        started.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first match is used; with no match, get(0) throws and the run fails.
        return found.get(0);
    }

    private void moduleCall(String moduleName, String methodName, JSONArray args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        // The first public @ReactMethod with that name is called, so overloads cannot be chosen.
        for (Method m : module.getClass().getMethods()) {
            ReactMethod rm = m.getAnnotation(ReactMethod.class);
            if (rm == null || !m.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            // A one-element array, so the Promise lambda can record that it settled.
            boolean[] settled = {false};
            // j counts only JSON arguments: Promise and Callback parameters take none, and missing
            // ones get defaults, e.g. save(String, ReadableMap, Promise) with ["a"] gets "a", null
            // and the proxy.
            int j = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                            (proxy, method, a) -> {
                                if (settled[0]) {
                                    return null; // a Promise settles once, as React Native's does
                                }
                                // Only a resolved value is checked; a reject passes the check with
                                // v null.
                                Object v = method.getName().equals("resolve") ? a[0] : null;
                                if (!(v == null || v instanceof Boolean || v instanceof Integer || v instanceof Double || v instanceof Float
                                        || v instanceof String || v instanceof ReadableMap || v instanceof ReadableArray)) {
                                    // React Native's bridge takes no other value (Arguments.fromJavaArgs)
                                    throw new RuntimeException("Cannot convert argument of type " + v.getClass());
                                }
                                print(method.getName().equals("resolve") ? "resolve " + json(a[0]) : rejection(a));
                                settled[0] = true; // after the line is printed, which call() hands back
                                return null;
                            });
                } else if (types[i] == Callback.class) {
                    // Each call of a Callback prints a line; unlike the Promise, it is not limited
                    // to once.
                    values[i] = (Callback) a -> print("callback " + json(a));
                } else {
                    values[i] = convert(types[i], j < args.length() ? args.opt(j) : null);
                    j++;
                }
            }
            Object result = m.invoke(module, values);
            // A method with a return value is synchronous, so its result is printed at once.
            if (m.getReturnType() != void.class) {
                print("return " + json(result));
            } else if (types.length > 0 && types[types.length - 1] == Promise.class) {
                long end = System.currentTimeMillis() + timeoutMs;
                boolean launched = false;
                // launchStarted runs only while unsettled, and launched keeps its last value for
                // the check below.
                while (!settled[0] && !(launched = launchStarted()) && System.currentTimeMillis() < end) {
                    idle(10);
                }
                // Neither settled nor launched within timeoutMs, so the line reports a timeout and
                // the run goes on.
                if (!settled[0] && !launched) {
                    print("timeout " + moduleName + "." + methodName);
                }
            }
            return;
        }
        throw new IllegalArgumentException("no method " + moduleName + "." + methodName);
    }

    private void viewCall(ViewManager manager, String member, String json) throws Exception {
        // The first view line builds the view: cameras, permissions and encoder come first,
        // because creating the view can already look for them.
        if (view == null) {
            ExampleCamera.prepare();
            ThemedReactContext themed = new ThemedReactContext(context, activity);
            // Tag 1 with no state, props or holder.
            view = manager.createView(1, themed, null, null, null);
            FrameLayout root = new FrameLayout(activity);
            root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The view is attached before mounted(), so that layout gives the preview TextureView
            // its size.
            activity.setContentView(root);
            ExampleCamera.mounted((ViewGroupManager) manager, (ViewGroup) view);
        }
        for (Method m : manager.getClass().getMethods()) {
            ReactProp prop = m.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(member)) {
                // Wrapping the text in brackets lets any JSON value parse, e.g. 0.5, "front" or
                // {"x": 1}; with no value the setter gets the type's default.
                Object value = json.isEmpty() ? null : new JSONArray("[" + json + "]").opt(0);
                // A @ReactProp setter takes the view first and the value second.
                m.invoke(manager, view, convert(m.getParameterTypes()[1], value));
                return;
            }
        }
        // A member that names no prop is sent as a command, with the JSON as its argument array.
        JSONArray args = json.isEmpty() ? new JSONArray() : new JSONArray(json);
        manager.receiveCommand(view, member, (ReadableArray) convert(ReadableArray.class, args));
    }

    /** Idles the main looper for at least ms milliseconds, letting background threads post to it. */
    public void idle(long ms) {
        // Real time decides how long this waits; clock marks how far the looper clock has already
        // moved.
        long end = System.currentTimeMillis() + ms;
        long clock = System.currentTimeMillis();
        do {
            // While frames are paused, the looper clock advances by the real time that has passed,
            // so frames keep real pace; with ms 0 it does not move.
            if (ms > 0 && org.robolectric.shadows.ShadowChoreographer.isPaused()) {
                // frames at the clock's pace (ExampleCamera): the clock follows the wait
                long now = System.currentTimeMillis();
                org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - clock));
                clock = now;
            }
            ExampleAndroid.run(); // the main looper, started services, broadcasts to manifest receivers
            if (ms > 0) {
                try {
                    // The 5 ms sleep lets background threads work and post; with ms 0 there is a
                    // single pass and no sleep.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The line a Promise's reject prints, with React Native's code for a rejection that names none. */
    private static String rejection(Object[] a) {
        // reject("E_X", "bad") prints "reject E_X bad"; reject(new Exception("bad")) prints
        // "reject EUNSPECIFIED bad"; a message that is not a string prints as null.
        String code = "EUNSPECIFIED";
        Object message = a[0];
        if (a[0] instanceof String && a.length > 1) {
            code = (String) a[0];
            message = a[1];
        }
        if (message instanceof Throwable) {
            message = ((Throwable) message).getMessage();
        }
        return "reject " + code + " " + (message instanceof String ? message : null);
    }

    private Object emitter(Class<?> type) {
        // Both emitter forms print the same "event <name> <json>" line, so events() finds either.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "emit": // RCTDeviceEventEmitter.emit(name, data)
                    print("event " + args[0] + " " + json(args[1]));
                    return null;
                case "receiveEvent": // RCTEventEmitter.receiveEvent(tag, name, data)
                    print("event " + args[1] + " " + json(args[2]));
                    return null;
                default:
                    return defaultValue(method.getReturnType());
            }
        });
    }

    /**
     * Synchronized, so two threads' lines reach out and standard output in the same order.
     */
    private synchronized void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    /**
     * A zero of the matching primitive, because a proxy method returning null for a primitive type
     * would throw on unboxing.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        return null;
    }

    private static Object convert(Class<?> type, Object v) throws Exception {
        // A missing argument or JSON null becomes the parameter's default, e.g. 0 for int and null
        // for objects.
        if (v == null || v == JSONObject.NULL) {
            return defaultValue(type);
        }
        if (type == String.class) return v.toString();
        // A JSON value of the wrong kind, such as a string for a boolean, fails the cast and the
        // line throws.
        if (type == boolean.class || type == Boolean.class) return (Boolean) v;
        if (type == int.class || type == Integer.class) return ((Number) v).intValue();
        if (type == long.class || type == Long.class) return ((Number) v).longValue();
        if (type == float.class || type == Float.class) return ((Number) v).floatValue();
        if (type == double.class || type == Double.class) return ((Number) v).doubleValue();
        // Any other parameter type, such as ReadableMap or ReadableArray, gets the bridge form of
        // the value.
        return readable(v);
    }

    /**
     * Converts nested JSON into JavaOnlyMap and JavaOnlyArray; every number becomes a double, e.g.
     * {"n": 3} arrives as n = 3.0.
     */
    private static Object readable(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            JavaOnlyMap map = new JavaOnlyMap();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object x = readable(o.get(k));
                if (x == null) map.putNull(k);
                else if (x instanceof String) map.putString(k, (String) x);
                else if (x instanceof Boolean) map.putBoolean(k, (Boolean) x);
                else if (x instanceof Number) map.putDouble(k, ((Number) x).doubleValue());
                else if (x instanceof JavaOnlyMap) map.putMap(k, (JavaOnlyMap) x);
                else map.putArray(k, (JavaOnlyArray) x);
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            JavaOnlyArray array = new JavaOnlyArray();
            for (int i = 0; i < a.length(); i++) {
                Object x = readable(a.get(i));
                if (x == null) array.pushNull();
                else if (x instanceof String) array.pushString((String) x);
                else if (x instanceof Boolean) array.pushBoolean((Boolean) x);
                else if (x instanceof Number) array.pushDouble(((Number) x).doubleValue());
                else if (x instanceof JavaOnlyMap) array.pushMap((JavaOnlyMap) x);
                else array.pushArray((JavaOnlyArray) x);
            }
            return array;
        }
        // Scalars pass through, and a nested JSON null becomes null so the callers store it with
        // putNull or pushNull.
        return v == JSONObject.NULL ? null : v;
    }

    /** JSON text of a value that a module hands back. */
    public static String json(Object v) {
        // Strings get JSON quoting; maps, arrays and numbers use their own text, and null prints
        // as null through JSONObject.NULL.
        Object p = plain(v);
        return p instanceof String ? JSONObject.quote((String) p) : String.valueOf(p);
    }

    private static Object plain(Object v) {
        if (v instanceof ReadableMap) {
            JSONObject o = new JSONObject();
            // toHashMap gives plain Java values, which plain() converts again.
            for (Map.Entry<String, Object> e : ((ReadableMap) v).toHashMap().entrySet()) {
                try {
                    o.put(e.getKey(), plain(e.getValue()));
                } catch (Exception ignored) {
                    // keys are never null
                }
            }
            return o;
        }
        if (v instanceof ReadableArray) {
            return plain(((ReadableArray) v).toArrayList());
        }
        // Object[] covers the arguments a Callback receives.
        if (v instanceof List || v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object x : v instanceof List ? ((List<?>) v).toArray() : (Object[]) v) {
                a.put(plain(x));
            }
            return a;
        }
        if (v instanceof Map) {
            // A plain Map is first made into a JavaOnlyMap, then converted like any ReadableMap.
            return plain(JavaOnlyMap.from((Map<String, Object>) v));
        }
        return v == null ? JSONObject.NULL : v;
    }

    /** Runs a calls file under Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Each non-blank line of the file named by example.calls is echoed as "> line" before
         * whatever it prints.
         */
        @Test
        public void run() throws Exception {
            ExampleHost host = start();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("example.calls")))) {
                if (!line.trim().isEmpty()) {
                    host.print("> " + line);
                    host.call(line);
                }
            }
        }
    }

    public static void main(String[] args) {
        // The calls file reaches the test through a system property, because JUnit passes the test
        // no arguments.
        System.setProperty("example.calls", args[0]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        // The exit status is 0 only when the run threw nothing.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
