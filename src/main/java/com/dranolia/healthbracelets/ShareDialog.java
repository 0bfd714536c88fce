/*
 * Offers a dialog anchored to the top of the screen with seven share targets, pairing each target
 * view with an installed app that handles ACTION_SEND. init() picks the target package list from
 * resources by locale language. queryActivity matches installed handlers to that list by index,
 * setting each matching view visible and tagging it with its ResolveInfo. A click reads that tag
 * and sends content straight to the tagged package, with an image from shared storage when that
 * file exists, then closes the dialog. setContent should come before a click, or the text extra
 * carries null.
 */
package com.dranolia.healthbracelets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dranolia.acode.ALog;

import java.io.File;
import java.util.List;

public class ShareDialog extends Dialog implements OnClickListener {
	
	String TAG = "ShareDialog";
	String content;
	TextView shared_tv_title, shared_dialog_qq, shared_dialog_weixin, shared_dialog_kaixin, 
	shared_dialog_pengyou,shared_dialog_sina,shared_dialog_facebook,shared_dialog_twitter;
	/**
	 * Index i of views pairs with sharePkg[i], and queryActivity relies on that order.
	 */
	TextView[] views = new TextView[7];
	/**
	 * Starting list only; init() replaces it with a resource array chosen by locale language.
	 */
	String[] sharePkg = new String[]{"com.tencent.mobileqq","com.tencent.mm","com.kaixin001.activity","com.tencent.pengyou"};
	Context cxt;
	
	public ShareDialog(Context context) {
		super(context,R.style.Theme_dialog);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Gravity.TOP places the dialog at the top of the window instead of the default center.
		params.gravity = Gravity.TOP;
		window.setAttributes(params);
		// Kept so onClick can start the share activity from the dialog's owner context.
		cxt = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_shared);
		init();
	}
	
	void init(){
		shared_tv_title = (TextView)findViewById(R.id.shared_tv_title);
		shared_dialog_qq = (TextView)findViewById(R.id.shared_dialog_qq);//分享到QQ
		views[0] = shared_dialog_qq;
		views[0].setOnClickListener(this);
		shared_dialog_weixin = (TextView)findViewById(R.id.shared_dialog_weixin);//分享到微信
		views[1] = shared_dialog_weixin;
		views[1].setOnClickListener(this);
		shared_dialog_kaixin = (TextView)findViewById(R.id.shared_dialog_kaixin);//分享到开心网
		views[2] = shared_dialog_kaixin;
		views[2].setOnClickListener(this);
		shared_dialog_pengyou = (TextView)findViewById(R.id.shared_dialog_pengyiu);//分享到朋友网
		views[3] = shared_dialog_pengyou;
		views[3].setOnClickListener(this);
		shared_dialog_sina = (TextView)findViewById(R.id.shared_dialog_sina);//分享到新浪
		views[4] = shared_dialog_sina;
		views[4].setOnClickListener(this);
		shared_dialog_facebook = (TextView)findViewById(R.id.shared_dialog_facebook);//分享到Facebook
		views[5] = shared_dialog_facebook;
		views[5].setOnClickListener(this);
		shared_dialog_twitter = (TextView)findViewById(R.id.shared_dialog_twitter);//分享到twitter
		views[6] = shared_dialog_twitter;
		views[6].setOnClickListener(this);
		Resources res = getContext().getResources();
		ALog.alog(TAG, "ALog 0825 > contry = "+res.getConfiguration().locale.getLanguage());
		// Only the language code is compared, so every zh locale gets the first array and all
		// other languages get the second.
		if("zh".equals(res.getConfiguration().locale.getLanguage())){
			sharePkg = res.getStringArray(R.array.shared_components_forchina);
		}else{
			sharePkg = res.getStringArray(R.array.shared_components_forinternational);
		}
		queryActivity(getContext().getPackageManager());
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * Text sent with every later share click.
	 */
	public void setContent(String content) {
		this.content = content;
	}
	void queryActivity(PackageManager pm){
		// An empty image path gives a text/plain intent, so the query lists apps that accept
		// shared text.
		Intent intent = getShareIntent("", "");
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		
		for (ResolveInfo ri : list) {
			for(int i=0;i<views.length;i++){
				// When a package has several matching activities, the view stays visible and keeps
				// the last ResolveInfo as its tag.
				if(sharePkg[i].equals(ri.activityInfo.packageName)){
					views[i].setVisibility(View.VISIBLE);
					views[i].setTag(ri);
				}
			}
		}
	}
	public Intent getShareIntent(String shareContent,String imgPath){
		Intent intent = new Intent(Intent.ACTION_SEND);
		if(imgPath == null || imgPath.equals("")){
			intent.setType("text/plain");
		}else{
			File f = new File(imgPath);
			if(f != null && f.exists() && f.isFile()){
				intent.setType("image/*");
				Uri u = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		// NEW_TASK lets the intent be started from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public void onClick(View v) {
		// The tag was set by queryActivity, so only views matched to an installed package carry
		// one.
		ResolveInfo ri = (ResolveInfo) v.getTag();
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Restricting the intent to the tagged package sends the share to that app rather than to
		// any handler.
		intent.setPackage(ri.activityInfo.packageName);
		String imgPath = "/mnt/sdcard/HealthBracelets/shared.png";
		if(imgPath == null || imgPath.equals("")){
			intent.setType("text/plain");
		}else{
			File f = new File(imgPath);
			// The image is attached only when the file exists; otherwise the intent has no type
			// and carries text alone.
			if(f != null && f.exists() && f.isFile()){
				intent.setType("image/*");
				Uri u = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the attached stream.
		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		cxt.startActivity(intent);
		// The dialog closes right after launching, whichever app opens.
		dismiss();
	}
}
