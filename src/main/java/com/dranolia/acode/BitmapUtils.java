/*
 * Turns views into PNG files and decodes bitmaps from streams or file paths, logging failures
 * through ALog rather than throwing them. Each method is independent; none keeps state between
 * calls.
 */
package com.dranolia.acode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading and view screenshots.
 */
public class BitmapUtils {

	/**
	 * Draws the view into a bitmap of its size and writes it to path as PNG, creating the folder.
	 * Returns false when the view has no size yet or the file cannot be written.
	 */
	public static boolean saveViewToImage(View view, String path, int quality) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return false;
		}
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// The view draws itself at its current laid-out size, so it has to have been laid out
		// before this call.
		view.draw(new Canvas(bm));
		File file = new File(path);
		// The parent folder is created first, because FileOutputStream does not create missing
		// folders.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				return bm.compress(Bitmap.CompressFormat.PNG, quality, fos);
			} finally {
				// The stream is closed whether compress returns or throws; a failed close becomes
				// an IOException and so a false result.
				fos.close();
			}
		} catch (IOException e) {
			ALog.alogE("BitmapUtils", "saveViewToImage " + e);
			return false;
		}
	}

	/**
	 * Decodes the stream and closes it.
	 */
	public static Bitmap decodeBitmapFromInputStream(InputStream is) {
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			// A failure to close is only logged, so a bitmap already decoded is still returned.
			try {
				is.close();
			} catch (IOException e) {
				ALog.alogE("BitmapUtils", "decodeBitmapFromInputStream " + e);
			}
		}
	}

	public static Bitmap getBitmapFromLocal(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
