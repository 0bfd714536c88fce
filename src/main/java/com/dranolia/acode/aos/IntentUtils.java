/*
 * Builds and starts intents that hand work to other apps. OpenUrl may be called from any Context,
 * while cutImage needs an Activity because the cropped picture comes back through onActivityResult
 * under the given requestCode.
 */
package com.dranolia.acode.aos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Intents to other apps: a browser for a URL, and the system crop for a picture.
 */
public class IntentUtils {

	/**
	 * Opens the URL with ACTION_VIEW. Surrounding white space, such as the "\r" of a line read
	 * from a file, is dropped.
	 */
	public static void OpenUrl(Context cxt, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
		// Starting an activity from a Context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cxt.startActivity(intent);
	}

	/**
	 * Asks the crop activity for an aspectX:aspectY crop of the picture file, scaled to outputX by
	 * outputY and returned as a Bitmap in the result's "data" extra.
	 */
	public static void cutImage(Activity activity, File picture, int aspectX, int aspectY, int outputX,
			int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(picture), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		// With return-data set, the cropped image comes back inline in the result intent rather
		// than being written to a file.
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}
}
