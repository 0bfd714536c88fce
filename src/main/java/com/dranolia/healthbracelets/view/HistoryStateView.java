/*
 * Draws ten square blocks in a centred row, showing the first value blocks in colour and the rest
 * in gray. Sizes are scaled in init, and the blocks are placed in onMeasure once the size is
 * positive. setValue then updates the block states and redraws. A block's lit colour is fixed when
 * it is created: blue if the value at that moment is above 5, otherwise orange.
 */
package com.dranolia.healthbracelets.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dranolia.healthbracelets.R;
import com.dranolia.healthbracelets.utils.Global;

/**
 * Shows a value as a row of filled blocks.
 *
 */
public class HistoryStateView extends View {
	final String TAG = "HistoryStateView";
	int BLOCKCOUNT = 10;
	int blockW = 16;
	int blockSeparate = 3;
	Context cxt = null;
	float scale = 1.0f;
	int H, W;
	int color_blue, color_orange, color_gray;
	

	Block[] blocks = new Block[BLOCKCOUNT];

	
	int padding = 12;
	
	int fixWidth, fixHeight;
	
	boolean inited = false;

	Paint paint;
	
	int value = 0;
	
	public HistoryStateView(Context context) {
		super(context);
		init(context);
	}

	public HistoryStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HistoryStateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context cxt) {
		this.cxt = cxt;
		scale = Global.getGlobal(cxt).getScale();
		blockW *= scale;
		blockSeparate *= scale;
		padding *= scale;
		// Preferred size at scale 1: width 24 + 9 * 3 + 10 * 16 = 211 px and height 24 + 16 = 40
		// px. It is used for any dimension that is not exact.
		fixWidth = (padding<<1) + blockSeparate*(BLOCKCOUNT-1) + BLOCKCOUNT*blockW;
		fixHeight = (padding<<1)+blockW;
		
		paint = new Paint();
		color_blue = cxt.getResources().getColor(R.color.statistics_pillar_blue);
		color_orange = cxt.getResources().getColor(R.color.statistics_pillar_orange);
		color_gray = cxt.getResources().getColor(R.color.hsv_gray);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeW = View.MeasureSpec.getMode(widthMeasureSpec);
		int modeH = View.MeasureSpec.getMode(heightMeasureSpec);
		int w = (modeW == View.MeasureSpec.EXACTLY) ? View.MeasureSpec.getSize(widthMeasureSpec) : fixWidth;
		int h = (modeH == View.MeasureSpec.EXACTLY) ? View.MeasureSpec.getSize(heightMeasureSpec) : fixHeight;
		
		
		if(w>0 && h>0 && !inited){
			W = w;
			H = h;
			// Centring counts a gap after every block: for W = 211 that is (211 - 190) / 2 = 10
			// px, and H = 40 gives a top of 12.
			int paddingLeft = (W-BLOCKCOUNT*(blockW+blockSeparate))>>1;
			int paddingTop = (H-blockW)>>1; 
			for(int i=0; i<BLOCKCOUNT; i++){
				int left = paddingLeft+(blockW+blockSeparate)*i;
				Block b = new Block(left, paddingTop, left+blockW, paddingTop+blockW, value>5?color_blue:color_orange);
				blocks[i] = b;
				// Reapplies the stored value after each block is added, lighting the blocks built
				// so far and skipping the empty slots.
				setValue(value);
			}
		}
		setMeasuredDimension(w, h);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		for(Block b:blocks){
			b.draw(canvas);
		}
	}
	
	/**
	 * Clears every block, then lights blocks 0 to v - 1, so v = 3 lights the first three. A value
	 * below 0 or above ten leaves all blocks gray.
	 */
	public void setValue(int v){
		this.value = v;
		for(Block b:blocks){
			if(b!=null){
				b.setState(Block.STATE_NORMAL);
			}
		}
		if(v>=0 && v <=BLOCKCOUNT){
			for(int i=0, c=v-1; i<=c; i++){
				
				if(blocks[i]!=null){
					blocks[i].setState(Block.STATE_ARRIVE);
				}
			}
		}
		invalidate();
	}

	/**
	 * One square with its own lit colour, drawn with the shared paint and shown gray unless lit.
	 */
	class Block{
		int state = 0;
		int color = 0;
		Rect rect;
		public static final int STATE_NORMAL = 0;
		public static final int STATE_ARRIVE = 1;
		public Block(int l, int t, int r, int b, int color ){
			this.color = color;
			rect = new Rect(l, t, r, b);
		}
		
		void setState(int state){
			this.state = state;
		}
		void draw(Canvas c){
			paint.setColor(state == STATE_ARRIVE?color:color_gray);
			c.drawRect(rect, paint);
		}
	}
}
