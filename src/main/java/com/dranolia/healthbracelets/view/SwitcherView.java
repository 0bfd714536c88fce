/*
 * Draws a two-state switch as a left label, a background bitmap, a right label and a thumb bitmap
 * over the background, toggled by a tap or by dragging the thumb. init loads the bitmaps, scales
 * the sizes by the global scale, reads the labels and text size from HCheckBox attributes, and
 * works out the preferred size. The first onMeasure with a positive size builds the background
 * rectangle, and the thumb geometry is taken from it. A press records where it started and whether
 * it hit the thumb; moves drag the thumb sideways; release treats a short movement as a tap and
 * snaps the thumb to one end. The listener hears only real state changes.
 */
package com.dranolia.healthbracelets.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dranolia.acode.StringUtils;
import com.dranolia.healthbracelets.R;
import com.dranolia.healthbracelets.utils.Global;

public class SwitcherView extends View {
	String TAG = "SwitcherViw";

	// Draggable thumb drawn over the switch background
	class Pointer {
		/**
		 * bl is shown while the thumb centre is left of the background centre and br otherwise; r
		 * holds the current thumb bounds, and lastx/lasty hold its position when the press began.
		 */
		Bitmap bl, br;
		RectF r;
		float lastx, lasty;
		boolean touchMe = false;
		/**
		 * Fixed vertical position of the thumb; dragging never changes it.
		 */
		float top = 0;

		public Pointer(Bitmap bml, Bitmap bmr) {
			bl = bml;
			br = bmr;
		}

		public void init() {
			// Needs bg, so it can run only from onMeasure; until then r stays null.
			top = bg.top - scale;
			r = new RectF(bg.left, top, bg.left + bl.getWidth(), bg.top
					+ bl.getHeight());
		}

		void draw(Canvas c) {
			// The image switches as soon as the centre crosses the middle during a drag, before
			// the state itself changes on release.
			c.drawBitmap(r.centerX() > bg.centerX() ? br : bl, r.left, r.top,
					paint_text);
		}

		/**
		 * The start position is recorded only when the press lands on the thumb, and later moves
		 * are offsets from it.
		 */
		public boolean isTouchMe(float dx, float dy) {
			touchMe = r.contains(dx, dy);
			if (touchMe) {
				lastx = r.left;
				lasty = r.top;
			}
			return touchMe;
		}

		public void release() {
			touchMe = false;
			// Snaps the thumb to the end its centre is nearer; the listener hears it only when that
			// changes the state, so a drag to the other side toggles like a tap.
			SwitcherView.this.setChecked(r.centerX() > bg.centerX());
		}

		/**
		 * Keeps the thumb inside the background: for bg from 100 to 228 and a thumb 64 wide, x is
		 * clamped to 100..164.
		 */
		private void update(float x, float y) {
			if (x < bg.left)
				x = bg.left;
			if (x > bg.right - r.width())
				x = bg.right - r.width();
			r.set(x, y, x + r.width(), y + r.height());
		}

		public void update(float dx, float dy, float cx, float cy) {
			// Adds the finger's travel since the press: lastx 100, press at 110, finger now at
			// 150, so x is 140.
			float x = lastx + (cx - dx);
			float y = lasty + (cy - dy);
			update(x, top);
		}

		public void setChecked(boolean b) {
			// Before the first measure there is no background; onMeasure places the thumb then.
			if (r == null)
				return;
			// Checked puts the thumb flush with the right edge, unchecked with the left.
			float x = b ? bg.right - r.width() : bg.left;
			r.set(x, top, x + r.width(), H - paddingVer);
		}
	}

	Paint paint_text;
	Bitmap bm;
	Context cxt;
	RectF bg;
	/**
	 * These sizes start in unscaled units and are multiplied by scale in init.
	 */
	int fixWidth = 192;
	int fixHeight = 22;
	/**
	 * touchdis is the most a finger may move on either axis for the release to count as a tap.
	 */
	int paddingHor = 8, paddingVer = 8, touchdis = 3;
	Pointer pointer;
	String[] text = new String[2];
	int textTop = 0;
	int W, H;
	int bg_width = 128;
	float round = 0;
	float textSize = 18;
	int textLwidth = 0, textRwidth = 0;
	int maxRight = 0;
	/**
	 * Limits layout to the first measure with a positive size; later measures with other sizes do
	 * not rebuild bg.
	 */
	boolean inited = false;
	boolean isChecked = false;
	int offset = 0, tmpOffset = 0;

	float scale = 1.0f;

	public SwitcherView(Context context) {
		super(context);
		init(context, null);
	}

	public SwitcherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SwitcherView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	void init(Context context, AttributeSet attrs) {
		cxt = context;

		scale = Global.getGlobal(cxt).getScale();

		paint_text = new Paint();
		paint_text.setColor(0xFF000000);
		paint_text.setAntiAlias(true);

		Bitmap bml = BitmapFactory.decodeResource(cxt.getResources(),
				R.drawable.hcheckbox_wm_left);
		Bitmap bmr = BitmapFactory.decodeResource(cxt.getResources(),
				R.drawable.hcheckbox_wm_right);
		bm = BitmapFactory.decodeResource(cxt.getResources(),
				R.drawable.hcheckbox_wm_bg);
		pointer = new Pointer(bml, bmr);

		fixWidth = (int) (fixWidth * scale);
		fixHeight = (int) (fixHeight * scale);
		paddingHor = (int) (paddingHor * scale);
		paddingVer = (int) (paddingVer * scale);
		touchdis = (int) (touchdis * scale);
		// The background width comes straight from the bitmap and is not multiplied by scale.
		bg_width = bm.getWidth();
		textSize *= scale;

		if (attrs != null) {
			TypedArray array = cxt.obtainStyledAttributes(attrs,
					R.styleable.HCheckBox);
			// Attributes override the scaled default size; a missing label attribute leaves that
			// label null and it is not drawn.
			textSize = array.getDimension(R.styleable.HCheckBox_textSize, textSize);
			text[0] = array.getString(R.styleable.HCheckBox_textLeft);
			text[1] = array.getString(R.styleable.HCheckBox_textRight);
			array.recycle();
		}

		paint_text.setTextSize(textSize);
		textLwidth = StringUtils.getTextWidth(text[0], paint_text);
		textRwidth = StringUtils.getTextWidth(text[1], paint_text);

		// Widths 40 and 30, padding 8 per side and background 128 give 40+30+16+128=214, used if
		// larger than the scaled default.
		fixWidth = Math.max(textLwidth + textRwidth + paddingHor * 2 + bg_width,
				fixWidth);
		fixHeight = Math.max(bm.getHeight() + paddingVer * 2, fixHeight);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int modeH = MeasureSpec.getMode(heightMeasureSpec);

		int w, h;
		// Any mode but EXACTLY, including AT_MOST, uses the preferred size without checking the
		// given limit.
		if (modeW != MeasureSpec.EXACTLY)
			w = fixWidth;
		else
			w = MeasureSpec.getSize(widthMeasureSpec);

		if (modeH != MeasureSpec.EXACTLY)
			h = fixHeight;
		else
			h = MeasureSpec.getSize(heightMeasureSpec);

		if (w > 0 && h > 0 && !inited) {
			W = w;
			H = h;
			inited = true;
			// The background starts right after the left label.
			int l = paddingHor + textLwidth;
			bg = new RectF(l, paddingVer - 1, l + bg_width, H - paddingVer);
			pointer.init();
			// A state set before this first measure is shown now.
			if (isChecked)
				pointer.setChecked(true);
			round = bg.height() / 2;
			// Baseline of the labels: height 50, text size 18, padding 8 gives 18+min(8,16)=26.
			textTop = (int) textSize
					+ (int) Math.min(paddingVer, (H - textSize) / 2);

			invalidate();
		}

		setMeasuredDimension(w, h);
	}

	public void setChecked(boolean b) {
		// Compared before the new value is stored, so repeating the same state does not reach the
		// listener.
		boolean changed = isChecked != b;
		isChecked = b;
		pointer.setChecked(b);
		invalidate();
		if (changed && checkLis != null)
			checkLis.onCheckedChanged(b);
	}

	/**
	 * Stores the state without moving the thumb, redrawing or notifying; the thumb shows it only
	 * on the first measure or the next setChecked.
	 */
	public void updateCheckedOnly(boolean b) {
		isChecked = b;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (text[0] != null)
			canvas.drawText(text[0], paddingHor, textTop, paint_text);
		// The right label starts at the background's right edge with no gap.
		if (text[1] != null)
			canvas.drawText(text[1], bg.right, textTop, paint_text);
		canvas.drawBitmap(bm, bg.left, bg.top, paint_text);
		pointer.draw(canvas);
	}

	/**
	 * Press position, shared between the down, move and up handlers.
	 */
	float dx, dy;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dx = event.getX();
			dy = event.getY();
			pointer.isTouchMe(dx, dy);
			break;
		case MotionEvent.ACTION_UP:
			offset = tmpOffset;
			float x = event.getX();
			float y = event.getY();
			// A tap toggles the state first; release then snaps the thumb to the same state, which
			// skips the listener. After a drag, release alone snaps it and tells of a change.
			isClicked(x, y);
			pointer.release();
			break;
		case MotionEvent.ACTION_MOVE:
			float cx = event.getX();
			float cy = event.getY();
			handlerMove(dx, dy, cx, cy);
		}
		invalidate();
		// Consuming every event keeps the move and up events coming to this view.
		return true;
	}

	void handlerMove(float dx, float dy, float cx, float cy) {
		// A drag moves the thumb only when the press started on it.
		if (pointer.touchMe) {
			pointer.update(dx, dy, cx, cy);

		}
	}

	void isClicked(float x, float y) {
		// Both axes must move strictly less than touchdis for a tap.
		if (Math.abs(x - dx) < touchdis && Math.abs(y - dy) < touchdis) {
			setChecked(!isChecked);
			performClick();
		}
	}

	public interface onCheckedChangedListener {
		void onCheckedChanged(boolean isChecked);
	}

	onCheckedChangedListener checkLis = null;

	public void setOnCheckedChangedListener(onCheckedChangedListener lis) {
		checkLis = lis;
	}

}
