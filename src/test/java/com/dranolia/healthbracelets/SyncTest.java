/*
 * Runs the sync service and the Sync tab against a BraceletStandIn that advertises, accepts a
 * connection, sends live and held history packets and records what is written to it. Every test
 * registers a callback through the service's binder. The callback records each state change and a
 * copy of each data packet, so tests can check both the state sequence and what reached clients.
 * Most tests start with connectFromSwitch, which stores a user, opens the Sync tab, turns the
 * Bluetooth switch on and then lets the bracelet advertise.
 */
package com.dranolia.healthbracelets;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.bluetooth.BluetoothGatt;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dranolia.acode.PreferenceUtils;
import com.dranolia.healthbracelets.stubs.BraceletStandIn;
import com.dranolia.healthbracelets.utils.DataFactory;
import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.utils.ISyncService;
import com.dranolia.healthbracelets.utils.User;
import com.dranolia.healthbracelets.utils.callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bracelet connection, live data, history sync, time sync and the profile sent to the bracelet. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestSupport {

	BraceletStandIn bracelet;
	/**
	 * State numbers in the order the service reported them.
	 */
	final List<Integer> states = new ArrayList<Integer>();
	/**
	 * Packets are copied on arrival, so a sender that reuses its array cannot change what was
	 * recorded.
	 */
	final List<int[]> received = new ArrayList<int[]>();
	SyncActivity sync;
	Calendar now = Calendar.getInstance();
	/**
	 * Today's date with a one-based month, the form used in the stored time keys and the time
	 * bytes.
	 */
	int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1, day = now.get(Calendar.DAY_OF_MONTH);

	@Before
	public void braceletInReach() throws Exception {
		// Advertises under the device label the app looks for; scanSkipsOtherDevices replaces it
		// with a bracelet of another name.
		bracelet = new BraceletStandIn(Global.DEVICE_LABEL);
		record(syncService);
	}

	void record(SyncService s) throws Exception {
		ISyncService.Stub.asInterface(s.onBind(null)).addCallback(new callback.Default() {
			@Override
			public void onUpdateState(int state) {
				states.add(state);
			}

			@Override
			public void onReceiveData(int[] data, int type) {
				received.add(data.clone());
			}
		});
	}

	void openSyncTab() throws Exception {
		storeUser("Ann");
		main = (MainActivity) launch(launcherIntent());
		sync = (SyncActivity) tab(2);
	}

	/**
	 * Touch down and up at one point, then a looper run, so the view reacts as it would to a
	 * finger and anything it posted has run.
	 */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper();
	}

	void connectFromSwitch() throws Exception {
		openSyncTab();
		tap(sync.findViewById(R.id.sync_cb_bt));
		bracelet.advertise();
		ShadowLooper.idleMainLooper();
	}

	static String notified() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Ticker text of notification 0, which the tests compare with entries of Global.STATE_STR.
		return shadowOf(nm).getNotification(0).tickerText.toString();
	}

	@Test
	public void switchConnectsToBraceletAndClosesAgain() throws Exception {
		connectFromSwitch();
		assertTrue(PreferenceUtils.getBooleanFromDefault(app(), Global.PRE_KEY_SYNCBT, false));
		// The service passes through 5, 6, 3 and 1 before reaching 2, the state it holds while
		// connected; STATE_STR[2] is then the notification text.
		assertEquals(Arrays.asList(5, 6, 3, 1, 2), states);
		assertTrue(bracelet.isConnected());
		assertNotNull(SyncService.proxyService);
		assertEquals(Global.STATE_STR[2], notified());

		// Turning the switch off clears the stored choice, drops the connection and leaves
		// STATE_STR[4] in the notification.
		tap(sync.findViewById(R.id.sync_cb_bt));
		assertFalse(PreferenceUtils.getBooleanFromDefault(app(), Global.PRE_KEY_SYNCBT, true));
		assertFalse(bracelet.isConnected());
		assertEquals(Global.STATE_STR[4], notified());
	}

	@Test
	public void syncTabWithoutServiceKeepsTheChoiceOnly() throws Exception {
		openSyncTab();
		// With the connection reported lost, the tab has no service to call. The switch only
		// stores the preference, the buttons do nothing, the state stays 0 and no toast appears.
		sync.connection.onServiceDisconnected(null);
		tap(sync.findViewById(R.id.sync_cb_bt));
		sync.findViewById(R.id.sync_bt_history).performClick();
		sync.findViewById(R.id.sync_bt_time).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(PreferenceUtils.getBooleanFromDefault(app(), Global.PRE_KEY_SYNCBT, false));
		assertEquals(0, SyncService.mState);
		assertEquals(null, ShadowToast.getLatestToast());
	}

	@Test
	public void serviceStartedWithSyncOnConnectsAndFollowsBluetoothPower() throws Exception {
		// The preference is set before the service starts, so the service connects without the
		// Sync tab ever being opened.
		PreferenceUtils.getDefaultSharedPreferences(app()).edit().putBoolean(Global.PRE_KEY_SYNCBT, true).commit();
		SyncService started = hostSyncService();
		ShadowLooper.idleMainLooper();
		bracelet.advertise();
		ShadowLooper.idleMainLooper();
		assertTrue(bracelet.isConnected());

		// Turning Bluetooth off drops the connection and leaves state 4. Turning it on puts the
		// service in state 3 until the bracelet advertises again, and then it reaches 2.
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		ShadowLooper.idleMainLooper();
		assertFalse(bracelet.isConnected());
		assertEquals(4, SyncService.mState);

		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		ShadowLooper.idleMainLooper();
		assertEquals(3, SyncService.mState);
		bracelet.advertise();
		ShadowLooper.idleMainLooper();
		assertTrue(bracelet.isConnected());
		assertEquals(2, SyncService.mState);
		// The service hosted for this test is destroyed by hand.
		started.onDestroy();
	}

	@Test
	public void scanSkipsOtherDevices() throws Exception {
		// Only a device with another name advertises, so the service stays in state 3 and never
		// connects.
		bracelet = new BraceletStandIn("Other");
		connectFromSwitch();
		assertFalse(bracelet.isConnected());
		assertEquals(3, SyncService.mState);
	}

	@Test
	public void livePacketsLandInTablesAndCallbacks() throws Exception {
		connectFromSwitch();
		bracelet.sendStep(1200, 80, 30, 9, 5, year, month, day);
		// A second, lower count for the same hour. The stored row keeps 1200, following the
		// keep-the-larger rule in DataFactoryTest, while clients still get every packet.
		bracelet.sendStep(700, 40, 10, 9, 6, year, month, day);
		bracelet.sendSleep(new int[]{1, 2, 3}, new int[]{20, 150, 90}, 3, 40, year, month, day);
		ShadowLooper.idleMainLooper();

		// Rows are keyed as year-month-day hour, with no zero padding.
		String hour9 = year + "-" + month + "-" + day + " 9";
		assertEquals(1200, intAt("step", hour9, "step"));
		assertEquals(80, intAt("step", hour9, "calorie"));
		String hour3 = year + "-" + month + "-" + day + " 3";
		assertEquals(150, intAt("sleep", hour3, "shallow_all"));
		assertEquals(90, intAt("sleep", hour3, "deep_all"));
		assertEquals(3, intAt("sleep", hour3, "deep_ten"));
		// Three packets give three callbacks; slot 5 of a sleep record holds the deep minutes, 90.
		assertEquals(3, received.size());
		assertEquals(1200, received.get(0)[0]);
		assertEquals(90, received.get(2)[5]);
	}

	static int intAt(String table, String time, String column) {
		// Looks the row up by its time column and fails, naming the table and time, if there is
		// none.
		Cursor c = new DatabaseHelper(app()).query("time", time, table);
		assertTrue("no " + table + " row at " + time, c.moveToFirst());
		int v = c.getInt(c.getColumnIndex(column));
		c.close();
		return v;
	}

	@Test
	public void historyButtonStoresHistoryAndToasts() throws Exception {
		connectFromSwitch();
		// Held packets go out only when the history button asks for them, and each is stored under
		// its own date and hour.
		bracelet.holdHistoryStep(5400, 300, 60, 20, 30, 2026, 3, 7);
		bracelet.holdHistorySleep(new int[]{0, 4, 5}, new int[]{10, 200, 250}, 2, 15, 2026, 3, 8);
		sync.findViewById(R.id.sync_bt_history).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast(app().getString(R.string.sync_history_success)));
		assertEquals(5400, intAt("step", "2026-3-7 20", "step"));
		assertEquals(250, intAt("sleep", "2026-3-8 2", "deep_all"));
	}

	@Test
	public void timeButtonWritesCurrentTimeAndToasts() throws Exception {
		connectFromSwitch();
		sync.findViewById(R.id.sync_bt_time).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast(app().getString(R.string.sync_time_success)));
		assertEquals(7, bracelet.lastTime.length);
		// The year is sent low byte first, and each byte is masked so it reads as unsigned.
		assertEquals(year, (bracelet.lastTime[0] & 0xff) + (bracelet.lastTime[1] & 0xff) * 256);
		assertEquals(month, bracelet.lastTime[2]);
		assertEquals(day, bracelet.lastTime[3]);

		// A time array from a client, while connected, keeps the one connection.
		BluetoothGatt gatt = SyncService.mGatt;
		ISyncService.Stub.asInterface(syncService.onBind(null)).syncTime(new byte[7]);
		ShadowLooper.idleMainLooper();
		assertSame(gatt, SyncService.mGatt);
		assertEquals(2, SyncService.mState);
	}

	@Test
	public void profileSavedWhileConnectedGoesToBracelet() throws Exception {
		// A client that sends the profile as soon as it hears of the connection, before the
		// bracelet's services are discovered, is told that nothing was written.
		final List<Boolean> early = new ArrayList<Boolean>();
		final ISyncService client = ISyncService.Stub.asInterface(syncService.onBind(null));
		client.addCallback(new callback.Default() {
			@Override
			public void onUpdateState(int state) throws RemoteException {
				if (state == 2) {
					// updateUser is called inside the state callback, at the moment the state
					// reaches 2; its result is what gets recorded.
					early.add(client.updateUser());
				}
			}
		});
		connectFromSwitch();
		assertEquals(Arrays.asList(false), early);
		// Entering 82 kg and pressing done saves the weight as 82. It also sends the bracelet the
		// bytes DataFactory.getPersionalInfo builds for the saved user, and shows the save toast.
		SettingsActivityPersionInfo profile = profile();
		((EditText) profile.findViewById(R.id.personal_weight).findViewById(R.id.title_edit_et)).setText("82 kg");
		profile.findViewById(R.id.personal_done).performClick();
		ShadowLooper.idleMainLooper();

		User user = Global.getGlobal(app()).getCurrentUser();
		assertEquals(82, user.getWeight());
		assertArrayEquals(DataFactory.getPersionalInfo(user), bracelet.lastInfo);
		assertTrue(ShadowToast.showedToast(app().getString(R.string.toast_save_comp)));
	}
}
