/*
 * Runs the main settings screen: a picture carousel fed from the imgs asset folder, and two text
 * entries that switch the hosting tab. init() finds the views, schedules the first auto-switch and
 * builds the images. addImageView() sorts the asset names and inflates one clickable ImageView per
 * file, taking its URL from Global.urls by the same index. loadImages() then decodes each bitmap
 * and posts MSG_LOAD_IMG_FINISH. Handler h drives all timing on the main thread: auto-switch
 * re-posts itself, load-finish fills psv and sizes the indicator, and MSG_MOVESBS steps the slide.
 */
package com.dranolia.healthbracelets;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.acode.BitmapUtils;
import com.dranolia.acode.StringUtils;
import com.dranolia.acode.aos.IntentUtils;
import com.dranolia.healthbracelets.utils.ChildrenActivity;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.view.Indicator;
import com.dranolia.healthbracelets.view.PictureSwitchView;

import java.io.IOException;
import java.io.InputStream;

public class SettingsActivityMain extends ChildrenActivity implements OnClickListener{
	String TAG = "SettingsActivity";
	/**
	 * Delay between automatic slides in milliseconds, used both for psv and for each re-post of
	 * the auto-switch message.
	 */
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
				// Re-posting from inside the handler keeps the carousel moving every 3000 ms until
				// onDestroy removes the message.
				sendEmptyMessageDelayed(MSG_AUTO_SWITCHSCREEN,SWITCH_TIME);
				break;
			case MSG_LOAD_IMG_FINISH:
				for (ImageView i : ivs) {
					psv.addView(i);
				}
				// Counting psv's children after the adds keeps the indicator's count equal to the
				// number of images.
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
	TextView settings_tv_personal,settings_tv_about;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_main);
		init();
	}
	
	@Override
	protected void onDestroy() {
		// Both looping messages are dropped so they no longer reach psv once the activity is gone.
		h.removeMessages(MSG_AUTO_SWITCHSCREEN);
		h.removeMessages(PictureSwitchView.MSG_MOVESBS);
		super.onDestroy();
	}
	
	void init(){
		psv = (PictureSwitchView)findViewById(R.id.settings_psv);
		// psv receives the same handler, message code and delay that drive the auto-switch loop
		// started below.
		psv.setHandlerNmessage(h, MSG_AUTO_SWITCHSCREEN, SWITCH_TIME);
		indicator = (Indicator)findViewById(R.id.settings_indicator);
		h.sendEmptyMessageDelayed(MSG_AUTO_SWITCHSCREEN,SWITCH_TIME);
		psv.setOnScrollListener(indicator);
		addImageView();
		
		settings_tv_personal = (TextView)findViewById(R.id.settings_tv_personal);
		settings_tv_personal.setOnClickListener(this);
		settings_tv_about = (TextView)findViewById(R.id.settings_tv_about);
		settings_tv_about.setOnClickListener(this);
	}
	
	void addImageView(){
		AssetManager am = getAssets();
		LayoutInflater flater = LayoutInflater.from(this);
		try {
			String[] files = am.list(path);
			if(files != null && files.length > 0){
				ivs = new ImageView[files.length];
				// Sorting fixes the slide order, so index i pairs files[i] with Global.urls[i].
				StringUtils.sortStringArray(files, true);
				for (int i = 0; i < files.length; i++) {
					ImageView iv = (ImageView)flater.inflate(R.layout.image_item, null);
					final String url = Global.urls[i];
					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							IntentUtils.OpenUrl(SettingsActivityMain.this, url);
						}
					});
					// The asset path rides in the tag so loadImages() can open each file without a
					// second list.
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
		// Views are added to psv only through this message, after every bitmap has been set.
		h.sendEmptyMessage(MSG_LOAD_IMG_FINISH);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		ALog.alog(TAG, "onClick");
		switch(v.getId()){
		case R.id.settings_tv_personal:
			// The tab only switches when host is set; otherwise the click does nothing.
			if(host != null){
				host.setCurrentTabByTag("personalInfo");
			}
			break;
		case R.id.settings_tv_about:
			if(host != null){
				host.setCurrentTabByTag("about");
			}
			break;
		}
	}
	
}
