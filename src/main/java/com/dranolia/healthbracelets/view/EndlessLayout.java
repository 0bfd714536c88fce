/*
 * ViewGroup that pages its three children horizontally in an endless loop. Each child has a home
 * slot one page apart, with the first starting one page left of the screen. Drags set offsetX, and
 * setOffset shifts every child from its home slot by that amount, wraps children that leave the
 * strip to its other end, and counts whole pages into currentIdx for the listener. On release, the
 * child nearest the left edge is chosen, and a Handler-driven animation slides it to zero over
 * DURATION ms. All three children must be added before the first measure.
 */
package com.dranolia.healthbracelets.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class EndlessLayout extends ViewGroup{

	public static final int VIEWCOUNT = 3;

	int width;
	int height;
	final String TAG = "EndlessLayout";

	int guessDistance;

	float dx, dy;

	/**
	 * Filled in addView order. A fourth child overflows the array, and the exception is caught, so
	 * that child is never paged.
	 */
	View[] views = new View[VIEWCOUNT];
	/**
	 * Pairs per child: [2i] is the current position and [2i+1] is the fixed home slot.
	 */
	Rect[] viewLocation = new Rect[VIEWCOUNT*2];
	/**
	 * Width of the whole three-page strip, set on the first measure.
	 */
	int MAXOFFSET = 0;
	/**
	 * Logical page count, unbounded in both directions.
	 */
	int currentIdx = 0;

	boolean inited = false;

	public EndlessLayout(Context context) {
		super(context);
		init(context, null);
	}

	public EndlessLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public EndlessLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	final int DURATION = 200;
	final int MSG_MOVESBS = 1;
	/**
	 * Each MSG_MOVESBS runs one animation step, which reposts the message until endTime passes.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_MOVESBS:
					moveStepByStep();
					break;
			}
		}
		
	};

	void init(Context context, AttributeSet attrs) {
		method = "init";
		alog("");
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		method = "onMeasure";
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int wt = MeasureSpec.getMode(widthMeasureSpec);
		int ht = MeasureSpec.getMode(heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		alog("W:H = " + width + ":" + height);
		// Runs once, so later size changes do not rebuild the home slots.
		if (!inited && width > 0 && height > 0) {
			alog("go init viewlocation");
			MAXOFFSET = width * VIEWCOUNT;
			for (int i = 0; i < VIEWCOUNT; i++) {
				// With width 480: child 0 spans -480..0, child 1 spans 0..480 and child 2 spans
				// 480..960.
				viewLocation[i * 2] = new Rect((i - 1) * width, 0, width* i, height);
				viewLocation[i * 2 + 1] = new Rect((i - 1) * width, 0, width * i, height);

			}
			inited = true;
		}
		// On every pass each child is measured exactly to the page it is laid out in.
		for (int i = 0; i < VIEWCOUNT && inited; i++) {
			// Assumes all three children exist once inited.
			views[i].measure(MeasureSpec.makeMeasureSpec(viewLocation[i * 2 + 1].width(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(viewLocation[i * 2 + 1].height(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean force, int l, int t, int r, int b) {
		method = "onLayout";
		alog("");
		for (int i = 0; i < VIEWCOUNT && views[i] != null && inited; i++) {
			Rect rect = viewLocation[i*2];
			alog(rect.toShortString());
			views[i].layout(rect.left, rect.top, rect.right, rect.bottom);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A down event records the start point and the drag baseline. Any move is then
		// intercepted, so children never receive the drag.
		boolean spend = super.onInterceptTouchEvent(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dx = ev.getX();
				dy = ev.getY();
				lastOffset = offsetX;
				pagesCounted = 0;
				break;

			case MotionEvent.ACTION_MOVE:
				spend = true;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				break;
		}
		return  spend ;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dx = event.getX();
				dy = event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				float cx = event.getX();
				float cy = event.getY();
				// The offset is the baseline from the down event plus the finger's horizontal
				// travel.
				offsetX = (int) (lastOffset + (cx - dx));
				setOffset();
				break;

			case MotionEvent.ACTION_UP:
				onTouchRelease();
				break;
		}
		requestLayout();
		return true;
	}

	/**
	 * Picks the child whose left edge, shifted by guessDistance, is closest to zero. Lefts of
	 * -500, -20 and 460 pick child 1.
	 */
	void onTouchRelease() {
		int defDis = Integer.MAX_VALUE;
		int nidx = 0;
		for (int i = 0; i < VIEWCOUNT; i++) {
			int left = viewLocation[i*2].left + guessDistance;
			int abs = Math.abs(left);
			if (defDis > abs) {
				defDis = abs;
				nidx = i;
			}
		}
		startTranslation(nidx, DURATION);
	}

	void startTranslation(int idx, int time) {
		startTime = System.currentTimeMillis();
		endTime = startTime + time;
		origin = offsetX;
		// Subtracting the chosen left makes that child land at 0: offsetX -20 with left -20 gives
		// target 0 and mDis 20.
		target = offsetX - viewLocation[idx*2].left;
		mDis = target - origin;
		handler.sendEmptyMessage(MSG_MOVESBS);
	}

	long startTime;
	long endTime;
	int mDis;
	int origin;
	int target;
	int offsetX;

	public boolean moveStepByStep() {
		boolean finished = true ;
		long cTime = System.currentTimeMillis();
		if (cTime < endTime) {
			long time = (cTime - startTime);
			// Linear in elapsed time. At 100 of 200 ms, origin -20 plus half of 20 gives -10.
			offsetX = origin + (int) (mDis * time / DURATION);
			setOffset();
			requestLayout();
			// Posted with no delay, so steps run as fast as the looper serves them.
			handler.sendEmptyMessage(MSG_MOVESBS);
			finished = false ;
		} else {
			// The final step snaps exactly onto the target.
			offsetX = target;
			setOffset();
			requestLayout();
		}
		return finished ;
	}

	int lastOffset = 0;
	/** Pages already added to currentIdx since lastOffset was set. */
	int pagesCounted = 0;

	void setOffset() {
		// Integer division counts only whole widths dragged, and dragging left raises currentIdx:
		// lastOffset 0, offsetX -480, width 480 gives +1, once: later calls at the same offset
		// subtract the pages already counted. Width must be non-zero, so this needs a prior measure.
		int pageOffset = (( lastOffset - offsetX ) / width) - pagesCounted ;
		currentIdx +=pageOffset ;
		pagesCounted += pageOffset ;
		// Notified only when at least one whole page was crossed.
		if( pageOffset != 0 && listener != null ){
			listener.onPageChanged(currentIdx);
		}
		// Java's remainder keeps the sign of offsetX: -1500 % 1440 is -60.
		offsetX = offsetX % (MAXOFFSET);
		for (int i = 0; i < VIEWCOUNT; i++) {
			// Current left is the home left plus the offset, and the width is kept from the home
			// slot.
			viewLocation[i*2].left = viewLocation[i*2+1].left + offsetX ;
			viewLocation[i*2].right = viewLocation[i*2].left + viewLocation[i*2+1].width();
		}
		limitArea();
		requestLayout();
	}

	/**
	 * A child more than one page off to the left moves three pages right, and the reverse for the
	 * right side. With width 480, a left of -500 becomes 940, so the three children rotate.
	 */
	void limitArea() {
		for (int i = 0; i < VIEWCOUNT; i++) {
			Rect r = viewLocation[i*2];

			if (r.left < -width) {
				r.offset(MAXOFFSET, 0);
			} else if (r.left > width) {
				r.offset(-MAXOFFSET, 0);
			}
		}

	}

	String method = "";

	private int idx = 0;

	@Override
	public void addView(View child, int index, LayoutParams params) {
		method = "addView";
		alog("");
		super.addView(child, index, params);
		try {
			views[idx] = child;
			idx++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The child within 50 px of the left edge, or null while between pages.
	 */
	public View getCurrentView(){
		View view = null ;
		for(int i = 0 ; i < VIEWCOUNT ; i++ ){
			if(Math.abs(viewLocation[i*2].left) <= 50 ){
				view = views[i];
				break ;
			}
		}
		return view ;
	}

	/**
	 * The first child lying at least half a page to the left, or null.
	 */
	public View getLeftView(){
		View v = null ;
		for( int i = 0 ; i < VIEWCOUNT ; i++ ){
			if((viewLocation[i*2].left <= - width /2)  ){
				v = views[i];
				break ;
			}
		}
		return v ;
	}

	/**
	 * The first child lying at least half a page to the right, or null.
	 */
	public View getRightView(){
		View v = null ;
		for( int i = 0 ; i < VIEWCOUNT ; i++ ){
			if(viewLocation[i*2].left >= width /2  ){
				v = views[i];
				break ;
			}
		}
		return v ;
	}

	// Logging is disabled
	public void alog(String s){
	}

	/**
	 * Jumps without animation. The baseline is set to the current page and the offset to the
	 * target page, so setOffset adds the difference: currentIdx 2, idx 5, width 480 gives (-960 +
	 * 2400) / 480 = 3, making currentIdx 5.
	 */
	public void scrollToPage(int idx){
		lastOffset = -currentIdx * width ;
		pagesCounted = 0 ;
		offsetX = -idx * width ;
		setOffset();
	}

	/**
	 * Receives currentIdx after drags, animation or scrollToPage cross whole pages.
	 */
	public interface OnPageChangedListener {
		void onPageChanged(int pageIndex);
	}

	OnPageChangedListener listener ;

	public void setOnPageChangedListener(OnPageChangedListener lis  ){
		this.listener = lis ;
	}
}
