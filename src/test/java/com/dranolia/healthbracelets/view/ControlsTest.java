package com.dranolia.healthbracelets.view;

import android.app.Activity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21: the number picker and the switch as controls in a layout. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	Activity activity;
	FrameLayout layout;
	final List<Object> heard = new ArrayList<Object>();

	@Before
	public void window() {
		com.dranolia.healthbracelets.utils.Global.mGlobal = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new FrameLayout(activity);
		activity.setContentView(layout);
	}

	void show(View v, int width, int height) {
		layout.addView(v, new FrameLayout.LayoutParams(width, height));
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 480, 800);
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Lets a settle animation, timed on the wall clock, run to its end. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickerPicksByValueTapAndScroll() throws Exception {
		HNumberPicker picker = new HNumberPicker(activity);
		picker.setOnValueChangedListener(value -> heard.add(value));
		show(picker, 200, 136);
		assertEquals(10, picker.getChildCount());
		assertEquals("9", ((android.widget.TextView) picker.getChildAt(9)).getText().toString());
		android.widget.TextView row = (android.widget.TextView) picker.getChildAt(0);
		assertTrue("the number fits its row", row.getPaddingTop() + row.getLayout().getHeight()
				+ row.getPaddingBottom() <= row.getMeasuredHeight());

		picker.setValue(4, false);
		assertEquals(4, picker.getValue());

		picker.getChildAt(7).performClick();
		settle();
		assertEquals(7, picker.getValue());
		assertEquals(7, heard.get(heard.size() - 1));

		int item = picker.itemHeight;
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
}
