/*
 * Keeps one connection session to a Bluetooth LE heart-rate strap at a time: start stops any old
 * session, scans with a filter, and the first match is connected and subscribed to notifications.
 * Scan and GATT callbacks arrive on binder threads and are handed to the main thread through post.
 * post runs them under the instance lock only while their session number is still current, so a
 * stop or restart drops every late callback. Measurements are decoded into HR, RR-pair and
 * beat-timestamp events on Notifiers. The beat timeline lives in lastBeatTs and prevRr and is
 * reset by stop.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Collections;
import java.util.UUID;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;

/**
 * Bluetooth LE heart-rate strap (Heart Rate service 0x180D): scans for it (or for the remembered address), connects,
 * subscribes to Heart Rate Measurement notifications and raises on the main thread the Notifiers events the camera
 * processors raise (HR, RR pairs, beat timestamps built by adding the RR intervals), so HRVAnalysis works the same.
 */
public class BLEManager {
    private static final String TAG = "BLEManager";
    /**
     * Moves idle, scanning, connecting, connected within one session; stop returns it to idle from
     * any of them.
     */
    public enum BLE_State { idle, scanning, connecting, connected }

    private static final UUID HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A scan that finds nothing within this many milliseconds (15 s) is ended and reported as not
     * found.
     */
    private static final long SCAN_TIMEOUT_MS = 15000;

    /**
     * Created eagerly, so getInstance never returns null and all callers share one session counter
     * and one GATT connection.
     */
    private static final BLEManager instance = new BLEManager();

    /**
     * Volatile because getBLEState reads it without the lock; every write happens in synchronized
     * code or in posted runnables that hold the lock.
     */
    private volatile BLE_State state = BLE_State.idle;
    // Bumped by every start and stop; callbacks of an older session are dropped.
    private int session;
    private Handler handler;
    /**
     * Set while a scan may be running; stop stops the scan and clears it.
     */
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    /**
     * The open connection of the current session, closed and cleared by stop.
     */
    private BluetoothGatt gatt;
    /**
     * Time in ms of the last beat: the wall clock at a session's first RR plus every RR since; 0
     * means no beat yet.
     */
    private long lastBeatTs;
    /**
     * RR interval in ms of the previous beat, needed to raise RR pairs; 0 until the first RR
     * arrives.
     */
    private int prevRr;

    public static BLEManager getInstance() {
        return instance;
    }

    public BLE_State getBLEState() {
        return state;
    }

    /** Stays idle when Bluetooth is missing or off, or a permission is missing (then it is requested). */
    public synchronized void start(final String address) {
        // Stopping first bumps the session, so the number captured below belongs to this call only
        // and callbacks of any earlier scan or connection are dropped.
        stop();
        final Context context = MainActivity.getContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // The scanner API needs Lollipop; hasPermissions is checked last, so permissions are only
        // requested when Bluetooth is present and on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || adapter == null || !adapter.isEnabled() || !hasPermissions(context)) return;
        final int s = session;
        handler = new Handler(Looper.getMainLooper());
        state = BLE_State.scanning;
        post(s, new Runnable() {
            public void run() {
                Notifiers.getInstance().notifyAllStartedBLEScan();
            }
        });
        ScanFilter.Builder filter = new ScanFilter.Builder();
        // With a remembered address the scan matches that device only; without one it matches any
        // device advertising the Heart Rate service.
        if (address != null) filter.setDeviceAddress(address);
        else filter.setServiceUuid(new ParcelUuid(HR_SERVICE));
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                post(s, new Runnable() {
                    public void run() {
                        onDeviceFound(s, context, result.getDevice());
                    }
                });
            }
        };
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(Collections.singletonList(filter.build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        // Fires on the main thread and acts only if the same session is still scanning, so a found
        // device, a stop or a new start makes it do nothing; the address, null for an open scan,
        // goes to the not-found event.
        handler.postDelayed(new Runnable() {
            public void run() {
                synchronized (BLEManager.this) {
                    if (s != session || state != BLE_State.scanning) return;
                    Log.d(TAG, "no device found");
                    stop();
                    Notifiers.getInstance().notifyAllFinishedBLEScan();
                    Notifiers.getInstance().notifyAllDeviceFindingFinished(address);
                }
            }
        }, SCAN_TIMEOUT_MS);
    }

    public synchronized void stop() {
        session++;
        // The scan runs only in the scanning state; in later states onDeviceFound has already
        // stopped it.
        if (state == BLE_State.scanning) scanner.stopScan(scanCallback);
        state = BLE_State.idle;
        if (gatt != null) {
            // Closing after disconnecting releases the client; clearing gatt afterwards keeps a
            // second stop from touching it.
            gatt.disconnect();
            gatt.close();
        }
        gatt = null;
        scanner = null;
        // Resetting the beat timeline makes the next session anchor its timestamps to the wall
        // clock again.
        lastBeatTs = 0;
        prevRr = 0;
    }

    private boolean hasPermissions(Context context) {
        // On Android 12 and up, for apps targeting 12 or higher, scanning needs BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT; otherwise fine location is needed for BLE scans.
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                // On the first missing permission the whole set is requested at once, and false
                // makes start stay idle.
                ActivityCompat.requestPermissions(MainActivity.getInstance(), perms, MainActivity.MY_PERMISSIONS_REQUEST_BT);
                return false;
            }
        }
        return true;
    }

    /** Runs r on the main thread unless start or stop was called since the callback came. */
    private void post(final int s, final Runnable r) {
        // The lock is taken on the main thread, so the runnable sees the session counter
        // consistently, and a listener that calls stop or start inside it re-enters the same
        // monitor.
        handler.post(new Runnable() {
            public void run() {
                synchronized (BLEManager.this) {
                    if (s == session) r.run();
                }
            }
        });
    }

    private void onDeviceFound(int s, Context context, BluetoothDevice device) {
        // Scan results queued before stopScan arrive here too; only the first one, while still
        // scanning, is used.
        if (state != BLE_State.scanning) return;
        scanner.stopScan(scanCallback);
        state = BLE_State.connecting;
        Log.d(TAG, "found " + device.getAddress());
        Notifiers.getInstance().notifyAllBleHRVFoundListener(device.getAddress(), device.getName());
        Notifiers.getInstance().notifyAllFinishedBLEScan();
        // The application context and autoConnect false make a direct connection attempt that is
        // not tied to the activity.
        if (s == session) gatt = device.connectGatt(context.getApplicationContext(), false, gattCallback(s));
    }

    private BluetoothGattCallback gattCallback(final int s) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
                post(s, new Runnable() {
                    public void run() {
                        // A connect leads to service discovery; a disconnect ends the session
                        // through stop, which drops any callbacks still queued for it.
                        if (newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices();
                        else if (newState == BluetoothProfile.STATE_DISCONNECTED) stop();
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, int status) {
                post(s, new Runnable() {
                    public void run() {
                        subscribe(g);
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                // Both overloads feed onMeasurement: this one reads the value from the
                // characteristic, the other receives it as an argument.
                onMeasurement(s, c.getValue());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                onMeasurement(s, value);
            }
        };
    }

    /** A device without the Heart Rate Measurement is reported as not found, which forgets it. */
    private void subscribe(BluetoothGatt g) {
        BluetoothGattService service = g.getService(HR_SERVICE);
        BluetoothGattCharacteristic hrm = service == null ? null : service.getCharacteristic(HR_MEASUREMENT);
        if (hrm == null) {
            stop();
            Notifiers.getInstance().notifyAllDeviceFindingFinished(g.getDevice().getAddress());
            return;
        }
        // Notifications need both the local switch and a write of the enable value to the strap's
        // client configuration descriptor.
        g.setCharacteristicNotification(hrm, true);
        BluetoothGattDescriptor ccc = hrm.getDescriptor(CCC_DESCRIPTOR);
        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        g.writeDescriptor(ccc);
        state = BLE_State.connected;
        Notifiers.getInstance().notifyAllBLEHRVCapturingStarted();
    }

    /**
     * Heart Rate Measurement: flags bit0 HR is uint16 (else uint8), bit3 energy expended uint16 follows,
     * bit4 RR intervals follow as uint16 in 1/1024 s.
     */
    private void onMeasurement(final int s, final byte[] v) {
        post(s, new Runnable() {
            public void run() {
                // v[0] is a signed byte, but bits 0, 3 and 4 are unchanged by sign extension.
                int flags = v[0];
                boolean hr16 = (flags & 1) != 0;
                int hr = hr16 ? u16(v, 1) : v[1] & 0xff;
                // Example: flags 0x19 (16-bit HR, energy, RR) read HR from v[1..2] and RR from
                // index 3 + 2 = 5; flags 0x10 read HR from v[1] and RR from index 2.
                int i = (hr16 ? 3 : 2) + ((flags & 8) != 0 ? 2 : 0);
                // A zero heart rate is not passed on.
                if (hr > 0) Notifiers.getInstance().notifyAllHRListeners(hr);
                // Each RR needs two bytes, so a trailing odd byte is ignored; the session check
                // ends the loop when a listener stops or restarts the manager meanwhile.
                for (; (flags & 16) != 0 && i + 1 < v.length && s == session; i += 2) {
                    // From 1/1024 s to ms: raw 1024 gives 1000 ms, raw 800 gives round(781.25) =
                    // 781 ms.
                    int rr = Math.round(u16(v, i) * 1000f / 1024);
                    // The first RR of a session anchors the timeline at the current time and
                    // raises that anchor as a beat, so one measurement with one RR already yields
                    // two beats.
                    if (lastBeatTs == 0) {
                        lastBeatTs = System.currentTimeMillis();
                        Notifiers.getInstance().notifyAllHBListeners(lastBeatTs);
                    }
                    // Later beats are placed by adding RR intervals, not by arrival time, so
                    // timestamps are spaced exactly by the measured intervals.
                    lastBeatTs += rr;
                    // A pair needs a previous interval, so the first RR of a session raises none.
                    if (prevRr > 0 && s == session) Notifiers.getInstance().notifyAllHBListenersRR(prevRr, rr);
                    if (s == session) Notifiers.getInstance().notifyAllHBListeners(lastBeatTs);
                    prevRr = rr;
                }
            }
        });
    }

    private static int u16(byte[] v, int i) {
        // Little-endian: bytes 0x00, 0x04 give 0x0400 = 1024.
        return (v[i] & 0xff) | (v[i + 1] & 0xff) << 8;
    }
}
