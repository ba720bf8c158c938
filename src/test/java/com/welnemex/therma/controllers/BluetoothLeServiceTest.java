/*
 * Drives BluetoothLeService against Robolectric's Bluetooth shadows. SimulatedInstrument objects
 * of device types 0, 2, 3 and 4 advertise and answer GATT requests. Every event posted on the
 * default EventBus lands in Recorder. await runs the main looper until a matching event appears,
 * so each step is a service call followed by an await. The tests treat connection state 6 as ready
 * and expect 0 after a disconnect or a dropped link. They expect -1 when the device lacks the
 * service it advertised.
 */
package com.welnemex.therma.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.welnemex.standin.SimulatedColorMuse;
import com.welnemex.standin.SimulatedInstrument;
import com.welnemex.standin.SimulatedSpectro;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    /**
     * Characteristic UUIDs used by more than one step; the others are written inline where used.
     */
    private static final String CONFIRM = "3a796671-b41b-4b54-a929-00f880c8833b";
    private static final String SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
    private static final String CALIBRATION = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
    private static final String SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";

    private ServiceController<BluetoothLeService> controller;
    private BluetoothLeService service;
    private final Recorder recorder = new Recorder();

    /**
     * It subscribes to Object, so EventBus delivers every posted event type to it. The list is
     * synchronized because events may be added from threads other than the test's.
     */
    public static class Recorder {
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onEvent(Object event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() {
        // The adapter is switched on before the service is created, so the service starts with
        // Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        controller = Robolectric.buildService(BluetoothLeService.class).create();
        service = controller.get();
        // Registered after create, so events posted while the service is created are not recorded.
        EventBus.getDefault().register(recorder);
    }

    @After
    public void tearDown() {
        // The default EventBus is process-wide, so the recorder is unregistered before the service
        // is destroyed. That keeps this test's subscriber from receiving later events.
        EventBus.getDefault().unregister(recorder);
        controller.destroy();
    }

    @Test
    public void scanResultsAreClassifiedByServiceUuidAndSortedBySignalStrength() {
        int[] types = {0, 2, 3, 4};
        // Strongest first gives -40 (index 1), -55 (3), -70 (0) and -90 (2), the order checked
        // below.
        int[] rssi = {-70, -40, -90, -55};
        for (int i = 0; i < types.length; i++) {
            SimulatedInstrument.create(types[i], address(i), "Sim" + i, rssi[i]).advertise();
        }
        // A heart-rate monitor: a 16-bit service UUID of no instrument.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address(9));
        // At -30 this device would sort first if accepted, so its absence from found shows
        // newBluetoothDevice turned it down.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(other,
                ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x0d, 0x18}), -30, 0));

        List<BluetoothDevice> found = new ArrayList<>();
        // found is read right after this call, so the test relies on the queued results being
        // delivered during startLeScan.
        service.startLeScan(null, new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (service.newBluetoothDevice(result)) found.add(result.getDevice());
            }
        });
        service.sortBySignalStrength(found);

        List<String> order = new ArrayList<>();
        found.forEach(device -> order.add(device.getAddress()));
        assertEquals(List.of(address(1), address(3), address(0), address(2)), order);
        for (int i = 0; i < types.length; i++) {
            // Each device keeps the type its advertisement carried, wherever sorting placed it.
            assertEquals(types[i], service.getBleDevice(found.get(order.indexOf(address(i)))).getDeviceType());
        }
        assertNull(service.getBleDevice(other));
    }

    @Test
    public void aConnectionReachesStateSixAndIsConfirmedWithItsDeviceType() {
        for (int type : new int[]{0, 2, 3, 4}) {
            SimulatedInstrument instrument = SimulatedInstrument.create(type, address(type), "Sim", -60);
            ScanResult advertisement = instrument.advertise();
            BluetoothDevice device = instrument.getDevice();
            // The SPECTRO_PRINT is connected without having been seen in a scan.
            if (type != 4) service.newBluetoothDevice(advertisement);
            service.connectDevice(device);
            // Waits for this device's state 6, then checks that only 2 and 6 were posted for it.
            await(ConnectionStateChangedEvent.class, e -> e.getBluetoothDevice().equals(device) && e.getConnectionState() == 6);
            assertEquals(List.of(2, 6), states(device));
            assertTrue(service.isDeviceConnected(device));

            // Writing 1 to the confirm characteristic makes the instrument answer with its device
            // type.
            service.writeCharacteristic(device, CONFIRM, new byte[]{1});
            assertEquals(type, await(ConnectionConfirmEvent.class, e -> e.getBluetoothDevice().equals(device)).getVariableDeviceType());
        }
    }

    @Test
    public void readsDecodeIntoTheirEvents() {
        double[] sample = sample();
        SimulatedInstrument muse = connect(0);
        BluetoothDevice device = muse.getDevice();
        muse.setSample(sample);
        muse.setBattery(50, true);

        service.readCharacteristic(device, "4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
        BatteryVoltageReadEvent battery = await(BatteryVoltageReadEvent.class, e -> true);
        // Half charge reads as 3.75 V.
        assertEquals(3.75, battery.getVoltage(), 1e-9);
        assertEquals(50, battery.getPercent(), 1e-9);
        service.readCharacteristic(device, "9e60ce27-9f77-40f8-a916-2c0b5f606a68");
        BatteryChargingIndicatorReadEvent charging = await(BatteryChargingIndicatorReadEvent.class, e -> true);
        assertTrue(charging.isCharging());
        assertFalse(charging.isChargingComplete());
        service.readCharacteristic(device, "591eddc9-0ebe-4512-af25-b83ce44d24de");
        assertEquals("v1.04", await(FirmwareReadEvent.class, e -> true).getFirmwareText(service));
        service.readCharacteristic(device, "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
        ScanEvent scan = await(ScanEvent.class, e -> true);
        assertArrayEquals(SimulatedColorMuse.counts(sample), new long[]{scan.getX(), scan.getY(), scan.getZ()});
        service.requestSignalStrength(device);
        // -60 is the signal strength the instrument was created with.
        assertEquals(-60, await(SignalStrengthReadEvent.class, e -> true).getRssi());

        // A spectral instrument's counts, and its calibration values as written back.
        BluetoothDevice spectro = connect(2).getDevice();
        service.readCharacteristic(spectro, SCAN_COUNTS);
        SpectroScanCountEvent counts = await(SpectroScanCountEvent.class, e -> true);
        assertEquals(25, counts.getLifetimeScanCount());
        assertEquals(20, counts.getLastCalibratedScanCount());
        // Written as SpectroColorInstrument writes them.
        float[] senseValues = SimulatedSpectro.senseValues(sample);
        // 64 bytes hold 32 big-endian 16-bit values. Each sense value v is stored as round((v −
        // 0.2)·65535), so 0.2 becomes 0 and 0.7 becomes round(32767.5) = 32768.
        ByteBuffer written = ByteBuffer.allocate(64);
        for (float v : senseValues) {
            written.putChar((char) Math.round((v - 0.2) * 65535));
        }
        service.writeCharacteristic(spectro, CALIBRATION, written.array());
        service.readCharacteristic(spectro, CALIBRATION);
        // One step of that encoding is 1/65535, about 1.5e-5, well inside the 1e-4 tolerance on
        // the values read back.
        assertArrayEquals(senseValues, await(CalibrationSenseValueEvent.class, e -> true).getSenseValues(), 1e-4f);
    }

    @Test
    public void notificationsBringScansErrorsAndButtonPresses() {
        double[] sample = sample();
        SimulatedInstrument spectro = connect(2);
        spectro.setSample(sample);
        // The type-2 scan is triggered by writing a string; the SPECTRO_PRINT scan below takes a
        // mode byte.
        service.writeCharacteristic(spectro.getDevice(), SCAN, " ");
        assertArrayEquals(SimulatedSpectro.senseValues(sample), await(SpectralScanEvent.class, e -> true).getSenseValues(), 1e-4f);

        // SPECTRO_PRINT scans in the mode written (M1), and fails with nothing to scan.
        SimulatedInstrument print = connect(4);
        print.setSample(sample);
        // await returns the earliest match, and the type-2 SpectralScanEvent is still recorded.
        // Clearing makes the next await wait for the print scan.
        recorder.events.clear();
        service.writeCharacteristic(print.getDevice(), SCAN, new byte[]{1});
        assertArrayEquals(SimulatedSpectro.senseValues(sample), await(SpectralScanEvent.class, e -> true).getSenseValues(), 1e-4f);
        print.setSample(null);
        service.writeCharacteristic(print.getDevice(), SCAN, new byte[]{1});
        // With no sample set, the scan posts an error event flagged as a scan error.
        assertTrue(await(BluetoothErrorCodeEvent.class, e -> true).isScanError());

        print.pressButton();
        await(ButtonPressedEvent.class, e -> e.getBluetoothDevice().equals(print.getDevice()));
    }

    @Test
    public void aDeviceWithoutItsServiceEndsInStateMinusOne() {
        SimulatedInstrument instrument = SimulatedInstrument.create(2, address(2), "Sim", -60);
        BluetoothDevice device = instrument.getDevice();
        // It advertises the Spectro service but serves another one.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        });
        service.newBluetoothDevice(instrument.advertise());
        service.connectDevice(device);
        await(ConnectionStateChangedEvent.class, e -> e.getConnectionState() == -1);
        assertFalse(service.isDeviceConnected(device));
    }

    @Test
    public void aUserDisconnectAndADeviceDropEachPostStateZero() {
        SimulatedInstrument instrument = connect(3);
        BluetoothDevice device = instrument.getDevice();
        service.disconnectDevice(device);
        await(ConnectionStateChangedEvent.class, e -> e.getConnectionState() == 0);
        assertFalse(service.isDeviceConnected(device));

        // Without clearing, the state 6 from connect(3) and the 0 from the disconnect would
        // satisfy the next two awaits at once.
        recorder.events.clear();
        service.connectDevice(device);
        await(ConnectionStateChangedEvent.class, e -> e.getConnectionState() == 6);
        instrument.dropLink();
        await(ConnectionStateChangedEvent.class, e -> e.getConnectionState() == 0);
        assertFalse(service.isDeviceConnected(device));
    }

    /**
     * Registers the advertisement before connecting, unlike the type-4 case above, and returns
     * once this device reaches state 6.
     */
    private SimulatedInstrument connect(int type) {
        SimulatedInstrument instrument = SimulatedInstrument.create(type, address(type), "Sim", -60);
        service.newBluetoothDevice(instrument.advertise());
        service.connectDevice(instrument.getDevice());
        await(ConnectionStateChangedEvent.class, e -> e.getBluetoothDevice().equals(instrument.getDevice()) && e.getConnectionState() == 6);
        return instrument;
    }

    private static double[] sample() {
        double[] curve = new double[32];
        for (int i = 0; i < 32; i++) {
            // A linear ramp from 0.1 at i = 0 to 0.9 at i = 31; at i = 15 it is 0.1 + 0.8·15/31 ≈
            // 0.487.
            curve[i] = 0.1 + 0.8 * i / 31;
        }
        return curve;
    }

    private static String address(int i) {
        // The index becomes the last digit, so the final octet keeps two hex digits only for 0 to
        // 9.
        return "C4:4F:33:0A:12:0" + i;
    }

    private List<Integer> states(BluetoothDevice device) {
        List<Integer> states = new ArrayList<>();
        // Iterates over a copy because events may still be added while the list is read.
        for (Object event : new ArrayList<>(recorder.events)) {
            if (event instanceof ConnectionStateChangedEvent && ((ConnectionStateChangedEvent) event).getBluetoothDevice().equals(device)) {
                states.add(((ConnectionStateChangedEvent) event).getConnectionState());
            }
        }
        return states;
    }

    /** Runs the main looper until an event of that type matches, and gives it. */
    private <T> T await(Class<T> type, Predicate<T> matches) {
        // Returns the earliest recorded match, so an event from an earlier step can satisfy it
        // unless the list was cleared. After 10 seconds it fails, naming the type.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object event : new ArrayList<>(recorder.events)) {
                if (type.isInstance(event) && matches.test(type.cast(event))) {
                    return type.cast(event);
                }
            }
            try {
                // Sleeping between looper runs lets events posted from other threads arrive.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
