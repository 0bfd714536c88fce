/*
 * Binds a title label, a display text and an edit field found inside a container view by id, and
 * swaps between showing the display text and the editor. The constructors fill it from a number
 * with a unit suffix, a plain string, or a two-value sex choice. The text watcher keeps the
 * suffix, forces sex input to one of the two resource strings, and copies every edit into the
 * display text, from which getValue reads. A Watcher is told when editing starts and when the Done
 * action ends it.
 */
package com.dranolia.healthbracelets.view;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.healthbracelets.R;

public class TitleNEditorView implements View.OnClickListener ,TextView.OnEditorActionListener,View.OnFocusChangeListener{
	String TAG = "TitleNEditorView";
	TextView tv,tv2;
	EditText et;
	InputMethodManager imm;
	int mid;
	Activity activity;
	boolean active = false;
	/**
	 * Replaced in init by the strings from R.array.sexArray.
	 */
	String[] sexStr = {"男","女"};
	/**
	 * isSex turns on the two-value coercion and a non-null format turns on suffix handling; each
	 * constructor sets at most one of them.
	 */
	boolean isSex;
	String format;
	
	public TitleNEditorView(InputMethodManager im,Activity activity,int id,String title,int value,String format){
		this.format = format;
		// Zero is shown as empty, so 0 with format "cm" shows "cm" and 170 shows "170cm".
		String valueStr = value==0?"":String.valueOf(value);
		valueStr += format;
		init(id,im,activity,title,valueStr);
	}
	
	public TitleNEditorView(InputMethodManager im,Activity activity,int id,String title,String value){
		mid = id;
		init(id, im, activity, title, value);
	}
	
	public TitleNEditorView(InputMethodManager im,Activity activity,int id,String title,String value,boolean issex){
		isSex = issex;
		init(id, im, activity, title, String.valueOf(value));		
	}
	
	void init(int id, InputMethodManager im,Activity activity,String title,String value){
		sexStr = activity.getResources().getStringArray(R.array.sexArray);
		// The container must hold views with the three ids below.
		View parent = activity.findViewById(id);
		tv = (TextView)parent.findViewById(R.id.title_edit_tv);
		tv2 = (TextView)parent.findViewById(R.id.title_edit_tv2);
		et = (EditText)parent.findViewById(R.id.title_edit_et);
		tv.setText(title);
		et.setText(value);
		tv2.setText(value);
		tv2.setOnClickListener(this);
		et.setOnEditorActionListener(this);
		et.setOnClickListener(this);
		et.setOnFocusChangeListener(this);
		// watcher is a field initializer, so it already exists when init runs from a constructor.
		et.addTextChangedListener(watcher);
		imm = im;
		this.activity = activity;
	}
	
	public void setFocused(boolean focus){
		et.setFocusableInTouchMode(focus);
	}
	
	TextWatcher watcher = new TextWatcher() {
		String textBefore;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			ALog.alog(TAG, "onTextChanged"+et.getText());
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			ALog.alog(TAG, "beforeTextChanged"+et.getText());
			// Snapshot used to restore the text when the suffix is removed.
			textBefore = s.toString();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			ALog.alog(TAG, "afterTextChanged"+et.getText());
			// keep the cursor in front of the unit suffix
			if(format!=null && s.toString().endsWith(format)){
				int pos = s.length() - format.length();
				et.setSelection(pos<0?0:pos);
			}
			// the suffix may not be removed; restore the previous text
			if(format!=null){
				String str = et.getText().toString();
				if(!str.endsWith(format)){
					// Setting the old text runs this watcher again; that text ends with the
					// suffix, so it is not reverted a second time.
					et.setText(textBefore);
				}
			}
			if(isSex){
				et.setSelection(s.length());
				try{
					int v = Integer.valueOf(s.toString());
					// Numbers are chosen by parity: 0 gives the first string and 1 or 3 give the
					// second.
					v = v%2;
					et.setText(sexStr[v]);
				}catch(Exception e){
					// Text that is not a number keeps the first sex string it contains, or is
					// cleared; empty text is left alone.
					boolean found = false;
					if(et.getText().length()==0)
						return;
					for(String ss:sexStr){
						if(s.toString().contains(ss)){
							if(!et.getText().toString().equals(ss))
								et.setText(ss);
							found = true;
							break;
						}
					}
					if(!found)
						et.setText("");
				}
			}
			// The display text mirrors the editor, so getValue sees the latest edit.
			tv2.setText(et.getText());
		}
	};
	
	public void onClick(View v) {
		ALog.alog(TAG, "onClick");
		// Tapping the display text switches to the editor and opens the keyboard with the cursor
		// placed.
		if(v.getId()==R.id.title_edit_tv2){
			active();
			et.requestFocus();
			imm.showSoftInput(et, 0);
			if(mWatcher!=null)
				mWatcher.onInputStart();
			updateSelection();
		}else if(v.getId()==R.id.title_edit_et){
			updateSelection();
		}
	}
	
	
	
	public void forceActiveAndShowInput(){
		active();
		et.requestFocus();
		imm.showSoftInput(et, 0); 
		if(mWatcher!=null)
			mWatcher.onInputStart();
		updateSelection();
	}
	
	void updateSelection(){
		if(format!=null){
			// Puts the cursor just before the unit suffix.
			et.setSelection(et.getText().length()-format.length());
		}else{
			et.setSelection(et.getText().length());
		}
	}
	
	public boolean isActive(){
		return active;
	}
	
	public void active(){
		tv2.setVisibility(View.GONE);
		et.setVisibility(View.VISIBLE);
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		active = true;		
	}
	
	public void disactive(){
		tv2.setVisibility(View.VISIBLE);
		et.setVisibility(View.GONE);
		et.setFocusableInTouchMode(false);
		active = false;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int action, KeyEvent event) {
		ALog.alog(TAG, "onEditorAction action = "+action);
		if(action==EditorInfo.IME_ACTION_DONE){
			// Done hides the editor but leaves the active flag and focusability unchanged;
			// returning false lets the platform's default handling for the action still run.
			tv2.setVisibility(View.VISIBLE);
			et.setVisibility(View.GONE);
			if(mWatcher!=null)
				mWatcher.onInputEnd();
		}
		return false;
	}
	
	public static interface Watcher{
		void onInputStart();
		void onInputEnd();
	}
	
	Watcher mWatcher = null;
	public void setWatcher(Watcher w){
		mWatcher = w;
	}

	@Override
	public void onFocusChange(View v, boolean f) {
		if(f)
			updateSelection();
	}
	
	public String getValue(){
		if(format!=null){
			// replace removes every occurrence of the format, not only the trailing suffix.
			return tv2.getText().toString().replace(format, "");
		}
		return tv2.getText().toString();
	}
	
	
}
