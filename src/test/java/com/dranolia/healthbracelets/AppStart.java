/*
 * Not a check: run through the test runner, this starts the real app from its launcher entry and
 * follows each activity that finishes while another is pending, until one stays. It then lets
 * BraceletStandIn advertise, runs the main looper, and renders the shown window to a PNG. Unless
 * the system property app.fresh is true, the database and shared file from earlier runs are kept,
 * so the app starts with whatever user was stored before.
 */
package com.dranolia.healthbracelets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dranolia.healthbracelets.stubs.BraceletStandIn;
import com.dranolia.healthbracelets.utils.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from the manifest's launcher intent, follows the activities it opens until one
 * stays, prints which one shows and writes its screenshot to target/start.png. The bracelet
 * stand-in is in reach, so the app connects to it when its sync switch is on. Run by the README's
 * start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

	@Override
	public void freshApp() {
		// Boolean.getBoolean reads a JVM system property, so it is true only when -Dapp.fresh=true
		// is passed.
		if (Boolean.getBoolean("app.fresh")) {
			super.freshApp();
		} else {
			// Even without a reset, SyncService still has to be created and bound, because
			// Robolectric binds no service by itself.
			syncService = hostSyncService();
		}
	}

	@Test
	public void start() throws Exception {
		// The bracelet object is created before launch, but it only advertises after the app has
		// settled on an activity.
		BraceletStandIn bracelet = new BraceletStandIn(Global.DEVICE_LABEL);
		Activity shown = launch(launcherIntent());
		// An activity that finishes during launch, such as MainActivity sending a new user to
		// sign-up, is replaced by the activity it started, for as long as one is pending.
		while (shown.isFinishing() && shadowOf(app()).peekNextStartedActivity() != null) {
			shown = followStartedActivity();
		}
		bracelet.advertise();
		// Idling the main looper lets the app handle the advertisement before the screenshot is
		// taken and the connection is read.
		ShadowLooper.idleMainLooper();
		View decor = shown.getWindow().getDecorView();
		// NATIVE graphics mode makes drawing into the bitmap produce real pixels.
		Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bm));
		// The output path is relative to the working directory, and a target folder has to exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing: " + shown.getClass().getName() + " (screenshot target/start.png); bracelet "
				+ (bracelet.isConnected() ? "connected" : "not connected"));
	}
}
