/*
 * A horizontally scrollable bar chart: ten grid lines with value labels, a baseline, and one bar
 * with a rounded top in each slot, with footer text below and a label above the bar the user taps.
 * init scales the sizes by the Global scale and picks the spacing so that seven bars span one
 * screen. The first onMeasure that gets a positive size fixes the plot area and grid, then fills
 * every slot with a zero bar. The addPillar overloads replace the bar in one slot and clamp its
 * value to valueMaxY. Drags set a scroll offset that stays between 0 and the chart's right end,
 * and a short tap shows one bar's header text. pillars is null until that first measure, so
 * addPillar calls made earlier fail.
 */
package com.dranolia.healthbracelets.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dranolia.acode.ALog;
import com.dranolia.acode.StringUtils;
import com.dranolia.healthbracelets.R;
import com.dranolia.healthbracelets.utils.Global;

/**
 * 画柱状图的View，可以横向滚动，点击柱子时在柱子顶部显示其文字
 */
public class StatisticsView extends View {
	boolean DEBUG=false;
	float scale = 1.0f;;
	Context cxt = null;
	String TAG = "StatisticsView";
	/**横坐标轴的颜色*/
	int color_pillar_coorx;
	/**蓝色的柱子颜色*/
	int color_pillar_blue;
	/**橙色的柱子颜色*/
	int color_pillar_orange;
	/**脚部的字体颜色*/
	int color_pillar_foot_blue;
	/**红色的柱子颜色*/
	int color_pillar_red;
	/**字体大小*/
	float textSize = 14;
	/**0的宽度*/
	int singleTextWith = 0;
	int singleTextWithCN = 0;
	/**最大的值的纵坐标值*/
	int valueMaxY = 100;
	/**最大的值的横坐标值*/
	int valueMaxX = 31;
	/**图表距离控件左侧的边距*/
	int paddingLeft = 40;
	/**图表距离控件顶部的边距*/
	int paddingTop = 20;
	/**图表距离控件右侧的边距*/
	int paddingRight = 20;
	/**图表距离控件底部的边距*/
	int paddingBottom = 60;
	/**表格线的条数（平均分为10份刻度）*/
	int LINENUMS = 10;
	/**柱子的宽度*/
	int pillar_width = 16;
	/**柱子的顶部半径，让柱子顶部是圆角的效果*/
	int pillar_radius = pillar_width >> 1;
	/**柱子之间的间距*/
	int space = 0;
	
	int orientation = 0;
	/**可以绘画的最大最宽的的范围*/
	int maxRight = 0;
	int avaW, avaH;
	boolean inited = false;
	/**每条线的起点xy和终点xy*/
	float[] rulerLines = new float[LINENUMS*4];
	/**纵坐标的具体值*/
	String[] rulerLinesText = {"100", "90", "80", "70", "60", "50", "40", "30", "20", "10"};
	/**柱子的数据*/
	Pillar[] pillars = null;

	Paint paint_ruler;
	Paint paint_pillar;
	Paint paint_foot;
	Paint paint_debug;
	/**
	 * These start as the screen size so that init can work out spacing, and the first measured
	 * size replaces them.
	 */
	int W, H;
	public StatisticsView(Context context) {
		super(context);
		this.cxt = context;
		init(null);
	}

	public StatisticsView(Context cxt, AttributeSet at) {
		super(cxt, at);
		this.cxt = cxt;
		init(at);
	}
	
	public StatisticsView(Context cxt, AttributeSet at, int style){
		super(cxt, at, style);
		this.cxt = cxt;
		init(at);
	}
	
	void init(AttributeSet at){
		Resources res = getResources();
		orientation = res.getConfiguration().orientation;
		color_pillar_coorx = res.getColor(R.color.statistics_coor_x);
		color_pillar_blue = res.getColor(R.color.statistics_pillar_blue);
		color_pillar_orange = res.getColor(R.color.statistics_pillar_orange);
		color_pillar_foot_blue = res.getColor(R.color.font_color_title);
		color_pillar_red = res.getColor(R.color.statistics_pillar_red);
		scale = Global.getGlobal(cxt).getScale();
		textSize*=scale;
		paint_ruler = new Paint();
		paint_ruler.setColor(Color.GRAY);
		paint_ruler.setStrokeWidth(1);
		paint_ruler.setTextSize(textSize);
		paint_ruler.setAntiAlias(true);
		paint_pillar = new Paint();
		paint_pillar.setColor(Color.CYAN);
		paint_pillar.setStrokeWidth(3);
		paint_pillar.setAntiAlias(true);
		paint_pillar.setTextSize(textSize);
		paint_foot = new Paint();
		paint_foot.setColor(res.getColor(R.color.font_color_title));
		paint_foot.setStrokeWidth(3);
		paint_foot.setAntiAlias(true);
		paint_foot.setTextSize(textSize);
		paint_debug = new Paint();
		paint_debug.setColor(Color.RED);
		paint_debug.setStrokeWidth(1);
		paint_debug.setAntiAlias(true);
		paint_debug.setTextSize(textSize);
		paddingLeft=(int) (paddingLeft*scale);
		paddingRight=(int) (paddingRight*scale);
		paddingTop=(int) (paddingTop*scale);
		paddingBottom=(int) (paddingBottom*scale);
		pillar_width=(int) (pillar_width*scale);
		pillar_radius = (int) (pillar_radius*scale);
		space=pillar_width*2;
		RANGE_CLICKED=(int)(RANGE_CLICKED*scale);
		W = Global.SizeFactory.screenWidth;
		H = Global.SizeFactory.screenHeight;
		// With W=1080, scale 1, bars 16 wide and paddings 40 and 20, space = (1080-112-60)/8 =
		// 113, so seven bars and eight gaps fill the width.
		space=(W-pillar_width*7-paddingLeft-paddingRight)/8;//按一屏显示7根柱子计算间距
		ALog.alog(TAG, "orientation = "+orientation+", space = "+space);
		singleTextWith = StringUtils.getTextWidth("0", paint_ruler);
		singleTextWithCN = StringUtils.getTextWidth("一", paint_ruler);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Only the first positive measure sets up the chart, because inited stays true afterwards
		// and later size changes are ignored.
		if(w>0&&h>0&&!inited){
			W = w;
			H = h;
			avaW = W - paddingLeft - paddingRight;
			avaH = H - paddingTop - paddingBottom;
			initLineNpillar(valueMaxX);
			inited = true;
		}
	}
	
	public boolean inited(){
		return inited;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(DEBUG){
			canvas.drawRect(paddingLeft, paddingTop, maxRight, H-paddingBottom, paint_debug);
			canvas.drawText(String.valueOf(getId()), 100, 100, paint_pillar);
		}
		canvas.drawColor(Color.WHITE);
		drawRuler(canvas);
		if(inited)drawPillar(canvas);
	}
	
	void drawRuler(Canvas c){
		c.drawLines(rulerLines, paint_ruler);
		paint_pillar.setColor(color_pillar_coorx);
		c.drawLine(paddingLeft, H-paddingBottom, maxRight, H-paddingBottom, paint_pillar);
		for(int i=0;i<=LINENUMS;i++){
			if(i==LINENUMS){
				// Adding tmpOffset cancels the scrollTo shift, so the axis labels stay fixed on
				// screen while the bars scroll. The single-digit "0" is moved right by one digit
				// width.
				c.drawText("0", paddingLeft/3+singleTextWith+tmpOffset, H-paddingBottom, paint_ruler);
			}else
				c.drawText(rulerLinesText[i], paddingLeft/3+tmpOffset, rulerLines[i*4+1], paint_ruler);
		}
	}
	
	void drawPillar(Canvas c){
		for(Pillar p: pillars){
			if(p!=null)
				p.drawFoot(c, paint_foot);
		}
		// Footers are drawn before this clip, so text below the baseline survives. Bars and header
		// text are then confined to the plot area above the baseline.
		c.clipRect(paddingLeft, 0, maxRight, H-paddingBottom-2);
		for(Pillar p: pillars){
			if(p!=null)
				p.draw(c, paint_pillar);
		}
	}
	
	int RANGE_CLICKED = 3;
	int offset = 0;
	float dx, dy;
	int tmpOffset = 0;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float cx = 0, cy = 0;
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			dx = event.getX();
			dy = event.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
			// The drag result becomes the base for the next drag, because handlerMove always adds
			// to offset.
			offset = tmpOffset;
			break;
		case MotionEvent.ACTION_MOVE:
			cx = event.getX();
			cy = event.getY();
			handlerMove(dx, dy, cx, cy);
			break;
		case MotionEvent.ACTION_UP:
			offset = tmpOffset;
			performClick(event);
			break;
		}
		invalidate();
		return true;
	}

	void handlerMove(float dx, float dy, float cx, float cy){
		// The drag is inverted into a scroll offset. It is clamped at the point where the last
		// pillar plus the right padding meets the view edge, then at 0, which wins when the
		// pillars fit on one screen.
		tmpOffset = offset+(int)(dx-cx);
		tmpOffset = tmpOffset>maxRight-W+paddingRight?maxRight-W+paddingRight:tmpOffset;
		tmpOffset = tmpOffset<0?0:tmpOffset;
		scrollTo(tmpOffset, 0);
	}
	
	void performClick(MotionEvent event){
		// A tap counts only if the finger moved less than RANGE_CLICKED on both axes. Adding
		// offset turns the screen x into chart x, and every bar is tested again, so the header
		// shows only on the bar whose x span contains the tap.
		if(Math.abs(event.getX()-dx)<RANGE_CLICKED&&Math.abs(event.getY()-dy)<RANGE_CLICKED){
			for(Pillar p: pillars){
				if(p!=null)
					p.touchMe(dx+offset, dy);
			}
		}
	}
	
	/**
	 * For 250, labels run 250, 225 … 25. Integer division makes 95 give 95, 86 … 14. Existing bars
	 * keep their heights until their values are set again.
	 */
	public void setMaxYValue(int value){
		valueMaxY = value;
		final int average = value / 10;
		int i = LINENUMS-1;
		for(;i>=0;i--){
			rulerLinesText[i] = String.valueOf((value-i*average));
		}
	}
	
	public int getMaxYValue(){
		return valueMaxY;
	}
	
	public void setMaxXValue(int value){
		valueMaxX = value;
		// For 31 slots with space 113 and width 16: 113*32 + 16*31 + 40 = 4152.
		maxRight = space*(valueMaxX+1)+pillar_width*valueMaxX+paddingLeft;
		Pillar[] pre = pillars;
		int i = 0;
		if(pre!=null){
			// Existing bars are copied up to the smaller count, so growing leaves null slots and
			// shrinking drops the trailing bars. The grid lines are stretched only when bars
			// already exist.
			int min = Math.min(pre.length, value);
			pillars = new Pillar[value];
			for(i=0;i<min;i++){
				pillars[i] = pre[i];
			}
			pre = null;
			for(i=0;i<rulerLines.length;i+=4){
				rulerLines[i+2] = maxRight;
			}
		}
	}
	public void addPillar(int H, boolean color_blue, int idx, String foot){
		// Slot idx starts one gap after the previous bar; with padding 40, space 113 and width 16,
		// slot 2 starts at 40 + 113 + 129*2 = 411. idx must be below pillars.length. this.H is the
		// view height, because the parameter H is the bar value.
		int left = paddingLeft+space+(pillar_width+space)*idx;
		int right = left+pillar_width;
		Pillar p = new Pillar(left, paddingTop, right, this.H-paddingBottom, pillar_radius,  H>valueMaxY?valueMaxY:H, color_blue?color_pillar_blue:color_pillar_orange , foot);
		pillars[idx] = p;
		invalidate();
	}
	
	public void addPillar(int H, int colorIdx, int idx, String foot1, String foot2){
		int left = paddingLeft+space+(pillar_width+space)*idx;
		int right = left+pillar_width;
		Pillar p = new Pillar(left, paddingTop, right, this.H-paddingBottom, pillar_radius, H>valueMaxY?valueMaxY:H, colorIdx==0?color_pillar_orange:(colorIdx==1?color_pillar_blue:color_pillar_red)  , foot1, foot2);
		// The replacement keeps the replaced bar's tapped state, so a visible header survives data
		// updates.
		p.showHeaderText = pillars[idx]==null?false:pillars[idx].showHeaderText;
		pillars[idx] = p;
		invalidate();
	}
	
	public void addPillar(int H, int colorIdx, int idx, String foot1, String foot2, String headerText){
		addPillar( H,  colorIdx,  idx,  foot1,  foot2);
		// This replaces the default header, which is the clamped value as text.
		pillars[idx].headerText = headerText;
		invalidate();
	}
	
	public void addPillar(int H, int colorIdx, int idx, int foot){
		int left = paddingLeft+space+(pillar_width+space)*idx;
		int right = left+pillar_width;
		Pillar p = new Pillar(left, paddingTop, right, this.H-paddingBottom, pillar_radius, H>valueMaxY?valueMaxY:H, colorIdx==0?color_pillar_orange:(colorIdx==1?color_pillar_blue:color_pillar_red)  , String.valueOf(foot));
		p.showHeaderText = pillars[idx]==null?false:pillars[idx].showHeaderText;
		pillars[idx] = p;
		invalidate();
	}
	
	public void addPillar(int H, int colorIdx, int idx, int foot, String headerText){
		addPillar(H,  colorIdx,  idx,  foot);
		pillars[idx].headerText = headerText;
		invalidate();
	}
	
	public void clear(){
		for(Pillar p: pillars){
			if(p!=null)
			p.setValue(0);
		}
	}
	
	/**初始化表格线的刻度位置和个数[line should be 10]*/
	public void initLineNpillar(int _count){
		valueMaxX = _count;
		pillars = new Pillar[valueMaxX];
		int mh = avaH/LINENUMS;
		int l = paddingLeft;
		int r = space*(valueMaxX+1)+pillar_width*valueMaxX+l;
		maxRight = r;
		ALog.alog(TAG, "initLineNpillar _count="+_count+", _maxRight="+maxRight);
		for (int i = 0; i < rulerLines.length; i+=4) {
			rulerLines[i] = l;
			rulerLines[i+1] = paddingTop+i/4*mh;
			rulerLines[i+3] = paddingTop+i/4*mh;
			rulerLines[i+2] = r;
		}
		for(int i=0;i<valueMaxX;i++){
			if(pillars[i]!=null){
				pillars[i].setValue(pillars[i].value);
			}else
				addPillar(0, 0, i, i);
		}
		if(DEBUG){
			addPillar(10, 0, 0, 0);
			addPillar(20, 1, 4, 1);
			addPillar(30, 2, 3, 2);
			addPillar(40, 2, 2, 3);
			addPillar(50, 1, 3, 4);
			addPillar(60, 0, 5, 5);
			addPillar(1, 0, 6, 6);
			addPillar(2, 1, 7, 7);
			addPillar(3, 2, 8, 8);
			addPillar(4, 2, 9, 9);
			addPillar(75, 1, 10, 10);
		}
	}
	
	/**
	 * 将柱状图View滚动到指定的柱子
	 * @param idx
	 */
	public void scrollToPillar(int idx) {
		if (pillars != null) {
			int len = pillars.length;
			// A slot that setMaxXValue added has no pillar until one is added there.
			if (idx >= 0 && idx <= len - 1 && pillars[idx] != null) {
				Pillar p = pillars[idx];
				// The bar's left edge minus three bars and four gaps puts it in the fourth
				// position on screen; slot 10 at 1443 gives 943, clamped like handlerMove.
				int target = p.area.left - pillar_width * 3 - space * 4;
				if (target > maxRight - W + paddingRight) {
					target = maxRight - W + paddingRight;
				} else if (target < 0) {
					target = 0;
				}
				tmpOffset = target;
				offset = target;
				scrollTo(offset, 0);
				invalidate();
			}
		}
	}
	
	/**
	 * One bar: area is the body, and oval bounds a cap of height twice the radius whose upper half
	 * is drawn as the rounded top.
	 */
	class Pillar{
		Rect area;
		RectF oval;
		/**显示的值*/
		int value;
		/**柱子顶部圆弧半径*/
		int radius;
		/**柱子的颜色*/
		int color;
		/**底部显示的文字*/
		String foot;
		/**底部显示的第二行文字*/
		String foot2;
		/**点击后在柱子顶部显示的文字*/
		String headerText;
		boolean showHeaderText;
		
		public Pillar(int l, int t, int r, int b, int radius, int value , int color, String foot){
			this.radius = radius;
			area = new Rect(l, t+radius, r, b);
			oval = new RectF(l, t, r, t+radius+radius);
			this.color = color;
			this.foot = foot;
			setValue(value);
			headerText = String.valueOf(value);
		}
		
		public Pillar(int l, int t, int r, int b, int radius, int value, int color, String foot, String foot2){
			this.radius = radius;
			area = new Rect(l, t+radius, r, b);
			oval = new RectF(l, t, r, t+radius+radius);
			this.color = color;
			this.foot = foot;
			this.foot2 = foot2;
			setValue(value);
			headerText = String.valueOf(value);
		}
		
		public void setValue(int value){
			this.value = value;
			// The cap top is avaH*value/valueMaxY above the baseline; avaH=500 and value 40 of 100
			// give 200. At value 0 the body's height is negative, so draw skips it, and the clip
			// in drawPillar hides the arc below the baseline.
			int paddingtop = H-paddingBottom- avaH*value/valueMaxY;
			this.area.top = radius+paddingtop;
			this.area.bottom = H-paddingBottom;
			oval.top = paddingtop;
			oval.bottom  = radius*2+paddingtop;
		}
		
		void draw(Canvas c, Paint paint){
			paint.setColor(color);
			if(area.height()>0)
				c.drawRect(area, paint);
			c.drawArc(oval, 180, 180, false, paint);
			if(showHeaderText){
				//文字在柱子上方居中
				int tw = StringUtils.getTextWidth(headerText, paint);
				// The text is shifted left by half of its width beyond the bar's width; text 40
				// wide over a bar 16 wide starts 12 to the left.
				int to = (tw-pillar_width)>>1;
				c.drawText(headerText, area.left-to, area.top-pillar_width*2/3, paint);
			}
		}
		
		void drawFoot(Canvas c, Paint paint){
			//只有一个字符的时候右移半个字宽，使其居中
			int i = (foot.length()==1)?singleTextWith/2:0;
			if(foot2!=null)
				i = 0;
			c.drawText(foot, area.left+i, area.bottom + textSize, paint);
			if(foot2!=null)
				c.drawText(foot2, area.left+i, area.bottom + textSize*5/2, paint);
		}


		/**
		 * Each call first clears the flag, so a tap outside the bar hides its header; the test
		 * includes both edges.
		 */
		boolean touchMe(float x, float y){
			showHeaderText = false;
			if(area.left<=x&&x<=area.right){
				showHeaderText = true;
			}
			return showHeaderText;
		}
		
		public void dump(){
			StringBuilder strings = new StringBuilder();
			strings.append("Pillar").append("\n");
			strings.append("area=").append(area.toShortString()).append("\n");
			strings.append("oval=").append(oval.toShortString()).append("\n");
			strings.append("radius=").append(radius).append("\n");
			strings.append("value=").append(value).append("\n");
			strings.append("color=").append(color).append("\n");
			strings.append("foot=").append(foot);
			ALog.alog(TAG, strings.toString());
		}
	}
}
