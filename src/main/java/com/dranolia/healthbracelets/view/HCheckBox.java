/*
 * Draws a sliding on/off switch made of a left label, a track, a right label and a knob that rests
 * at either end of the track. init scales the base sizes, reads the labels and three optional
 * drawables from layout attributes, and works out a preferred width. onMeasure builds the track
 * rectangle and places the knob only once, on the first measure where both sides are positive. On
 * touch, a press on the knob lets a drag move it within the track and update the flag, and the
 * release snaps it to the nearer end. The inner Pointer reads the outer bg, drawFromSpecImg and
 * isChecked fields, so it needs bg to exist before it is used.
 */
package com.dranolia.healthbracelets.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dranolia.acode.StringUtils;
import com.dranolia.healthbracelets.R;
import com.dranolia.healthbracelets.utils.Global;

public class HCheckBox extends View {
    String TAG = "HCheckBox";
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
    /**
     * Set only when all three drawables are given; the track and knob then come from drawables
     * instead of the paints and bitmap.
     */
    boolean drawFromSpecImg = false;
    int maxRight = 0;

    Drawable drawBg, drawLeft, drawRight;

    public HCheckBox(Context context) {
        super(context);
        init(context, null);
    }

    public HCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Each int *= scale truncates back to int, so with scale 1.5 fixWidth becomes 288, paddingHor
     * 12 and touchdis 4 (from 4.5).
     */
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
        pointer = new Pointer(bm_pointer);

        fixWidth *= scale;
        fixHeight *= scale;
        paddingHor *= scale;
        paddingVer *= scale;
        touchdis *= scale;
        bg_width *= scale;
        textSize *= scale;

        // Without attrs, both labels stay null.
        if (attrs != null) {
            TypedArray a = cxt.obtainStyledAttributes(attrs, R.styleable.HCheckBox);
            textSize = a.getDimension(R.styleable.HCheckBox_textSize, textSize);
            text[0] = a.getString(R.styleable.HCheckBox_textLeft);
            text[1] = a.getString(R.styleable.HCheckBox_textRight);
            drawBg = a.getDrawable(R.styleable.HCheckBox_backSrc);
            drawLeft = a.getDrawable(R.styleable.HCheckBox_leftSrc);
            drawRight = a.getDrawable(R.styleable.HCheckBox_rightSrc);
            a.recycle();
        }

        // The track width then follows the background drawable's own, unscaled, width.
        if (drawBg != null && drawLeft != null && drawRight != null) {
            drawFromSpecImg = true;
            bg_width = drawBg.getIntrinsicWidth();
        }

        paint_text.setTextSize(textSize);
        // The cast applies to textSize only, so 18 gives 18 * 4 / 3 = 24 and a baseline at 8 + 24
        // = 32 when the scale is 1.
        textTop = paddingVer + (int) textSize * 4 / 3;//文本显示实际高度为字体大小的 ~ 3/4。
        textLwidth = StringUtils.getTextWidth(text[0], paint_text);
        textRwidth = StringUtils.getTextWidth(text[1], paint_text);
        // The preferred width fits both labels, both paddings and the track, but is never below
        // the scaled 192.
        fixWidth = Math.max(textLwidth + textRwidth + paddingHor * 2 + bg_width, fixWidth);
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

            // With drawables, the track is centred vertically on the background drawable's height
            // instead of using the paddings.
            if (drawFromSpecImg) {
                bg.top = (H - drawBg.getIntrinsicHeight()) / 2;
                bg.bottom = bg.top + drawBg.getIntrinsicHeight();
                drawBg.setBounds((int) (bg.left), (int) (bg.top), (int) (bg.right), (int) (bg.bottom));
            }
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
     * Moves the knob to the matching end and notifies the listener even when the state is
     * unchanged.
     */
    public void setChecked(boolean b) {
        isChecked = b;
        pointer.setChecked(b);
        invalidate();
        if (checkLis != null) {
            checkLis.onCheckedChanged(b);
        }
    }

    /**
     * Changes only the flag, with no knob move, redraw or callback; a drag uses this while the
     * knob is moving.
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

        // Without drawables the track is green when checked and gray when not; the knob is drawn
        // last so it sits on top.
        if (!drawFromSpecImg) {
            //bg
            canvas.drawRoundRect(bg, round, round, isChecked ? paint_enable : paint_disable);
        } else {
            drawBg.draw(canvas);
        }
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
                // A tap toggles first; release then calls setChecked again from the knob position,
                // so a tap notifies the listener twice and a drag once.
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
     * Holds the knob's rectangle and the drag state; r is null until onMeasure calls init.
     */
    class Pointer {
        Rect r;
        boolean touchMe = false;
        Bitmap b;
        float lastx, lasty;

        public Pointer(Bitmap bm) {
            b = bm;
        }

        /**
         * Places the knob at the track's top-left corner, sized to the bitmap or to the left
         * drawable.
         */
        public void init() {
            if (!drawFromSpecImg) {
                r = new Rect((int) bg.left, (int) bg.top, (int) bg.left + b.getWidth(), (int) bg.top + b.getHeight());
            } else {
                r = new Rect((int) bg.left, (int) bg.top,
                        (int) bg.left + drawLeft.getIntrinsicWidth(), (int) bg.top + drawLeft.getIntrinsicHeight());
                drawLeft.setBounds(r);
                drawRight.setBounds(r);
            }

        }

        /**
         * Each drawable gets r as bounds before drawing because r moves while dragging.
         */
        void draw(Canvas c) {
            if (!drawFromSpecImg) {
                c.drawBitmap(b, r.left, r.top, paint_enable);
            } else {
                if (isChecked) {
                    drawRight.setBounds(r);
                    drawRight.draw(c);
                } else {
                    drawLeft.setBounds(r);
                    drawLeft.draw(c);
                }
            }

        }

        /**
         * Records where the knob started so update can add the finger's travel to it.
         */
        public boolean isTouchMe(float dx, float dy) {
            this.touchMe = contains(dx, dy);
            if (touchMe) {
                this.lastx = r.left;
                this.lasty = r.top;
            }
            return touchMe;
        }

        /**
         * Needs x strictly inside the knob, but allows 15 pixels above and below it.
         */
        boolean contains(float x, float y) {
            return r.left < x && x < r.right && (r.top - 15) < y && y < (r.bottom + 15);
        }

        /**
         * Snaps the knob to whichever half of the track holds its centre.
         */
        public void release() {
            touchMe = false;
            HCheckBox.this.setChecked(r.centerX() > bg.centerX());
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
            r.set((int) x, (int) y, (int) (x + r.width()), (int) (y + r.height()));
        }


        /**
         * The knob follows only the horizontal travel; its top stays at bg.top.
         */
        public void update(float dx, float dy, float cx, float cy) {
            float x = lastx + (cx - dx);
            float y = lasty + (cy - dy);
            update(x, bg.top);

            // With the knob at left 130 and width 48, its centre 154 passes the track centre 148,
            // so the state reads checked.
            updateCheckedOnly(r.centerX() > bg.centerX());
        }

        public void setChecked(boolean b) {
            // Before the first measure there is no track; onMeasure places the knob then.
            if (r == null) {
                return;
            }
            float x;
            if (b) {
                x = bg.right - r.width();
            } else {
                x = bg.left;
            }
            // The arguments are evaluated before set, so the knob keeps its width while its height
            // becomes the track's.
            r.set((int) x, (int) bg.top, (int) x + r.width(), (int) (bg.bottom));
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
