/*
 * Runs as a bound Android service that connects to one BLE device over GATT and passes the
 * device's data to bound clients as broadcast Intents. Clients get the instance through the
 * binder, call initialize and then connect, and then ask for reads, writes and notification
 * changes. Each request goes into a queue that sends only its head to the GATT stack. The next
 * request goes out once a GATT callback answers the head or a 2000 ms timer expires. Connection
 * changes, values, RSSI readings and failures are all reported with sendBroadcast under the
 * ACTION_ and EXTRA_ keys declared here, and while connected an optional timer queues an RSSI read
 * every scan period.
 */
package com.evremex.bleservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds one BluetoothGatt at a time. The queue and the RSSI handler exist only from onBind on, so
 * the service must be bound before any public request method is called.
 */
public class BLEService extends Service {
	
    private final static String TAG = BLEService.class.getSimpleName();

    /**
     * When true, logDecodedValue writes decoded values to the log; as false it leaves that logging
     * off.
     */
    private static final boolean D = false;
    
    private BluetoothManager mBluetoothManager = null;   
    private BluetoothAdapter mBluetoothAdapter = null;    
    /**
     * Address of the last device given to connect; connect compares against it to decide whether
     * the existing BluetoothGatt can simply be reconnected.
     */
    private String mBluetoothDeviceAddress = null;    
    /**
     * Created by connectGatt in connect and closed and set to null in onUnbind; every GATT request
     * and getSupportedGattServices go through it.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Holds one of the STATE_ values below; set to connecting in connect and updated from
     * onConnectionStateChange.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    
    /**
     * Intent actions sent by broadcastUpdate; ACTION_TOAST carries a readable failure or queue
     * message in EXTRA_DECODED_DATA rather than device data.
     */
    public final static String ACTION_GATT_CONNECTED = "com.evremex.mtqOLP425.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.evremex.mtqOLP425.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.evremex.mtqOLP425.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.evremex.mtqOLP425.ACTION_DATA_AVAILABLE";
    public final static String ACTION_RSSI_AVAILABLE = "com.evremex.mtqOLP425.ACTION_RSSI_AVAILABLE";
    public final static String ACTION_TOAST = "com.evremex.mtqOLP425.ACTION_TOAST";
    /**
     * EXTRA_DATA holds the raw or heart-rate value, EXTRA_UUID the characteristic UUID as text,
     * and EXTRA_DECODED_DATA a decoded number, the RSSI or a message.
     */
    public final static String EXTRA_DATA = "com.evremex.mtqOLP425.EXTRA_DATA";
    public final static String EXTRA_UUID = "com.evremex.mtqOLP425.EXTRA_UUID";
    public final static String EXTRA_DECODED_DATA = "com.evremex.mtqOLP425.EXTRA_DECODED_DATA";

    public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT);
    public final static UUID UUID_ACCELERATOR_X_MEASUREMENT = UUID.fromString(GattAttributes.ACCELERATOR_X_MEASUREMENT);
    public final static UUID UUID_ACCELERATOR_Y_MEASUREMENT = UUID.fromString(GattAttributes.ACCELERATOR_Y_MEASUREMENT);
    public final static UUID UUID_ACCELERATOR_Z_MEASUREMENT = UUID.fromString(GattAttributes.ACCELERATOR_Z_MEASUREMENT);
    public final static UUID UUID_TEMPERATURE_MEASUREMENT = UUID.fromString(GattAttributes.TEMPERATURE_MEASUREMENT);

    
    /**
     * RSSI scan period in milliseconds, used as the delay for each ScanRSSITimer post.
     */
    private static final long DEFAULT_SCAN_RSSI_PERIOD = 1000;
    /**
     * Off until setRSSIScan enables it; scanRSSI and ScanRSSITimer check it on each call.
     */
    private boolean bEnableScanRSSI = false;
    private long lScanRSSIPeriod = DEFAULT_SCAN_RSSI_PERIOD;
    private Handler mRSSIHandler = null;
    private MsgQueue queue = null;
    /**
     * Milliseconds a sent request may wait for its GATT callback before SendTimerTask drops it.
     */
    private final int SEND_MSG_TIMEOUT = 2000;
    /**
     * Once the queue holds this many requests while one is outstanding, putMsg discards them all.
     */
    private final int MAX_NO_OF_MSG_IN_QUEUE = 20;

    /**
     * Operation codes stored in MsgItem.iOperation; each GATT callback tags its answer with the
     * code of the request it completes so the queue can compare the two.
     */
    private final int READ_RSSI = 1;
    private final int READ_CHARACTERISTIC = 2;
    private final int WRITE_CHARACTERISTIC = 3;
    private final int SET_CHARACTERISTIC_NOTIFICATION = 4;
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Both handlers are created on the thread that runs onBind, the main thread for Service
    	// lifecycle calls, so RSSI timer runs, timeouts and answers posted by getMsg all run on
    	// that looper.
    	mRSSIHandler = new Handler();
    	queue = new MsgQueue();
        return mBinder;
    }
 
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }
 
    private final IBinder mBinder = new LocalBinder();
 
    /**
     * Must succeed before connect, which returns false while mBluetoothAdapter is null. The
     * adapter is fetched again on each call; false means no Bluetooth manager or adapter is
     * available.
     */
    public boolean initialize() {
	    if (mBluetoothManager == null) {
	        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	        if (mBluetoothManager == null) {
	            return false;
	        }
	    }
	    mBluetoothAdapter = mBluetoothManager.getAdapter();
	    if (mBluetoothAdapter == null) {
	        return false;
	    }
	    return true;
    }
    
    /**
     * Returns true when a connection attempt was started; the outcome arrives in
     * onConnectionStateChange. Reconnecting to the last address reuses the existing BluetoothGatt
     * instead of creating another one; another address closes it first.
     */
    public boolean connect(final String address) {
        // Without an adapter from initialize, or with a null address, no attempt is made.
        if (mBluetoothAdapter == null || address == null)
            return false;
        
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            // BluetoothGatt.connect returns false when the reconnect cannot be started; the state
            // is then left as it was.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        // Closing first keeps only one GATT client open when switching to a different address.
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();
        // autoConnect false asks for a direct connection attempt; its result arrives in
        // mGattCallback.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }
    
    /*
     * put read RSSI in queue and call GATT function if queue was empty
     */
    private void readRemoteRssi() {
    	// Only ScanRSSITimer calls this, so RSSI reads share the queue with application requests
    	// and wait their turn behind them.
    	queue.putMsg(READ_RSSI);
    }
    
    /*
     * put read characteristic in queue and call GATT function if queue was empty
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
    	// Returns at once; the value later arrives as ACTION_DATA_AVAILABLE from
    	// onCharacteristicRead, or a failure as ACTION_TOAST.
    	queue.putMsg(READ_CHARACTERISTIC, characteristic);
    }
    
    /*
     * send read characteristic request to BLE device via GATT
     */
    private boolean readCharacteristic(MsgItem Msg) {
    	// Called only from sendMsg for the queue head; the boolean result decides whether the
    	// timeout timer is armed or the request is dropped.
    	boolean bSuccess = false;
    	if (mBluetoothAdapter != null && mBluetoothGatt != null)
    		bSuccess = mBluetoothGatt.readCharacteristic(Msg.characteristic);
    	return bSuccess;
    }
    
    /*
     * put write characteristic in queue and call GATT function if queue was empty
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    	// Sends the value already set on the characteristic; a successful write gives no
    	// broadcast, while a failure or timeout gives an ACTION_TOAST.
    	queue.putMsg(WRITE_CHARACTERISTIC, characteristic);
    }
    
    /*
     * send write characteristic request to BLE device via GATT
     */
    private boolean writeCharacteristic(MsgItem Msg) {
    	boolean bSuccess = false;
    	if (mBluetoothAdapter != null && mBluetoothGatt != null)
    		bSuccess = mBluetoothGatt.writeCharacteristic(Msg.characteristic);
    	return bSuccess;
    }
    
    /*
     * put set characteristic notification in queue and call GATT function if queue was empty
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
    	queue.putMsg(SET_CHARACTERISTIC_NOTIFICATION, characteristic, enabled);
    }

    /*
     * send set characteristic notification request to BLE device via GATT
     */
    private boolean setCharacteristicNotification(MsgItem Msg) {
    	// Changing notifications takes two steps: the local setCharacteristicNotification, then a
    	// write of the client characteristic configuration descriptor so the device starts or
    	// stops sending. Only the descriptor write produces a GATT callback, onDescriptorWrite,
    	// which is how the queue learns this request is done. A characteristic without that
    	// descriptor gives false, so sendMsg discards the request.
    	boolean bSuccess = false;   	
    	if (mBluetoothAdapter != null && mBluetoothGatt != null) {
    		bSuccess = mBluetoothGatt.setCharacteristicNotification(Msg.characteristic, Msg.bEnableNotification);   
            
    		if (bSuccess) {
    			final BluetoothGattDescriptor descriptor = Msg.characteristic.getDescriptor(
                                    UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
    			if(descriptor == null) {
    				bSuccess = false;
    			} else {
    				descriptor.setValue(Msg.bEnableNotification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
    						BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    				bSuccess = mBluetoothGatt.writeDescriptor(descriptor);
    			}
    		}
    	}
    	return bSuccess;
    }

    
    /*
     * callback functions called from BLE stack
     * matching answers to requests and send next request in queue, if available
     */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// Answers a queued READ_RSSI. The answer goes to the queue whether or not the read
		// succeeded, so a failed read still frees the queue for the next request.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {	
		    if (status == BluetoothGatt.GATT_SUCCESS) {
		    	broadcastUpdate(ACTION_RSSI_AVAILABLE, rssi);  	
		    } else {
		    	broadcastUpdate(ACTION_TOAST, "READ RSSI failed: " + getGATTStatus(status));  	
		    }
		    
		    MsgItem answerMsg = new MsgItem();
		    answerMsg.iOperation = READ_RSSI;
		    queue.getMsg(answerMsg);
		}

	    // The status argument is not examined; only the new state picks a branch, and any other
	    // state, such as connecting, sends nothing.
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	        String intentAction;
	        if (newState == BluetoothProfile.STATE_CONNECTED) {
	        	intentAction = ACTION_GATT_CONNECTED;
	            mConnectionState = STATE_CONNECTED;
	            // Starts the RSSI timer only when scanning was enabled with setRSSIScan; otherwise
	            // scanRSSI just clears any pending run.
	            scanRSSI(true);
	            broadcastUpdate(intentAction);
	            // Discovery starts right after the connected broadcast and reports back in
	            // onServicesDiscovered; getSupportedGattServices is meant for use after that.
	            mBluetoothGatt.discoverServices();
	        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	            intentAction = ACTION_GATT_DISCONNECTED;
	            mConnectionState = STATE_DISCONNECTED;
	            scanRSSI(false);
	            broadcastUpdate(intentAction);
	        }
	    }

	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	        // Discovery is not a queued request, so this callback leaves the queue alone.
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
	        } else {
	            broadcastUpdate(ACTION_TOAST, "discovery of services failed: " + getGATTStatus(status));
	        }
	    }

	    @Override
	    public void onCharacteristicRead(BluetoothGatt gatt,
	                                     BluetoothGattCharacteristic characteristic,
	                                     int status) {	    	
	        // Success and failure both pass the answer to the queue so the next request can go
	        // out; only a success broadcasts the value.
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
	        } else {
	            broadcastUpdate(ACTION_TOAST, "READ_CHARACTERISTIC failed: " + getGATTStatus(status));
	        }
		    MsgItem answerMsg = new MsgItem();
		    answerMsg.iOperation = READ_CHARACTERISTIC;
		    answerMsg.characteristic = characteristic;
		    queue.getMsg(answerMsg);
	    }

	    @Override
	    public void	onCharacteristicWrite(BluetoothGatt gatt,
	    								  BluetoothGattCharacteristic characteristic,
	    								  int status) {
	        // A successful write sends no broadcast; only failures are reported.
	        if (status != BluetoothGatt.GATT_SUCCESS) {
	            broadcastUpdate(ACTION_TOAST, "WRITE_CHARACTERISTIC failed: " + getGATTStatus(status));
	        }
		    MsgItem answerMsg = new MsgItem();
		    answerMsg.iOperation = WRITE_CHARACTERISTIC;
		    answerMsg.characteristic = characteristic;
		    queue.getMsg(answerMsg);
	    }

	    @Override
	    public void	onCharacteristicChanged(BluetoothGatt gatt,
	    								  BluetoothGattCharacteristic characteristic) {
	        // Notifications arrive unasked, so they are broadcast like read values but never touch
	        // the queue.
	        broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
	    }

	    @Override
	    public void	onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
	    							 int status) {
	    }

	    @Override
	    public void	onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
	    							  int status) {
	        // A notification change ends with a descriptor write, so this callback answers
	        // SET_CHARACTERISTIC_NOTIFICATION. The answer carries the descriptor, not the
	        // characteristic, and that operation is checked by its code alone.
	        if (status != BluetoothGatt.GATT_SUCCESS) {
	            broadcastUpdate(ACTION_TOAST, "SET_CHARACTERISTIC_NOTIFICATION failed: " + getGATTStatus(status));
	        }
		    MsgItem answerMsg = new MsgItem();
		    answerMsg.iOperation = SET_CHARACTERISTIC_NOTIFICATION;
		    answerMsg.descriptor = descriptor;
		    queue.getMsg(answerMsg);
	    }

	    @Override
	    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
	    }

	};

	/*
	 * functions to inform GUI about changes, callbacks from BLE stack, incoming data
	 */
	
    private void broadcastUpdate(final String action) {
        // Sends a bare Intent with no extras, for connection and discovery events.
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

	private void broadcastUpdate(final String action, int rssi) {
		    final Intent intent = new Intent(action);
            // The RSSI is sent as decimal text, so -67 becomes "-67".
            intent.putExtra(EXTRA_DECODED_DATA, String.valueOf(rssi));
            sendBroadcast(intent);
	}

	private void broadcastUpdate(final String strAction, final String strMsg) {
		    final Intent intent = new Intent(strAction);
		    // Every message gets this prefix, so a timeout or a full queue also arrives as "BLE
		    // stack error: ...".
		    String strError = "BLE stack error: " + strMsg;
            intent.putExtra(EXTRA_DECODED_DATA, strError);
            sendBroadcast(intent);
	}

	/**
	 * Builds one Intent from a characteristic's current value. Heart rate is decoded in its own
	 * branch, while any other non-empty value is sent as text plus hex and, for known UUIDs, one
	 * decoded number. An empty or null value still sends the Intent, but with no extras.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        int format = -1;
      
        // The heart rate value is read from offset 1; bit 0 of the flag byte at offset 0 chooses
        // the 16-bit or the 8-bit format.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // For bytes 0x01 0x48 0x00 the flag bit is set, so the little-endian UINT16 at offset
            // 1 gives 72; for 0x00 0x48 the UINT8 at offset 1 gives 72 as well.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            // The heart rate goes into EXTRA_DATA; this branch sets no EXTRA_DECODED_DATA.
            final int heartRate = characteristic.getIntValue(format, 1);
            intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
            intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        } else {
            final byte[] data = characteristic.getValue();

            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(EXTRA_DATA, new String(data) + " <" + stringBuilder.toString() + ">");
                intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
                
                // Known UUIDs get one value decoded from byte 0. The accelerometer axes and
                // temperature are read as signed 8-bit, so 0xF6 is -10; battery level,
                // accelerometer range and the LEDs as unsigned 8-bit, so 0xF6 is 246; FIFO is sent
                // as the whole value as text. The match is on exact text, and UUID.toString yields
                // lowercase, so a GattAttributes constant matches only in lowercase. Other UUIDs
                // get no EXTRA_DECODED_DATA.
                if (GattAttributes.ACCELERATOR_X_MEASUREMENT.equals(String.valueOf(characteristic.getUuid()))) {	
                	logDecodedValue(characteristic, 0 );
                	intent.putExtra(EXTRA_DECODED_DATA, String.valueOf(
                			characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8 , 0)));	
                } else if (GattAttributes.ACCELERATOR_Y_MEASUREMENT.equals(String.valueOf(characteristic.getUuid()))) {
                	intent.putExtra(EXTRA_DECODED_DATA, String.valueOf(
                			characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8 , 0)));	
                } else if (GattAttributes.ACCELERATOR_Z_MEASUREMENT.equals(String.valueOf(characteristic.getUuid()))) {
                	intent.putExtra(EXTRA_DECODED_DATA, String.valueOf(
                			characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8 , 0)));
                } else if (GattAttributes.TEMPERATURE_MEASUREMENT.equals(String.valueOf(characteristic.getUuid()))) {
                	logDecodedValue(characteristic, 0 );
                	intent.putExtra(EXTRA_DECODED_DATA, String.valueOf(
                			characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8 , 0)));
                } else if (GattAttributes.BATTERY_LEVEL.equals(String.valueOf(characteristic.getUuid()))) {
                	logDecodedValue(characteristic, 0 );
                	intent.putExtra(EXTRA_DECODED_DATA, String.valueOf(
                			characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8 , 0)));
                } else if (GattAttributes.ACCELERATOR_RANGE.equals(String.valueOf(characteristic.getUuid()))) {
                	logDecodedValue(characteristic, 0 );
                	intent.putExtra(EXTRA_DECODED_DATA, String.valueOf(
                			characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8 , 0)));
                } else if (GattAttributes.GREEN_LED.equals(String.valueOf(characteristic.getUuid())) ||
                		   GattAttributes.RED_LED.equals(String.valueOf(characteristic.getUuid()))) {
                	logDecodedValue(characteristic, 0 );
                	intent.putExtra(EXTRA_DECODED_DATA, String.valueOf(
                			characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8 , 0)));
                } else if (GattAttributes.FIFO.equals(String.valueOf(characteristic.getUuid()))) {
                	intent.putExtra(EXTRA_DECODED_DATA, new String(data));
                }
            }
        }
        sendBroadcast(intent);
    }
    
    private void logDecodedValue(final BluetoothGattCharacteristic characteristic, int offset) {
    	// Logs the byte at the offset as unsigned 8-bit, with the name GattAttributes.lookup gives
    	// or "Unknown", and only when D is true.
    	if (D)
    		Log.d(TAG, GattAttributes.lookup(String.valueOf(characteristic.getUuid()), "Unknown") +
    				" value at offset " + offset + ": " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset));
    }

    

    /*
     * disconnect BLE device, turn off scan RSSI
     */
    public void disconnect() {
        // The GATT object is kept, so a later connect to the same address can reconnect through
        // it. The disconnected state arrives through onConnectionStateChange, which also stops the
        // RSSI timer.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        
        mBluetoothGatt.disconnect();
        scanRSSI(false);
    }
    

    /*
     * free all resources when activity destroyed
     */
	@Override
    public boolean onUnbind(Intent intent) {
        // close() is called to ensure no other BLE Devices use the resources
    	scanRSSI(false);
		// Queued requests are dropped and the timeout timer cleared before the GATT object is
		// closed.
		if (queue != null) {
			queue.flush();
			queue = null;
		}
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// With the field null, a later connect takes the connectGatt path and creates a new
			// object.
			mBluetoothGatt = null;
		}
		return super.onUnbind(intent);
    }

    
    /*
     * provide supported GATT services
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null while there is no GATT object; the services come from the discovery started
        // on connect.
        if (mBluetoothGatt == null)
        	return null;
        return mBluetoothGatt.getServices();
    }

    
	/*
	 * queued request to the BLE stack
	 */
	private class MsgItem {
		/**
		 * iOperation holds an operation code. characteristic is set for reads, writes and
		 * notification changes, and descriptor only on the answer built in onDescriptorWrite.
		 */
		int iOperation;
		BluetoothGattCharacteristic characteristic;
		/**
		 * Read only for SET_CHARACTERISTIC_NOTIFICATION, where it chooses the enable or disable
		 * value written to the descriptor.
		 */
		boolean bEnableNotification;
		BluetoothGattDescriptor descriptor;
	}

	
	/*
	 * Handle sending of messages to BLE and received answers.
	 * In BLE all operations are asynch, however, in BLE stack
	 * some operations can't be executed at the same time,
	 * therefore the requests are queued
	 */
	private class MsgQueue extends ConcurrentLinkedQueue<MsgItem> {
	    private static final long serialVersionUID = 1L;
		/**
		 * Created when onBind creates the queue, so the timeout task and the answers posted by
		 * getMsg run on that thread's looper.
		 */
		private Handler sendTimerHandler = new Handler();
		private int iNoOfTimers = 0;
	    
	    void putMsg(int iOperation) {
	    	MsgItem Msg = new MsgItem();
	    	Msg.iOperation = iOperation;
	    	putMsg(Msg);
	    }
	    
	    void putMsg(int iOperation, BluetoothGattCharacteristic characteristic) {
	    	MsgItem Msg = new MsgItem();
	    	Msg.iOperation = iOperation;
	    	Msg.characteristic = characteristic;
	    	putMsg(Msg);
	    }
	    
	    void putMsg(int iOperation, BluetoothGattCharacteristic characteristic,
	    			boolean bEnableNotification) {
	    	MsgItem Msg = new MsgItem();
	    	Msg.iOperation = iOperation;
	    	Msg.characteristic = characteristic;
	    	Msg.bEnableNotification = bEnableNotification;
	    	putMsg(Msg);
	    }
	    
	    void putMsg(MsgItem Msg) {
	    	// The head is the request in flight, so a new request is sent at once only if the
	    	// queue was empty before it was added; otherwise it waits until getMsg or
	    	// SendTimerTask sends it.
	    	boolean bQueueEmpty = isEmpty();
		    offer(Msg);
		    if (bQueueEmpty) {
		    	sendMsg(Msg);
		    } else {
		    	int queueSize = size();
		    	// The limit counts the in-flight head too: with 19 entries, adding one gives 20,
		    	// and flush drops all of them, including the request already sent.
		    	if (queueSize >= MAX_NO_OF_MSG_IN_QUEUE) {
			    	flush();
			    	broadcastUpdate(ACTION_TOAST, "no of messages in queue exceeds limit: " +
			    									queueSize + ", the queue is flushed and all messages discarded");
		    	}
		    }
	    }
		
		/**
		 * Every GATT callback that answers a queued request calls this. The head is taken as the
		 * request being answered. It is removed even when the answer does not match, so a mismatch
		 * is reported but never blocks the queue. Callbacks arrive on a binder thread, so the answer
		 * is handed to the main thread, where requests and timeouts handle the queue too.
		 */
		void getMsg(final MsgItem answerMsg) {
			if (Looper.myLooper() != sendTimerHandler.getLooper()) {
				sendTimerHandler.post(new Runnable() {
					@Override
					public void run() {
						// The posted call re-enters getMsg on the handler's own thread, where this
						// check passes.
						getMsg(answerMsg);
					}
				});
				return;
			}
			// The answer has arrived, so the head's pending timeout is cancelled before the head
			// is removed.
			unSetSendTimer();
			MsgItem queueMsg = poll();
			if (queueMsg != null) {
				checkIfAnswerCorrespondsToRequest(answerMsg, queueMsg);
				// look if other messages in buffer can be sent
				while (!isEmpty()) {
					// sendMsg removes a head it cannot send, so this loop drops unsendable
					// requests one by one and stops at the first one sent or when the queue is
					// empty.
					if (sendMsg(peek())) {
						return; 
					}
				}
			}
		}
		
		/**
		 * Only reports mismatches, since the request is already removed either way. Reads and
		 * writes also compare the characteristic UUIDs as text; notification changes and RSSI
		 * reads match on the operation code alone.
		 */
		private void checkIfAnswerCorrespondsToRequest(MsgItem answerMsg, MsgItem queueMsg ) {
			if (answerMsg.iOperation == queueMsg.iOperation) {
				switch (queueMsg.iOperation) {
				case READ_CHARACTERISTIC:
					if (!answerMsg.characteristic.getUuid().toString().equals(queueMsg.characteristic.getUuid().toString())) {
						broadcastUpdate(ACTION_TOAST, "answer from BLE stack don't corresponds to request from application,\n" +
								"App requested READ_CHARACTERISTIC on uuid: " +
								GattAttributes.lookup(queueMsg.characteristic.getUuid().toString(), "Unknown") +
								", answer was uuid: " +
								GattAttributes.lookup(answerMsg.characteristic.getUuid().toString(), "Unknown"));
					}
					break;
				case WRITE_CHARACTERISTIC:
					if (!answerMsg.characteristic.getUuid().toString().equals(queueMsg.characteristic.getUuid().toString())) {
						broadcastUpdate(ACTION_TOAST, "answer from BLE stack don't corresponds to request from application,\n" +
								"App requested WRITE_CHARACTERISTIC on uuid: " +
								GattAttributes.lookup(queueMsg.characteristic.getUuid().toString(), "Unknown") +
								", answer was uuid: " +
								GattAttributes.lookup(answerMsg.characteristic.getUuid().toString(), "Unknown"));
					}
					break;
				case SET_CHARACTERISTIC_NOTIFICATION:
				case READ_RSSI:
				default:
					break;
				}
			} else {
				broadcastUpdate(ACTION_TOAST, "answer from BLE stack don't corresponds to request from application,\n" +
						"App requested operation: " +
						getOperation(queueMsg.iOperation) +
						", answer was operation: " +
						getOperation(answerMsg.iOperation));
			}
		}
		
		/**
		 * Callers pass the current head. On success the timeout is armed; on failure poll removes
		 * the head, so Msg must be the head or another request would be dropped. A null Msg
		 * returns false and leaves the queue unchanged.
		 */
		private boolean sendMsg(MsgItem Msg) {
			boolean bSuccess = false;
			
			if (Msg != null) {
				switch (Msg.iOperation) {
					case READ_RSSI:
						// Without a GATT object the RSSI read counts as failed and is discarded.
						if (mBluetoothGatt != null)
							bSuccess = mBluetoothGatt.readRemoteRssi();
						break;
					case READ_CHARACTERISTIC:
						bSuccess = readCharacteristic(Msg);
						break;
					case WRITE_CHARACTERISTIC:
						bSuccess = writeCharacteristic(Msg);
						break;
					case SET_CHARACTERISTIC_NOTIFICATION:
						bSuccess = setCharacteristicNotification(Msg);
						break;
					default:
						break;
				}
				
				if (bSuccess) {
					setSendTimer();
				} else {
					// discard the request that could not be sent
					poll();
					broadcastUpdate(ACTION_TOAST, "send to BLE stack failed, request discarded");
				}
			}
			return bSuccess;
		}
		
		void flush() {
			// Also cancels the timeout, so it cannot drop a request added after the flush.
			clear();
			unSetSendTimer();
		}

		private void setSendTimer() {
			// Each successful send schedules one run of SendTimerTask after SEND_MSG_TIMEOUT;
			// getMsg and flush remove it.
			sendTimerHandler.postDelayed(SendTimerTask, SEND_MSG_TIMEOUT);
		}
		
		private void unSetSendTimer() {
			sendTimerHandler.removeCallbacks(SendTimerTask);
		}

		Runnable SendTimerTask = new Runnable() {
			@Override
			public void run() {
				// Runs only when a sent request got no callback in time. It drops the head as
				// timed out, then sends the next request the same way getMsg does, dropping any
				// that cannot be sent.
				MsgItem queueMsg = queue.poll();
				
				if (queueMsg != null) {
					broadcastUpdate(ACTION_TOAST, getOperation(queueMsg.iOperation) + " to BLE stack and/or device timed out, request discarded");
				}
				
				// look if other messages in queue can be sent
				while (!queue.isEmpty()) {
					if (queue.sendMsg(queue.peek()))
						return;
				}
			}
		};

	};

	/*
	 * scan RSSI timer, each period read RSSI and start scan timer again
	 */
	Runnable ScanRSSITimer = new Runnable() {
		@Override
		public void run() {	
			// Re-posting before queuing the read keeps the period steady: at 1000 ms a read is
			// queued about once a second until scanning is disabled or scanRSSI(false) removes the
			// pending run.
			if (bEnableScanRSSI) {
				scanRSSI(true);
				readRemoteRssi();	
			}
		}
	};

	/*
	 * turn on/off scanning of RSSI
	 */
	private void scanRSSI(boolean bStart) {
	    // Only an enabled start posts the timer; every other combination removes any pending run.
	    // setRSSIScan posts nothing itself, so newly enabled scanning starts at the next
	    // connection.
	    if (bEnableScanRSSI && bStart) {
	    	mRSSIHandler.postDelayed(ScanRSSITimer, lScanRSSIPeriod);
	    } else if (bEnableScanRSSI && !bStart) {
	    	mRSSIHandler.removeCallbacks(ScanRSSITimer);
	    } else if (!bEnableScanRSSI && bStart) {
	    	// scan disabled, just stop timer
	    	mRSSIHandler.removeCallbacks(ScanRSSITimer);
	    } else {
	    	// scan disabled, just make sure timer is stopped
	    	mRSSIHandler.removeCallbacks(ScanRSSITimer);
	    }	
	}

	/*
	 * enable scanning of RSSI using default scan period
	 */
	public void setRSSIScan(boolean bEnableScan) {
    	// Disabling takes effect at the timer's next run, which sees the flag off and does not
    	// re-post.
    	bEnableScanRSSI = bEnableScan;
    	lScanRSSIPeriod = DEFAULT_SCAN_RSSI_PERIOD;
	}
	
	/*
	 * enable scanning of RSSI using user defined scan period
	 */
	public void setRSSIScan(boolean bEnableScan, long lScanPeriod) {
    	// lScanPeriod is in milliseconds and used as given for each post; a period of 0 re-posts
    	// with no delay.
    	bEnableScanRSSI = bEnableScan;
    	lScanRSSIPeriod = lScanPeriod;
	}
	
	/**
	 * Turns a GATT status into text for ACTION_TOAST messages; any status not listed, such as 1,
	 * gives "Unknown GATT error".
	 */
	private String getGATTStatus (int iStatus) {
		String strStatus;
		
		switch (iStatus) {
		case BluetoothGatt.GATT_SUCCESS:                     // 0
			strStatus = "A GATT operation completed successfully";
			break;
		case BluetoothGatt.GATT_READ_NOT_PERMITTED:          // 2
			strStatus = "GATT read operation is not permitted";
			break;
		case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:         // 3
			strStatus = "GATT write operation is not permitted";
			break;
		case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: // 5
			strStatus = "Insufficient authentication for this GATT operation";
			break;
		case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:       // 6
			strStatus = "GATT request is not supported";
			break;
		case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:     // 15
			strStatus = "Insufficient encryption for this GATT operation";
			break;
		case BluetoothGatt.GATT_INVALID_OFFSET:              // 7
			strStatus = "A GATT read or write operation was requested with an invalid offset";
			break;
		case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:    // 13
			strStatus = "GATT write operation exceeds the maximum length of the attribute";
			break;
		case BluetoothGatt.GATT_FAILURE:                     // 257
			strStatus = "GATT operation failed";
			break;
		default:
			strStatus = "Unknown GATT error";
			break;
		}
		return strStatus;
	}
	
	/**
	 * Names an operation code for mismatch and timeout messages; any code outside 1 to 4 gives
	 * "Unknown operation".
	 */
	private String getOperation(int iOperation) {
		String strOperation;
		
		switch (iOperation) {
		case READ_RSSI:
			strOperation = "READ_RSSI";
			break;
		case READ_CHARACTERISTIC:
			strOperation = "READ_CHARACTERISTIC";
			break;
		case WRITE_CHARACTERISTIC:
			strOperation = "WRITE_CHARACTERISTIC";
			break;
		case SET_CHARACTERISTIC_NOTIFICATION:
			strOperation = "SET_CHARACTERISTIC_NOTIFICATION";
			break;
		default:
			strOperation = "Unknown operation";
			break;
		}
		return strOperation;
		
	}

}
