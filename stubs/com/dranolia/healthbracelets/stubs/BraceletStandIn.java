/*
 * STAND-IN, not the product: a plain stand-in for the BLE step and sleep bracelet, which is a
 * device. It plays the bracelet inside Robolectric through its Bluetooth shadows, for the tests and
 * the start command; it is built into the test class path only.
 */
package com.dranolia.healthbracelets.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dranolia.healthbracelets.utils.Global;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The bracelet: an LE device that shows up in the app's scans, accepts the GATT connection, offers
 * service UUID_BRACELET with its characteristics, keeps the time and personal info written to it,
 * sends the history packets it holds after a history-enable write, and sends live step and sleep
 * packets when told to. Like a BLE device, it notifies a characteristic only once the app has
 * turned on that characteristic's client configuration. Everything it sends to the app arrives on
 * the main looper.
 */
public class BraceletStandIn {

	static final UUID[] CHARACTERISTICS = {Global.UUID_INFOSET, Global.UUID_HISTORY, Global.UUID_TIMESET,
			Global.UUID_STEPUPLOAD, Global.UUID_SERINOSET, Global.UUID_HISENABLE};

	public final BluetoothDevice device;
	final BluetoothAdapter adapter;
	final Handler main = new Handler(Looper.getMainLooper());
	final List<byte[]> history = new ArrayList<byte[]>();
	BluetoothGatt gatt;
	BluetoothGattCallback app;
	BluetoothGattService service;

	/** Last bytes written to UUID_TIMESET and UUID_INFOSET, null before any write. */
	public byte[] lastTime, lastInfo;

	/** Turns the phone's Bluetooth on and puts a bracelet of that name in reach. */
	public BraceletStandIn(String name) {
		Context cxt = RuntimeEnvironment.getApplication();
		adapter = ((BluetoothManager) cxt.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				accept(newGatt);
			}
		});
	}

	/** Every LE scan that the phone runs now sees the bracelet. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks())) {
			// Every scan sees a signal of -60 and an empty scan record, where a real LE device
			// reports the measured signal strength and its advertised data.
			scan.onLeScan(device, -60, new byte[0]);
		}
	}

	/** True while a GATT connection to the bracelet is open. */
	public boolean isConnected() {
		return gatt != null && !shadowOf(gatt).isClosed();
	}

	void accept(final BluetoothGatt newGatt) {
		gatt = newGatt;
		app = shadowOf(newGatt).getGattCallback();
		shadowOf(newGatt).setGattCallback(new Relay());
		service = new BluetoothGattService(Global.UUID_BRACELET, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID uuid : CHARACTERISTICS) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			c.addDescriptor(new BluetoothGattDescriptor(Global.UUID_CLIENT_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(c);
			shadowOf(newGatt).allowCharacteristicNotification(c);
		}
		shadowOf(newGatt).addDiscoverableService(service);
		main.post(new Runnable() {
			@Override
			public void run() {
				newGatt.connect();
			}
		});
	}

	/** Drops the connection from the bracelet's side. */
	public void disconnect() {
		app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
	}

	/** A live step packet: 24-bit count, 16-bit calorie and sport time, then hour, minute, date. */
	public void sendStep(int count, int calorie, int sportTime, int hour, int minute, int year, int month, int day) {
		notifyApp(Global.UUID_STEPUPLOAD, stepPacket(1, count, calorie, sportTime, hour, minute, year, month, day));
	}

	/** A step packet kept for the next history sync: the live layout one byte earlier. */
	public void holdHistoryStep(int count, int calorie, int sportTime, int hour, int minute, int year, int month,
			int day) {
		history.add(stepPacket(0, count, calorie, sportTime, hour, minute, year, month, day));
	}

	/**
	 * A live sleep packet. ten and all hold {sport, shallow, deep}; each pair travels as ten in
	 * the low nibble, all % 16 in the high nibble and all / 16 in the next byte.
	 */
	public void sendSleep(int[] ten, int[] all, int hour, int minute, int year, int month, int day) {
		byte[] b = new byte[16];
		sleepPairs(b, 1, ten, all);
		b[7] = (byte) hour;
		b[8] = (byte) minute;
		b[9] = 2;
		date(b, 10, year, month, day);
		b[14] = 2;
		notifyApp(Global.UUID_STEPUPLOAD, b);
	}

	/** A sleep packet kept for the next history sync. */
	public void holdHistorySleep(int[] ten, int[] all, int hour, int minute, int year, int month, int day) {
		byte[] b = new byte[16];
		sleepPairs(b, 0, ten, all);
		b[6] = (byte) hour;
		b[7] = (byte) minute;
		date(b, 8, year, month, day);
		b[13] = 2;
		history.add(b);
	}

	static byte[] stepPacket(int off, int count, int calorie, int sportTime, int hour, int minute, int year,
			int month, int day) {
		byte[] b = new byte[16];
		little(b, off, count, 3);
		little(b, off + 3, calorie, 2);
		little(b, off + 5, sportTime, 2);
		b[off + 7] = (byte) hour;
		b[off + 8] = (byte) minute;
		date(b, off + 9, year, month, day);
		b[off + 13] = 1;
		return b;
	}

	static void sleepPairs(byte[] b, int off, int[] ten, int[] all) {
		for (int i = 0; i < 3; i++) {
			b[off + i * 2] = (byte) ((all[i] % 16) << 4 | (ten[i] & 0x0f));
			b[off + i * 2 + 1] = (byte) (all[i] / 16);
		}
	}

	static void little(byte[] b, int off, int value, int length) {
		for (int i = 0; i < length; i++) {
			b[off + i] = (byte) (value >> (8 * i));
		}
	}

	static void date(byte[] b, int off, int year, int month, int day) {
		b[off] = (byte) (year - 2000);
		b[off + 1] = (byte) month;
		b[off + 2] = (byte) day;
	}

	void notifyApp(UUID uuid, final byte[] value) {
		final BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
		if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				c.getDescriptor(Global.UUID_CLIENT_CONFIG).getValue())) {
			return;
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				c.setValue(value);
				// Android delivers BluetoothGattCallback calls on a Binder thread, whereas here
				// they are always posted to the main looper, so a test sees them only after idling
				// it.
				app.onCharacteristicChanged(gatt, c);
			}
		});
	}

	/** Stands between the GATT and the app's callback, to see what the app writes. */
	class Relay extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue().clone();
			if (Global.UUID_TIMESET.equals(c.getUuid())) {
				lastTime = value;
			} else if (Global.UUID_INFOSET.equals(c.getUuid())) {
				lastInfo = value;
			}
			app.onCharacteristicWrite(g, c, status);
			if (Global.UUID_HISENABLE.equals(c.getUuid()) && value.length > 0 && value[0] == 1) {
				for (byte[] packet : history) {
					notifyApp(Global.UUID_HISTORY, packet);
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			app.onCharacteristicChanged(g, c);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}
	}
}
