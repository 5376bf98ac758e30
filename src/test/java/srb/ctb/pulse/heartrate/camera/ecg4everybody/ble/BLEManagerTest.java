/*
 * Tests the Bluetooth LE heart-rate path end to end against Robolectric's Bluetooth shadows. Setup
 * enables a shadow adapter and names one remote device. Each test reaches the recording screen
 * through Home's record button and the dialog's Bluetooth entry. It then feeds scan results,
 * connection changes or characteristic notifications, and reads the outcome from the BLEManager
 * singleton, the shared preferences and the screen's label. The singleton outlives each test, so
 * stopBle stops it after every one.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.FragmentPPG;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Heart rate from a Bluetooth LE strap (Robolectric's Bluetooth shadows), started from the capture-source dialog. */
public class BLEManagerTest extends AppTest {

    private static final String MAC = "00:11:22:33:AA:BB";
    private BluetoothAdapter adapter;
    private BluetoothDevice dev;

    /**
     * Puts a 16-bit Bluetooth assigned number, zero-padded to four hex digits, inside the standard
     * Bluetooth base UUID, so 0x180D becomes 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    @Before
    public void strap() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Location and the Bluetooth scan and connect permissions are granted up front, so the
        // manager's permission checks let the scan and the connection go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must report enabled; the device named here is the one that the scan result
        // and the GATT interceptor below refer to.
        shadowOf(adapter).setEnabled(true);
        dev = adapter.getRemoteDevice(MAC);
        shadowOf(dev).setName("Strap");
    }

    @After
    public void stopBle() {
        // BLEManager is a singleton, so a scan or connection left running would carry over into
        // the next test.
        BLEManager.getInstance().stop();
    }

    /** Guest on the Welcome screen, Home's record button, then the dialog's Bluetooth entry. */
    private FragmentPPG recordWithBle() {
        homeAsGuest();
        currentFragment().getView().findViewById(R.id.fab_record).performClick();
        idle();
        // After the record click, the capture-source dialog is the latest dialog; idling lets the
        // switch to FragmentPPG finish before the screen is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.recordBLE).performClick();
        idle();
        return (FragmentPPG) currentFragment();
    }

    private static String label(FragmentPPG f) {
        return ((TextView) f.getView().findViewById(R.id.startRecTxt)).getText().toString();
    }

    @Test
    public void heartRateAndRrFromStrap() throws Exception {
        // ScanRecord's byte parser is reached by reflection; the bytes form the advertisement that
        // the shadow scanner reports for the device.
        ScanRecord rec = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                .invoke(null, new byte[]{2, 1, 6, 3, 3, 0x0d, 0x18});
        Shadow.<ShadowBluetoothLeScanner>extract(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(dev, rec, -50, 0));
        BluetoothGattService svc = new BluetoothGattService(uuid(0x180D), 0);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(0x2A37), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), 0));
        svc.addCharacteristic(ch);
        // Every GATT that the app opens to this device gets the service added, so service
        // discovery finds the notify characteristic and its descriptor.
        shadowOf(dev).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(svc));

        FragmentPPG f = recordWithBle();
        // A strap found in the scan moves straight to connecting and stores its address, and
        // recording stays disabled until the connection is made.
        assertEquals(BLEManager.BLE_State.connecting, BLEManager.getInstance().getBLEState());
        assertEquals(MAC, prefs().getString("bleAddress", null));
        assertEquals("Detecting device...", label(f));
        assertFalse(f.getView().findViewById(R.id.fab_record).isEnabled());

        // The record button turns on only once the connected state is reported.
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        assertEquals(BLEManager.BLE_State.connected, BLEManager.getInstance().getBLEState());
        assertTrue(f.getView().findViewById(R.id.fab_record).isEnabled());

        // 75 bpm: RR 819/1024 s = 800 ms, one interval per notification.
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        // Each notification adds one RR interval, so 30 of them give exactly 30 RRs of 800 ms
        // each, and both the label and HRVAnalysis show the 75 bpm value.
        for (int i = 0; i < 30; i++) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, new byte[]{0x10, 75, 0x33, 0x03});
            idle();
        }
        assertEquals("HR: 75 bpm", label(f));
        assertEquals(75, HRVAnalysis.getInstance().getHR());
        int[] rrs = HRVAnalysis.getInstance().getRRs();
        assertEquals(30, rrs.length);
        for (int rr : rrs) assertEquals(800, rr);
    }

    @Test
    public void noDeviceFound() {
        // A remembered address makes the manager scan for that device; no scan result is added, so
        // the scan can only time out.
        prefs().edit().putString("bleAddress", MAC).commit();
        FragmentPPG f = recordWithBle();
        assertEquals(BLEManager.BLE_State.scanning, BLEManager.getInstance().getBLEState());

        // Sixteen seconds of main-looper time run past the scan timeout; the failure falls back to
        // idle and removes the stored address.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertEquals(BLEManager.BLE_State.idle, BLEManager.getInstance().getBLEState());
        assertEquals("No device found", label(f));
        assertNull(prefs().getString("bleAddress", null));
    }
}
