/*
 * Screen with a checkbox and two buttons that drive a bound sync service. init binds SyncService
 * through the application context; once connected, the proxy is stored in iservice, cb is
 * registered, and the checkbox is restored from the "sync_bt" preference. The checkbox saves its
 * state and calls connect or close, while the buttons ask for a history or time sync, all only
 * while iservice is set. Results come back through cb and are posted to h to show a toast, and
 * onDestroy removes cb and unbinds.
 */
package com.dranolia.healthbracelets;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dranolia.acode.ALog;
import com.dranolia.acode.PreferenceUtils;
import com.dranolia.healthbracelets.utils.ISyncService;
import com.dranolia.healthbracelets.utils.callback;
import com.dranolia.healthbracelets.view.HCheckBox2;

public class SyncActivity extends Activity
{
	String TAG = "SyncActivity";
	/**
	 * Created with the activity, so posted runnables run on that thread, where views and toasts
	 * can be touched.
	 */
	Handler h=new Handler();
	HCheckBox2 sync_cb_bt;
	Button sync_bt_data,sync_bt_time;
	SharedPreferences preference;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every call site checks
	 * it first.
	 */
	ISyncService iservice=null;
	ServiceConnection connection = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			iservice = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ALog.alog(TAG, "onServiceConnected");
			iservice = ISyncService.Stub.asInterface(service);
			try {
				// A failed registration is only logged, so no sync results reach this screen then.
				iservice.addCallback(cb);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			h.post(new Runnable() {
				
				@Override
				public void run() {
					// Posted through h so the view is set on the activity's thread; the stored
					// value comes from the checkbox listener below.
					sync_cb_bt.setCheckedOnly(preference.getBoolean("sync_bt", false));
				}
			});
		}
	};
	callback cb = new callback() {
		
		@Override
		public IBinder asBinder() {
			return null;
		}
		
		@Override
		public void onUpdateState(int p_state) throws RemoteException {}
		
		@Override
		public void onReceiveData(int[] p_data, int type) throws RemoteException {}
		
		@Override
		public void onDBChanged(int p_type) throws RemoteException {}
		
		// Both result methods copy their flag into a final for the runnable and choose the success
		// or failed string from it.
		@Override
		public void syncTimeResult(final boolean s) throws RemoteException {
			h.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(SyncActivity.this, s?R.string.sync_time_success:R.string.sync_time_failed, 1*1000).show();
				}
			});
		}

		@Override
		public void syncHistoryResult(final boolean success) throws RemoteException {
			h.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(SyncActivity.this, success?R.string.sync_history_success:R.string.sync_history_failed, 1*1000).show();
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);
		preference = PreferenceUtils.getDefaultSharedPreferences(this);
		init();
	}

	void init(){
		sync_cb_bt = (HCheckBox2)findViewById(R.id.sync_cb_bt);
		sync_cb_bt.setOnCheckedChangedListener(new HCheckBox2.onCheckedChangedListener() {
			
			@Override
			public void onCheckedChanged(boolean checked) {
				SharedPreferences.Editor editor = preference.edit();
				editor.putBoolean("sync_bt", checked);
				// commit writes synchronously, so the value is saved before any service call and
				// is what a later connection restores.
				editor.commit();
				// Before the service binds, or after it disconnects, only the choice is kept.
				if(iservice == null)
					return;
				if(checked){
					try {
						iservice.connect();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				else{
					try {
						iservice.close();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		sync_bt_data = (Button)findViewById(R.id.sync_bt_history);
		sync_bt_data.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if(iservice != null)
						iservice.enableHistoryNotify(true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		sync_bt_time = (Button)findViewById(R.id.sync_bt_time);
		sync_bt_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if(iservice != null)
						iservice.syncTime(null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		Intent serviceIntent = new Intent(this, SyncService.class);
		// The application context binds here and also unbinds in onDestroy; BIND_AUTO_CREATE
		// starts the service if it is not running.
		getApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The callback is removed before unbinding, where the service is connected; the binding is
		// released either way.
		try {
			if(iservice != null)
				iservice.removeCallback(cb);
			// Runs even when iservice is null, so a binding that never connected is still
			// released.
			getApplicationContext().unbindService(connection);
		} catch (Exception e) {
			ALog.alogE(TAG, "close service exception");
		}
		super.onDestroy();
	}
}
