/*
 * Keeps one Bluetooth GATT connection for the app's screens and turns its callbacks into
 * broadcasts. Clients bind, get this instance through LocalBinder, and must call initialize()
 * before connect(); setUUIDs() must come before discovery finishes, since the battery-level lookup
 * reads those UUIDs. After connect(), control runs through mGattCallback: on connect it starts
 * service discovery, and on discovery it switches on battery-level notifications and only then
 * announces the services. Every broadcast carries just its action string, and
 * makeGattUpdateIntentFilter() matches all four of them.
 */
package com.vellavex.bluetoothservice;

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
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the device and tells the screen about it
 * through broadcasts: ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
 * ACTION_GATT_SERVICES_DISCOVERED and ACTION_DATA_AVAILABLE.
 */
public class BluetoothService extends Service {

	/**
	 * Set by initialize(); while it is null, connect() returns false.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The GATT object and address from the last connect(); an equal address later reuses this
	 * object instead of opening a new one.
	 */
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;

	/**
	 * Filled by setUUIDs() and read only by enableBattLevelNotification().
	 */
	private UUID mClientConfig;
	private UUID mServiceUUID;
	private UUID mBattLevelUUID;

	/**
	 * Handed to every client that binds; getService() returns this very instance, so clients call
	 * its methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only the connected and disconnected states are broadcast; other states and the
			// status code are ignored. Discovery is started here, and its result arrives in
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("ACTION_GATT_CONNECTED");
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// If discovery fails, nothing is broadcast, so the screen never hears that services
			// are ready.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				enableBattLevelNotification();
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// The changed value is not put into the intent; receivers get only the action.
			broadcastUpdate("ACTION_DATA_AVAILABLE");
		}
	};

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	// 通过客户端配置描述符打开电量特征的通知
	private void enableBattLevelNotification() {
		// A missing service or characteristic ends this silently, and the discovered broadcast is
		// still sent.
		BluetoothGattService service = mBluetoothGatt.getService(mServiceUUID);
		if (service == null)
			return;
		BluetoothGattCharacteristic battLevel = service.getCharacteristic(mBattLevelUUID);
		if (battLevel == null)
			return;
		// This only enables delivery on the phone's side; the device starts notifying once the
		// client configuration descriptor is written below.
		mBluetoothGatt.setCharacteristicNotification(battLevel, true);
		BluetoothGattDescriptor descriptor = battLevel.getDescriptor(mClientConfig);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returns false when the phone has no Bluetooth adapter.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public void setUUIDs(String clientConfig, String service, String comm, String battLevel) {
		mClientConfig = UUID.fromString(clientConfig);
		mServiceUUID = UUID.fromString(service);
		mBattLevelUUID = UUID.fromString(battLevel);
	}

	/**
	 * Connects to the device at address; the same device reuses its BluetoothGatt.
	 */
	public boolean connect(String address) {
		// A null adapter means initialize() was not called or found no adapter.
		if (mBluetoothAdapter == null || address == null)
			return false;
		// For the same address, the existing object reconnects, and its connect() result is
		// returned.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null)
			return mBluetoothGatt.connect();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// With autoConnect set to false, this is a direct connection attempt. The result arrives
		// later through mGattCallback.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		// True only means an attempt was started, not that the device is connected.
		return true;
	}

	/**
	 * The GATT object is kept, so a later connect() to the same address reuses it.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	/**
	 * Null before any connect(). The list stays empty until discovery has finished.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	/**
	 * With no connection, the write is dropped without any signal.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null)
			mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Lists the same four action strings that broadcastUpdate() sends, so a receiver registered
	 * with this filter hears every update.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
}
