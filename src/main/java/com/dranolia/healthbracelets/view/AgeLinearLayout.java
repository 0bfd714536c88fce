/*
 * LinearLayout that strokes a green arc centred in its area, starting at the top and sweeping
 * clockwise in proportion to the age. onMeasure builds the centred oval from the measured size and
 * the dimension-resource diameter, and onDraw paints the arc.
 */
package com.dranolia.healthbracelets.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dranolia.healthbracelets.R;

public class AgeLinearLayout extends LinearLayout {

	Paint paint;

	int diameter = 220;

	float degree = 0f;

	public AgeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AgeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AgeLinearLayout(Context context) {
		super(context);
		init();
	}

	void init() {
		paint = new Paint();
		paint.setColor(0xff00ff00);
		paint.setStyle(Paint.Style.STROKE);
		diameter = getResources().getDimensionPixelSize(R.dimen.bmi_age_size_rac);
		paint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
	}

	int rx, ry;
	RectF oval;
	PorterDuffXfermode xmode;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (w > 0 && h > 0) {
			// Shift binds looser than minus, so this is (w - diameter) / 2. With w 600 and
			// diameter 220, l is 190 and r is 410.
			float l = w - diameter >> 1;
			float t = h - diameter >> 1;
			float r = l + diameter;
			float b = t + diameter;
			rx = w >> 1;
			ry = h >> 1;
			oval = new RectF(l, t, r, b);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// -90 degrees is twelve o'clock, and a positive sweep runs clockwise.
		canvas.drawArc(oval, -90f, degree, false, paint);
	}

	public void setAge(int age) {
		// Age 25 gives 90 degrees, a quarter circle, and 100 gives a full circle. This does not
		// invalidate the view, so the change shows on the next draw.
		degree = age * 360 / 100f;
	}
}
