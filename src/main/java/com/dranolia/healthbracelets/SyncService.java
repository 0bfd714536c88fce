/*
 * Runs a bound service that finds a bracelet by a Bluetooth LE scan, opens a GATT link to it,
 * turns on its step and history notifications, and passes the incoming data to DataFactory, which
 * fills per-hour arrays and the database. Clients bind to the ISyncService stub to start or close
 * the link, to write time and user info, and to register callbacks that get state changes, data
 * and sync results. Control flows from connect() to a scan, then a matched device, connectGatt,
 * service discovery and chained descriptor writes. Most steps are posted to the Handler h so they
 * run one at a time. The static mState, mGatt and proxyService hold the shared link state that
 * every path checks.
 */
package com.dranolia.healthbracelets;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.bluetooth.BluetoothServerSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.dranolia.acode.ALog;
import com.dranolia.acode.PreferenceUtils;
import com.dranolia.healthbracelets.utils.DataFactory;
import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.utils.ISyncService;
import com.dranolia.healthbracelets.utils.callback;

import java.util.concurrent.CopyOnWriteArrayList;

public class SyncService extends Service
{
	final String TAG = "SyncService";

	public static final int MSG_DEVICE_FOUND = 1001;

	public static final int MSG_DEVICE_STOPSCAN = 1002;

	public static final int MSG_DEVICE_STARTSCAN = 1003;

	public static final int MSG_GATT_DISSERVICES = 1100;

	public static final int MSG_CONNECTION_FAILED = 1101;

	public static final int MSG_HISTORY_SYNC_START = 1110;

	public static final int MSG_HISTORY_SYNC_GOING = 1111;

	public static final int MSG_HISTORY_SYNC_SUCCESS = 1112;

	public static final int MSG_HISTORY_SYNC_FAILED = 1113;

	public static final int MSG_DEVICE_CLOSE = 1500;

	public static final int MSG_LOSS_CONNECTION = 1200;

	/**
	 * Five seconds, used as the GATT connect timeout, the pause between scans, the reconnect delay
	 * after a disconnect, and the window after a history sync in which a disconnect flags a new
	 * history pull.
	 */
	public static final int CONNECTION_TIMEOUT = 1000 * 5;

	/**
	 * History counts as finished once no history packet has arrived for 2000 ms.
	 */
	public static final int WAIT_HISTORY_SYNC_END = 2000;

	/**
	 * One hour: if the link stays down that long, the next connection pulls history.
	 */
	public static final int WAIT_HISTORY_TIME = 3600000;

	static Global mGlobal = null;

	static BluetoothGatt mGatt;

	static BluetoothGattService proxyService;

	BluetoothDevice mDevice;

	boolean DEBUG = false;

	boolean DEBUG_HIS = true;

	/**
	 * Set by the first matching scan result and cleared only in close(), so later scans keep
	 * reusing mDevice.
	 */
	boolean found = false;

	BluetoothAdapter mBluetoothAdapter = null;

	final int REQUEST_ENABLE_BT = 101;

	GattConnectCallback gattCallback;

	ScanLeCallback scanCallback;

	BluetoothManager btMgr = null;

	/**
	 * When set, a history sync is started 2 s after the next GATT connection, and the flag is then
	 * cleared.
	 */
	boolean getHistoryWhenConnected = false;

	/**
	 * Time of the last history success; 0 until then, so the 5 s check on disconnect cannot pass
	 * before a sync has ended.
	 */
	long syncHisEndTime = 0;
	
	BluetoothServerSocket braceletSocket;

	BTReceiver bReceiver = null;

	/**
	 * Built with no Looper argument, so it runs on the thread that creates the service. Scan,
	 * connect, discovery and history steps posted here therefore run one after another.
	 */
	Handler h = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_DEVICE_STOPSCAN:
					ALog.alogE(TAG, "stopLeScan");
					// Both close() and tryConnectDevice() post stop requests, so extra queued
					// copies are dropped here.
					h.removeMessages(MSG_DEVICE_STOPSCAN);

					mBluetoothAdapter.stopLeScan(scanCallback);
					try
					{
						// Scanning restarts 5 s after each stop only while nothing has been found.
						// With the 10 s scan below, that is a 15 s cycle. Any of CONNECTING,
						// CONNECTED or CLOSED ends the cycle.
						if (service.getConnectionState() == Global.CONNECTION_STATE_DISCONNECTED
								|| service.getConnectionState() == Global.CONNECTION_STATE_SCANING
								|| service.getConnectionState() == Global.CONNECTION_STATE_CONNECTEDBT)
						{

							h.removeMessages(MSG_DEVICE_STARTSCAN);
							ALog.alog(TAG, "Handler MSG_DEVICE_STARTSCAN");
							h.sendEmptyMessageDelayed(MSG_DEVICE_STARTSCAN, CONNECTION_TIMEOUT);
						}
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
					break;

				case MSG_DEVICE_STARTSCAN:
					try
					{

						if (service.getConnectionState() == Global.CONNECTION_STATE_DISCONNECTED
								|| service.getConnectionState() == Global.CONNECTION_STATE_SCANING
								|| service.getConnectionState() == Global.CONNECTION_STATE_CONNECTEDBT)
						{
							// Updating the state before starting the scan means a restart that
							// arrives later still passes the check above.
							service.updateState(Global.CONNECTION_STATE_SCANING);
							ALog.alogE(TAG, "startLeScan");

							mBluetoothAdapter.startLeScan(scanCallback);
							h.sendEmptyMessageDelayed(MSG_DEVICE_STOPSCAN, 1000 * 10);
						}
					}
					catch (RemoteException e1)
					{
						e1.printStackTrace();
					}
					break;

				case MSG_DEVICE_FOUND:
					tryConnectDevice();
					break;

				case MSG_GATT_DISSERVICES:
					handleDiscoveryServices();
					break;

				case MSG_CONNECTION_FAILED:
					onConnectionFailed();
					break;

				// enableCharacteristicsNotify(false) turns step notifications off while history
				// stays on. Writing 1 to the history-enable characteristic then starts the
				// transfer, and its result comes back in onCharacteristicWrite.
				case MSG_HISTORY_SYNC_START:
					if (proxyService != null && mGatt != null)
					{
						if (DEBUG_HIS)
						{
							ALog.alog(TAG, "DEBUG_HIS MSG_HISTORY_SYNC_START");
						}

						enableCharacteristicsNotify(false);

						BluetoothGattCharacteristic char_enableHistory = proxyService
																					.getCharacteristic(Global.UUID_HISENABLE);
						byte[] value = { 1 };
						char_enableHistory.setValue(value);
						mGatt.writeCharacteristic(char_enableHistory);

					}

					break;
				case MSG_HISTORY_SYNC_GOING:
					if (DEBUG_HIS)
					{
						ALog.alog(TAG, "DEBUG_HIS MSG_HISTORY_SYNC_GOING");
					}

					break;
				case MSG_HISTORY_SYNC_SUCCESS:
					// This message fires only after 2 s without history packets. The time recorded
					// here feeds the 5 s check on disconnect.
					syncHisEndTime = System.currentTimeMillis();
					if (DEBUG_HIS)
					{
						ALog.alog(TAG, "DEBUG_HIS MSG_HISTORY_SYNC_SUCCESS");
					}

					if (proxyService != null && mGatt != null)
					{
						// Turns step notifications back on, which also rewrites the step
						// descriptor and then the history descriptor.
						enableCharacteristicsNotify(true);

					}

					break;
				case MSG_HISTORY_SYNC_FAILED:
					if (DEBUG_HIS)
					{
						ALog.alog(TAG, "DEBUG_HIS MSG_HISTORY_SYNC_FAILED");
					}
					if (proxyService != null && mGatt != null)
					{
						enableCharacteristicsNotify(true);

					}
					break;
				case MSG_LOSS_CONNECTION:
					// Posted one hour after a disconnect and removed on reconnect, so this runs
					// only after an outage of at least an hour.
					getHistoryWhenConnected = true;
					break;

				case MSG_DEVICE_CLOSE:
					close();
					break;

				default:
					break;
			}

		};
	};

	@Override
	public void onCreate()
	{

		mGlobal = Global.getGlobal(this);
		// Runs before the database exists, so the hourly arrays are set for today's date before
		// any data arrives.
		onDateChaged(Global.getDate());
		db = new DatabaseHelper(this);

		btMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = btMgr.getAdapter();

		scanCallback = new ScanLeCallback();
		gattCallback = new GattConnectCallback();

		// Opens the link on start only when the "sync_bt" preference is true; otherwise the
		// service waits for a client to call connect().
		if (!PreferenceUtils.getBooleanFromDefault(SyncService.this, "sync_bt", false))
		{

		}
		else
		{
			try
			{
				service.connect();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		bReceiver = new BTReceiver();
		// Follows adapter power: turning it on reconnects under the same preference, and turning
		// it off closes the link. The receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bReceiver, filter);
	}

	class BTReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context cxt, Intent intent)
		{
			// The Integer.MIN_VALUE default matches neither STATE_ON nor STATE_OFF, so an intent
			// without the extra is ignored.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
			ALog.alog("BTReceiver", "onReceive state = " + state);
			if (state == BluetoothAdapter.STATE_ON)
			{
				if (PreferenceUtils.getBooleanFromDefault(cxt, "sync_bt", false))
				{
					try
					{
						service.connect();
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
			if (state == BluetoothAdapter.STATE_OFF)
			{
				close();
			}

		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{

		return service.asBinder();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		ALog.alog(TAG, "onStart()");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy()
	{
		// The receiver is removed first, so no STATE_ON broadcast can reconnect while close()
		// runs.
		unregisterReceiver(bReceiver);

		close();
		super.onDestroy();

	}

	/**
	 * Cancels pending connect work, sets CLOSED, stops the scan and releases the GATT client.
	 * Because CLOSED is set before the stop message is handled, that stop does not schedule a new
	 * scan. mDevice and found are cleared, so the next scan may pick up a different bracelet.
	 */
	public void close()
	{
		ALog.alogE(TAG, "close BLE");
		h.removeMessages(MSG_CONNECTION_FAILED);
		h.removeMessages(MSG_DEVICE_FOUND);
		h.removeMessages(MSG_CONNECTION_FAILED);
		try
		{
			service.updateState(Global.CONNECTION_STATE_CLOSED);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		h.sendEmptyMessage(MSG_DEVICE_STOPSCAN);
		h.removeMessages(MSG_DEVICE_STARTSCAN);
		mDevice = null;
		proxyService = null;
		found = false;
		if (mGatt != null)
		{
			mGatt.close();
			mGatt = null;
		}

	}

	/**
	 * Sets CONNECTEINGBT and then takes one of three paths: no adapter gives a Toast, a disabled
	 * adapter starts the system enable prompt, and an enabled adapter starts a scan at once. After
	 * the prompt, scanning depends on BTReceiver seeing STATE_ON.
	 */
	void tryConnectBT()
	{
		ALog.alog(TAG, "tryConnectBT()");
		try
		{
			service.updateState(Global.CONNECTION_STATE_CONNECTEINGBT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (mBluetoothAdapter == null)
		{
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		}
		else if (!mBluetoothAdapter.isEnabled())
		{
			tryOpenBluetooth();
		}
		else
		{
			ALog.alog(TAG, "tryConnectBT() MSG_DEVICE_STARTSCAN");
			try
			{
				service.updateState(Global.CONNECTION_STATE_CONNECTEDBT);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			h.sendEmptyMessage(MSG_DEVICE_STARTSCAN);
		}
	}

	/**
	 * Binder methods run on binder threads, while the GATT callbacks call in from Bluetooth
	 * threads.
	 */
	ISyncService service = new ISyncService.Stub()
	{
		// Clients add and remove callbacks on binder threads while GATT threads notify them.
		CopyOnWriteArrayList<callback> callbacks = new CopyOnWriteArrayList<callback>();

		@Override
		public void updateState(int state)
		{
			// Global.STATE_STR is indexed by state, so state must be a valid index into it.
			ALog.alog(TAG, "updateState state = " + Global.STATE_STR[state]);

			// mState is written before clients are told, so a callback that calls
			// getConnectionState sees the new value.
			mState = state;
			sendConnectionNotification(state);
			for (callback c : callbacks)
			{
				// Each client gets its own try block, so one failing client does not stop the
				// others from being notified.
				try
				{
					c.onUpdateState(state);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

		}

		@Override
		public void addCallback(callback cb) throws RemoteException
		{
			// The contains check keeps a callback from being registered twice and so notified
			// twice.
			if (!callbacks.contains(cb))
			{
				callbacks.add(cb);
			}
		}

		@Override
		public boolean syncTime(byte[] time) throws RemoteException
		{
			boolean result = false;
			if (proxyService == null)
			{

			}
			else
			{
				if (time != null)
				{
					// A non-null argument only leads to tryConnectDevice(), which stops the scan
					// and returns early while connecting or connected.
					tryConnectDevice();
				}

				BluetoothGattCharacteristic char_timeset = proxyService
																		.getCharacteristic(Global.UUID_TIMESET);
				byte[] dateTime = DataFactory.getDateTime();
				char_timeset.setValue(dateTime);
				result = mGatt.writeCharacteristic(char_timeset);
			}

			return result;
		}

		@Override
		public int getConnectionState() throws RemoteException
		{
			return mState;
		}

		@Override
		public boolean updateUser() throws RemoteException
		{
			boolean result = false;
			// User info is written only in state 2, which is set when GATT reports
			// STATE_CONNECTED, once services are discovered. Returns false otherwise or when there
			// is no info to send.
			if (mState != Global.CONNECTION_STATE_CONNECTED || proxyService == null)
			{

			}
			else
			{
				BluetoothGattCharacteristic char_info = proxyService
																		.getCharacteristic(Global.UUID_INFOSET);
				// A null result means there is no info for the current user, and false is returned
				// with nothing written.
				byte[] info = DataFactory.getPersionalInfo(mGlobal.getCurrentUser());
				if (info != null)
				{
					char_info.setValue(info);
					result = mGatt.writeCharacteristic(char_info);
				}
			}

			return result;
		}

		@Override
		public void removeCallback(callback cb) throws RemoteException
		{
			if (callbacks.contains(cb))
			{
				callbacks.remove(cb);
			}
		}

		@Override
		public void connect() throws RemoteException
		{
			// Calls while a GATT object exists do nothing, so repeated connects cannot open a
			// second link.
			if (mGatt == null)
			{

				tryConnectBT();
			}

		}

		@Override
		public void close() throws RemoteException
		{
			SyncService.this.close();
		}

		// The stub is handed to DataFactory's analysis methods, and this method passes their
		// parsed values on to each client.
		@Override
		public void onReceive(int[] data, int type) throws RemoteException
		{
			for (callback c : callbacks)
			{
				try
				{
					c.onReceiveData(data, type);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onWroteToDB(int type) throws RemoteException
		{
			for (callback c : callbacks)
			{
				try
				{
					c.onDBChanged(type);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void enableHistoryNotify(boolean enable) throws RemoteException
		{
			// The GATT writes are posted to the handler, so they run on its thread in order with
			// the other steps.
			if (proxyService != null)
			{
				h.sendEmptyMessage(MSG_HISTORY_SYNC_START);

			}
		}

		@Override
		public void notifySyncTimeResult(boolean success) throws RemoteException
		{
			for (callback c : callbacks)
			{
				try
				{
					c.syncTimeResult(success);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void notifySyncHistoryResult(boolean success) throws RemoteException
		{
			for (callback c : callbacks)
			{
				try
				{
					c.syncHistoryResult(success);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void notifyDate(int date) throws RemoteException
		{
			// Clears the hourly arrays when the date differs from the one stored.
			onDateChaged(date);
		}

	};

	void tryOpenBluetooth()
	{
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
		enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(enableIntent);
	}

	/**
	 * Called for MSG_DEVICE_FOUND, from onConnectionFailed through that message, and from
	 * syncTime. It stops the scan first, so a found device ends the scan cycle.
	 */
	void tryConnectDevice()
	{
		h.sendEmptyMessage(MSG_DEVICE_STOPSCAN);

		if (mDevice == null)
		{
			ALog.alogE(TAG, "tryConnectDevice device not found");
		}
		else
		{
			ALog.alog(TAG, "tryConnectDevice deviceName=" + mDevice.getName());

			try
			{
				// Scan results keep posting DEVICE_FOUND after a match. State 1 or 2 makes those
				// repeats return here instead of opening a second GATT.
				if (service.getConnectionState() != Global.CONNECTION_STATE_CONNECTING && service.getConnectionState() != Global.CONNECTION_STATE_CONNECTED)
				{
					service.updateState(Global.CONNECTION_STATE_CONNECTING);

					// Cancelled by any GATT state change. If none arrives within 5 s,
					// onConnectionFailed runs and tries again.
					h.sendEmptyMessageDelayed(MSG_CONNECTION_FAILED, CONNECTION_TIMEOUT);
				}
				else
				{
					ALog.alogE(TAG, "tryConnectDevice device is connecting, please wait!");
					return;
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			// With autoConnect false this is a direct attempt, and the connect timeout above
			// bounds it.
			mGatt = mDevice.connectGatt(SyncService.this, false, gattCallback);

		}
	}

	/**
	 * Sets DISCONNECTED and posts MSG_DEVICE_FOUND again, so tryConnectDevice retries with the
	 * same mDevice. Each try arms a new 5 s timeout, so this repeats until a state change arrives
	 * or close() runs.
	 */
	void onConnectionFailed()
	{
		ALog.alogE(TAG, "onConnectionFailed() do something when error!");
		try
		{
			service.updateState(Global.CONNECTION_STATE_DISCONNECTED);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		if (mGatt != null)
		{
			mGatt.close();
		}
		h.sendEmptyMessage(MSG_DEVICE_FOUND);
	}

	void handleDiscoveryServices()
	{
		if (mGatt != null)
		{
			// If the bracelet service is missing, nothing is enabled and this path does not retry.
			proxyService = mGatt.getService(Global.UUID_BRACELET);
			if (proxyService != null)
			{
				enableCharacteristicsNotify(true);
			}
		}
		else
		{
			ALog.alogE(TAG, "handleDiscoveryServices mGatt == null");
			h.sendEmptyMessage(MSG_DEVICE_CLOSE);
		}
	}

	/**
	 * setCharacteristicNotification only routes notifications on the phone side; the device sends
	 * them only after the descriptor write. Any exception, such as a missing characteristic or a
	 * null proxyService, is logged and dropped.
	 */
	void enableCharacteristicsNotify(boolean enable)
	{
		try
		{
			BluetoothGattCharacteristic char_step = proxyService
																.getCharacteristic(Global.UUID_STEPUPLOAD);
			mGatt.setCharacteristicNotification(char_step, enable);

			BluetoothGattCharacteristic char_history = proxyService
																	.getCharacteristic(Global.UUID_HISTORY);
			mGatt.setCharacteristicNotification(char_history, true);
			// The bracelet sends only once a characteristic's client configuration is on. GATT
			// takes one write at a time, so the history one follows in onDescriptorWrite.
			if (enable)
				writeNotifyDescriptor(mGatt, char_step);
		}
		catch (Exception e)
		{
			ALog.alogE(TAG, "couldn't enabled notifies!");
		}

	}

	void writeNotifyDescriptor(BluetoothGatt gatt, BluetoothGattCharacteristic c)
	{
		BluetoothGattDescriptor descriptor = c.getDescriptor(Global.UUID_CLIENT_CONFIG);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// The outcome comes back in onDescriptorWrite, which chains the next descriptor.
		gatt.writeDescriptor(descriptor);
	}

	/**
	 * Static, so the state is kept across service instances in one process, and getConnectionState
	 * reads it.
	 */
	static int mState = Global.CONNECTION_STATE_DISCONNECTED;

	void sendConnectionNotification(int state)
	{

		Notification notification = new Notification();
		// The notification id is always 0, so each state change replaces the previous
		// notification. The selected icon is shown only while CONNECTED.
		notification.icon = state == Global.CONNECTION_STATE_CONNECTED ? R.drawable.bottom_ic_discovery_selected
																							: R.drawable.bottom_ic_discovery_normal;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = 0;

		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with flags 0 returns the same PendingIntent each time.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(this, getString(R.string.app_name), Global.STATE_STR[state],
				pIntent);

		notification.tickerText = Global.STATE_STR[state];
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(0, notification);
	}

	class ScanLeCallback implements BluetoothAdapter.LeScanCallback
	{

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			ALog.alog(TAG, "onLeScan()");
			StringBuilder sb = new StringBuilder();
			sb.append("onLeScan").append("\n");
			sb.append("deviceName=").append(device.getName()).append("\n");
			sb.append("deviceAddr=").append(device.getAddress()).append("\n");
			sb.append("deviceUUIDS=").append(device.getUuids()).append("\n");
			sb.append("deviceType=").append(device.getType()).append("\n");
			sb.append(" rssi = ").append(rssi).append("\n");
			sb.append("scanRecord = ").append(scanRecord == null ? "null" : "length="
					+ scanRecord.length);

			ALog.alog(TAG, sb.toString());
			// A device matches when it is LE-only and its name equals Global.DEVICE_LABEL or the
			// second literal. The found flag keeps the first match.
			if ((BluetoothDevice.DEVICE_TYPE_LE == device.getType() && ((device.getName() != null && device.getName().equals(
					Global.DEVICE_LABEL)) || "ADSmart_Pedometer".equals(device.getName())))
					&& !found)
			{
				mDevice = device;
				found = true;
			}
			// Once a device is set, every later scan result posts MSG_DEVICE_FOUND, including
			// results from other devices.
			if (mDevice != null)
			{
				h.sendEmptyMessage(MSG_DEVICE_FOUND);
			}

		}

	}

	/**
	 * 24 hours by 16 values each, filled by DataFactory from step and history packets.
	 */
	int[][] _24HoursData_step = new int[24][16];

	int[][] _24HoursData_sleep = new int[24][16];

	final int HOURS = 24;

	final int DATALENGTH = 16;

	int today = 0;

	/**
	 * today starts at 0, so the first call stores the date; the arrays are still all zero at that
	 * point.
	 */
	void onDateChaged(int date)
	{
		if (date != today)
		{

			for (int i = 0; i < HOURS; i++)
			{

				for (int j = 0; j < DATALENGTH; j++)
				{
					_24HoursData_step[i][j] = 0;
					_24HoursData_sleep[i][j] = 0;
				}

			}
			today = date;

		}

	}

	DatabaseHelper db;

	class GattConnectCallback extends BluetoothGattCallback
	{

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			ALog.alog(TAG, "onConnectionStateChange");

			// Any state change cancels the connect timeout. It also drops a pending history
			// success, so a timer from the old link does not fire on the new one.
			h.removeMessages(MSG_CONNECTION_FAILED);
			h.removeMessages(MSG_HISTORY_SYNC_SUCCESS);
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				try
				{
					ALog.alog(TAG, "Connected to device " + mDevice.getName());
					// CONNECTED is set here, before discovery ends, so updateUser can run while
					// proxyService is still null and then returns false.
					service.updateState(Global.CONNECTION_STATE_CONNECTED);
					gatt.discoverServices();

					// Reconnecting before an hour has passed cancels the timer that would flag a
					// history pull.
					h.removeMessages(MSG_LOSS_CONNECTION);
					if (getHistoryWhenConnected)
					{
						h.sendEmptyMessageDelayed(MSG_HISTORY_SYNC_START, WAIT_HISTORY_SYNC_END);
						getHistoryWhenConnected = false;
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				ALog.alogE(TAG, "Disconnected from GATT server.");
				try
				{
					// For example, with a success at time t and a disconnect at t+3000 ms, 3000 <
					// 5000, so history is pulled again on the next connection.
					if (System.currentTimeMillis() - syncHisEndTime < CONNECTION_TIMEOUT)
						getHistoryWhenConnected = true;
					service.updateState(Global.CONNECTION_STATE_DISCONNECTED);
					// The client is closed and mGatt is cleared, so the reconnect below passes
					// through connectGatt again.
					gatt.close();
					mGatt = null;

					h.sendEmptyMessageDelayed(MSG_LOSS_CONNECTION, WAIT_HISTORY_TIME);

					ALog.alog(TAG, "onConnectionStateChange MSG_DEVICE_FOUND");
					// Retries the same mDevice after 5 s without scanning again.
					h.sendEmptyMessageDelayed(MSG_DEVICE_FOUND, CONNECTION_TIMEOUT);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			ALog.alog(TAG, "onServicesDiscovered");
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				ALog.alog(TAG, "onServicesDiscovered GATT_SUCCESS");
				// Finding the service and writing descriptors run on the handler thread, not on
				// the Bluetooth callback thread.
				h.sendEmptyMessage(MSG_GATT_DISSERVICES);
			}
			else
			{
				ALog.alogE(TAG, "onServicesDiscovered FAILE status =" + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			ALog.alog(TAG, "onCharacteristicRead UUID = " + characteristic.getUuid());

			ALog.logBytes("READ", characteristic.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			try
			{
				boolean success = status == BluetoothGatt.GATT_SUCCESS;

				if (Global.UUID_HISENABLE.equals(characteristic.getUuid()))
				{
					h.sendEmptyMessage(MSG_HISTORY_SYNC_GOING);
					// Arms the 2 s success timer once the enable write completes. History packets
					// restart it. The write status is reported to clients at once.
					h.sendEmptyMessageDelayed(MSG_HISTORY_SYNC_SUCCESS, WAIT_HISTORY_SYNC_END);
					service.notifySyncHistoryResult(success);
				}
				else if (Global.UUID_TIMESET.equals(characteristic.getUuid()))
				{
					service.notifySyncTimeResult(success);
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			ALog.alog(TAG, "onReadRemoteRssi");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			ALog.alog(TAG, "onCharacteristicChanged _UUID = " + characteristic.getUuid());

			if (characteristic.getValue() != null)
			{
				final byte[] value = characteristic.getValue();

				if (characteristic.getUuid().compareTo(Global.UUID_STEPUPLOAD) == 0)
				{
					// Step packets are parsed into the hourly arrays and the database. The stub is
					// passed along so DataFactory can notify clients.
					DataFactory.analysisStepData(value, _24HoursData_step, _24HoursData_sleep, db, service);

				}
				else if (characteristic.getUuid().compareTo(Global.UUID_HISTORY) == 0)
				{
					// Removing and reposting the timer makes success fire 2 s after the last
					// packet. For example, packets at 0, 500 and 1200 ms give success at 3200 ms.
					h.removeMessages(MSG_HISTORY_SYNC_SUCCESS);

					// 处理历史数据
					DataFactory.analysisHistoryData(value, _24HoursData_step, _24HoursData_sleep, db, service);

					h.sendEmptyMessageDelayed(MSG_HISTORY_SYNC_SUCCESS, WAIT_HISTORY_SYNC_END);
				}

			}

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			ALog.alog(TAG, "onDescriptorWrite");
			// The step characteristic's configuration is written first; the history one follows.
			BluetoothGattService bracelet = proxyService;
			// Only the step descriptor's completion starts the history write. The history write's
			// own completion matches neither case, so the chain stops there.
			if (bracelet != null && Global.UUID_STEPUPLOAD.equals(descriptor.getCharacteristic().getUuid()))
			{
				writeNotifyDescriptor(gatt, bracelet.getCharacteristic(Global.UUID_HISTORY));
			}
		}

	}

}
