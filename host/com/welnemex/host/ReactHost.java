/*
 * Drives the package's native modules from a text script the way the React Native bridge would,
 * printing each outcome and each emitted or analytics event as one JSON line. The constructor
 * builds a Robolectric activity, a ReactApplicationContext whose emitted events go to record, and
 * the modules from SpectroPackage, after clearing static state an earlier host left behind. run
 * hands each line to call, which sends "Host.*" lines to host and all others to invoke. invoke
 * finds the @ReactMethod by reflection, converts arguments with fromJson, and hands it Promise and
 * Callback objects that fill a one-slot array. It then pumps the main looper until that slot
 * fills, an activity is started for a result, or the time limit passes. Calls still unsettled are
 * kept in waiting, and answered prints them as they settle after later lines.
 */
package com.welnemex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.CompanionDeviceViewlessActivity;
import com.welnemex.spectro.BluetoothEventLogger;
import com.welnemex.spectro.SpectroPackage;
import com.welnemex.standin.LocalServices;
import com.welnemex.standin.SimulatedInstrument;
import com.welnemex.standin.SimulatedSpectro;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

/**
 * Plays React Native for the package: an activity and its ReactApplicationContext, the native
 * modules, and the bridge's calls. One call per line, "Module.method [JSON arguments]"; the
 * "Host" lines act for Android and the user. Every outcome and event is one JSON line.
 */
public class ReactHost {
    /**
     * Nulls are serialized, so a promise resolved with null prints "resolve":null instead of
     * dropping the key; NaN and infinite doubles are written rather than making Gson throw.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
    /**
     * Real-time wait for a call with a Promise or Callback parameter before its outcome is
     * "timeout"; 30 seconds.
     */
    private static final long TIME_LIMIT_MS = 30_000;
    /**
     * The Bluetooth SIG's Generic Access service (0x1800) in base-UUID form, served by answer as a
     * service other than the instrument's.
     */
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    public final Activity activity;
    public final ReactApplicationContext context;
    /**
     * Keyed by getName(), in creation order; a later module with the same name replaces the
     * earlier one.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /**
     * Every recorded line in order, written only through record and read through events, both
     * under the host's lock.
     */
    private final List<JsonObject> events = new ArrayList<>();
    /**
     * Keyed by the address given as the second argument of Host.instrument; instrument() looks
     * them up by the first argument of later Host lines.
     */
    private final Map<String, SimulatedInstrument> instruments = new HashMap<>();
    /** Calls that wait on an activity they started for a result, or were started without waiting, by their outcome. */
    private final Map<JsonObject[], String> waiting = new LinkedHashMap<>();
    private final PrintStream out;

    public ReactHost(PrintStream out) {
        this.out = out;
        // The maker's services answer from this machine.
        LocalServices.start();
        // Cleared before any module exists, so instruments and services from an earlier host do
        // not also receive this host's events.
        forgetEarlierSubscribers();
        // Bluetooth is on, as on most phones, which also offer the companion-device chooser.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Enables the companion-device setup feature, so the chooser flow ends in chooseDevice
        // rather than being refused.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true);
        // What the app hands App Center's analytics, which is not started here.
        ShadowAnalytics.tracked = (name, properties) -> record("analytics", name, "data", GSON.toJsonTree(properties));
        // Must come before the context and modules are created, so they resolve files against this
        // host's folders.
        forgetAppFolders();
        // Each event the context hands this emitter is kept and printed as {"event": name, "data":
        // ...}.
        context = new ReactApplicationContext(activity, (name, data) -> record("event", name, "data", toJson(data)));
        // Resumes the context with the activity before the modules are made, so they start with a
        // current, resumed activity.
        context.onHostResume(activity);
        // A device has an id of its own.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        for (NativeModule module : new SpectroPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    /**
     * A new host is a new app process: FileProvider finds the app's folders afresh, and the SDK
     * opens its device store in them, not in those of an earlier host.
     */
    private static void forgetAppFolders() {
        try {
            // FileProvider keeps its path strategies per authority in this static map; once it is
            // emptied, the next lookup rebuilds them from the current context's folders.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field deviceStore = RealmManager.class.getDeclaredField("deviceConfig");
            deviceStore.setAccessible(true);
            // A null store makes the SDK open its device store again, in this host's folders.
            deviceStore.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field stops construction here rather than letting the host run on an
            // earlier host's folders.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new host is a new app process: the services, connection attempts and instruments an
     * earlier host left subscribed on EventBus go, all but the process's BluetoothEventLogger.
     */
    private static void forgetEarlierSubscribers() {
        try {
            Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
            subscribers.setAccessible(true);
            // The keys are copied first, because unregister removes entries from this same map and
            // iterating it directly would throw ConcurrentModificationException.
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
                if (!(subscriber instanceof BluetoothEventLogger)) {
                    EventBus.getDefault().unregister(subscriber);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a script: blank lines and lines starting with '#' are skipped. */
    public void run(List<String> lines) {
        for (String line : lines) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                // Lines are trimmed, so indented comments are skipped too and "& " must begin the
                // trimmed text.
                call(line.trim());
            }
        }
    }

    /**
     * Runs one line and gives its outcome: resolve, reject, callback, returned or timeout. A line
     * "& Module.method [arguments]" starts the call without waiting: its outcome is printed when
     * it settles, after a later line.
     */
    public JsonObject call(String line) {
        boolean waits = !line.startsWith("& ");
        // Placeholders are replaced before JSON parsing, so they belong inside JSON strings:
        // ["${cacheDir}/a.csv"] reaches the method as the absolute cache path plus "/a.csv".
        line = (waits ? line : line.substring(2).trim()).replace("${filesDir}", context.getFilesDir().getAbsolutePath())
                .replace("${cacheDir}", context.getCacheDir().getAbsolutePath());
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        // Everything after the first space must parse as a JSON array: "M.m [\"x\", 2]" gives name
        // "M.m" and two arguments. A parse failure happens outside the try, so it leaves call and
        // ends run.
        JsonArray args = space < 0 ? new JsonArray() : JsonParser.parseString(line.substring(space + 1)).getAsJsonArray();
        // A name without a dot gives one part; parts[1] then throws inside the try and is printed
        // as "threw".
        String[] parts = name.split("\\.", 2);
        JsonObject outcome = new JsonObject();
        outcome.addProperty("call", name);
        try {
            if (parts[0].equals("Host")) {
                host(parts[1], args);
                // Posted work gets 50 ms to run. If a waiting call settles meanwhile, this line's
                // outcome takes that call's name and result instead of "returned".
                pump(() -> false, 50);
                if (!answered(outcome)) {
                    outcome.addProperty("returned", true);
                }
            } else {
                invoke(parts[0], parts[1], args, outcome, waits);
            }
        } catch (Exception e) {
            // Reflection wraps what the module throws, so the cause is unwrapped to print the
            // module's own exception.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            outcome.addProperty("threw", String.valueOf(cause));
        }
        print(outcome);
        // After the line's own outcome, each further waiting call that has settled gets a line of
        // its own. The loop ends at the first pass that finds none.
        for (JsonObject later = new JsonObject(); answered(later); later = new JsonObject()) {
            print(later);
        }
        return outcome;
    }

    /** The events emitted (or analytics events tracked) so far with that name, oldest first. */
    public synchronized List<JsonElement> events(String name) {
        List<JsonElement> found = new ArrayList<>();
        for (JsonObject event : events) {
            // record adds the kind first and JsonObject keeps insertion order, so the first value
            // is the name; emitted and analytics lines with that name both match.
            if (event.entrySet().iterator().next().getValue().getAsString().equals(name)) {
                found.add(event.get("data"));
            }
        }
        return found;
    }

    private void invoke(String moduleName, String methodName, JsonArray args, JsonObject outcome, boolean waits) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        if (methodName.equals("getConstants")) {
            // The constants the bridge hands JavaScript with the module.
            outcome.add("constants", GSON.toJsonTree(((BaseJavaModule) module).getConstants()));
            return;
        }
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(ReactMethod.class)) {
                // When overloads share the name, the last one getMethods lists is used, and that
                // order is unspecified.
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        // One slot shared by the Promise, every Callback and this method, and also their lock;
        // whichever settles first fills it.
        final JsonObject[] settled = new JsonObject[1];
        // Only parameters other than Promise and Callback take script arguments, in order.
        // m(String, int, Promise) takes ["a", 2]; extra arguments are ignored.
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                values[i] = new HostPromise(settled);
            } else if (types[i] == Callback.class) {
                // The callback's arguments print as an array: invoke("ok") gives
                // "callback":["ok"]. A method's success and error callbacks share the slot, so the
                // first one called is the outcome.
                values[i] = (Callback) results -> settle(settled, "callback", toJson(results));
            } else {
                if (next >= args.size()) {
                    throw new IllegalArgumentException(moduleName + "." + methodName + " takes more arguments");
                }
                values[i] = fromJson(args.get(next++), types[i]);
            }
        }
        boolean settles = List.of(types).contains(Promise.class) || List.of(types).contains(Callback.class);
        // peek does not consume the request, so comparing by reference after the call shows
        // whether the call started a new activity for a result.
        ShadowActivity.IntentForResult last = shadowOf(activity).peekNextStartedActivityForResult();
        method.invoke(module, values);
        if (settles && !waits) {
            // A call started with "&" is not pumped: it shows "waiting":true, and its result is
            // printed by answered once a later line's pumping settles it.
            waiting.put(settled, moduleName + "." + methodName);
            outcome.addProperty("waiting", true);
            return;
        } else if (settles) {
            // Also stops when an activity is started for a result, since such calls settle only
            // after Host.activityResult.
            pump(() -> settled[0] != null || shadowOf(activity).peekNextStartedActivityForResult() != last, TIME_LIMIT_MS);
        } else {
            // No Promise or Callback: 50 ms lets posted work run before "returned".
            pump(() -> false, 50);
        }
        // Held because settle may run on another thread while the result is copied.
        synchronized (settled) {
            if (settled[0] != null) {
                for (Entry<String, JsonElement> entry : settled[0].entrySet()) {
                    outcome.add(entry.getKey(), entry.getValue());
                }
            } else if (settles && shadowOf(activity).peekNextStartedActivityForResult() != last) {
                outcome.add("started", toJson(shadowOf(activity).peekNextStartedActivityForResult().intent));
                // Kept waiting so that the result given by a later Host.activityResult line is
                // printed as this call's outcome.
                waiting.put(settled, moduleName + "." + methodName);
            } else {
                outcome.addProperty(settles ? "timeout" : "returned", true);
            }
        }
    }

    /** Gives the outcome of a waiting call that has settled since, as that call's own. */
    private boolean answered(JsonObject outcome) {
        // Entries are in insertion order, so the oldest settled call is answered first.
        for (Entry<JsonObject[], String> call : waiting.entrySet()) {
            synchronized (call.getKey()) {
                if (call.getKey()[0] != null) {
                    outcome.addProperty("call", call.getValue());
                    for (Entry<String, JsonElement> entry : call.getKey()[0].entrySet()) {
                        outcome.add(entry.getKey(), entry.getValue());
                    }
                    // Removing while iterating is only safe because the method returns right away.
                    waiting.remove(call.getKey());
                    return true;
                }
            }
        }
        return false;
    }

    /** What Android and the user do. */
    private void host(String action, JsonArray args) {
        switch (action) {
            case "wait":
                // Host.wait [500] lets 500 ms of real and looper time pass.
                pump(() -> false, args.get(0).getAsLong());
                break;
            case "preferences":
                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
                for (Entry<String, JsonElement> preference : args.get(0).getAsJsonObject().entrySet()) {
                    // Every value is stored as a string: {"units": 2} stores "2".
                    preferences.putString(preference.getKey(), preference.getValue().getAsString());
                }
                // commit writes at once, so the next line's module call reads the new values.
                preferences.commit();
                break;
            case "focus":
                context.onWindowFocusChange(args.get(0).getAsBoolean());
                break;
            case "grant":
                // The arguments are an array of permission names, each granted to the application.
                shadowOf(activity.getApplication()).grantPermissions(GSON.fromJson(args, String[].class));
                break;
            case "checkActivities":
                shadowOf(activity.getApplication()).checkActivities(args.get(0).getAsBoolean());
                break;
            case "activityResult":
                // getNext consumes the oldest request, so its requestCode reaches the module. With
                // none pending, started is null and the line prints "threw".
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                Intent data = null;
                // An optional second argument {"data": uri, "extras": {...}} becomes the result
                // intent, with every extra put as a string.
                if (args.size() > 1 && args.get(1).isJsonObject()) {
                    data = new Intent();
                    JsonObject given = args.get(1).getAsJsonObject();
                    if (given.has("data")) {
                        data.setData(Uri.parse(given.get("data").getAsString()));
                    }
                    if (given.has("extras")) {
                        for (Entry<String, JsonElement> extra : given.getAsJsonObject("extras").entrySet()) {
                            data.putExtra(extra.getKey(), extra.getValue().getAsString());
                        }
                    }
                }
                context.onActivityResult(activity, started.requestCode, args.get(0).getAsInt(), data);
                break;
            case "instrument":
                SimulatedInstrument instrument = SimulatedInstrument.create(args.get(0).getAsInt(),
                        args.get(1).getAsString(), args.get(2).getAsString(), args.get(3).getAsInt());
                // A later instrument at the same address replaces the earlier one in this map.
                instruments.put(args.get(1).getAsString(), instrument);
                instrument.advertise();
                break;
            case "sample":
                // A JSON null clears the sample; otherwise it is read as an array of doubles.
                instrument(args).setSample(args.get(1).isJsonNull() ? null : GSON.fromJson(args.get(1), double[].class));
                break;
            case "battery":
                instrument(args).setBattery(args.get(1).getAsInt(), args.get(2).getAsBoolean());
                break;
            case "button":
                instrument(args).pressButton();
                break;
            case "drop":
                instrument(args).dropLink();
                break;
            case "dropOnScan":
                ((SimulatedSpectro) instrument(args)).dropAtNextScan();
                break;
            case "legacyFirmware":
                ((SimulatedSpectro) instrument(args)).legacyFirmware();
                break;
            case "scanCounts":
                ((SimulatedSpectro) instrument(args)).setScanCounts(args.get(1).getAsLong(), args.get(2).getAsLong());
                break;
            case "bluetooth":
                String bluetooth = args.get(0).getAsString();
                // "missing" makes Bluetooth unsupported, and the default adapter may then be null,
                // hence the check. Any value other than "on" turns it off.
                ShadowBluetoothAdapter.setIsBluetoothSupported(!bluetooth.equals("missing"));
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(
                            bluetooth.equals("on") ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
                }
                break;
            case "location":
                shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(args.get(0).getAsBoolean());
                // Location and the GPS provider are both set, so a check on either agrees.
                shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, args.get(0).getAsBoolean());
                break;
            case "answer":
                // Only the exact text "another service" serves Generic Access; any other text
                // leaves the device silent.
                answer(instrument(args).getDevice(), args.get(1).getAsString().equals("another service"));
                break;
            case "chooseDevice":
                // Null cancels the chooser. Otherwise advertise's ScanResult is what the user
                // picks.
                chooseDevice(args.get(0).isJsonNull() ? null : instrument(args).advertise());
                break;
            default:
                throw new IllegalArgumentException("No host action " + action);
        }
    }

    /**
     * From now on the device answers a connection with nothing at all (out of reach), or with a
     * link that serves only another service (Generic Access) than its type's.
     */
    private static void answer(BluetoothDevice device, boolean anotherService) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (anotherService) {
                // The service is added before the connection is reported, so discovery finds it.
                // The report is posted, so it arrives on a later pump after the connect call has
                // returned.
                shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY));
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
            }
        });
    }

    /**
     * The companion-device chooser the app started: its activity runs and asks the system for a
     * device, the system offers its chooser, and the user picks that instrument (null: closes the
     * chooser without a pick).
     */
    private void chooseDevice(ScanResult picked) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNext consumes the start, so each chooser can be answered only once.
        if (started == null || !started.getComponent().getClassName().equals(CompanionDeviceViewlessActivity.class.getName())) {
            throw new IllegalStateException("No companion-device chooser was started");
        }
        Activity chooser = Robolectric.buildActivity(CompanionDeviceViewlessActivity.class, started).setup().get();
        // Lets the chooser activity make its association request before the manager's callback is
        // driven.
        pump(() -> false, 50);
        IntentSender launcher = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        // The sender reaches the association callback as the found device's chooser, and the
        // activity then starts it for a result.
        shadowOf(chooser.getSystemService(CompanionDeviceManager.class)).getLastAssociationCallback().onDeviceFound(launcher);
        Intent result = picked == null ? null : new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, picked);
        // The request code is the one the activity used for the chooser. A pick returns RESULT_OK
        // with the ScanResult as EXTRA_DEVICE; no pick returns RESULT_CANCELED with no data.
        shadowOf(chooser).callOnActivityResult(shadowOf(chooser).getLastIntentSenderRequest().requestCode,
                picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private SimulatedInstrument instrument(JsonArray args) {
        SimulatedInstrument instrument = instruments.get(args.get(0).getAsString());
        if (instrument == null) {
            throw new IllegalArgumentException("No instrument at " + args.get(0).getAsString());
        }
        return instrument;
    }

    /** Runs the main looper, its clock following real time, until done or the limit passes. */
    private void pump(java.util.function.BooleanSupplier done, long limitMs) {
        long end = System.currentTimeMillis() + limitMs;
        // Runs everything already due first. If done is true at once, nothing more happens.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and pumping stops early; the caller then reads
                // whatever has settled.
                Thread.currentThread().interrupt();
                return;
            }
            // Each 5 ms of real sleep moves the looper clock 5 ms, so delayed posts fire on
            // wall-clock time; a 50 ms limit takes about ten steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    private void settle(JsonObject[] settled, String kind, JsonElement value) {
        synchronized (settled) {
            // Only the first settlement counts; a later resolve, reject or callback on the same
            // call is dropped.
            if (settled[0] == null) {
                settled[0] = new JsonObject();
                settled[0].add(kind, value);
            }
        }
    }

    private class HostPromise implements Promise {
        private final JsonObject[] settled;

        HostPromise(JsonObject[] settled) {
            this.settled = settled;
        }

        @Override
        public void resolve(Object value) {
            settle(settled, "resolve", toJson(value));
        }

        @Override
        public void reject(String code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            settle(settled, "reject", error);
        }

        @Override
        public void reject(Throwable throwable) {
            String message = throwable.getMessage();
            // A throwable without a message still rejects with code "EUNSPECIFIED" and the message
            // "Error not specified.".
            reject("EUNSPECIFIED", message == null ? "Error not specified." : message);
        }
    }

    /**
     * Synchronized, so events emitted from other threads are appended and printed in one order.
     */
    private synchronized void record(String kind, String name, String key, JsonElement value) {
        JsonObject line = new JsonObject();
        line.addProperty(kind, name);
        line.add(key, value);
        events.add(line);
        print(line);
    }

    private synchronized void print(JsonObject line) {
        // Synchronized, so lines from different threads never interleave within one line.
        out.println(GSON.toJson(line));
    }

    static JsonElement toJson(Object value) {
        if (value instanceof ReadableMap) {
            // Bridge maps and arrays are turned into Java collections first, because Gson cannot
            // walk them as they are.
            return GSON.toJsonTree(((ReadableMap) value).toHashMap());
        } else if (value instanceof ReadableArray) {
            return GSON.toJsonTree(((ReadableArray) value).toArrayList());
        } else if (value == null) {
            // JsonNull, so the serializeNulls Gson prints null for a missing value.
            return JsonNull.INSTANCE;
        }
        return GSON.toJsonTree(value);
    }

    /** An intent: its action, data, type, component, categories, flags and extras (intents in it as JSON, arrays as arrays, other values as text). */
    static JsonObject toJson(Intent intent) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("action", intent.getAction());
        fields.put("data", intent.getDataString());
        fields.put("type", intent.getType());
        fields.put("component", intent.getComponent() == null ? null : intent.getComponent().flattenToShortString());
        fields.put("categories", intent.getCategories());
        fields.put("flags", intent.getFlags());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Nested intents recurse, arrays stay arrays, and any other value prints through
                // String.valueOf.
                values.put(key, value instanceof Intent ? toJson((Intent) value) : value instanceof Object[] ? value : String.valueOf(value));
            }
            fields.put("extras", values);
        }
        // Null fields are dropped, so an intent without data has no "data" key. "flags" is always
        // present, as 0 when none are set.
        fields.values().removeIf(Objects::isNull);
        return GSON.toJsonTree(fields).getAsJsonObject();
    }

    /** JavaScript values as the bridge hands them on: objects, arrays, strings and numbers. */
    static Object fromJson(JsonElement value, Class<?> type) {
        // Null is returned for any type, so a null for an int or boolean parameter makes
        // method.invoke throw.
        if (value.isJsonNull()) {
            return null;
        } else if (type == ReadableMap.class) {
            WritableMap map = Arguments.createMap();
            for (Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                put(map, entry.getKey(), entry.getValue());
            }
            return map;
        } else if (type == ReadableArray.class) {
            WritableArray array = Arguments.createArray();
            for (JsonElement element : value.getAsJsonArray()) {
                push(array, element);
            }
            return array;
        } else if (type == String.class) {
            return value.getAsString();
        } else if (type == boolean.class || type == Boolean.class) {
            return value.getAsBoolean();
        } else if (type == int.class || type == Integer.class) {
            return value.getAsInt();
        } else if (type == double.class || type == Double.class) {
            return value.getAsDouble();
        }
        // Types such as long are refused, and the line prints "threw".
        throw new IllegalArgumentException("No bridge type " + type);
    }

    private static void put(WritableMap map, String key, JsonElement value) {
        if (value.isJsonNull()) {
            map.putNull(key);
        } else if (value.isJsonObject()) {
            map.putMap(key, (ReadableMap) fromJson(value, ReadableMap.class));
        } else if (value.isJsonArray()) {
            map.putArray(key, (ReadableArray) fromJson(value, ReadableArray.class));
        } else {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                map.putBoolean(key, primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                // Every number becomes a double, as over the bridge: 3 arrives as 3.0.
                map.putDouble(key, primitive.getAsDouble());
            } else {
                map.putString(key, primitive.getAsString());
            }
        }
    }

    private static void push(WritableArray array, JsonElement value) {
        if (value.isJsonNull()) {
            array.pushNull();
        } else if (value.isJsonObject()) {
            array.pushMap((ReadableMap) fromJson(value, ReadableMap.class));
        } else if (value.isJsonArray()) {
            array.pushArray((ReadableArray) fromJson(value, ReadableArray.class));
        } else {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                array.pushBoolean(primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                // Numbers in arrays become doubles too, and nested objects and arrays recurse
                // through fromJson.
                array.pushDouble(primitive.getAsDouble());
            } else {
                array.pushString(primitive.getAsString());
            }
        }
    }
}
