/*
 * A ViewGroup that shows its children as a looping horizontal strip of pages, each one page wide,
 * and slides them by a shared offset. Measuring builds each child's home rectangle (pages) and a
 * moving copy (drawRect), and layout places the children at the copies. A drag shifts the offset.
 * On release, or from scrollToScreen, startTranslation begins a timed slide to the page nearest
 * the left edge, and each moveStepByStep step re-posts MSG_MOVESBS until the end time passes.
 * setHandlerNmessage must run before any touch or scroll, because every path posts to or clears
 * messages on h.
 */
package com.dranolia.healthbracelets.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dranolia.acode.ALog;
import com.dranolia.healthbracelets.R;

/**
 * 图片轮播的View
 */
public class PictureSwitchView extends ViewGroup {

	public interface OnScrollListener{
		public void onScroll(int left);
	}
	
	/**
	 * Posted by startTranslation and re-posted by every unfinished moveStepByStep step.
	 */
	public static final int MSG_MOVESBS = 11;
	
	String TAG = "PictureSwitchView";
	Context cxt;
	
	/**
	 * Page size: by default the screen width and W/rate; when scaleFix is false, the measured
	 * size.
	 */
	int W, H;
	boolean inited;
	
	float dx, dy;
	int guessDistance;
	long startTime, endTime;
	/**
	 * Animation offsets: where the slide starts, where it ends, and the signed distance between
	 * them.
	 */
	int origin, target, mDis;
	final int DURATION=500;
	Handler h;
	int msg, delay;
	
	/** 是否强制固定W，H（宽为屏幕宽度，高按比例计算），为false时使用测量的尺寸*/
	boolean scaleFix = true;
	/** 宽高比 */
	float rate = 3.48F;
	
	
	public PictureSwitchView(Context context) {
		super(context);
		init(context, null);
	}
	
	public PictureSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public PictureSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * With a 1080-pixel-wide screen and rate 3.48, H starts as (int)(1080/3.48) = 310.
	 */
	void init(Context cxt, AttributeSet at){
		this.cxt = cxt;
		W = getResources().getDisplayMetrics().widthPixels;
		H = (int)(W/rate);
		if(at != null){
			TypedArray a = cxt.obtainStyledAttributes(at, R.styleable.PictureSwitchView);
			scaleFix = a.getBoolean(R.styleable.PictureSwitchView_scaleFix, true);
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int modeH = MeasureSpec.getMode(heightMeasureSpec);
		
		if(!scaleFix){
			W = MeasureSpec.getSize(widthMeasureSpec);
			H = MeasureSpec.getSize(heightMeasureSpec);
		}
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(W, modeW), MeasureSpec.makeMeasureSpec(H, modeH));
		// Rectangles are built only after addView has resized the arrays and cleared inited, so
		// three children with W=1080 start at x=0, 1080 and 2160, and maxLeft is 2160.
		if(!inited){
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				pages[i] = new Rect(W * i, 0, W * (i + 1), H);
				drawRect[i] = new Rect(pages[i]);
			}
			maxLeft = W * (count - 1);
			inited =  true;
		}
	}	
	
	int maxLeft = 0;
	int count = 0;
	Rect[] pages  = null;
	Rect[] drawRect = null;
	@Override
	public void addView(View child) {
		super.addView(child);
		final int c = getChildCount();
		// The arrays are reallocated only when the child count changes, and the next onMeasure
		// fills them.
		if(c!=count){
			count = c;
			pages  = new Rect[getChildCount()];
			drawRect = new Rect[getChildCount()];
			inited = false;
		}
	}
	
	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		super.addView(child, params);
		final int c = getChildCount();
		if(c!=count){
			count = c;
			pages  = new Rect[getChildCount()];
			drawRect = new Rect[getChildCount()];
			inited = false;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			Rect re = drawRect[i];
			v.layout(re.left, re.top, re.right, re.bottom);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean spend = super.onInterceptTouchEvent(ev);
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			dx = ev.getX();
			dy = ev.getY();
			// The offset at touch-down is the base that every later ACTION_MOVE adds its drag
			// distance to.
			lastOffset = offset;
			h.removeMessages(msg);
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_MOVE:
			// Claiming every move keeps drags from reaching the children, so the strip scrolls
			// even when the touch starts on a child.
			spend = true;
			break;
		case MotionEvent.ACTION_UP:
			h.sendEmptyMessageDelayed(msg, delay);
			break;
		}
		return spend;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float cx;
		float cy;
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			h.removeMessages(msg);
			dx = event.getX();
			dy = event.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_MOVE:
			cx = event.getX();
			cy = event.getY();
			offset = (int)(lastOffset+(cx-dx));
			setOffset();
			break;
		case MotionEvent.ACTION_UP:
			onTouchRelease();
			h.sendEmptyMessageDelayed(msg, delay);
		}
		requestLayout();
		return true;
	}
	
	void onTouchRelease(){
		int nidx = 0;
		int defDis = Integer.MAX_VALUE;
		int left = 0;
		int abs = 0;
		for (int i = 0; i < drawRect.length; i++) {
			// guessDistance is added before comparing, so at 0 the page whose left edge is nearest
			// x=0 wins; for lefts of -700, 380 and 1460, page 1 is chosen.
			left = drawRect[i].left + guessDistance;
			abs = Math.abs(left);
			if(defDis>abs){
				nidx = i;
				defDis = abs;
			}
		}
		startTranslation(nidx, DURATION);
	}
	
	void startTranslation(int idx, int time){
		startTime = System.currentTimeMillis();
		endTime = startTime+time;
		// The start offset is where page idx now sits relative to its home position. In the
		// special case, with count=3 and W=1080, the start becomes 2160: page 1 is visible, just
		// as at -1080, but the slide to 0 moves left through page 2 and wraps to page 0.
		origin = idx ==0&&drawRect[0].left==-W?(count-1)*W:-idx*W+drawRect[idx].left;
		target = -idx*W;
		mDis = target-origin;
		h.sendEmptyMessage(MSG_MOVESBS);
	}
	
	public boolean moveStepByStep(){
		long cTime = System.currentTimeMillis();
		if(cTime<endTime){
			long time = cTime - startTime;
			// Linear interpolation: at 250 ms of 500, with origin 2160 and mDis -2160, the offset
			// is 1080.
			int of = origin+(int)(mDis*time/DURATION);
			updateOffset(of);
			requestLayout();
			h.sendEmptyMessage(MSG_MOVESBS);
			return false;
		}else{
			updateOffset(target);
			requestLayout();
			// Returns true only once the end time has passed and the strip has snapped to target.
			return true;
		}
	}
	
	int lastOffset = 0, offset = 0;
	/**
	 * Moves every home rectangle by the offset, wraps the rectangles, then reports the first
	 * page's new left edge.
	 */
	void setOffset(){
		int tmpOffset = this.offset;
		for (int i = 0; i < count; i++) {
			drawRect[i].left = pages[i].left+tmpOffset;
			drawRect[i].right = pages[i].right+tmpOffset;
		}
		limitArea();
		if(lis!=null)lis.onScroll(drawRect[0].left);
	}
	
	void updateOffset(int offset){
		this.offset = offset;
		setOffset();
		requestLayout();
	}

	/**
	 * A page past maxLeft jumps left by the strip length, and a page wholly left of 0 jumps right.
	 * With W=1080 and three pages, the length is 3240, so a left edge of 2500 becomes -740.
	 */
	void limitArea(){
		int length = drawRect.length*W;
		for (int i = 0; i < drawRect.length; i++) {
			if(drawRect[i].left>maxLeft)
				drawRect[i].offset(-length, 0);
			else if(drawRect[i].right<0)
				drawRect[i].offset(length, 0);
		}
	}
	
	/**
	 * 设置这个View用的handler和与之相对应的一些变量
	 * @param h
	 * @param msg
	 * @param delay - 自动滚动的时间间隔
	 */
	public void setHandlerNmessage(Handler h, int msg, int delay){
		this.h = h;
		this.msg = msg;
		this.delay = delay;
	}

	public void scrollToScreen(int screen){
		// Negative values become 0 and values past the last page wrap, so screen 4 with three
		// pages becomes 1.
		if(screen<0)
			screen = 0;
			else if(screen>count-1)
				screen %=count;
		ALog.alog(TAG, "scrollToScreen screen ="+screen);
		startTranslation(screen, DURATION);
	}
	
	/**
	 * 根据PictureSwitchView的自己的页面[图片]排列来获取当前在最前面的View的索引
	 * @return int - 当前的View的索引[第x张图]
	 */
	public int getScreen(){
		for(int i=0;i<count;i++){
			// Returns the first page whose left edge lies within half a page of x=0, or 0 if none
			// does.
			if(Math.abs(drawRect[i].left)<W/2&&Math.abs(drawRect[i].left)>=0)
				return i;
		}
		return 0;
	}
	
	OnScrollListener lis = null;
	public void setOnScrollListener(OnScrollListener l){
		lis = l;
	}
}
