/*
 * Draws a sliding on/off switch whose track is one of two bitmaps, chosen by which half of the
 * track holds the knob. init scales the base sizes, takes the track width from the open bitmap,
 * reads the two labels and works out a preferred size. onMeasure builds the track and places the
 * knob once, on the first measure where both sides are positive. A press on the knob lets a drag
 * move it along the track, and the release snaps it to the nearer end through setChecked.
 * setChecked notifies the listener only when the state changes, and setCheckedOnly updates the
 * state without a callback.
 */
package com.dranolia.healthbracelets.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dranolia.acode.StringUtils;
import com.dranolia.healthbracelets.R;
import com.dranolia.healthbracelets.utils.Global;

public class HCheckBox2 extends View {
    String TAG = "HCheckBox2";
    Context cxt;
    Paint paint_disable, paint_enable, paint_text;
    float scale = 1.0f;
    int fixWidth = 192, fixHeight = 48;
    int paddingHor = 8, paddingVer = 8;
    /**
     * Largest move, in scaled pixels, on both axes for which a press and release still count as a
     * tap.
     */
    int touchdis = 3;
    String[] text = new String[2];
    int textTop = 0;
    int bg_width = 48 * 2;//这里没使用按钮的高度，我们只设计两倍于高度的宽度作为总宽度
    RectF bg;
    float round = 0f;
    float textSize = 18;
    int textLwidth = 0;
    int textRwidth = 0;
    int maxRight = 0;

    Bitmap bm_open, bm_close;

    public HCheckBox2(Context context) {
        super(context);
        init(context, null);
    }

    public HCheckBox2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HCheckBox2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        cxt = context;
        scale = Global.getGlobal(cxt).getScale();
        paint_enable = new Paint();
        paint_enable.setColor(Color.GREEN);
        paint_enable.setAntiAlias(true);

        paint_disable = new Paint();
        paint_disable.setColor(Color.GRAY);
        paint_disable.setAntiAlias(true);

        paint_text = new Paint();
        paint_text.setColor(Color.BLACK);
        paint_text.setAntiAlias(true);

        Bitmap bm_pointer = BitmapFactory.decodeResource(cxt.getResources(), R.drawable.checkbox_pointer);


        bm_open = BitmapFactory.decodeResource(cxt.getResources(), R.drawable.checkbox_bg_open);
        bm_close = BitmapFactory.decodeResource(cxt.getResources(), R.drawable.checkbox_bg_close);

        pointer = new Pointer(bm_pointer);

        // Each int *= scale truncates back to int, so with scale 1.5 paddingVer becomes 12 and
        // touchdis 4.
        fixWidth *= scale;
        fixHeight *= scale;
        paddingHor *= scale;
        paddingVer *= scale;
        touchdis *= scale;
        bg_width *= scale;
        textSize *= scale;

        // The track width comes from the open bitmap, which replaces the scaled default just
        // computed.
        bg_width = bm_open.getWidth();

        if (attrs != null) {
            TypedArray a = cxt.obtainStyledAttributes(attrs, R.styleable.HCheckBox);
            textSize = a.getDimension(R.styleable.HCheckBox_textSize, textSize);
            text[0] = a.getString(R.styleable.HCheckBox_textLeft);
            text[1] = a.getString(R.styleable.HCheckBox_textRight);
            a.recycle();
        }


        paint_text.setTextSize(textSize);
        // The cast applies to textSize only, so 18 gives 18 * 4 / 3 = 24 and a baseline at 8 + 24
        // = 32 when the scale is 1.
        textTop = paddingVer + (int) textSize * 4 / 3;//文本显示实际高度为字体大小的 ~ 3/4。
        // A missing label counts as zero width, so the track moves to the left padding.
        textLwidth = text[0] == null ? 0 : StringUtils.getTextWidth(text[0], paint_text);
        textRwidth = text[1] == null ? 0 : StringUtils.getTextWidth(text[1], paint_text);
        // The preferred width fits both labels, both paddings and the track, and is never below the
        // scaled 192. min keeps the height no larger than the scaled 48, and smaller when the
        // content needs less.
        fixWidth = Math.max(textLwidth + textRwidth + paddingHor * 2 + bg_width, fixWidth);
        fixHeight = Math.min(paddingVer * 2 + bm_open.getHeight(), fixHeight);
    }

    int W, H;//宽高
    /**
     * Guards the one-time layout in onMeasure; later measures with other sizes do not rebuild the
     * track.
     */
    boolean inited = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredW, measuredH;
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        // AT_MOST and UNSPECIFIED both take the preferred size, without checking it against the
        // AT_MOST limit.
        if (modeW != MeasureSpec.EXACTLY) {
            measuredW = fixWidth;
        } else {
            measuredW = MeasureSpec.getSize(widthMeasureSpec);
        }

        if (modeH != MeasureSpec.EXACTLY) {
            measuredH = fixHeight;
        } else {
            measuredH = MeasureSpec.getSize(heightMeasureSpec);
        }
        if (measuredW > 0 && measuredH > 0 && !inited) {
            W = measuredW;
            H = measuredH;
            inited = true;
            // The track starts right after the left label, and the right label is drawn from its
            // right edge.
            int l = paddingHor + textLwidth;

            bg = new RectF(l, paddingVer, l + bg_width, H - paddingVer);

            pointer.init();
            // A state set before this first measure is shown now.
            if (isChecked) {
                pointer.setChecked(true);
            }
            round = bg.height() / 2f;//保证圆角。
            invalidate();
        }
        setMeasuredDimension(measuredW, measuredH);
    }

    boolean isChecked = false;

    /**
     * The knob moves every time, but the flag, redraw and callback happen only on a change, so the
     * second call made by release after a tap stays silent.
     */
    public void setChecked(boolean b) {
        pointer.setChecked(b);
        if (isChecked != b) {
            setCheckedOnly(b);
            if (checkLis != null) {
                checkLis.onCheckedChanged(b);
            }
        }
    }

    public void setCheckedOnly(boolean b) {//不执行回调。
        isChecked = b;
        pointer.setChecked(b);
        invalidate();
    }

    /**
     * Changes only the flag, with no knob move, redraw or callback.
     */
    public void updateCheckedOnly(boolean b) {
        isChecked = b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //bottom text
        if (text[0] != null)
            canvas.drawText(text[0], paddingHor, textTop, paint_text);
        if (text[1] != null)
            canvas.drawText(text[1], bg.right, textTop, paint_text);

        // The bitmap follows the knob's position rather than the flag, so it switches as soon as a
        // drag passes the track centre; the knob is drawn after it and so sits on top.
        canvas.drawBitmap(pointer.isChecked() ? bm_open : bm_close, bg.left, bg.top, paint_enable);
        //pointer
        pointer.draw(canvas);

    }

    float dx, dy;
    Pointer pointer;//可以改成用一个selector来控制。


    /**
     * Returning true keeps the view receiving the move and up events of the gesture.
     */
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
                isClicked(x, y);
                pointer.release();
                break;
            case MotionEvent.ACTION_MOVE:
                float cx = event.getX();
                float cy = event.getY();
                handlerMove(dx, dy, cx, cy);
                break;
        }
        invalidate();
        return true;
    }

    int offset = 0, tmpOffset = 0;

    void handlerMove(float dx, float dy, float cx, float cy) {
        if (pointer.touchMe) {
            pointer.update(dx, dy, cx, cy);
        }

    }

    /**
     * Toggles only if the finger stayed within touchdis of the down point on both axes, and also
     * runs performClick.
     */
    void isClicked(float x, float y) {
        if (Math.abs(x - dx) < touchdis &&
                Math.abs(y - dy) < touchdis) {
            setChecked(!isChecked);
            performClick();
        }
    }

    /**
     * Holds the knob's float rectangle and the drag state; r is null until onMeasure calls init.
     */
    class Pointer {
        RectF r;
        boolean touchMe = false;
        Bitmap b;
        float lastx, lasty;

        public Pointer(Bitmap bm) {
            b = bm;
        }

        public void init() {
            // Starts the knob at the track's top-left corner, at the bitmap's own size.
            r = new RectF(bg.left, bg.top, (bg.left + b.getWidth()), (bg.top + b.getHeight()));//设置默认选中状态。
        }

        void draw(Canvas c) {
            c.drawBitmap(b, r.left, r.top, paint_enable);
        }

        public boolean isTouchMe(float dx, float dy) {
            // RectF.contains gives no extra vertical margin, so a press must land on the knob
            // itself.
            this.touchMe = r.contains(dx, dy);
            if (touchMe) {
                this.lastx = r.left;
                this.lasty = r.top;
            }
            return touchMe;
        }

        /**
         * Snaps the knob to whichever half of the track holds its centre.
         */
        public void release() {
            touchMe = false;
            HCheckBox2.this.setChecked(r.centerX() > bg.centerX());
        }

        /**
         * Keeps the knob inside the track: with bg.left 100, a 96-wide track and a 48-wide knob, x
         * is held to 100..148.
         */
        private void update(float x, float y) {
            if (x < bg.left) {
                x = bg.left;
            }
            if (x > bg.right - r.width()) {
                x = bg.right - r.width();
            }
            r.set(x, y, x + r.width(), y + r.height());
        }


        /**
         * The knob follows only the horizontal travel, at the top padding, and the flag stays as
         * it was until the release.
         */
        public void update(float dx, float dy, float cx, float cy) {
            float x = lastx + (cx - dx);
            float y = lasty + (cy - dy);
            update(x, paddingVer);
        }

        public boolean isChecked() {
            // With the knob at left 130 and width 48, its centre 154 passes the track centre 148,
            // so this reads checked.
            return r.centerX() > bg.centerX();
        }

        public void setChecked(boolean b) {
            // Before the first measure there is no track; onMeasure places the knob then.
            if (r == null) {
                return;
            }
            float x;
            if (b) {
                x = (bg.right - r.width());
            } else {
                x = bg.left;
            }
            // The knob keeps its width and takes the full height between the two vertical
            // paddings.
            r.set(x, paddingVer, x + r.width(), H - paddingVer);
        }
    }

    onCheckedChangedListener checkLis = null;

    public void setOnCheckedChangedListener(onCheckedChangedListener lis) {
        this.checkLis = lis;
    }

    public interface onCheckedChangedListener {
        void onCheckedChanged(boolean isChecked);
    }
}
