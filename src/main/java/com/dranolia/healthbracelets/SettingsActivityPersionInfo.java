/*
 * Edits and saves the current user's profile, next to the same asset-fed picture carousel as the
 * main settings screen. onCreate binds SyncService through the application context and points
 * headerFile at a "header" file in app storage. init() then loads the user, builds the carousel,
 * and wraps each profile field in a TitleNEditorView watched by this activity. Editing flows
 * through the Watcher callbacks: onInputStart activates every field, while onInputEnd deactivates
 * them, copies their values into user and hides the keyboard. Saving writes user to the database,
 * asks the bound service to update, and on a first login moves on to MainActivity.
 */
package com.dranolia.healthbracelets;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dranolia.acode.ALog;
import com.dranolia.acode.BitmapUtils;
import com.dranolia.acode.StringUtils;
import com.dranolia.acode.aos.IntentUtils;
import com.dranolia.healthbracelets.utils.ChildrenActivity;
import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.utils.ISyncService;
import com.dranolia.healthbracelets.utils.User;
import com.dranolia.healthbracelets.view.HNumberPicker;
import com.dranolia.healthbracelets.view.Indicator;
import com.dranolia.healthbracelets.view.PictureSwitchView;
import com.dranolia.healthbracelets.view.TitleNEditorView;
import com.dranolia.healthbracelets.view.TitleNEditorView.Watcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SettingsActivityPersionInfo extends ChildrenActivity implements OnClickListener, Watcher{
	String TAG = "SettingsActivityPersionInfo";
	int SWITCH_TIME = 3000;
	
	PictureSwitchView psv;
	Indicator indicator;
	
	final int MSG_AUTO_SWITCHSCREEN = 1,MSG_LOAD_IMG_FINISH=2;
	Handler h = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTO_SWITCHSCREEN:
				psv.scrollToScreen(psv.getScreen()+1);
				// Each auto-switch schedules the next one, so slides advance every SWITCH_TIME ms
				// until onDestroy removes the message.
				sendEmptyMessageDelayed(MSG_AUTO_SWITCHSCREEN,SWITCH_TIME);
				break;
			case MSG_LOAD_IMG_FINISH:
				for (ImageView i : ivs) {
					psv.addView(i);
				}
				// The indicator count is taken after the adds, so it matches the number of asset
				// images.
				indicator.setCount(psv.getChildCount());
				break;
			case PictureSwitchView.MSG_MOVESBS:
				psv.moveStepByStep();
				break;
			}
		}
	};
	String path = "imgs";
	ImageView[] ivs;
	
	/**
	 * Set when the SyncService binding connects and cleared on disconnect, so it is null before
	 * that and callers must check it.
	 */
	ISyncService iservice;
	
	TitleNEditorView name,age,height,target,weight,steplength,desc;
	ImageView personal_iv_header;
	Button personal_done;
	User user;
	HNumberPicker picker;
	Global global;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_personal);
		global = Global.getGlobal(this);
		Intent serviceIntent = new Intent(this,SyncService.class);
		// The binding is made through the application context, so unbindService in onDestroy has
		// to use that same context.
		getApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		// Set before init() so onResume can load the avatar from this file whenever it exists,
		// including a picture written while the screen was away.
		headerFile = new File(this.getFilesDir()+"/header");
		init();
	}
	
	/**
	 * Set by initUser when there is no current user; it opens the name field on resume and sends a
	 * successful save on to MainActivity.
	 */
	boolean isFirstLogin = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		ALog.alog(TAG, "onResume()");
		if(isFirstLogin){
			// On a first login the name editor opens for typing at once, since saveProfile refuses
			// an empty name.
			name.forceActiveAndShowInput();
		}
		if(headerFile.exists()){
			ALog.alog(TAG, "onResume() headerFile.exists()");
			personal_iv_header.setImageBitmap(BitmapUtils.getBitmapFromLocal(headerFile.getAbsolutePath()));
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ALog.alog(TAG, "onStop()");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ALog.alog(TAG, "onPause()");
		// Pausing closes every editor; desc is left out here as in onInputStart and onInputEnd.
		name.disactive();
		age.disactive();
		height.disactive();
		target.disactive();
		weight.disactive();
		steplength.disactive();
	}
	
	@Override
	protected void onDestroy() {
		// The auto switch and slide messages would go on reaching psv after the activity is gone.
		h.removeMessages(MSG_AUTO_SWITCHSCREEN);
		h.removeMessages(PictureSwitchView.MSG_MOVESBS);
		try{
			// unbindService throws IllegalArgumentException if the connection is not registered,
			// so any failure is caught and only printed.
			getApplicationContext().unbindService(connection);
		}catch(Exception e){
			 e.printStackTrace();
		}
		super.onDestroy();
	}
	
	Resources res;
	String[] sexArr;
	Spinner sp_sex;
	
	void init(){
		res = getResources();
		sexArr = res.getStringArray(R.array.sexArray);
		// initUser must run before the fields below, because each of them reads its starting value
		// from user.
		initUser();
		psv = (PictureSwitchView)findViewById(R.id.settings_psv);
		psv.setHandlerNmessage(h, MSG_AUTO_SWITCHSCREEN, SWITCH_TIME);
		indicator = (Indicator)findViewById(R.id.settings_indicator);
		h.sendEmptyMessageDelayed(MSG_AUTO_SWITCHSCREEN,SWITCH_TIME);
		psv.setOnScrollListener(indicator);
		addImageView();
		
		sp_sex = (Spinner)findViewById(R.id.personal_sp_sex);
		// The spinner position is the stored sex value, and onInputEnd writes the selected
		// position back.
		sp_sex.setSelection(user.getSex());
		
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		name = new TitleNEditorView(im,this,R.id.personal_name, res.getString(R.string.personal_name),user.getName());
		name.setWatcher(this);
		age = new TitleNEditorView(im,this,R.id.personal_age, res.getString(R.string.personal_age),user.getAge(),user.getAgeStr(res));
		age.setWatcher(this);
		height = new TitleNEditorView(im,this,R.id.personal_height, res.getString(R.string.personal_height),user.getHeight(),user.getHeightStr());
		height.setWatcher(this);
		target = new TitleNEditorView(im,this,R.id.personal_target, res.getString(R.string.personal_target), user.getTarget(), getString(R.string.personal_step_format));
		target.setWatcher(this);
		weight =  new TitleNEditorView(im,this,R.id.personal_weight, res.getString(R.string.personal_weight), user.getWeight(), user.getWeightStr());
		weight.setWatcher(this);
		steplength = new TitleNEditorView(im,this,R.id.personal_steplength, res.getString(R.string.personal_steplength), user.getStepLength(),user.getStepLengthStr());
		steplength.setWatcher(this);
		
		personal_iv_header = (ImageView)findViewById(R.id.personal_iv_header);
		personal_iv_header.setOnClickListener(this);
		personal_done = (Button)findViewById(R.id.personal_done);
		personal_done.setOnClickListener(this);
		// Focus starts on the done button rather than on any editor field.
		personal_done.requestFocus();
	}
	
//	===================== picture switch ============
	
	void addImageView(){
		AssetManager am = getAssets();
		LayoutInflater flater = LayoutInflater.from(this);
		try {
			String[] files = am.list(path);
			if(files != null && files.length > 0){
				ivs = new ImageView[files.length];
				StringUtils.sortStringArray(files, true);
				for (int i = 0; i < files.length; i++) {
					ImageView iv = (ImageView)flater.inflate(R.layout.image_item, null);
					// The file at sorted position i opens Global.urls[i] when tapped.
					final String url = Global.urls[i];
					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							IntentUtils.OpenUrl(SettingsActivityPersionInfo.this, url);
						}
					});
					iv.setTag(path+"/"+files[i]);
					ivs[i] = iv;
				}
			}
			loadImages();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void loadImages(){
		AssetManager am = getAssets();
		for (ImageView i : ivs) {
			String f = (String)i.getTag();
			InputStream is;
			try {
				is = am.open(f);
				i.setImageBitmap(BitmapUtils.decodeBitmapFromInputStream(is));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		h.sendEmptyMessage(MSG_LOAD_IMG_FINISH);
	}
	
//	======================= user =============================
	
	
	void initUser(){
		user = global.getCurrentUser();
		if(user == null){
			// A fresh User stands in so the editors have values, and the first save creates the
			// record.
			isFirstLogin = true;
			user = new User();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.personal_done){
			// Values are committed from the editors first, so saveProfile stores what is on
			// screen.
			onInputEnd();
			saveProfile();
		}else if(v.getId() == R.id.personal_iv_header){
			Intent intent = new Intent(this,HeaderPicker.class);
			startActivity(intent);
		}
	}
	
	void saveProfile(){
		// An empty name blocks the save, so nothing is written and the screen stays open.
		if(TextUtils.isEmpty(user.getName())){
			Toast.makeText(this, R.string.toast_name_empty, 2000).show();
		}else{
			DatabaseHelper db = new DatabaseHelper(this);
			db.insertOrUpdateUser(user);
			Toast.makeText(this, R.string.toast_save_comp, 1000).show();
			if(iservice != null){
				try {
					// The service is told only after the database write; if the binding has not
					// connected yet, the notice is skipped.
					iservice.updateUser();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			if(isFirstLogin){
				// A first login ends here: MainActivity opens and this screen finishes, so Back
				// does not return to it.
				Intent intent = new Intent(this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	//commit the edited values to the user and hide the soft keyboard
	@Override
	public void onInputEnd() {
		name.disactive();
		age.disactive();
		height.disactive();
		target.disactive();
		weight.disactive();
		steplength.disactive();
		user.setName(name.getValue());
		// Numeric editors are parsed with Integer.valueOf, so "170" becomes 170, while non-numeric
		// text throws NumberFormatException.
		user.setAge(Integer.valueOf(age.getValue()));
		user.setHeight(Integer.valueOf(height.getValue()));
		user.setWeight(Integer.valueOf(weight.getValue()));
		user.setTarget(Integer.valueOf(target.getValue()));
		user.setStepLength(Integer.valueOf(steplength.getValue()));
		// The spinner position maps straight to the sex value that init() selected from
		// user.getSex().
		user.setSex(sp_sex.getSelectedItemPosition());
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active and a focused view supplies
		// a window token.
		if(im.isActive()){
			View v = getCurrentFocus();
			if(v!=null){
				im.hideSoftInputFromWindow(v.getWindowToken(),0);
			}
		}
		
	}
	
	@Override
	public void onInputStart() {
		// Opening one field for editing opens all six numeric and name editors together.
		name.active();
		age.active();
		height.active();
		target.active();
		weight.active();
		steplength.active();
	}
	
	File headerFile;
	
//	==================ISyncService==============
	
	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			iservice = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the binder so updateUser calls go through the ISyncService
			// interface.
			iservice = ISyncService.Stub.asInterface(service);
		}
	};
	

}
