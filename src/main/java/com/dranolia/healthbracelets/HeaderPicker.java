/*
 * Lets the user set a square avatar from the camera or the gallery and saves it as a JPEG. The
 * camera path writes the photo to a temp file on external storage, then passes that file to
 * IntentUtils.cutImage with request code 2. The gallery path asks the picker itself to crop 1:1 to
 * 300 by 300. Both crops come back through the album branch of onActivityResult, which writes the
 * returned bitmap to the "header" file.
 */
package com.dranolia.healthbracelets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.dranolia.acode.ALog;
import com.dranolia.acode.aos.IntentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeaderPicker extends Activity implements View.OnClickListener{
	final String TAG = "HeaderPicker";
	
	final int RQ_CODE_HEADER_CAMERA = 1;
	final int RQ_CODE_HEADER_ALBUM = 2;
	
	Button picker_bt_camera;
	Button picker_bt_album;
	
	File headerFile;
	File temp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_header_picker);
		// The saved avatar lives in the app's private files dir; the camera's temp copy uses a
		// fixed path on the SD card.
		headerFile = new File(getFilesDir() + "/header");
		temp = new File("/mnt/sdcard/HealthBracelets//header.tmp");
		init();
	}
	
	void init(){
		picker_bt_camera = (Button) findViewById(R.id.picker_bt_camera);
		picker_bt_camera.setOnClickListener(this);
		picker_bt_album = (Button) findViewById(R.id.picker_bt_album);
		picker_bt_album.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.picker_bt_camera:
			getHeaderImage(RQ_CODE_HEADER_CAMERA);
			break;
		case R.id.picker_bt_album:
			getHeaderImage(RQ_CODE_HEADER_ALBUM);
			break;
		}
	}
	/**
	 * 获取头像文件
	 * */
	void getHeaderImage(int type){
		if(type == RQ_CODE_HEADER_CAMERA){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(temp));
			startActivityForResult(intent, RQ_CODE_HEADER_CAMERA);
		}
		else{
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			
			startActivityForResult(intent, RQ_CODE_HEADER_ALBUM);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ALog.alog(TAG, "onActivityResult");
		// Any request code other than 1 falls into the else branch.
		if(requestCode == RQ_CODE_HEADER_CAMERA){
			ALog.alog(TAG, "onActivityResult RQ_CODE_HEADER_CAMERA");
			if(resultCode == RESULT_OK){
				// RQ_CODE_HEADER_CAMERA+1 equals RQ_CODE_HEADER_ALBUM (2), so the cropped camera
				// photo is handled below like a gallery pick. A cancelled capture does nothing.
				IntentUtils.cutImage(this, temp, 1, 1, 300, 300, RQ_CODE_HEADER_CAMERA+1);
			}
		}
		else{
			ALog.alog(TAG, "onActivityResult RQ_CODE_HEADER_ALBUM");
			// A result without the cropped picture, such as a bare content URI, is not saved.
			if(resultCode == RESULT_OK && data != null && data.getParcelableExtra("data") != null){
				Bitmap bm = data.getParcelableExtra("data");
				try {
					ALog.alog(TAG, "onActivityResult");
					// Overwrites any earlier avatar, stored at JPEG quality 50.
					FileOutputStream out = new FileOutputStream(headerFile);
					bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			
		}
	}
	
	
}
