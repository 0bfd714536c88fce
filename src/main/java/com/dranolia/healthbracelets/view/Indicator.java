/*
 * Draws a row of page dots starting three quarters of the way across the view, and lights the dot
 * that matches the scroll offset reported by PictureSwitchView. The width and capped height are
 * kept from the first measure. setCount then builds the dots centred on that height, so it needs a
 * prior measure to place them and a count of at least one. Each dot draws the normal bitmap, then
 * the selected bitmap over it at the dot's alpha.
 */
package com.dranolia.healthbracelets.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dranolia.healthbracelets.R;
import com.dranolia.healthbracelets.utils.Global;

public class Indicator extends View implements PictureSwitchView.OnScrollListener {
	final String TAG = "Indicator";
	/**
	 * Index 0 holds the normal dot and index 1 the selected dot; placement uses only the normal
	 * dot's size.
	 */
	Bitmap[] bm = new Bitmap[2];
	Context cxt;
	float scale;
	int W, H;
	boolean inited;
	int point_left=0;
	int point_top=0;
	int point_space = 20;
	int fixHeight = 15;
	int count = 0;
	Pointer[] pointers = new Pointer[2];
	Paint paint = null;
	int maxRight = 0;

	public Indicator(Context context) {
		super(context);
		init(context);
	}

	public Indicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Indicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context cxt) {
		this.cxt = cxt;
		scale = Global.getGlobal(cxt).getScale();
		point_space *= scale;
		fixHeight *= scale;
		bm[0] = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_point_normal);
		bm[1] = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_point_selected);
		paint = new Paint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		// The height is capped at the scaled fixed height and the width is taken as offered; both
		// go back through super.onMeasure with the original modes.
		int h =  Math.min(fixHeight, View.MeasureSpec.getSize(heightMeasureSpec));
		
		int modeW = View.MeasureSpec.getMode(widthMeasureSpec);
		int modeH = View.MeasureSpec.getMode(heightMeasureSpec);
		
		// W and H are kept from the first positive measure only, so later size changes do not move
		// the dots.
		if(w>0 && h>0 && !inited){
			W = w;
			H = h;
			inited = true;
		}
		
		super.onMeasure(View.MeasureSpec.makeMeasureSpec(w, modeW), View.MeasureSpec.makeMeasureSpec(h, modeH));
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(inited){
			for(Pointer p:pointers){
				if(p!=null){
					p.draw(canvas);
				}
			}
		}
	}
	
	@Override
	public void onScroll(int offset) {
		
		int curIdx = 0;
		// [0, W) maps to dot 0 and [-W, 0) to dot 1; larger offsets are found by stepping down
		// from maxRight. With W = 100 and four dots, offset 250 falls in [200, 300) and gives dot
		// 4 - 3 + 1 = 2, and offset 150 gives dot 3. Any other offset falls back to dot 0.
		if(offset >= 0 && offset < W){
			curIdx = 0;
		}else if(-W <= offset && offset<0){
			curIdx = 1;
		}else{
			for(int i=maxRight; i>0; i-=W){
				if(i>offset && offset>=i-W){
					curIdx = count-i/W+1;
					break;
				}
			}
		}
		// Only the current dot is opaque over its normal bitmap; the others show the normal bitmap
		// alone.
		for(int i=0; i<count; i++){
			if(pointers[i] != null){
				pointers[i].alpha = (curIdx == i)?255:0;
			}
		}
		invalidate();
	}
	
	public void setCount(int count){
		if(this.count!=count){
			pointers = new Pointer[count];
			for(int i=0; i<count; i++){
				// Dots start at three quarters of the width, point_space apart. With W still 0
				// they start at the left edge.
				point_left = W*3/4;
				point_top = (H-bm[0].getHeight())>>1;
				Pointer p = new Pointer(point_left+point_space*i, point_top);
				pointers[i] = p;
			}
			// The new count is in place before onScroll walks the dots; the first dot is lit.
			this.count = count;
			pointers[0].alpha = 255;
			onScroll(0);
			// maxRight is the offset at the start of the last page, which onScroll uses for
			// offsets past the first page.
			maxRight = W*(count-1);
		}
	}
	class Pointer{
		Rect r;
		int alpha = 0;
		public Pointer(int left, int top){
			r = new Rect(left, top, left+bm[0].getWidth(), top+bm[0].getHeight());
		}
		void draw(Canvas c){
			// Alpha is reset for the base bitmap because the paint is shared and the previous dot
			// may have left it at 0.
			paint.setAlpha(255);
			c.drawBitmap(bm[0], r.left, r.top, paint);
			paint.setAlpha(alpha);
			c.drawBitmap(bm[1], r.left, r.top, paint);
		}
	}
	
}
