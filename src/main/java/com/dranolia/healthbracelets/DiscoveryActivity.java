/*
 * Shows a health summary for the current user: a BMI gauge that swings to the value, best weight
 * and its range, a daily calorie budget and its range, body age, fat rate with a coloured
 * background, and a fat-burning heart-rate band. Each onResume rebuilds the BMIHelper and posts a
 * delayed message. The handler for that message calls rotateBMI, which reads the user from Global
 * and fills every view. Tapping a "what" view stores a help index in Global and switches the
 * hosting tab container to its "help" tab.
 */
package com.dranolia.healthbracelets;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.acode.StringUtils;
import com.dranolia.healthbracelets.utils.BMIHelper;
import com.dranolia.healthbracelets.utils.ChildrenActivity;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.utils.User;
import com.dranolia.healthbracelets.view.AgeLinearLayout;

public class DiscoveryActivity extends ChildrenActivity implements View.OnClickListener {
	String TAG = "DiscoveryActivity";
	
	//BMI
	BMIHelper bmi;
	
	TextView hi_age;
	AgeLinearLayout ll_age;
	TextView hi_fat_rate;
	
	TextView hi_bmi_value;
	TextView hi_bmi_what;
	
	TextView hi_weight_best;
	TextView hi_weight_range;
	
	TextView hi_budget_calorie;
	TextView hi_calorie_range;
	
	TextView hi_tv_heartrate;
	
	Global mGlobal;
	
	final int MSG_BMI_INITED = 3;
	/**
	 * Handles the message init posts 100 ms later, on the main thread, so rotateBMI runs after
	 * onResume has returned. A gauge that has not been measured yet reports width and height 0,
	 * which would turn it about its corner.
	 */
	Handler h = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_BMI_INITED:
				rotateBMI();
				break;
			}
		}
	};
	
	Resources res = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discovery);
	}
	@Override
	protected void onResume() {
		super.onResume();
		ALog.alog(TAG, "ALog > onResume()");
		init();
	}
	
	void init(){
		mGlobal = Global.getGlobal(this);
		bmi = new BMIHelper();
		res = getResources();
		h.sendEmptyMessageDelayed(MSG_BMI_INITED, 100);
	}
	
	/**
	 * Holds the BMI drawn by the last rotateBMI call. If a resume gives the same value, the gauge
	 * is not animated again, because setFillAfter has left it at its last angle. It starts at 0,
	 * so the first call animates for any nonzero BMI.
	 */
	float lastbmi = 0;
	void rotateBMI(){
		User user = mGlobal.getCurrentUser();
		
		hi_bmi_value = (TextView) findViewById(R.id.hi_bmi_value);
		hi_bmi_what = (TextView) findViewById(R.id.hi_bmi_what);
		hi_bmi_what.setOnClickListener(this);
		// Height is divided by 100 before use, so a stored 175 becomes 1.75; the later weight
		// calls use the same conversion.
		float bmi_idx = bmi.getBMI(user.getWeight(), user.getHeight()/100f);
		hi_bmi_value.setText(StringUtils.getStringOfFloat(bmi_idx, "#.##"));
		// The gauge turns 7.2 degrees per BMI unit away from 27.5, which sits at 0 degrees. For
		// BMI 22.5 the target is (22.5 - 27.5) * 7.2 = -36 degrees.
		float targetDegree = (bmi_idx - 27.5f)*7.2f;
		// The overshoot goes 15 degrees past the target in the direction of travel, so -36 becomes
		// -51; a target of exactly 0 overshoots to -15.
		float overDegree = targetDegree + (targetDegree > 0 ? 15 : -15);
		
		
		final ImageView iv = (ImageView) findViewById(R.id.bmi);
		if(lastbmi != bmi_idx){
			// The swing has two stages: 1500 ms from 0 to the overshoot, then the listener starts
			// an 800 ms swing back to the target. Both stages pivot on the image centre in pixels
			// and hold their end angle.
			RotateAnimation animation =new RotateAnimation(0, overDegree, iv.getWidth()/2, iv.getHeight()/2);
			animation.setAnimationListener(new Animation.AnimationListener(){
	
				@Override
				public void onAnimationStart(Animation anim) {
					
				}
	
				@Override
				public void onAnimationRepeat(Animation anim) {
					
				}
	
				@Override
				public void onAnimationEnd(Animation anim) {
					RotateAnimation animation =new RotateAnimation(overDegree, targetDegree, iv.getWidth()/2, iv.getHeight()/2);
					animation.setFillAfter(true);
					animation.setDuration(800);
					iv.startAnimation(animation);
				}
				
			});
			animation.setFillAfter(true);
			animation.setDuration(1500);
			iv.startAnimation(animation);
		}	
		lastbmi = bmi_idx;
		//best weight
		hi_weight_best = (TextView) findViewById(R.id.hi_weight_best);
		float bestWeight = bmi.getBestWeight(user.getHeight()/100f);
		hi_weight_best.setText(StringUtils.getStringOfFloat(bestWeight, "#.#"));
		
		//range
		hi_weight_range = (TextView) findViewById(R.id.hi_weight_range);
		float []range = bmi.getBestWeightRange(true, user.getHeight()/100f);
		hi_weight_range.setText(res.getString(R.string.weight_range_value, 
				StringUtils.getStringOfFloat(range[0], "#.#"), StringUtils.getStringOfFloat(range[1], "#.#")));
		
		hi_budget_calorie = (TextView) findViewById(R.id.hi_budget_calorie);
		hi_budget_calorie.setText(StringUtils.getStringOfFloat(
				bmi.getBugetCalorie(user.getSex() == 0, user.getAge(), user.getWeight())
				, "#.#"));
		
		hi_calorie_range = (TextView) findViewById(R.id.hi_calorie_range);
		// The calorie range runs from the budget at the light sport rate to the budget at the
		// middle rate; the sex flag is true only when getSex() is 0.
		float minCa = bmi.getBugetCalorieWithSport(user.getSex() == 0, user.getAge(), user.getWeight(), BMIHelper.SPORT_RATE_LLIGHT);
		float maxCa = bmi.getBugetCalorieWithSport(user.getSex() == 0, user.getAge(), user.getWeight(), BMIHelper.SPORT_RATE_MIDDLE);
		hi_calorie_range.setText(res.getString(R.string.calorie_range_value, 
				StringUtils.getStringOfFloat(minCa, "#.#"), StringUtils.getStringOfFloat(maxCa, "#.#")));
		findViewById(R.id.hi_weight_what).setOnClickListener(this);
		
		ll_age = (AgeLinearLayout) findViewById(R.id.ll_age);
		ll_age.setAge(user.getAge());
		
		hi_age = (TextView) findViewById(R.id.hi_age);
		hi_age.setText(String.valueOf(user.getAge()));
		findViewById(R.id.hi_age_what).setOnClickListener(this);
		
		hi_fat_rate = (TextView) findViewById(R.id.hi_fat_rate);
		float fatrate = bmi.getFatRate(bmi_idx, user.getAge(), user.getSex() == 0);
		hi_fat_rate.setText(StringUtils.getStringOfFloat(fatrate, "#.#") + "%");
		
		int bgid = R.drawable.fat_normal;
		// The fat rate is truncated before the check, so 18.9 is tested as 18. Any result other
		// than thin or fat keeps the normal background.
		int fr = bmi.checkFate((int)fatrate, user.getAge(), user.getSex() == 0);
		if(fr == BMIHelper.FATRATE_THIN) //low
			bgid = R.drawable.fat_low;
		else if(fr == BMIHelper.FATRATE_FAT) //high
			bgid = R.drawable.fat_high;
		hi_fat_rate.setBackgroundResource(bgid);
		findViewById(R.id.hi_fat_what).setOnClickListener(this);
		
		hi_tv_heartrate = (TextView) findViewById(R.id.hi_tv_heartrate);
		// The heart-rate band uses 60 and 70 as the second argument and is shown rounded to whole
		// numbers.
		float minht = bmi.getBurnFatHeartRate(user.getAge(), 60);
		float maxht = bmi.getBurnFatHeartRate(user.getAge(), 70);
		hi_tv_heartrate.setText(res.getString(R.string.heart_rate_value,
				StringUtils.getStringOfFloat(minht, "#"),
				StringUtils.getStringOfFloat(maxht, "#")));
		findViewById(R.id.hi_heart_what).setOnClickListener(this);
	}
	/**
	 * Indices 0 to 4 choose the group HealthyPlugsHelp expands on its next resume, in its
	 * adapter's order: BMI, calorie, body age, fat rate, heart rate. Every click then switches to
	 * "help" through the inherited host.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.hi_bmi_what:
			mGlobal.setHelpIdx(0);
			break;
		case R.id.hi_weight_what:
			mGlobal.setHelpIdx(1);
			break;
		case R.id.hi_age_what:
			mGlobal.setHelpIdx(2);
			break;
		case R.id.hi_fat_what:
			mGlobal.setHelpIdx(3);
			break;
		case R.id.hi_heart_what:
			mGlobal.setHelpIdx(4);
			break;
		}
		host.setCurrentTabByTag("help");
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
}
