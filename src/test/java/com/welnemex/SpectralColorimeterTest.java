/*
 * Drives the Colorimeter bridge calls through a ReactHost against simulated spectral instruments
 * of types 2, 3 and 4, and checks the resolved values, the rejection codes and the emitted events.
 * Each test sets up an instrument with Host calls (its sample, scan counts, drops or legacy
 * firmware), connects to it, and then scans or calibrates. The helpers chain that flow: instrument
 * registers a device, connect waits for a new didPeripheralConnect, scan loads a sample before it
 * issues a call, and calibrationScans gathers resolved tile readings for setCalibration. Events
 * pile up on the host for the whole test, so waits and checks count from earlier totals.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Colorimeter jobs with the spectral instruments: SPECTRO (type 2), COLOR_MUSE_PRO (type 3)
 * and SPECTRO_PRINT (type 4), against their simulated instruments and model packages.
 */
@RunWith(RobolectricTestRunner.class)
public class SpectralColorimeterTest {
    private static final String SPECTRO = "5C:00:00:00:00:01";
    private static final String MUSE_PRO = "C3:00:00:00:00:01";
    private static final String PRINT = "5F:00:00:00:00:01";
    /**
     * Each curve has 32 reflectances, one per band from 400 nm in 10 nm steps (the start and step
     * a spectro reading reports), so they match the band count the instruments read.
     */
    private static final double[] SKY = {0.453, 0.503, 0.553, 0.6, 0.641, 0.673, 0.693, 0.7, 0.693, 0.673, 0.641, 0.6,
            0.553, 0.503, 0.453, 0.406, 0.362, 0.325, 0.293, 0.268, 0.248, 0.233, 0.222, 0.214, 0.209, 0.206, 0.203,
            0.202, 0.201, 0.201, 0.2, 0.2};
    /**
     * Used as the second calibration tile, and also as a wrong third tile, which gives 9022.
     */
    private static final double[] GREEN = {0.2, 0.201, 0.203, 0.206, 0.214, 0.227, 0.249, 0.283, 0.329, 0.385, 0.444,
            0.498, 0.536, 0.55, 0.536, 0.498, 0.444, 0.385, 0.329, 0.283, 0.249, 0.227, 0.214, 0.206, 0.203, 0.201,
            0.2, 0.2, 0.2, 0.2, 0.2, 0.2};
    /**
     * Used as the third calibration tile; given as the second tile it is rejected with 9021.
     */
    private static final double[] BLUE = {0.316, 0.382, 0.456, 0.528, 0.581, 0.6, 0.581, 0.528, 0.456, 0.382, 0.316,
            0.268, 0.236, 0.217, 0.207, 0.203, 0.201, 0.2, 0.2, 0.2, 0.2, 0.2, 0.2, 0.2, 0.2, 0.2, 0.2, 0.2, 0.2, 0.2,
            0.2, 0.2};
    private ReactHost host;

    @Before
    public void setUp() {
        // Each test gets a fresh host whose output is discarded, and the SDK is started with keys
        // under a new subscription id, so no state is carried over from another test.
        host = new ReactHost(new PrintStream(OutputStream.nullOutputStream()));
        host.call("VariableColor.start [" + VariableColorModuleTest.directKeys() + "]");
    }

    private static double[] flat(double reflectance) {
        // Uses the same 32 bands as the sample curves. For example, flat(0.9) is the white tile a
        // calibration accepts, and flat(0.5) is one it rejects with 9009.
        double[] curve = new double[32];
        Arrays.fill(curve, reflectance);
        return curve;
    }

    /** Lets the app run until that many events of the name have come (at most 30 s); gives the last. */
    private JsonObject await(String name, int count) {
        // Waits in 50 ms steps for up to 600 rounds, which is the 30 s bound. It stops as soon as
        // the event list reaches the count.
        for (int i = 0; i < 600 && host.events(name).size() < count; i++) {
            host.call("Host.wait [50]");
        }
        List<JsonElement> events = host.events(name);
        // Fails the test rather than returning a stale event when the count never arrives.
        assertTrue(name + " x" + count, events.size() >= count);
        return events.get(events.size() - 1).getAsJsonObject();
    }

    private void instrument(int type, String address) {
        // Registers a simulated instrument of the given type at the address under one fixed name.
        // It does not connect.
        host.call("Host.instrument [" + type + ", \"" + address + "\", \"Spectral\", -50]");
    }

    private JsonObject connect(String address) {
        // Counts connects made before this call, so the wait only ends on a new event; this lets a
        // test reconnect to an instrument it was connected to before.
        int connected = host.events("didPeripheralConnect").size();
        host.call("Colorimeter.connectTo [\"" + address + "\", true]");
        return await("didPeripheralConnect", connected + 1);
    }

    private JsonObject connect(int type, String address) {
        instrument(type, address);
        return connect(address);
    }

    private JsonObject scan(String address, double[] sample, String call) {
        // The sample must be loaded before the call, because the simulated instrument reads
        // whatever curve was last set for its address. A null sample becomes the text null, which
        // makes the scan fail with 9016.
        host.call("Host.sample [\"" + address + "\", " + Arrays.toString(sample) + "]");
        return host.call(call);
    }

    private String rejection(JsonObject outcome) {
        // Expects a rejected outcome; on a resolved outcome the getAsJsonObject call gives null
        // and the chained get fails.
        return outcome.getAsJsonObject("reject").get("code").getAsString();
    }

    private boolean calibrated() {
        return host.call("Colorimeter.checkIsCalibrated").get("resolve").getAsBoolean();
    }

    /**
     * Tiles are scanned and gathered in the order given. setCalibration checks them by position:
     * white first, then green, then blue, and each slot has its own rejection code.
     */
    private JsonArray calibrationScans(String address, double[]... samples) {
        JsonArray scans = new JsonArray();
        for (double[] sample : samples) {
            scans.add(scan(address, sample, "Colorimeter.requestCalibrationScan").getAsJsonObject("resolve"));
        }
        return scans;
    }

    private JsonObject setCalibration(JsonArray scans) {
        return host.call("Colorimeter.setCalibration [" + scans + "]");
    }

    /**
     * Compares band by band within 1e-4, after checking that the reading has exactly as many bands
     * as expected.
     */
    private static void assertCurve(double[] expected, JsonObject reading) {
        JsonArray curve = reading.getAsJsonArray("curve");
        assertEquals(expected.length, curve.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], curve.get(i).getAsDouble(), 1e-4);
        }
    }

    private static void assertLab(Illuminants illuminant, Observer observer, JsonObject lab) {
        // The expected Lab is computed from SKY as a curve starting at 400 nm with 10 nm steps, so
        // this only fits readings of the SKY sample. A DeltaE2000 below 0.01 counts as a match.
        assertTrue(new SpectralCurve(SKY, 400, 10).toLab(illuminant, observer).compare(ColorDelta.Types.DeltaE2000, new Lab(lab)) < 0.01);
        assertEquals(observer.name(), lab.get("observer").getAsString());
    }

    /**
     * The last didDiscoverPeripheral event carries the list of all three devices, and each one is
     * reported with its deviceModel and the serviceUUID it advertises.
     */
    @Test
    public void discoveryReportsEachSpectralTypeWithTheServiceItAdvertises() {
        host.call("Host.instrument [2, \"" + SPECTRO + "\", \"Spectro\", -30]");
        host.call("Host.instrument [3, \"" + MUSE_PRO + "\", \"Muse Pro\", -40]");
        host.call("Host.instrument [4, \"" + PRINT + "\", \"Print\", -50]");
        host.call("Colorimeter.discoverPeripherals [{\"devices\": [\"spectro\", \"color_muse_pro\", \"spectro_print\"], "
                + "\"override_companion_device_api\": false}]");
        List<String> found = new ArrayList<>();
        // Waits for the third discovery event and reads its devices array, which must hold all
        // three instruments in the order asserted.
        await("didDiscoverPeripheral", 3).getAsJsonArray("devices").forEach(d -> found.add(
                d.getAsJsonObject().get("deviceModel").getAsString() + " " + d.getAsJsonObject().get("serviceUUID").getAsString()));
        assertEquals(List.of("spectro 89504ca4-c879-446f-a10e-f6c2da131d41", "color_muse_pro ff5b4221-2321-4edc-8946-d53d1fc684e5",
                "spectro_print 74b995d7-5817-422d-aa37-fd298cc13197"), found);
    }

    /**
     * Checks the order of state changes while connecting, and that the package's download progress
     * is reported in steps of 10. It then checks that a reconnect does not download again and that
     * an instrument with no package fails.
     */
    @Test
    public void connectToDownloadsTheModelPackageOnceAndReadsTheScanCounts() {
        JsonObject info = connect(2, SPECTRO);
        List<String> states = new ArrayList<>();
        host.events("connectionDidChangeState").forEach(e -> {
            JsonObject state = e.getAsJsonObject();
            // The raw JSON values are joined, so the first three transitions must read 1-3, 3-4,
            // 4-5, and at least one 5-5 must come during the download before the final 5-6.
            states.add(state.get("previous_state") + "-" + state.get("current_state"));
            if (state.has("calibrationFetchProgress")) {
                assertEquals(0, state.get("calibrationFetchProgress").getAsInt() % 10);
            }
        });
        assertEquals(List.of("1-3", "3-4", "4-5"), states.subList(0, 3));
        assertTrue(states.contains("5-5"));
        assertEquals("5-6", states.get(states.size() - 1));
        // The default simulator counts appear here: scan_count 25 and last_cal_scan_count 20.
        assertEquals("{\"serial\":\"5C0000000001\",\"peripheral_id\":\"5C:00:00:00:00:01\",\"firmware_version\":\"1.04\",\"model\":\"11.0\","
                + "\"device_info\":{\"descr\":\"Spectro reflectance networks\",\"version\":\"2.1.0\",\"name\":\"spectro-ann\"},\"batch\":\"31\","
                + "\"scan_count\":25.0,\"last_cal_scan_count\":20.0,\"battery_level\":80,\"battery_voltage\":4.02,\"is_charged\":false,"
                + "\"is_charging\":false}", info.toString());

        // The stored package is not older than the service's (Last-Modified): no download again.
        host.call("Colorimeter.disconnect");
        int reported = host.events("connectionDidChangeState").size();
        connect(SPECTRO);
        // Only the events from after the reconnect are checked, none of which may carry a progress
        // field.
        host.events("connectionDidChangeState").subList(reported, host.events("connectionDidChangeState").size())
                .forEach(e -> assertFalse(e.getAsJsonObject().has("calibrationFetchProgress")));

        // A spectral instrument the service has no package for.
        instrument(2, "5C:00:00:00:00:99");
        host.call("Colorimeter.connectTo [\"5C:00:00:00:00:99\", true]");
        // No didPeripheralConnect is awaited here; the failure arrives as the first didError.
        assertEquals("9012", await("didError", 1).get("code").getAsString());
    }

    /**
     * The print's package gives model 11.2 and batch 51. With the default counts of 25 and 20,
     * only 5 scans have passed since calibration, so it is calibrated at once.
     */
    @Test
    public void aSpectroPrintConnectsWithItsPackage() {
        JsonObject info = connect(4, PRINT);
        assertEquals("11.2 51 spectro-print-ann 25 20", info.get("model").getAsString() + " " + info.get("batch").getAsString() + " "
                + info.getAsJsonObject("device_info").get("name").getAsString() + " " + info.get("scan_count").getAsInt() + " "
                + info.get("last_cal_scan_count").getAsInt());
        assertTrue(calibrated());
    }

    @Test
    public void aSpectroCalibratesOnItsThreeTilesAndWritesTheCalibration() {
        instrument(2, SPECTRO);
        // Sets the counts to 1520 and 500, which is 1020 scans since the last calibration, so the
        // instrument is not calibrated when it connects.
        host.call("Host.scanCounts [\"" + SPECTRO + "\", 1520, 500]");
        connect(SPECTRO);
        assertFalse(calibrated());
        assertTrue(setCalibration(calibrationScans(SPECTRO, flat(0.9), GREEN, BLUE)).has("resolve"));
        assertTrue(calibrated());
        JsonObject info = host.call("Colorimeter.getDeviceInfo").getAsJsonObject("resolve");
        // Each of the three calibration scans adds one to the count: 1520 + 3 = 1523. Writing the
        // calibration sets the last-calibration count to that same value.
        assertEquals(1523, info.get("last_cal_scan_count").getAsInt());
        assertEquals(1523, info.get("scan_count").getAsInt());
    }

    @Test
    public void aColorMuseProCalibratesOnItsWhiteAlone() {
        connect(3, MUSE_PRO);
        // A type 3 instrument needs only the white tile. One scan raises the default count of 25
        // to 26, which becomes the last-calibration count.
        assertTrue(setCalibration(calibrationScans(MUSE_PRO, flat(0.9))).has("resolve"));
        JsonObject info = host.call("Colorimeter.getDeviceInfo").getAsJsonObject("resolve");
        assertEquals(26, info.get("last_cal_scan_count").getAsInt());
        // A white tile at 0.5 reflectance is out of tolerance, and is refused with the same 9009
        // code as on a spectro.
        assertEquals("9009", rejection(setCalibration(calibrationScans(MUSE_PRO, flat(0.5)))));
    }

    @Test
    public void aSpectroPrintCalibratesOnItsM2Scans() {
        connect(4, PRINT);
        JsonArray tiles = calibrationScans(PRINT, flat(0.9), GREEN, BLUE);
        // Calibration scans carry the batch with the m2 mode appended, which is the mode a print
        // scan uses when no mode is asked for.
        assertEquals("51$$m2", tiles.get(0).getAsJsonObject().get("batch").getAsString());
        assertTrue(setCalibration(tiles).has("resolve"));
        // Three tile scans raise the default count of 25 to 28.
        assertEquals(28, host.call("Colorimeter.getDeviceInfo").getAsJsonObject("resolve").get("last_cal_scan_count").getAsInt());
        // Copies the blue reading into the green slot, which gives the same 9021 rejection as
        // scanning blue second on a spectro.
        tiles.set(1, tiles.get(2));
        assertEquals("9021", rejection(setCalibration(tiles)));
    }

    @Test
    public void aSpectroScanGivesTheSamplesCurve() {
        connect(2, SPECTRO);
        JsonObject reading = scan(SPECTRO, SKY, "Colorimeter.requestColorScan [{}]").getAsJsonObject("resolve");
        assertCurve(SKY, reading);
        // One scan raises the default count of 25 to 26. The batch 31 comes from the spectro's
        // package.
        assertEquals("400 10 31 26", reading.get("start").getAsInt() + " " + reading.get("step").getAsInt() + " "
                + reading.get("batch").getAsString() + " " + reading.get("scan_count").getAsInt());
        // The simulated instrument's first raw value is 1.2 times the sample's first reflectance.
        assertEquals(1.2 * SKY[0], reading.getAsJsonArray("raw_color").get(0).getAsDouble(), 1e-4);
        // A spectro refuses measurement mode m0, which the print accepts.
        assertEquals("9030", rejection(host.call("Colorimeter.requestColorScan [{\"measurement_mode\": \"m0\"}]")));
    }

    @Test
    public void networksThatChangeTheBandCountGiveTheWholeCurve() {
        // Its package's first network gives 16 bands, the next 32 again: the sample, resampled.
        connect(2, "5C:00:00:00:00:02");
        // This address gets a package whose networks change the band count, so the curve is
        // expected back at full length.
        JsonArray curve = scan("5C:00:00:00:00:02", SKY, "Colorimeter.requestColorScan [{}]").getAsJsonObject("resolve").getAsJsonArray("curve");
        assertEquals(SKY.length, curve.size());
        for (int i = 0; i < SKY.length; i++) {
            // The tolerance is 0.01 rather than 1e-4, because the curve passes through a 16-band
            // stage and is resampled back.
            assertEquals(SKY[i], curve.get(i).getAsDouble(), 0.01);
        }
    }

    @Test
    public void aColorMuseProScanGivesTheLabUnderEachIlluminantAndObserver() {
        connect(3, MUSE_PRO);
        JsonObject reading = scan(MUSE_PRO, SKY, "Colorimeter.requestColorScan [{}]").getAsJsonObject("resolve");
        // The two adjusted Lab values are the D50 result under the 2° and the 10° observer.
        assertLab(Illuminants.D50, Observer.TWO_DEGREE, reading.getAsJsonObject("adjusted_lab"));
        assertLab(Illuminants.D50, Observer.TEN_DEGREE, reading.getAsJsonObject("adjusted_lab_10_degree"));
        JsonArray labs = reading.getAsJsonArray("batched_labs");
        // Expects one batched Lab for every pairing of illuminant and observer.
        assertEquals(Illuminants.values().length * Observer.values().length, labs.size());
        for (JsonElement batched : labs) {
            JsonObject lab = batched.getAsJsonObject().getAsJsonObject("lab");
            // Each entry is checked under the illuminant and observer it names itself, so a
            // mislabelled entry fails the DeltaE check.
            assertLab(Illuminants.fromString(lab.get("illuminant").getAsString()), Observer.fromString(lab.get("observer").getAsString()), lab);
        }
        // A type 3 instrument refuses m1, just as a spectro refuses m0.
        assertEquals("9030", rejection(host.call("Colorimeter.requestColorScan [{\"measurement_mode\": \"m1\"}]")));
    }

    @Test
    public void aSpectroPrintScansInEachMeasurementMode() {
        connect(4, PRINT);
        List<String> batches = new ArrayList<>();
        // The empty payload comes first and must give the m2 batch, so m2 is the default mode.
        for (String payload : List.of("{}", "{\"measurement_mode\": \"m0\"}", "{\"measurement_mode\": \"m1\"}")) {
            JsonObject reading = scan(PRINT, SKY, "Colorimeter.requestColorScan [" + payload + "]").getAsJsonObject("resolve");
            assertCurve(SKY, reading);
            batches.add(reading.get("batch").getAsString());
        }
        assertEquals(List.of("51$$m2", "51$$m0", "51$$m1"), batches);
    }

    @Test
    public void recomputeBuildsNoReadingOfASpectralModel() {
        connect(2, SPECTRO);
        String raw = ", \"raw_colors\": [0.5, 0.6, 0.7]}]";
        // A connected spectral model is refused with -1, because recompute gets only three raw
        // values.
        assertEquals("-1", rejection(host.call("VariableColor.recompute [{\"serial\": \"5C0000000001\", \"model\": \"11.0\"" + raw)));
        // Never connected: its calibration record has a batch without alignment.
        assertEquals("9011", rejection(host.call("VariableColor.recompute [{\"serial\": \"C30000000001\", \"model\": \"12.0\"" + raw)));
    }

    @Test
    public void tilesOutsideTheirToleranceAreRejected() {
        connect(2, SPECTRO);
        // Each line breaks one slot: the white tile at 0.5 gives 9009, blue in the green slot
        // gives 9021, and green in the blue slot gives 9022.
        assertEquals("9009", rejection(setCalibration(calibrationScans(SPECTRO, flat(0.5), GREEN, BLUE))));
        assertEquals("9021", rejection(setCalibration(calibrationScans(SPECTRO, flat(0.9), BLUE, BLUE))));
        assertEquals("9022", rejection(setCalibration(calibrationScans(SPECTRO, flat(0.9), GREEN, GREEN))));
    }

    /**
     * The instrument stays calibrated up to 1000 scans past the last calibration and loses it on
     * the next scan, for both a spectro and a print.
     */
    @Test
    public void itStaysCalibratedForAThousandScans() {
        for (String address : List.of(SPECTRO, PRINT)) {
            instrument(address.equals(SPECTRO) ? 2 : 4, address);
            // The first scan makes the count 1500, exactly 1000 past 500, so the instrument is
            // still calibrated. The second makes it 1501 and the check fails.
            host.call("Host.scanCounts [\"" + address + "\", 1499, 500]");
            connect(address);
            scan(address, SKY, "Colorimeter.requestColorScan [{}]");
            assertTrue(calibrated());
            scan(address, SKY, "Colorimeter.requestColorScan [{}]");
            assertFalse(calibrated());
            host.call("Colorimeter.disconnect");
        }
    }

    @Test
    public void aScanErrorOrADropFailsThePendingScan() {
        for (String address : List.of(SPECTRO, PRINT)) {
            // In the second round the print is connected while the dropped spectro's session is
            // gone. Each round expects its own 9016 and 9900 codes.
            connect(address.equals(SPECTRO) ? 2 : 4, address);
            assertEquals("9016", rejection(scan(address, null, "Colorimeter.requestColorScan [{}]")));
            host.call("Host.dropOnScan [\"" + address + "\"]");
            assertEquals("9900", rejection(host.call("Colorimeter.requestColorScan [{}]")));
        }
    }

    @Test
    public void aSecondScanRequestedBeforeTheFirstAnswersGivesOneReading() {
        for (String address : List.of(SPECTRO, MUSE_PRO)) {
            connect(address.equals(SPECTRO) ? 2 : 3, address);
            // The first request is issued with a leading &, after a sample is loaded. The second
            // request, made before the first answers, must then resolve.
            scan(address, SKY, "& Colorimeter.requestColorScan [{}]");
            assertTrue(host.call("Colorimeter.requestColorScan [{}]").has("resolve"));
            // The first request's scan comes with no request pending.
            assertFalse(host.call("Host.wait [1000]").has("threw"));
            host.call("Colorimeter.disconnect");
        }
    }

    @Test
    public void calibrationScansTheInstrumentCannotReadAreRejected() {
        for (String address : List.of(SPECTRO, PRINT)) {
            connect(address.equals(SPECTRO) ? 2 : 4, address);
            JsonArray scans = calibrationScans(address, flat(0.9), GREEN, BLUE);
            // Three values, as a tristimulus instrument reads them: its networks cannot take them.
            scans.forEach(scan -> scan.getAsJsonObject().add("raw_color", JsonParser.parseString("[0.5, 0.6, 0.7]")));
            // Three raw values cannot be fed into a spectral calibration, so the calibration is
            // refused with -1.
            assertEquals("-1", rejection(setCalibration(scans)));
            host.call("Colorimeter.disconnect");
        }
    }

    @Test
    public void aLinkLostForGoodWhileConnectingFailsTheConnect() {
        for (String address : List.of(SPECTRO, PRINT)) {
            instrument(address.equals(SPECTRO) ? 2 : 4, address);
            int states = host.events("connectionDidChangeState").size();
            host.call("Colorimeter.connectTo [\"" + address + "\", true]");
            // Confirmed (4-5), the package downloading: the instrument goes out of reach.
            await("connectionDidChangeState", states + 3);
            host.call("Host.answer [\"" + address + "\", \"nothing\"]");
            host.call("Host.drop [\"" + address + "\"]");
            // didError events pile up on the host across the loop, so the print's failure is the
            // second one.
            assertEquals("9900", await("didError", address.equals(SPECTRO) ? 1 : 2).get("code").getAsString());
        }
        // Neither connect may complete once its link is lost.
        assertTrue(host.events("didPeripheralConnect").isEmpty());
    }

    @Test
    public void anInstrumentWithoutScanCountsRefusesACalibrationItCannotStore() {
        for (String address : List.of(SPECTRO, PRINT)) {
            instrument(address.equals(SPECTRO) ? 2 : 4, address);
            // The legacy firmware gives no scan counts, so a calibration is refused with 9009 even
            // when all three tiles are valid.
            host.call("Host.legacyFirmware [\"" + address + "\"]");
            connect(address);
            assertEquals("9009", rejection(setCalibration(calibrationScans(address, flat(0.9), GREEN, BLUE))));
            host.call("Colorimeter.disconnect");
        }
    }
}
