/*
 * Tests the Discovery tab's health figures and help links, the Settings home carousel and its
 * entries, profile saving, avatar picking and cropping, and the day-mode page. JUnit runs
 * AppTestSupport.freshApp before start, so each test begins with the clean state, a stored user
 * Ann of 170 cm and 70 kg, and MainActivity shown, which also fills main for tab and profile.
 */
package com.dranolia.healthbracelets;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranolia.healthbracelets.utils.DatabaseHelper;
import com.dranolia.healthbracelets.utils.Global;
import com.dranolia.healthbracelets.view.Indicator;
import com.dranolia.healthbracelets.view.PictureSwitchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Health figures, help, settings home, profile, avatar, about and day mode. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverySettingsTest extends AppTestSupport {


	@Before
	public void start() throws Exception {
		storeUser("Ann");
		main = (MainActivity) launch(launcherIntent());
	}



	DiscoveryActivity discovery(HealthyPuls healthy) {
		// Moves the main looper's clock 150 ms ahead, so messages posted with up to that delay run
		// before the current activity of HealthyPuls is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		return (DiscoveryActivity) healthy.getCurrentActivity();
	}

	@Test
	public void figuresComeFromStoredUser() {
		DiscoveryActivity d = discovery((HealthyPuls) tab(3));
		// 70 kg at 1.7 m gives 70 / 2.89 = 24.22, the expected body mass index.
		assertEquals("24.22", text(d, R.id.hi_bmi_value));
		// 22 × 2.89 = 63.58 and 18.5 × 2.89 = 53.47, which round to the expected best weight and
		// the lower bound of the weight range.
		assertEquals("63.6", text(d, R.id.hi_weight_best));
		assertEquals("53.5 - 69.1 kg", text(d, R.id.hi_weight_range));
		assertEquals("2267.2", text(d, R.id.hi_budget_calorie));
		assertEquals("2092.8 - 2441.6 kcal", text(d, R.id.hi_calorie_range));
		assertEquals("25", text(d, R.id.hi_age));
		assertEquals("18%", text(d, R.id.hi_fat_rate));
		// The bounds match 0.6 and 0.7 of 220 − 25 = 195: 117 and 136.5, with the upper bound
		// truncated to 136.
		assertEquals("117 - 136 bpm", text(d, R.id.hi_tv_heartrate));
		assertEquals(R.drawable.fat_normal,
				shadowOf(d.findViewById(R.id.hi_fat_rate).getBackground()).getCreatedFromResId());
		// An animation object on the bmi view shows that an animation was set on it, not that it
		// has finished.
		assertNotNull(d.findViewById(R.id.bmi).getAnimation());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachWhatOpensItsHelpSection() {
		HealthyPuls healthy = (HealthyPuls) tab(3);
		int[] whats = {R.id.hi_bmi_what, R.id.hi_weight_what, R.id.hi_age_what, R.id.hi_fat_what, R.id.hi_heart_what};
		for (int i = 0; i < whats.length; i++) {
			// Each round starts again from the main sub-tab, because the previous click left the
			// help sub-tab showing.
			healthy.getTabHost().setCurrentTabByTag("main");
			frame(main);
			TextView what = (TextView) discovery(healthy).findViewById(whats[i]);
			assertEquals("what " + i + " shows whole", 1, what.getLineCount());
			what.performClick();
			frame(main);
			assertEquals("help", healthy.getTabHost().getCurrentTabTag());
			ExpandableListView help = (ExpandableListView) healthy.getCurrentActivity().findViewById(R.id.help_lv);
			// mIndicatorRight is a private field of ExpandableListView; a group title's left
			// padding of at least that value means the text starts after the indicator.
			assertTrue("title clears the indicator", help.getChildAt(0).getPaddingLeft()
					>= (int) ReflectionHelpers.getField(help, "mIndicatorRight"));
			for (int g = 0; g < 5; g++) {
				// Only group i may be expanded, so each link opens exactly its own section and
				// collapses the others.
				assertEquals("what " + i + " group " + g, g == i, help.isGroupExpanded(g));
			}
		}
	}

	@Test
	public void settingsHomeCarouselSwitchesAndOpensUrlsAndEntries() throws Exception {
		SettingsActivity settings = (SettingsActivity) tab(4);
		SettingsActivityMain home = (SettingsActivityMain) settings.getCurrentActivity();
		PictureSwitchView psv = (PictureSwitchView) home.findViewById(R.id.settings_psv);
		// Three pictures in the carousel have to match an indicator count of 3.
		assertEquals(3, psv.getChildCount());
		Indicator indicator = (Indicator) home.findViewById(R.id.settings_indicator);
		assertEquals(3, (int) ReflectionHelpers.getField(indicator, "count"));
		assertEquals(0, psv.getScreen());
		// After 2900 ms of frames the carousel is still on screen 0; 200 ms more starts the slide,
		// whose target is minus one width.
		framesFor(2900);
		assertEquals(0, psv.getScreen());
		framesFor(200);
		assertEquals(-psv.getWidth(), (int) ReflectionHelpers.getField(psv, "target"));
		// The slide is timed on the wall clock (500 ms) while each of its frames moves Robolectric's
		// clock on, which would bring the next auto switch at once: that one is taken away.
		home.h.removeMessages(1);
		long end = System.currentTimeMillis() + 3000;
		// The slide runs until no MSG_MOVESBS message is queued, with a 3-second wall-clock limit
		// in case it never ends.
		while (home.h.hasMessages(PictureSwitchView.MSG_MOVESBS) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, psv.getScreen());

		psv.getChildAt(2).performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The opened URL is compared with the trimmed text, because OpenUrl trims the URL before
		// parsing it.
		assertEquals(Global.urls[2].trim(), open.getDataString());

		home.findViewById(R.id.settings_tv_about).performClick();
		frame(main);
		assertEquals("about", settings.getTabHost().getCurrentTabTag());
		assertTrue(settings.getCurrentActivity() instanceof SettingsActivityAbout);
		// The About tab's first text has to be the settings_about string, which shows that its
		// layout was inflated.
		assertEquals(app().getString(R.string.settings_about), firstText(settings.getCurrentActivity()));
		// Switching back to main first lets the next click on the home page change the tab again.
		settings.getTabHost().setCurrentTabByTag("main");
		home.findViewById(R.id.settings_tv_personal).performClick();
		assertEquals("personalInfo", settings.getTabHost().getCurrentTabTag());

		// Fewer pictures than before.
		indicator.setCount(2);
		// Changing the count after creation has to update the indicator's field as well.
		assertEquals(2, (int) ReflectionHelpers.getField(indicator, "count"));
	}

	/** Moves the clock 5 ms a task, as frames would, for animations timed on the clock. */
	static void framesFor(long ms) {
		// Because the looper runs at most one task per 5-ms step, animation frames see the clock
		// move between them, as on a device.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < ms; t += 5) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			if (!looper.isIdle()) {
				looper.runOneTask();
			}
		}
	}

	@Test
	public void profileEditsAreStored() {
		SettingsActivityPersionInfo p = profile();
		((EditText) p.findViewById(R.id.personal_height).findViewById(R.id.title_edit_et)).setText("181 cm");
		((Spinner) p.findViewById(R.id.personal_sp_sex)).setSelection(1);
		p.findViewById(R.id.personal_done).performClick();
		// The toast and the stored row are checked separately: a toast alone would not show that
		// the database changed.
		assertTrue(ShadowToast.showedToast(app().getString(R.string.toast_save_comp)));
		Cursor c = new DatabaseHelper(app()).query("name", "Ann", "user");
		assertTrue(c.moveToFirst());
		assertEquals(181, c.getInt(c.getColumnIndex("height")));
		assertEquals(1, c.getInt(c.getColumnIndex("sex")));
		c.close();
	}

	@Test
	public void closedProfileStopsItsPictureSwitch() {
		ActivityController<SettingsActivityPersionInfo> c =
				Robolectric.buildActivity(SettingsActivityPersionInfo.class).setup();
		SettingsActivityPersionInfo p = c.get();
		assertTrue(p.h.hasMessages(p.MSG_AUTO_SWITCHSCREEN));
		c.pause().stop().destroy();
		// After pause, stop and destroy, no switch message may stay in the handler's queue, where
		// it would run against a destroyed activity.
		assertFalse(p.h.hasMessages(p.MSG_AUTO_SWITCHSCREEN));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarFromCameraIsCroppedSavedAndShown() throws Exception {
		SettingsActivityPersionInfo p = profile();
		p.findViewById(R.id.personal_iv_header).performClick();
		HeaderPicker picker = (HeaderPicker) followStartedActivity();
		picker.findViewById(R.id.picker_bt_album).performClick();
		Intent album = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getData());
		File header = new File(app().getFilesDir(), "header");
		// A picker that answers with only a content URI leaves the avatar as it was.
		shadowOf(picker).receiveResult(album, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertFalse(header.exists());

		picker.findViewById(R.id.picker_bt_camera).performClick();
		Intent camera = shadowOf(app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result has no data; the picker answers by starting the system crop action.
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff336699);
		// The crop result carries the 300 × 300 bitmap in the data extra, as requested by
		// IntentUtils.cutImage.
		shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(header.length() > 0);

		// Pausing and resuming every activity of MainActivity's LocalActivityManager makes the
		// profile page reload the avatar from the saved file.
		main.getLocalActivityManager().dispatchPause(false);
		main.getLocalActivityManager().dispatchResume();
		Bitmap shown = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.personal_iv_header)).getDrawable()).getBitmap();
		// A width of 300 shows that the picture shown is the cropped bitmap read back from the
		// file.
		assertEquals(300, shown.getWidth());
	}

	@Test
	public void dayModePageOpensFromManifest() throws Exception {
		// The page is launched directly by its component intent; launch resolves it through the
		// manifest, so a missing manifest entry would fail here.
		Activity mode = launch(new Intent(app(), SettingsActivityDayMode.class));
		assertFalse(mode.isFinishing());
		assertNotNull(mode.getPackageManager().resolveActivity(new Intent(app(), SettingsActivityDayMode.class), 0));
		assertEquals(app().getString(R.string.settings_daymode), firstText(mode));
	}

	static String firstText(Activity a) {
		// The content frame's first child is the page root, and its first child is expected to be
		// the title TextView.
		android.view.ViewGroup page = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) page.getChildAt(0)).getText().toString();
	}
}
