/*
 * Robolectric tests that place the app's custom controls in a fresh Activity and check what they
 * report, where they put their parts and what they draw. The controls are the number picker, the
 * switches and the chart. Each test gets a new window from window(). show() adds a control and
 * lays the window out by hand. touch() sends the control synthetic gestures. Listeners append to
 * the shared heard list. Picker gestures end with settle(), because the picker animates to its
 * value on the wall clock and the test has to wait real time for that.
 */
package com.dranolia.healthbracelets.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dranolia.healthbracelets.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The number picker and the switch as controls in a layout. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	Activity activity;
	FrameLayout layout;
	/**
	 * Every listener a test sets appends here. JUnit builds a new test instance for each test, so
	 * the list starts empty each time.
	 */
	final List<Object> heard = new ArrayList<Object>();

	@Before
	public void window() {
		// Reset before every test, so no control sees a Global instance that an earlier test left
		// in this static field.
		com.dranolia.healthbracelets.utils.Global.mGlobal = null;
		// setup() takes the activity through create, start and resume, so it has a window to host
		// the layout.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new FrameLayout(activity);
		activity.setContentView(layout);
	}

	/**
	 * Measures and lays out the whole window at 480 by 800 at once, so the control has its size
	 * and children before the test reads them. Views added earlier are laid out again as well.
	 */
	void show(View v, int width, int height) {
		layout.addView(v, new FrameLayout.LayoutParams(width, height));
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 480, 800);
	}

	/**
	 * Each event is a single pointer whose down time and event time are both the current uptime. A
	 * gesture's moves therefore differ in time only when the looper clock is advanced between
	 * them, as the fling test does.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Lets a settle animation, timed on the wall clock, run to its end. */
	static void settle() throws InterruptedException {
		// Forty rounds of 10 ms give the animation at least 400 ms of real time. Idling the main
		// looper in each round runs the frames it has posted.
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Runs whatever was posted during the last sleep.
		ShadowLooper.idleMainLooper();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickerPicksByValueTapAndScroll() throws Exception {
		HNumberPicker picker = new HNumberPicker(activity);
		picker.setOnValueChangedListener(value -> heard.add(value));
		show(picker, 200, 136);
		// With no range attributes the picker holds ten rows, and the last one reads 9.
		assertEquals(10, picker.getChildCount());
		assertEquals("9", ((android.widget.TextView) picker.getChildAt(9)).getText().toString());
		android.widget.TextView row = (android.widget.TextView) picker.getChildAt(0);
		// The text height plus the row's vertical padding must fit in the measured row height at
		// 136 px, or the digits would be clipped.
		assertTrue("the number fits its row", row.getPaddingTop() + row.getLayout().getHeight()
				+ row.getPaddingBottom() <= row.getMeasuredHeight());

		picker.setValue(4, false);
		assertEquals(4, picker.getValue());

		picker.getChildAt(7).performClick();
		settle();
		assertEquals(7, picker.getValue());
		// The 7 is boxed to an Integer, so this compares equal to the Integer the listener stored.
		assertEquals(7, heard.get(heard.size() - 1));

		int item = picker.itemHeight;
		// A drag down by two rows moves from 7 to 5, so dragging the content down selects lower
		// values. The same move is repeated, so the total distance stays 2 * item.
		touch(picker, MotionEvent.ACTION_DOWN, 100, 100);
		for (int i = 0; i < 3; i++) {
			touch(picker, MotionEvent.ACTION_MOVE, 100, 100 + 2 * item);
		}
		touch(picker, MotionEvent.ACTION_UP, 100, 100 + 2 * item);
		settle();
		assertEquals(5, picker.getValue());
		assertEquals(5, heard.get(heard.size() - 1));
	}

	@Test
	public void switchToggles() throws Exception {
		AttributeSet labels = Robolectric.buildAttributeSet().addAttribute(R.attr.textLeft, "Off")
				.addAttribute(R.attr.textRight, "On").build();
		SwitcherView sw = new SwitcherView(activity, labels);
		sw.setOnCheckedChangedListener(checked -> heard.add(checked));
		show(sw, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		touch(sw, MotionEvent.ACTION_DOWN, 1, 1);
		touch(sw, MotionEvent.ACTION_UP, 1, 1);
		assertEquals(List.of(true), heard);

		float thumb = sw.pointer.r.centerX();
		float y = sw.pointer.r.centerY();
		touch(sw, MotionEvent.ACTION_DOWN, thumb, y);
		touch(sw, MotionEvent.ACTION_MOVE, thumb - sw.bg.width(), y);
		touch(sw, MotionEvent.ACTION_UP, thumb - sw.bg.width(), y);
		assertEquals(List.of(true, false), heard);
		assertTrue(sw.pointer.r.left == sw.bg.left);

		// A drag that ends back on the thumb's own side changes nothing.
		thumb = sw.pointer.r.centerX();
		touch(sw, MotionEvent.ACTION_DOWN, thumb, y);
		touch(sw, MotionEvent.ACTION_MOVE, thumb + sw.bg.width(), y);
		touch(sw, MotionEvent.ACTION_MOVE, thumb + 10, y);
		touch(sw, MotionEvent.ACTION_UP, thumb + 10, y);
		assertEquals(List.of(true, false), heard);
		assertTrue(sw.pointer.r.left == sw.bg.left);
	}

	/** Draws the whole window, as a device does, into a bitmap. */
	Bitmap drawn() {
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bm));
		return bm;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickerKeepsOneSetOfRowsFlingsAndDrawsItsSelection() throws Exception {
		AttributeSet range = Robolectric.buildAttributeSet().addAttribute(R.attr.minValue, "0")
				.addAttribute(R.attr.maxValue, "10").build();
		HNumberPicker picker = new HNumberPicker(activity, range);
		show(picker, 200, 136);
		// The range 0 to 10 has eleven values, yet only ten rows exist, and the first reads 0.
		assertEquals("0", ((android.widget.TextView) picker.getChildAt(0)).getText().toString());
		// Measuring the picker again at a new height must reuse its rows rather than add a second
		// set: the count stays 10 and each row is itemHeight tall.
		picker.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
		picker.layout(0, 0, 200, 160);
		assertEquals(10, picker.getChildCount());
		assertEquals(picker.itemHeight, picker.getChildAt(0).getHeight());
		int item = picker.itemHeight;

		// Pixel (4, 4) of the selected-row drawable is compared with the window at the middle of
		// the third row, 2.5 rows below the top padding. With an item of 40 px that is paddingVer
		// + 100. The picker sits at 0,0, so its coordinates are the window's.
		int selected = BitmapFactory.decodeResource(activity.getResources(), R.drawable.number_item_selected)
				.getPixel(4, 4);
		assertEquals(selected, drawn().getPixel(picker.paddingHor + 2, picker.paddingVer + item * 5 / 2));

		// A slow drag of three steps, over more than 200 ms, still flings on release.
		picker.setValue(5, false);
		touch(picker, MotionEvent.ACTION_DOWN, 100, 100);
		touch(picker, MotionEvent.ACTION_MOVE, 100, 105);
		// The moves to 110, 120 and 130 are 150 ms apart, 300 ms in all. No time passes after the
		// last move, so the release carries a speed. The 30 px drag then flings from 5 all the way
		// to the minimum, 0.
		for (int y = 110; y <= 130; y += 10) {
			touch(picker, MotionEvent.ACTION_MOVE, 100, y);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(y < 130 ? 150 : 0));
		}
		touch(picker, MotionEvent.ACTION_UP, 100, 130);
		settle();
		assertEquals(0, picker.getValue());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void switchesTakeAStateBeforeMeasureAndDrawWithoutLabels() {
		HCheckBox box = new HCheckBox(activity);
		HCheckBox2 box2 = new HCheckBox2(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.textLeft, "Bracelet off").addAttribute(R.attr.textRight, "Bracelet on").build());
		SwitcherView sw = new SwitcherView(activity);
		// Each state is set before its control has been measured. The checks below show that the
		// thumb still ends at the track's right end once layout and drawing have run.
		box.setChecked(true);
		box2.setCheckedOnly(true);
		sw.setChecked(true);
		show(box, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		show(box2, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		show(sw, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The bitmap is not used. The call makes every control draw, including sw, which has no
		// label attributes.
		drawn();
		assertEquals((int) box.bg.right, box.pointer.r.right);
		// A delta of 0 requires the float edges to match exactly.
		assertEquals(box2.bg.right, box2.pointer.r.right, 0);
		assertEquals(sw.bg.right, sw.pointer.r.right, 0);
		// The measured width must hold both labels, the track and the horizontal padding on each
		// side.
		assertTrue("labels and track fit", box2.getMeasuredWidth()
				>= box2.textLwidth + box2.textRwidth + box2.paddingHor * 2 + box2.bg_width);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void chartKeepsItsTapToleranceAndScrollsToAddedSlots() {
		// The checks run on a second chart, so anything that building the first one leaves behind
		// in shared state would show up here.
		new StatisticsView(activity);
		StatisticsView chart = new StatisticsView(activity);
		show(chart, 480, 400);
		float x = chart.pillars[0].area.centerX();
		touch(chart, MotionEvent.ACTION_DOWN, x, 200);
		// A finger that moves 8 px between down and up is a drag and opens no header. A 2 px move
		// is still a tap and shows the pillar's header text.
		touch(chart, MotionEvent.ACTION_UP, x + 8, 200);
		assertFalse("a drag is no tap", chart.pillars[0].showHeaderText);
		touch(chart, MotionEvent.ACTION_DOWN, x, 200);
		touch(chart, MotionEvent.ACTION_UP, x + 2, 200);
		assertTrue(chart.pillars[0].showHeaderText);

		// A slot added by a larger count has no pillar yet: scrolling to it leaves the chart as it is.
		chart.setMaxXValue(40);
		chart.scrollToPillar(35);
		assertEquals(0, chart.getScrollX());
	}
}
