/*
 * Scrolls a vertical column of text rows so that one row sits in a highlighted band in the middle,
 * and snaps to the nearest row after a drag, fling or tap. Rows are built in onMeasure once an
 * exact height is known, and each row gets the height left after padding, split over five visible
 * rows. Dragging changes the scroll offset through scrollTo. scrollTo clamps the offset, keeps the
 * band fixed on screen and reports the row index under it. A release or a tap starts a Handler
 * loop that eases the offset onto a row boundary.
 */
package com.dranolia.healthbracelets.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.acode.AnimationHelper;
import com.dranolia.healthbracelets.R;
import com.dranolia.healthbracelets.utils.Global;

/**
 * Number picker that scrolls vertically through a range of values.
 * 
 */
public class HNumberPicker extends ViewGroup implements View.OnClickListener {
	
	/**
	 * Receives the row index under the highlight, which is 0 for the first row, and not the row's
	 * label. It fires on every scrollTo, so one drag or settle can report the same row many times.
	 */
	public interface OnValueChangedListener {
		 void onValueChanged(int value);
	}

	String TAG = "HNumberPicker";
	
	/**
	 * Rows visible at once; SHOWCOUNT / 2 is the middle row, and the literals 2 and 3 used for the
	 * highlight band match a value of five.
	 */
	private int SHOWCOUNT = 5;
	int itemHeight = 24;

	int W, H;
	/**
	 * minHeight starts as the unscaled item height times five; init scales it and adds top and
	 * bottom padding.
	 */
	int minWidth = 100, minHeight = itemHeight * SHOWCOUNT;
	TextView[] views;
	LayoutInflater flater;
	int paddingHor = 8;
	int paddingVer = 8;
	float scale = 1.0f;
	int MinValue, MaxValue;
	int mValue;
	/**
	 * Current vertical scroll in pixels, where 0 puts row 2 in the band. minOffset and maxOffset
	 * are set in onMeasure so that row 0 and the last row can each reach the band; both are 0
	 * until then.
	 */
	int offset;
	int minOffset, maxOffset;
	float dx, dy;

	final int MSG_MOVESBS = 0;
	final int MSG_CLEAN_MOVE = 1;
	final int MSG_SETVALUE = 2;

	int tarOffset;
	int dis;
	int textHeight = 0;
	/**
	 * Y of the last two MOVE events, newest first. Equal entries, including the initial zeros or
	 * the -1 written after a pause, mean a release does not fling.
	 */
	float[] lastMoveY = new float[2];
	Drawable selectedDrawable;
	Rect selectedArea;
	int centerY;
	int lastOffset = 0;
	String[] mDisplayedValues;
	long startTime, endTime;
	int Duration = 200;
	/**
	 * Multiplier from the last move step to the extra distance a fling travels.
	 */
	int rate = 20;
	int count = 0;
	String format = "";
	boolean inited;
	/**
	 * Runs the settle animation one step per message, clears stale fling samples, and retries
	 * setValue until the first measure has placed the highlight. It is bound to the thread that
	 * constructs the view.
	 */
	Handler h = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_MOVESBS:
				moveStepByStep();
				break;
			case MSG_CLEAN_MOVE:
				lastMoveY[0] = lastMoveY[1] = -1;
				break;
			case MSG_SETVALUE:
				setValue(mValue, false);
				break;
			}
		}
	};

	OnValueChangedListener lis;

	public HNumberPicker(Context context) {
		super(context);
		init(context, null);
	}

	public HNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public HNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	void init(Context cxt, AttributeSet attrs) {
		TypedArray attributesArray = cxt.obtainStyledAttributes(attrs, R.styleable.HNumberPicker, 0, 0);
		flater = LayoutInflater.from(cxt);
		scale = Global.getGlobal(cxt).getScale();
		// Pixel sizes are scaled by the app-wide factor; the compound assignment on int fields
		// truncates the result.
		minWidth *= scale;
		minHeight *= scale;
		paddingHor *= scale;
		paddingVer *= scale;
		minHeight += paddingVer + paddingVer;
		itemHeight *= scale;
		textHeight = (int) getResources().getDimension(R.dimen.history_date_size);
		MinValue = 0;
		MaxValue = 10;
		// The range defaults to 0..10 when there are no attributes or the keys are absent.
		if (attrs != null) {
			MinValue = attributesArray.getInt(R.styleable.HNumberPicker_minValue, MinValue);
			MaxValue = attributesArray.getInt(R.styleable.HNumberPicker_maxValue, MaxValue);
			// Without a format the labels are the bare numbers.
			if (attributesArray.hasValue(R.styleable.HNumberPicker_format))
				format = attributesArray.getString(R.styleable.HNumberPicker_format);
		}
		attributesArray.recycle();
		
		selectedDrawable = getResources().getDrawable(R.drawable.number_item_selected);
		// A ViewGroup skips onDraw unless told otherwise, and onDraw paints the selection.
		setWillNotDraw(false);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Rows are repositioned only when the bounds change. Row i sits itemHeight * i below the
		// top padding, so rows past the fifth lie below the view and are reached by scrolling.
		if (changed) {
			for (int i = 0; i < count; i++) {
				View v = getChildAt(i);
				v.layout(paddingHor, paddingVer + itemHeight * i, W - paddingHor, paddingVer + itemHeight * (i + 1));
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int modeW = View.MeasureSpec.getMode(widthMeasureSpec);
		int modeH = View.MeasureSpec.getMode(heightMeasureSpec);
		int defW = View.MeasureSpec.getSize(widthMeasureSpec);
		int defH = View.MeasureSpec.getSize(heightMeasureSpec);
		// In a non-exact mode the requested size also acts as a lower bound, so under AT_MOST the
		// result is at least the parent's limit.
		int w = (modeW == View.MeasureSpec.EXACTLY) ? defW : Math.max(minWidth, defW);
		int h = (modeH == View.MeasureSpec.EXACTLY) ? defH : Math.max(minHeight, defH);

		ALog.alog(TAG, "W:H = " + W + ":" + H + "\nw:h = " + w + ":" + h + "\ndefW, defH = " + defW + ", " + defH + "\nModeW:ModeH = " + modeW + ":" + modeH);
		// Rows are built only when the height is exact and either nothing is set up yet or the
		// size changed. A pass with a non-exact height builds nothing.
		if (modeH == View.MeasureSpec.EXACTLY && ((w > 0 && h > 0 && !inited) || (W != w || H != h))) {
			W = w;
			H = h;
			inited = true;
			// Example: H = 300 and paddingVer = 8 give itemHeight = 284 / 5 = 56, and the
			// remainder is left unused.
			itemHeight = (H - paddingVer * 2) / SHOWCOUNT;
			initChildren();
			ALog.alog(TAG, "itemHeight = " + itemHeight);
			for (TextView tv : views) {
				// The subtraction binds before the OR, so the width spec is exactly W - 2 *
				// paddingHor.
				tv.measure(W - paddingHor * 2 | View.MeasureSpec.EXACTLY, itemHeight | View.MeasureSpec.EXACTLY);
			}

			selectedArea = new Rect(paddingHor, paddingVer + itemHeight * 2, W - paddingHor, paddingVer + itemHeight * 3);
			selectedDrawable.setBounds(selectedArea);
			centerY = selectedArea.centerY();
			// Example with itemHeight 56 and ten rows: minOffset = -112 puts row 0 in the band,
			// and maxOffset = 7 * 56 = 392 puts row 9 there.
			minOffset = -(SHOWCOUNT / 2) * itemHeight;
			maxOffset = (count - SHOWCOUNT / 2 - 1) * itemHeight;
			requestLayout();
			// Reapplies the stored row so that a value set before measuring, or before a resize,
			// lands on the new row height.
			setValue(mValue, false);
		}

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is already translated by the scroll, so the clip is shifted by offset to stay
		// on the padded area. The highlight is drawn here, before the children are painted over
		// it.
		canvas.clipRect(paddingHor, paddingVer + offset, W - paddingHor, H-paddingVer + offset);
		selectedDrawable.draw(canvas);
		super.onDraw(canvas);
	}

	/**
	 * Before onMeasure has created the highlight, this only schedules a retry of setValue 20 ms
	 * later and leaves mValue as requested. Afterwards it moves the band by y so it stays in the
	 * middle on screen.
	 */
	public void scrollTo(int x, int y) {
		ALog.alog(TAG, "scrollTo  y =" + y);
		if (y < minOffset) {

			y = minOffset;
		}
		if (y > maxOffset) {
			y = maxOffset;
		}
		offset = y;
		super.scrollTo(x, y);
		if (selectedArea == null) {
			h.sendEmptyMessageDelayed(MSG_SETVALUE, 20);
		} else {
			selectedArea.top = paddingVer + y + itemHeight * 2;
			selectedArea.bottom = paddingVer + y + itemHeight * 3;
			selectedDrawable.setBounds(selectedArea);
			// Division truncates toward zero: with itemHeight 56, y = 60 gives row 3 and y = -30
			// gives row 2. Values between rows are not rounded; the settle animation ends on an
			// exact multiple.
			mValue = (y) / itemHeight + 2;
			if (lis != null) {
				lis.onValueChanged(mValue);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A DOWN on a row goes to that row, so the start point is also recorded here. Returning
		// true on MOVE takes the gesture from the row, so a drag scrolls and only a tap reaches
		// onClick.
		boolean spend = super.onInterceptTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			h.removeMessages(MSG_MOVESBS);
			dx = ev.getX();
			dy = ev.getY();
			lastOffset = offset;
			break;
		case MotionEvent.ACTION_MOVE:
			spend = true;
		}
		return spend;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dx = event.getX();
			dy = event.getY();
			lastOffset = offset;
			h.removeMessages(MSG_MOVESBS);
			break;
		case MotionEvent.ACTION_UP:
			onRelease(lastMoveY);
			break;
		case MotionEvent.ACTION_MOVE:
			float cx = event.getX();
			float cy = event.getY();
			// Moving the finger down lowers the offset, which brings earlier rows into the band;
			// scrollTo then clamps and rewrites offset.
			offset = (int) (lastOffset - (cy - dy));
			scrollTo(0, offset);
			lastMoveY[1] = lastMoveY[0];
			lastMoveY[0] = cy;
			h.removeMessages(MSG_CLEAN_MOVE);
			// If no further move arrives within 200 ms the samples are cleared, so lifting a
			// finger that has paused does not fling.
			h.sendEmptyMessageDelayed(MSG_CLEAN_MOVE, 200);
			break;
		}
		invalidate();
		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	void onRelease(float[] lastY) {
		ALog.alog(TAG, "lY1, lY2 = " + lastY[0] + "-" + lastY[1]);

		startTime = System.currentTimeMillis();
		lastOffset = offset;
		int os = offset;
		if (lastY[0] != -1 && lastY[1] != -1 && lastY[0] != lastY[1]) {
			// The cast applies to the pixel step before the multiply: a last step of 10.6 px
			// downward becomes 10 * 20, so os = offset - 200.
			os = offset - (int) (lastY[0] - lastY[1]) * rate;
		}
		int bestItem = findBestItem(os);
		tarOffset = (bestItem - SHOWCOUNT / 2) * itemHeight;
		dis = tarOffset - lastOffset;
		// One millisecond per pixel with a 200 ms floor, so a 392 px trip takes 392 ms; scrollTo
		// clamps each step.
		Duration = Math.max(200, Math.abs(dis));
		endTime = startTime + Duration;
		h.sendEmptyMessage(MSG_MOVESBS);
	}

	/**
	 * Each step scrolls to the start offset plus the fraction of dis that
	 * AnimationHelper.getMoveRate gives for the elapsed time, then posts itself again. After
	 * endTime it lands on tarOffset and stops posting; a touch-down removes the pending step.
	 */
	void moveStepByStep() {
		long cTime = System.currentTimeMillis();
		if (cTime < endTime) {
			long time = cTime - startTime;
			scrollTo(0, lastOffset + (int) (dis * AnimationHelper.getMoveRate((int) time, Duration, false)));
			h.sendEmptyMessage(MSG_MOVESBS);
		} else {
			scrollTo(0, tarOffset);
		}
	}

	/**
	 * Returns the index of the item nearest to the given scroll offset.
	 */
	int findBestItem(int os) {
		// Offset 0 means row 2, so the result is 2 plus os / itemHeight rounded to the nearest
		// row. With itemHeight 56: os = 30 gives row 3, os = -30 gives (-58) / 56 = -1, row 1, and
		// os = 20 gives row 2.
		int x = 2;
		if (os < 0) {
			x += (os - itemHeight / 2) / itemHeight;
		}
		if (os > 0) {
			x += (itemHeight / 2 + os) / itemHeight;
		}
		return x;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * v is a row index. Its offset (v - 2) * itemHeight is already on a row, so findBestItem
	 * returns v. Without animation the view jumps there and, once measured, scrollTo recomputes
	 * mValue from the clamped offset, so an index past either end settles on the end row.
	 */
	public void setValue(int v, boolean animation) {
		if (animation) {
			startTime = System.currentTimeMillis();
			lastOffset = offset;
			Duration = 200;
			int bestItem = findBestItem((v - SHOWCOUNT / 2) * itemHeight);
			tarOffset = (bestItem - SHOWCOUNT / 2) * itemHeight;
			dis = tarOffset - lastOffset;
			endTime = startTime + Duration;
			h.sendEmptyMessage(MSG_MOVESBS);
		} else {
			mValue = v;
			int bestItem = findBestItem((v - SHOWCOUNT / 2) * itemHeight);
			tarOffset = (bestItem - SHOWCOUNT / 2) * itemHeight;
			scrollTo(0, tarOffset);
		}
	}

	public int getMinValue() {
		return MinValue;
	}

	/**
	 * Only stored: rows are rebuilt in initChildren, which onMeasure calls on the first exact
	 * measure or a size change.
	 */
	public void setMinValue(int value) {
		this.MinValue = value;
	}

	public int getMaxValue() {
		return MaxValue;
	}

	public void setMaxValue(int value) {
		this.MaxValue = value;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	void initChildren() {
		// Builds one row per value from MinValue up to MaxValue - 1, so the defaults give labels 0
		// to 9. Equal bounds yield no rows.
		this.count = MaxValue - MinValue;
		// Rows of an earlier size are dropped before the new ones are added.
		removeAllViews();
		views = new TextView[count];
		for (int i = 0; i < count; i++) {
			TextView tv = (TextView) flater.inflate(R.layout.item_number_picker, null);
			tv.setText(MinValue + i + format);
			views[i] = tv;
			// The tag is the row index that onClick passes to setValue.
			tv.setTag(i);
			tv.setOnClickListener(this);
			addView(tv);
		}
	}

	@Override
	public void onClick(View v) {
		// Animates the tapped row into the band; only rows built by initChildren carry an Integer
		// tag.
		if (v.getTag() != null) {
			int idx = (Integer) v.getTag();
			setValue(idx, true);
		}
	}

	public void setOnValueChangedListener(OnValueChangedListener l) {
		lis = l;
	}

}
