/*
 * Base class for the Robolectric app tests. freshApp runs before each test and wipes the database
 * file, the shared file and the static state of Global and SyncService, then binds a new
 * SyncService. The helpers then play the system's part: launch resolves and drives an activity,
 * frame lays out and runs queued work, and tab and profile move through MainActivity's tabs, which
 * need the main field set by the test.
 */
package com.dranolia.healthbracelets;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.utils.User;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared start of the app tests: an empty database (its file outlives a run) and none of the
 * process-wide state of an earlier test.
 */
public abstract class AppTestSupport {

	@Before
	public void freshApp() {
		// The files are deleted by path, so a database left by an earlier run or test cannot
		// supply a user.
		new File(DatabaseHelper.DATABASE_NAME).delete();
		new File(Global.SHARED_FILE).delete();
		// Static state survives between tests in the same JVM, so the cached Global and the
		// SyncService state, GATT handle and proxy are cleared before a new service exists.
		Global.mGlobal = null;
		SyncService.mState = 0;
		SyncService.mGatt = null;
		SyncService.proxyService = null;
		// This has to come after the reset, so that the new service starts from cleared static
		// fields.
		syncService = hostSyncService();
	}

	/** The SyncService that the app's bindService calls reach. */
	SyncService syncService;

	/**
	 * Robolectric binds no service by itself: as the system does for BIND_AUTO_CREATE, the host
	 * creates SyncService and hands its binder to every bindService of the app.
	 */
	static SyncService hostSyncService() {
		// create runs the service's onCreate; the binder from onBind is then registered, so every
		// bindService for the SyncService component receives it.
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), SyncService.class), service.onBind(null));
		return service;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static User storeUser(String name) {
		User user = new User();
		user.setName(name);
		user.setHeight(170);
		user.setWeight(70);
		user.setStepLength(70);
		new DatabaseHelper(app()).insertOrUpdateUser(user);
		// The user is both written to the database and pushed into Global, so pages that read
		// either source see the same figures.
		Global.getGlobal(app()).updateUser(user);
		return user;
	}

	/** Starts the activity that the intent resolves to, as the system would, and shows it. */
	@SuppressWarnings("unchecked")
	static Activity launch(Intent intent) throws ClassNotFoundException {
		ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
		// Loads the class named in the resolved ActivityInfo, so the activity is the one the
		// manifest declares, not one chosen by the test.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
		// As on a device, an activity that finishes in onCreate is never shown.
		if (!c.get().isFinishing()) {
			// Without postCreate, resume and visible, the activity would have no attached window,
			// and its views would have no size for frame or for screenshots.
			c.start().postCreate(null).resume().visible();
		}
		// Running queued messages lets the activity's posted work, such as starting the next
		// activity, finish before the caller inspects it.
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	/**
	 * Lays the window out before the queued messages run, as a device does (its traversal holds
	 * them back behind a sync barrier, which Robolectric's looper does not), then runs them.
	 */
	static void frame(Activity shown) {
		View decor = shown.getWindow().getDecorView();
		// EXACTLY with the decor's current size keeps its bounds and makes children whose tab just
		// changed measure themselves at those bounds.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		ShadowLooper.idleMainLooper();
	}

	/** The app's MainActivity, where a test opened it. */
	MainActivity main;

	/** Shows main tab index and returns its activity. */
	Activity tab(int index) {
		main.getTabHost().setCurrentTab(index);
		frame(main);
		// The tab is laid out before its activity is returned, so views inside it already have
		// sizes and line counts.
		return main.getCurrentActivity();
	}

	/** Opens the profile page of the Settings tab. */
	SettingsActivityPersionInfo profile() {
		// Index 4 is the Settings tab; the profile page is then chosen inside it by the tag
		// Global.Settings.PERSONALINFO.
		SettingsActivity settings = (SettingsActivity) tab(4);
		settings.getTabHost().setCurrentTabByTag(Global.Settings.PERSONALINFO);
		frame(main);
		return (SettingsActivityPersionInfo) settings.getCurrentActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent launcherIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** Opens the activity that the last one started, and returns it. */
	static Activity followStartedActivity() throws ClassNotFoundException {
		// getNextStartedActivity removes the intent it returns, so each call follows the next
		// activity that was started.
		return launch(shadowOf(app()).getNextStartedActivity());
	}
}
