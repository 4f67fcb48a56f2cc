/*
 * Tests BLEService by binding it as a client would, with Robolectric's shadow Bluetooth objects
 * playing the sensor. Each test adds characteristics to one shared GATT service and connects. It
 * then calls service methods and checks broadcast intents, toasts and the bytes the shadow GATT
 * received. connectHoldingAnswers and answer delay the stack's read and write callbacks, so the
 * service's one-request-at-a-time queue, its timeout and its limits can be observed. idle advances
 * the main looper clock to fire timed work such as RSSI polling and request timeouts.
 * Characteristics must be added before connect so that discovery reports them.
 */
package com.evremex.bleservice;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.evremex.bleservice.BLEService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/*
 * A client binds BLEService and drives it; Robolectric's ShadowBluetoothGatt is the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {

    /**
     * connect and device look up the shadow device by this address, so connecting to any other
     * address yields a different BluetoothDevice.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * This is the toast expected when the stack refuses to send a request, as for a write to a
     * read-only characteristic or for notifications on a characteristic without a config
     * descriptor.
     */
    private static final String SEND_FAILED = "BLE stack error: send to BLE stack failed, request discarded";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * characteristic adds to this service, and connect makes it discoverable, so only
     * characteristics created before connect appear after discovery.
     */
    private final BluetoothGattService gattService =
            new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * Callbacks intercepted by connectHoldingAnswers are kept here in arrival order, and answer
     * runs the oldest first.
     */
    private final List<Runnable> heldAnswers = new ArrayList<>();
    private ServiceController<BLEService> controller;
    private BLEService service;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    @Before
    public void bind() {
        // Each test gets a freshly created service with BLUETOOTH_CONNECT granted, so the
        // service's Bluetooth calls can run.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        controller = Robolectric.buildService(BLEService.class).create();
        // onBind is called directly with an empty intent. bindsAndInitializes checks that the
        // binder hands back the same instance the controller created.
        service = ((BLEService.LocalBinder) controller.get().onBind(new Intent())).getService();
    }

    private BluetoothDevice device() {
        return app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
    }

    /* initialize, connect and let the device accept */
    private void connect() {
        assertTrue(service.initialize());
        assertTrue(service.connect(ADDRESS));
        // Index 0 is the GATT the service's connect created. Later tests rely on reconnecting to
        // the same address not adding a second one.
        gatt = shadowOf(device()).getBluetoothGatts().get(0);
        // The service is registered before the connection is reported, because the test then
        // expects discovery to have found it.
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // The service's own callback is kept so tests can inject stack answers directly, even
        // after connectHoldingAnswers replaces it on the shadow.
        callback = shadowOf(gatt).getGattCallback();
    }

    /**
     * Each int is cut to a byte, so 0xF6 is stored as -10 and the char '1' as 0x31. No value gives
     * an empty array. The characteristic joins gattService.
     */
    private BluetoothGattCharacteristic characteristic(String uuid, int properties, int... value) {
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++)
            bytes[i] = (byte) value[i];
        characteristic.setValue(bytes);
        gattService.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Broadcasts accumulate over the whole test, so counts taken from this list are cumulative.
     */
    private List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    private Intent last(String action) {
        List<Intent> intents = sent(action);
        // An empty list makes get(-1) throw, so a missing broadcast fails the test here.
        return intents.get(intents.size() - 1);
    }

    private String lastToast() {
        // The service sends toast text in EXTRA_DECODED_DATA.
        return last(ACTION_TOAST).getStringExtra(EXTRA_DECODED_DATA);
    }

    private void idle(long ms) {
        // Runs every main-looper task due within ms. idle(0) runs only what is already due, such
        // as work posted from another thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /* the device keeps its answers until the test releases them, as a real stack answers after the send */
    private BluetoothGattCharacteristic connectHoldingAnswers() {
        // x exists before connect so discovery includes it.
        BluetoothGattCharacteristic x = characteristic(GattAttributes.ACCELERATOR_X_MEASUREMENT, PROPERTY_READ, 1);
        connect();
        // The wrapper queues read and write answers instead of delivering them, while the field
        // callback still points at the service, so answer delivers them later on the calling
        // thread. Other callbacks fall to the base class and do nothing.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                heldAnswers.add(() -> callback.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                heldAnswers.add(() -> callback.onCharacteristicWrite(g, c, status));
            }
        });
        return x;
    }

    private void answer() {
        // Throws if nothing is held.
        heldAnswers.remove(0).run();
    }

    @Test
    public void bindsAndInitializes() {
        assertSame(controller.get(), service);
        // Before initialize, connect refuses.
        assertFalse(service.connect(ADDRESS));
        assertTrue(service.initialize());
    }

    @Test
    public void connectsDiscoversAndReusesGatt() {
        assertTrue(service.initialize());
        // No services are reported before a connection and discovery.
        assertNull(service.getSupportedGattServices());
        assertFalse(service.connect(null));
        connect();
        assertEquals(1, sent(ACTION_GATT_CONNECTED).size());
        assertEquals(1, sent(ACTION_GATT_SERVICES_DISCOVERED).size());
        assertEquals(List.of(gattService), service.getSupportedGattServices());

        // Reconnecting to the same address reuses the existing GATT. Switching to another address
        // closes it.
        assertTrue(service.connect(ADDRESS));
        assertEquals(List.of(gatt), shadowOf(device()).getBluetoothGatts());
        assertTrue(service.connect("00:11:22:AA:BB:CD"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void readsAndDecodesCharacteristic() {
        // 0xF6 read as a signed byte gives -10.
        BluetoothGattCharacteristic x = characteristic(GattAttributes.ACCELERATOR_X_MEASUREMENT, PROPERTY_READ, 0xF6);
        connect();
        service.readCharacteristic(x);
        Intent data = last(ACTION_DATA_AVAILABLE);
        assertEquals(GattAttributes.ACCELERATOR_X_MEASUREMENT, data.getStringExtra(EXTRA_UUID));
        assertEquals("-10", data.getStringExtra(EXTRA_DECODED_DATA));

        // A failing status injected directly yields a toast naming the operation and the status.
        callback.onCharacteristicRead(gatt, x, BluetoothGatt.GATT_READ_NOT_PERMITTED);
        assertEquals("BLE stack error: READ_CHARACTERISTIC failed: GATT read operation is not permitted", lastToast());
    }

    @Test
    public void decodesEachKind() {
        connect();
        // Accelerometer axes and temperature decode 0xF6 as signed (-10), while battery, range and
        // LEDs decode it as unsigned (246).
        String[][] decoded = {
                {GattAttributes.ACCELERATOR_Y_MEASUREMENT, "-10"}, {GattAttributes.ACCELERATOR_Z_MEASUREMENT, "-10"},
                {GattAttributes.TEMPERATURE_MEASUREMENT, "-10"}, {GattAttributes.BATTERY_LEVEL, "246"},
                {GattAttributes.ACCELERATOR_RANGE, "246"}, {GattAttributes.RED_LED, "246"}, {GattAttributes.GREEN_LED, "246"}};
        for (String[] kind : decoded) {
            service.readCharacteristic(characteristic(kind[0], PROPERTY_READ, 0xF6));
            assertEquals(kind[0], kind[1], last(ACTION_DATA_AVAILABLE).getStringExtra(EXTRA_DECODED_DATA));
        }

        // FIFO bytes '1','2' give EXTRA_DATA as the text, then each byte in hex followed by a
        // space inside angle brackets. The decoded form is the text alone.
        service.readCharacteristic(characteristic(GattAttributes.FIFO, PROPERTY_READ, '1', '2'));
        assertEquals("12 <31 32 >", last(ACTION_DATA_AVAILABLE).getStringExtra(EXTRA_DATA));
        assertEquals("12", last(ACTION_DATA_AVAILABLE).getStringExtra(EXTRA_DECODED_DATA));

        // An empty value yields an intent with no extras at all.
        service.readCharacteristic(characteristic(GattAttributes.FIFO, PROPERTY_READ));
        assertNull(last(ACTION_DATA_AVAILABLE).getExtras());

        // The first byte holds the heart-rate flags. Flag 0 means the next byte is the rate (72).
        // Flag 1 means a little-endian 16-bit rate, so 0x2C, 0x01 gives 0x012C = 300.
        service.readCharacteristic(characteristic(GattAttributes.HEART_RATE_MEASUREMENT, PROPERTY_READ, 0, 72));
        assertEquals("72", last(ACTION_DATA_AVAILABLE).getStringExtra(EXTRA_DATA));
        service.readCharacteristic(characteristic(GattAttributes.HEART_RATE_MEASUREMENT, PROPERTY_READ, 1, 0x2C, 0x01));
        assertEquals("300", last(ACTION_DATA_AVAILABLE).getStringExtra(EXTRA_DATA));
    }

    @Test
    public void writesCharacteristic() {
        BluetoothGattCharacteristic led = characteristic(GattAttributes.RED_LED, PROPERTY_WRITE, 1);
        connect();
        service.writeCharacteristic(led);
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());

        callback.onCharacteristicWrite(gatt, led, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        assertEquals("BLE stack error: WRITE_CHARACTERISTIC failed: GATT write operation is not permitted", lastToast());

        // The shadow refuses a write to a read-only characteristic, so the service reports
        // SEND_FAILED.
        service.writeCharacteristic(characteristic(GattAttributes.GREEN_LED, PROPERTY_READ, 1));
        assertEquals(SEND_FAILED, lastToast());
    }

    @Test
    public void enablesNotifications() {
        BluetoothGattCharacteristic x = characteristic(GattAttributes.ACCELERATOR_X_MEASUREMENT, PROPERTY_NOTIFY, 0xF6);
        // Only x carries the client characteristic configuration descriptor, and bare has none.
        x.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG), 0));
        BluetoothGattCharacteristic bare = characteristic(GattAttributes.ACCELERATOR_Y_MEASUREMENT, PROPERTY_NOTIFY, 1);
        connect();
        // The shadow must allow notification on each characteristic before
        // setCharacteristicNotification can succeed there.
        shadowOf(gatt).allowCharacteristicNotification(x);
        shadowOf(gatt).allowCharacteristicNotification(bare);

        service.setCharacteristicNotification(x, true);
        // Enabling writes the enable value to x's descriptor, and disabling writes the disable
        // value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        callback.onCharacteristicChanged(gatt, x, x.getValue());
        assertEquals("-10", last(ACTION_DATA_AVAILABLE).getStringExtra(EXTRA_DECODED_DATA));
        service.setCharacteristicNotification(x, false);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // Without the descriptor, the request cannot be sent.
        service.setCharacteristicNotification(bare, true);
        assertEquals(SEND_FAILED, lastToast());
    }

    @Test
    public void scansRssiWhileConnected() {
        // Scanning is switched on before connecting. With the default interval, the first reading
        // arrives at 1000 ms, not 999.
        service.setRSSIScan(true);
        connect();
        shadowOf(gatt).setRssi(-67);
        idle(999);
        assertTrue(sent(ACTION_RSSI_AVAILABLE).isEmpty());
        idle(1);
        assertEquals("-67", last(ACTION_RSSI_AVAILABLE).getStringExtra(EXTRA_DECODED_DATA));

        // After disconnect, polling stops: no new readings arrive over 3000 ms.
        service.disconnect();
        idle(3000);
        assertEquals(1, sent(ACTION_RSSI_AVAILABLE).size());

        // Scanning with a 300 ms interval yields one reading 300 ms after reconnecting.
        service.setRSSIScan(true, 300);
        assertTrue(service.connect(ADDRESS));
        idle(300);
        assertEquals(2, sent(ACTION_RSSI_AVAILABLE).size());
    }

    @Test
    public void disconnectsAndReleases() {
        service.setRSSIScan(true);
        connect();
        // disconnect broadcasts the disconnection but leaves the GATT open for reuse.
        service.disconnect();
        assertEquals(1, sent(ACTION_GATT_DISCONNECTED).size());
        assertFalse(shadowOf(gatt).isClosed());

        assertTrue(service.connect(ADDRESS));
        // Unbinding closes the GATT, drops the services and stops RSSI polling.
        controller.unbind();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.getSupportedGattServices());
        idle(3000);
        assertTrue(sent(ACTION_RSSI_AVAILABLE).isEmpty());
    }

    @Test
    public void sendsOneRequestAtATime() throws InterruptedException {
        BluetoothGattCharacteristic x = connectHoldingAnswers();
        // The second read waits until the first is answered. Answering delivers its data and sends
        // the queued read.
        service.readCharacteristic(x);
        service.readCharacteristic(x);
        assertEquals(1, heldAnswers.size());
        answer();
        assertEquals(1, sent(ACTION_DATA_AVAILABLE).size());
        assertEquals(1, heldAnswers.size());

        // an answer on a binder thread is handed to the main thread, which owns the queue
        service.readCharacteristic(x);
        // The answer arrives off the main thread, so the next request is not sent until the main
        // looper runs.
        Thread binder = new Thread(this::answer);
        binder.start();
        binder.join();
        assertTrue(heldAnswers.isEmpty());
        idle(0);
        assertEquals(1, heldAnswers.size());
    }

    @Test
    public void discardsRequestWithoutAnswer() {
        BluetoothGattCharacteristic x = connectHoldingAnswers();
        service.readCharacteristic(x);
        service.readCharacteristic(x);
        // A request gets 2000 ms. At 2000 ms it is discarded with a toast, and the queued read is
        // sent, so two answers are held.
        idle(1999);
        assertTrue(sent(ACTION_TOAST).isEmpty());
        idle(1);
        assertEquals("BLE stack error: READ_CHARACTERISTIC to BLE stack and/or device timed out, request discarded",
                lastToast());
        assertEquals(2, heldAnswers.size());
    }

    @Test
    public void skipsRefusedRequests() {
        BluetoothGattCharacteristic readOnly = characteristic(GattAttributes.RED_LED, PROPERTY_READ, 1);
        BluetoothGattCharacteristic x = connectHoldingAnswers();
        // Each refused write toasts SEND_FAILED and the queue moves on at once, so the read behind
        // them is sent.
        Runnable refusedTwiceThenRead = () -> {
            service.writeCharacteristic(readOnly);
            service.writeCharacteristic(readOnly);
            service.readCharacteristic(x);
        };
        service.readCharacteristic(x);
        refusedTwiceThenRead.run();
        // Answering the first read sends the two refused writes (two toasts) and then the read,
        // which is held.
        answer();
        assertEquals(2, sent(ACTION_TOAST).size());
        assertEquals(1, heldAnswers.size());

        refusedTwiceThenRead.run();
        // The held read times out (toast 3), then both writes are refused (toasts 4 and 5), and
        // the read is sent, so two answers are held.
        idle(2000);
        assertEquals(SEND_FAILED, lastToast());
        assertEquals(5, sent(ACTION_TOAST).size());
        assertEquals(2, heldAnswers.size());
    }

    @Test
    public void flushesQueueAtLimit() {
        BluetoothGattCharacteristic x = connectHoldingAnswers();
        // Twenty unanswered reads reach the limit and flush the queue.
        for (int i = 0; i < 20; i++)
            service.readCharacteristic(x);
        assertEquals("BLE stack error: no of messages in queue exceeds limit: 20, the queue is flushed and all messages discarded",
                lastToast());
        // After the flush, a new read is sent at once although the first answer is still held.
        service.readCharacteristic(x);
        assertEquals(2, heldAnswers.size());
    }

    @Test
    public void reportsAnswerForAnotherRequest() {
        BluetoothGattCharacteristic other = characteristic(UUID.randomUUID().toString(), PROPERTY_READ, 1);
        BluetoothGattCharacteristic x = connectHoldingAnswers();
        service.readCharacteristic(x);
        // A read answer for another UUID is reported using lookup names, and the unregistered UUID
        // shows as Unknown.
        callback.onCharacteristicRead(gatt, other, BluetoothGatt.GATT_SUCCESS);
        assertEquals("BLE stack error: answer from BLE stack don't corresponds to request from application,\n"
                + "App requested READ_CHARACTERISTIC on uuid: Accelerometer X, answer was uuid: Unknown", lastToast());

        service.readCharacteristic(x);
        // A write answer while a read is pending is reported as an operation mismatch.
        callback.onCharacteristicWrite(gatt, x, BluetoothGatt.GATT_SUCCESS);
        assertEquals("BLE stack error: answer from BLE stack don't corresponds to request from application,\n"
                + "App requested operation: READ_CHARACTERISTIC, answer was operation: WRITE_CHARACTERISTIC", lastToast());
    }
}
