/*
 * Drives the Colorimeter and VariableColor modules through a ReactHost, which takes command lines
 * such as "Module.method [json args]". Each call's JSON says what it resolved, rejected, started
 * or passed to a callback, and host.events gathers the events the app emitted. Host lines set up
 * the instruments, samples, adapter state, focus and activity results the app sees. A typical test
 * connects, calibrates on a flat white and scans SKY, then checks the reading against the Lab
 * computed from the same curve to within ΔE2000 0.1. Error paths are checked by the code string of
 * a reject or of a didError event.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.host.ReactHost;
import com.welnemex.therma.events.SignalStrengthReadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorimeterTest {
    /**
     * Address of the main instrument. Events give its serial as this address without colons,
     * C04D00000001, as VariableUtil.parseSerial derives it.
     */
    private static final String MUSE = "C0:4D:00:00:00:01";
    /**
     * A 32-value reflectance curve that scanSky feeds to the instrument. The same array, given to
     * SpectralCurve, yields the Lab each sky reading must match.
     */
    private static final double[] SKY = {0.453, 0.503, 0.553, 0.6, 0.641, 0.673, 0.693, 0.7, 0.693, 0.673, 0.641, 0.6,
            0.553, 0.503, 0.453, 0.406, 0.362, 0.325, 0.293, 0.268, 0.248, 0.233, 0.222, 0.214, 0.209, 0.206, 0.203,
            0.202, 0.201, 0.201, 0.2, 0.2};
    private ReactHost host;

    @Before
    public void setUp() {
        // The host's printed output goes to a null stream and is discarded.
        host = new ReactHost(new PrintStream(OutputStream.nullOutputStream()));
        // Each test begins with the app started with the keys VariableColorModuleTest supplies.
        host.call("VariableColor.start [" + VariableColorModuleTest.directKeys() + "]");
    }

    /**
     * Builds a 32-value curve of one reflectance: flat(0.9) gives thirty-two 0.9s and serves as
     * the calibration white, and flat(0.03) as a white too dark to accept.
     */
    private static String flat(double reflectance) {
        double[] curve = new double[32];
        Arrays.fill(curve, reflectance);
        return Arrays.toString(curve);
    }

    /** Lets the app run until that many events of the name have come (at most 10 s); gives the last. */
    private JsonObject await(String name, int count) {
        // Waits in 50 ms steps, at most 200 of them, and stops as soon as the count is reached. If
        // the count is never reached, the assert fails with the name and count.
        for (int i = 0; i < 200 && host.events(name).size() < count; i++) {
            host.call("Host.wait [50]");
        }
        List<JsonElement> events = host.events(name);
        assertTrue(name + " x" + count, events.size() >= count);
        // Gives the newest event, not the count-th, so a caller waiting for its own new event
        // after earlier ones reads that one.
        return events.get(events.size() - 1).getAsJsonObject();
    }

    private JsonObject connect(String address) {
        // Counts the connects already recorded so await waits for a new one, not an old one.
        int connected = host.events("didPeripheralConnect").size();
        // The instrument is registered, with -50 as its signal strength, before connectTo is asked
        // to reach it.
        host.call("Host.instrument [0, \"" + address + "\", \"Muse\", -50]");
        host.call("Colorimeter.connectTo [\"" + address + "\", true]");
        return await("didPeripheralConnect", connected + 1);
    }

    private String code(String event) {
        return await(event, 1).get("code").getAsString();
    }

    /**
     * Connects, samples the flat 0.9 white, and passes the calibration scan's resolved white back
     * to setCalibration as a one-element array. Returns that white.
     */
    private JsonObject calibrate() {
        connect(MUSE);
        host.call("Host.sample [\"" + MUSE + "\", " + flat(0.9) + "]");
        JsonObject white = host.call("Colorimeter.requestCalibrationScan").getAsJsonObject("resolve");
        assertTrue(host.call("Colorimeter.setCalibration [[" + white + "]]").has("resolve"));
        return white;
    }

    /**
     * Scans with empty options. This needs a prior calibration: without one, requestColorScan
     * rejects with 9008.
     */
    private JsonObject scanSky() {
        host.call("Host.sample [\"" + MUSE + "\", " + Arrays.toString(SKY) + "]");
        return host.call("Colorimeter.requestColorScan [{}]").getAsJsonObject("resolve");
    }

    /**
     * ΔE2000 between the expected colour and a reading's Lab object. The tests accept values under
     * 0.1.
     */
    private static double deltaE(LabColor expected, JsonObject lab) {
        return expected.compare(ColorDelta.Types.DeltaE2000, new Lab(lab));
    }

    @Test
    public void enableBluetoothResolvesWhenOnAndAsksWhenOff() {
        // With the adapter on, enableBluetooth resolves at once. With it off, the call starts the
        // enable-request activity and resolves only when the result -1 (Activity.RESULT_OK)
        // arrives with the adapter on again.
        assertEquals("enabled", host.call("Colorimeter.enableBluetooth").get("resolve").getAsString());
        host.call("Host.bluetooth [\"off\"]");
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE",
                host.call("Colorimeter.enableBluetooth").getAsJsonObject("started").get("action").getAsString());
        host.call("Host.bluetooth [\"on\"]");
        assertEquals("enabled", host.call("Host.activityResult [-1]").get("resolve").getAsString());
    }

    @Test
    public void requestLocationONResolvesWhetherLocationIsOnWhenTheWindowRegainsFocus() {
        // The promise stays open while the settings screen is shown. Losing focus and then
        // regaining it with location on resolves true.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS",
                host.call("Colorimeter.requestLocationON").getAsJsonObject("started").get("action").getAsString());
        host.call("Host.focus [false]");
        host.call("Host.location [true]");
        assertTrue(host.call("Host.focus [true]").get("resolve").getAsBoolean());
    }

    @Test
    public void discoverPeripheralsListsTheRequestedTypesStrongestFirst() {
        host.call("Host.instrument [0, \"C0:4D:00:00:00:01\", \"Muse 1\", -50]");
        host.call("Host.instrument [2, \"5C:00:00:00:00:01\", \"Spectro\", -30]");
        host.call("Host.instrument [0, \"C0:4D:00:00:00:02\", \"Muse 2\", -40]");
        // Only the two instruments registered with 0 match the requested type; the one registered
        // with 2 is left out.
        host.call("Colorimeter.discoverPeripherals [{\"devices\": [\"muse\"], \"override_companion_device_api\": false}]");
        // The third event's devices list holds both matches, strongest signal first (-40 before
        // -50), each with its serial and service UUID.
        assertEquals("[{\"peripheral_id\":\"C0:4D:00:00:00:02\",\"serial\":\"C04D00000002\",\"name\":\"Muse 2\",\"deviceModel\":\"muse\","
                        + "\"rssi\":-40,\"serviceUUID\":\"26db67ab-fc40-420a-b080-2ce709bfb7d0\"},"
                        + "{\"peripheral_id\":\"C0:4D:00:00:00:01\",\"serial\":\"C04D00000001\",\"name\":\"Muse 1\",\"deviceModel\":\"muse\","
                        + "\"rssi\":-50,\"serviceUUID\":\"26db67ab-fc40-420a-b080-2ce709bfb7d0\"}]",
                await("didDiscoverPeripheral", 3).get("devices").toString());
    }

    @Test
    public void stopDiscoveryEndsTheScan() {
        String discover = "Colorimeter.discoverPeripherals [{\"devices\": [\"muse\"], \"override_companion_device_api\": false}]";
        host.call(discover);
        // After stopDiscovery, an instrument that appears raises no event. Starting discovery
        // again finds it, with one event and no didError.
        host.call("Colorimeter.stopDiscovery");
        host.call("Host.instrument [0, \"" + MUSE + "\", \"Muse\", -50]");
        assertTrue(host.events("didDiscoverPeripheral").isEmpty());
        host.call(discover);
        assertEquals(1, host.events("didDiscoverPeripheral").size());
        assertTrue(host.events("didError").isEmpty());
    }

    @Test
    public void aLowPowerScanFindsTheInstrumentAndConnects() {
        host.call("Host.instrument [0, \"" + MUSE + "\", \"Muse\", -50]");
        // A low-power scan names one peripheral and connects to it without any connectTo call.
        host.call("Colorimeter.discoverPeripherals [{\"low_power_scan\": {\"peripheral_id\": \"" + MUSE + "\"}}]");
        assertEquals(MUSE, await("didPeripheralConnect", 1).get("peripheral_id").getAsString());
        assertTrue(host.call("Colorimeter.isConnected").get("callback").getAsJsonArray().get(0).getAsBoolean());
    }

    @Test
    public void theCompanionDeviceChooserConnectsTheDeviceTheUserPicks() {
        host.call("Host.instrument [0, \"" + MUSE + "\", \"Muse\", -50]");
        host.call("Colorimeter.discoverPeripherals [{\"devices\": [\"muse\"], \"override_companion_device_api\": true}]");
        // Picking in the chooser connects; the reported serial is the chosen address without
        // colons.
        host.call("Host.chooseDevice [\"" + MUSE + "\"]");
        assertEquals("C04D00000001", await("didPeripheralConnect", 1).get("serial").getAsString());
    }

    @Test
    public void connectToReportsEachStateThenTheDeviceInfo() {
        JsonObject info = connect(MUSE);
        List<String> states = new ArrayList<>();
        host.events("connectionDidChangeState").forEach(e -> states.add(e.getAsJsonObject().get("previous_state") + "-"
                + e.getAsJsonObject().get("current_state")));
        // Each state change's previous state equals the prior change's current state, from 1 up to
        // 6. The last connect event then carries the device info.
        assertEquals(List.of("1-3", "3-4", "4-5", "5-6"), states);
        // Firmware is "1.04" here, while didPressButton reports "v1.04".
        assertEquals("{\"serial\":\"C04D00000001\",\"peripheral_id\":\"C0:4D:00:00:00:01\",\"firmware_version\":\"1.04\",\"model\":\"4.0\","
                + "\"batch\":\"21\",\"battery_level\":80,\"battery_voltage\":4.02,\"is_charged\":false,\"is_charging\":false}", info.toString());
    }

    @Test
    public void haltConnectCancelsAPendingConnect() {
        host.call("Host.instrument [0, \"" + MUSE + "\", \"Muse\", -50]");
        // The instrument is set to answer nothing, so connectTo stays pending. haltConnect must
        // then leave no didError, even after 3 s, and no connection.
        host.call("Host.answer [\"" + MUSE + "\", \"nothing\"]");
        host.call("Colorimeter.connectTo [\"" + MUSE + "\", true]");
        host.call("Colorimeter.haltConnect");
        host.call("Host.wait [3000]");
        assertTrue(host.events("didError").isEmpty());
        assertFalse(host.call("Colorimeter.isConnected").get("callback").getAsJsonArray().get(0).getAsBoolean());
    }

    @Test
    public void getDeviceInfoReadsBatteryAndCharger() {
        connect(MUSE);
        // The battery is changed after connecting, so getDeviceInfo must read it again rather than
        // repeat the connect-time 80.
        host.call("Host.battery [\"" + MUSE + "\", 100, true]");
        JsonObject info = host.call("Colorimeter.getDeviceInfo").getAsJsonObject("resolve");
        assertEquals(100, info.get("battery_level").getAsInt());
        assertTrue(info.get("is_charged").getAsBoolean());
        assertEquals("21", info.get("batch").getAsString());
    }

    /**
     * EventBus subscriber that records each SignalStrengthReadEvent. The list is synchronized
     * because events can be posted from a thread other than the test's.
     */
    public static class RssiReads {
        final List<Object> reads = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onEvent(SignalStrengthReadEvent event) {
            reads.add(event);
        }
    }

    @Test
    public void setKeepAliveFalseStopsTheKeepAlive() {
        connect(MUSE);
        RssiReads keepAlives = new RssiReads();
        EventBus.getDefault().register(keepAlives);
        // Advancing the main looper 90 s and then letting the app work 300 ms yields exactly one
        // signal read from the keep-alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        host.call("Host.wait [300]");
        assertEquals(1, keepAlives.reads.size());
        host.call("Colorimeter.setKeepAlive [false]");
        // After setKeepAlive false, another 90 s adds no read, so the count stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        host.call("Host.wait [300]");
        assertEquals(1, keepAlives.reads.size());
        // Unregisters so this subscriber gets no events from later tests.
        EventBus.getDefault().unregister(keepAlives);
    }

    @Test
    public void disconnectResolvesWithoutDidPeripheralDisconnect() {
        connect(MUSE);
        // A disconnect the app asks for resolves and emits no didPeripheralDisconnect; that event
        // comes only from a drop by the device, as the next test shows.
        assertTrue(host.call("Colorimeter.disconnect").has("resolve"));
        assertFalse(host.call("Colorimeter.isConnected").get("callback").getAsJsonArray().get(0).getAsBoolean());
        assertTrue(host.events("didPeripheralDisconnect").isEmpty());
    }

    @Test
    public void aDropByTheDeviceEmitsDidPeripheralDisconnect() {
        connect(MUSE);
        // A drop reports both the address and the serial.
        host.call("Host.drop [\"" + MUSE + "\"]");
        assertEquals("{\"peripheral_id\":\"C0:4D:00:00:00:01\",\"serial\":\"C04D00000001\"}",
                await("didPeripheralDisconnect", 1).toString());
    }

    @Test
    public void theButtonEmitsDidPressButton() {
        connect(MUSE);
        host.call("Host.button [\"" + MUSE + "\"]");
        assertEquals("{\"serial\":\"C04D00000001\",\"firmware_version\":\"v1.04\"}", await("didPressButton", 1).toString());
    }

    @Test
    public void aCalibratedScanGivesTheSamplesColour() {
        calibrate();
        assertTrue(host.call("Colorimeter.checkIsCalibrated").get("resolve").getAsBoolean());
        JsonObject reading = scanSky();
        LabColor sky = new SpectralCurve(SKY, 400, 10).toLab(Illuminants.D50, Observer.TWO_DEGREE);
        // adjusted_lab must match the colour computed from SKY.
        assertTrue(deltaE(sky, reading.getAsJsonObject("adjusted_lab")) < 0.1);
        // The first batched lab is batch "95", unlike the "21" in device info. The second batched
        // lab must also match the sky.
        assertEquals("95", reading.getAsJsonArray("batched_labs").get(0).getAsJsonObject().get("batch").getAsString());
        assertTrue(deltaE(sky, reading.getAsJsonArray("batched_labs").get(1).getAsJsonObject().getAsJsonObject("lab")) < 0.1);
    }

    @Test
    public void recomputeGivesTheReadingAgainFromItsRawColour() {
        calibrate();
        JsonObject reading = scanSky();
        // Recompute takes the serial, model and raw colour and must reproduce adjusted_lab
        // exactly.
        JsonObject again = host.call("VariableColor.recompute [{\"serial\": \"C04D00000001\", \"model\": \"4.0\", \"raw_colors\": "
                + reading.get("raw_color") + "}]").getAsJsonObject("resolve");
        assertEquals(reading.get("adjusted_lab"), again.get("adjusted_lab"));
        // A serial ending 99 rejects with 9012, the same code a connect to …:99 gives in
        // connectsThatFailEndInDidError.
        assertEquals("9012", host.call("VariableColor.recompute [{\"serial\": \"C04D00000099\", \"model\": \"4.0\", \"raw_colors\": "
                + reading.get("raw_color") + "}]").getAsJsonObject("reject").get("code").getAsString());
    }

    @Test
    public void otherAdjustmentMethodsAndAlignmentsGiveTheSamplesColour() {
        // Batch 23's alignment has no unified networks of its own, so the device's adjustment
        // method counts: 23's network, 24's lookup table, 25's network of priority 0.
        LabColor sky = new SpectralCurve(SKY, 400, 10).toLab(Illuminants.D50, Observer.TWO_DEGREE);
        // Each address is disconnected before the next, so every connect starts with no instrument
        // connected.
        for (String address : List.of("C0:4D:00:00:00:23", "C0:4D:00:00:00:24", "C0:4D:00:00:00:25")) {
            connect(address);
            host.call("Host.sample [\"" + address + "\", " + flat(0.9) + "]");
            JsonObject white = host.call("Colorimeter.requestCalibrationScan").getAsJsonObject("resolve");
            assertTrue(host.call("Colorimeter.setCalibration [[" + white + "]]").has("resolve"));
            host.call("Host.sample [\"" + address + "\", " + Arrays.toString(SKY) + "]");
            JsonObject reading = host.call("Colorimeter.requestColorScan [{}]").getAsJsonObject("resolve");
            assertTrue(address, deltaE(sky, reading.getAsJsonObject("adjusted_lab")) < 0.1);
            host.call("Colorimeter.disconnect");
        }
    }

    @Test
    public void bluetoothEventLoggerReportsEachLinkStateChange() {
        connect(MUSE);
        host.call("Colorimeter.disconnect");
        // Waits for the connect and the disconnect. connection_state 2 then 0 are
        // BluetoothProfile's connected and disconnected states; device_type is 0 both times.
        await("android_bluetooth_connection_status", 2);
        List<String> reported = new ArrayList<>();
        host.events("android_bluetooth_connection_status").forEach(e -> reported.add(e.getAsJsonObject().get("serial").getAsString()
                + " " + e.getAsJsonObject().get("connection_state") + " " + e.getAsJsonObject().get("device_type")));
        assertEquals(List.of("C04D00000001 2 0", "C04D00000001 0 0"), reported);
    }

    @Test
    public void calibrationTakesOnlyWhitesWithinTheRatioRange() {
        calibrate();
        JsonObject before = scanSky();
        // Calibrating again from the white read with the calibration applied gives the same one.
        host.call("Host.sample [\"" + MUSE + "\", " + flat(0.9) + "]");
        JsonObject calibratedWhite = host.call("Colorimeter.requestColorScan [{}]").getAsJsonObject("resolve");
        assertTrue(host.call("Colorimeter.setCalibration [[" + calibratedWhite + "]]").has("resolve"));
        // The sky's raw colour is unchanged after recalibrating from the calibrated white.
        assertEquals(before.get("raw_color"), scanSky().get("raw_color"));

        host.call("Host.sample [\"" + MUSE + "\", " + flat(0.03) + "]");
        JsonObject dark = host.call("Colorimeter.requestCalibrationScan").getAsJsonObject("resolve");
        // A flat 0.03 white is outside the accepted ratio range, so setCalibration rejects with
        // 9009. checkIsCalibrated then turns false, so the earlier calibration no longer counts.
        assertEquals("9009", host.call("Colorimeter.setCalibration [[" + dark + "]]").getAsJsonObject("reject").get("code").getAsString());
        assertFalse(host.call("Colorimeter.checkIsCalibrated").get("resolve").getAsBoolean());
    }

    @Test
    public void scansAreRefusedBeforeCalibrationAndInMeasurementModes() {
        connect(MUSE);
        // Before calibration, a scan rejects with 9008. After calibration, measurement mode "m0"
        // still rejects, with 9030.
        assertEquals("9008", host.call("Colorimeter.requestColorScan [{}]").getAsJsonObject("reject").get("code").getAsString());
        calibrate();
        assertEquals("9030", host.call("Colorimeter.requestColorScan [{\"measurement_mode\": \"m0\"}]")
                .getAsJsonObject("reject").get("code").getAsString());
    }

    @Test
    public void bluetoothAndSdkStateErrors() {
        String discover = "Colorimeter.discoverPeripherals [{\"devices\": [\"muse\"], \"override_companion_device_api\": false}]";
        host.call(discover);
        // A second discover while the first is running gives didError 8996.
        host.call(discover);
        assertEquals("8996", code("didError"));
        host.call("Colorimeter.stopDiscovery");

        host.call("Host.bluetooth [\"off\"]");
        host.call(discover);
        // With the adapter off, discover gives 9005 as the second didError.
        assertEquals("9005", host.events("didError").get(1).getAsJsonObject().get("code").getAsString());
        host.call("Colorimeter.enableBluetooth");
        // An activity result of 0 (Activity.RESULT_CANCELED) rejects the enable request with 8001.
        assertEquals("8001", host.call("Host.activityResult [0]").getAsJsonObject("reject").get("code").getAsString());

        host.call("Host.bluetooth [\"missing\"]");
        // With no adapter, enableBluetooth rejects and discover errors, both with 8998.
        assertEquals("8998", host.call("Colorimeter.enableBluetooth").getAsJsonObject("reject").get("code").getAsString());
        host.call(discover);
        assertEquals("8998", host.events("didError").get(2).getAsJsonObject().get("code").getAsString());

        host.call("Host.bluetooth [\"on\"]");
        // With VariableColorModule.variable cleared, connectTo, the low-power scan and the chooser
        // each end in didError 10, the 4th to 6th errors.
        VariableColorModule.variable = null;
        host.call("Colorimeter.connectTo [\"" + MUSE + "\", true]");
        host.call("Colorimeter.discoverPeripherals [{\"low_power_scan\": {\"peripheral_id\": \"" + MUSE + "\"}}]");
        assertEquals("10", host.events("didError").get(3).getAsJsonObject().get("code").getAsString());
        assertEquals("10", host.events("didError").get(4).getAsJsonObject().get("code").getAsString());
        host.call("Colorimeter.discoverPeripherals [{\"devices\": [\"muse\"], \"override_companion_device_api\": true}]");
        assertEquals("10", host.events("didError").get(5).getAsJsonObject().get("code").getAsString());
    }

    @Test
    public void connectsThatFailEndInDidError() {
        host.call("Host.instrument [0, \"C0:4D:00:00:00:01\", \"Muse\", -50]");
        host.call("Colorimeter.discoverPeripherals [{\"devices\": [\"muse\"], \"override_companion_device_api\": true}]");
        host.call("Host.chooseDevice [null]");
        // The chooser closing with no pick gives 9007.
        assertEquals("9007", code("didError"));
        // Out of reach, serving another service, of a batch without alignment, unknown to the device data.
        host.call("Host.answer [\"C0:4D:00:00:00:01\", \"nothing\"]");
        host.call("Host.instrument [0, \"C0:4D:00:00:00:02\", \"Muse\", -50]");
        host.call("Host.answer [\"C0:4D:00:00:00:02\", \"another service\"]");
        host.call("Host.instrument [0, \"C0:4D:00:00:00:22\", \"Muse\", -50]");
        host.call("Host.instrument [0, \"C0:4D:00:00:00:99\", \"Muse\", -50]");
        List<String> codes = new ArrayList<>();
        for (String serial : List.of("01", "02", "22", "99")) {
            host.call("Colorimeter.connectTo [\"C0:4D:00:00:00:" + serial + "\", true]");
            // The count codes.size() + 2 includes the chooser's 9007 and every earlier connect's
            // error, so each pass waits for its own new didError.
            codes.add(await("didError", codes.size() + 2).get("code").getAsString());
        }
        assertEquals(List.of("9010", "9010", "9011", "9012"), codes);
    }
}
