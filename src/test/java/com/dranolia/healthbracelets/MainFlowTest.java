/*
 * Tests the first run and the main tab bar. With no stored user, MainActivity finishes and opens
 * the profile page for sign-up; saving a name writes the user and returns to a MainActivity that
 * stays open and starts SyncService. With a user stored, the five tabs change colour when
 * selected, and tapping the selected tab again resets its inner tab.
 */
package com.dranolia.healthbracelets;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dranolia.healthbracelets.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First run and sign-up, and the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest extends AppTestSupport {

	@Test
	public void firstRunSignsUpAndOpensMain() throws Exception {
		Activity main = launch(launcherIntent());
		assertTrue(main instanceof MainActivity);
		// With an empty database, MainActivity finishes during onCreate, so launch never resumes
		// it.
		assertTrue(main.isFinishing());
		Activity login = followStartedActivity();
		assertTrue(login instanceof SettingsActivityPersionInfo);

		login.findViewById(R.id.personal_done).performClick();
		// An empty name is refused: the name-empty toast shows, the save toast does not, the page
		// stays open and no row is written.
		assertTrue(ShadowToast.showedToast(app().getString(R.string.toast_name_empty)));
		assertFalse(ShadowToast.showedToast(app().getString(R.string.toast_save_comp)));
		assertFalse(login.isFinishing());
		assertEquals(0, userRows());

		EditText name = (EditText) login.findViewById(R.id.personal_name).findViewById(R.id.title_edit_et);
		name.setText("Ann");
		login.findViewById(R.id.personal_done).performClick();
		assertEquals(1, userRows());
		// A successful save both writes one user row and finishes the sign-up page.
		assertTrue(login.isFinishing());

		Activity next = followStartedActivity();
		assertTrue(next instanceof MainActivity);
		assertFalse(next.isFinishing());
		// getNextStartedService returns the service intent that the new MainActivity started.
		assertEquals(SyncService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	static int userRows() {
		// The count covers every row of the user table, so a duplicate insert would show up as 2.
		Cursor c = new DatabaseHelper(app()).query("user");
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void tabsSwapStyleAndTapBringsTabBackToMain() throws Exception {
		storeUser("Ann");
		MainActivity main = (MainActivity) launch(launcherIntent());
		TabHost host = main.getTabHost();
		TabWidget tabs = main.getTabWidget();
		assertEquals(5, tabs.getTabCount());

		host.setCurrentTab(2);
		frame(main);
		int selected = app().getColor(R.color.font_color_bottom_sel);
		int normal = app().getColor(R.color.font_color_white);
		// Tab 2 is the selected tab and has the selected colour; tab 0 has the normal colour.
		assertEquals(selected, ((TextView) tabs.getChildTabViewAt(2)).getCurrentTextColor());
		assertEquals(normal, ((TextView) tabs.getChildTabViewAt(0)).getCurrentTextColor());

		tabs.getChildTabViewAt(4).performClick();
		frame(main);
		SettingsActivity settings = (SettingsActivity) main.getCurrentActivity();
		// The inner tab is moved away from main, so the second tap has something to reset.
		settings.getTabHost().setCurrentTabByTag("about");
		// The LocalActivityManager keeps the Settings activity under the tab_settings string, so
		// this is the same instance the tap will reach.
		assertTrue(main.getLocalActivityManager().getActivity(app().getString(R.string.tab_settings)) == settings);
		tabs.getChildTabViewAt(4).performClick();
		// Tapping the already-selected Settings tab brings its inner tab back to main, with no new
		// activity created.
		assertEquals("main", settings.getTabHost().getCurrentTabTag());
		assertTrue(settings.getCurrentActivity() instanceof SettingsActivityMain);
	}
}
