/*
 * Draws a centered horizontal line, a vertical tick rising from its midpoint and a filled triangle
 * capping the tick, all in one orange color. The horizontal length is the only state that changes:
 * initData sets it from two endpoints, increaselength and decreaselength step it by 50, and
 * rotatedLength clamps or restores it after a rotation, each then calling invalidate so onDraw
 * repaints. HorizonLineLengthMax keeps the last length set by those first three, and rotatedLength
 * falls back to it when no clamp is needed. onMeasure rescales the line stroke against a
 * 1080-pixel-wide screen.
 */
package cn.nj.suberbtechoa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.nj.suberbtechoa.model.TlineInfo;

/**
 * 水平带三角形的线
 */

public class Tline extends View {


    private float TriangleS = 30;//三角形底长
    private float TriangleH = 30;//三角形高
    private float HorizonLineLength = 300;//水平的线的长度
    /**
     * Static, so one value is shared by every Tline; getTlineInfo reports it alongside the
     * horizontal length.
     */
    private static float VerticalLineLength = 50;//垂直的线的长度 高度为定值50
    private Paint HorizonLinePaint;
    private Paint VerticalPaint;
    private Paint TrianglePaint;
    /**
     * Base stroke width in 1080-wide units; onMeasure multiplies it by scaleX, so a 720-pixel
     * screen gives 4 × 0.667 ≈ 2.67 px.
     */
    private float widthOfLine=4;

    private  float scaleX;
    private  float scaleY;

    /**
     * Last length set by initData, increaselength or decreaselength; rotatedLength restores it
     * when a rotation no longer forces a shorter line.
     */
    private float HorizonLineLengthMax;

    public Tline(Context context) {
        this(context, null);
    }

    public Tline(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Tline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        HorizonLinePaint = new Paint();
        HorizonLinePaint.setColor(Color.parseColor("#FF7139"));
        HorizonLinePaint.setAntiAlias(true);
        HorizonLinePaint.setStyle(Paint.Style.FILL);
        HorizonLinePaint.setStrokeWidth(1);

        VerticalPaint = new Paint();
        VerticalPaint.setColor(Color.parseColor("#FF7139"));
        VerticalPaint.setAntiAlias(true);
        VerticalPaint.setStyle(Paint.Style.FILL);
        VerticalPaint.setStrokeWidth(1);

        // Unlike the two line paints, this stroke width is never rescaled in onMeasure.
        TrianglePaint = new Paint();
        TrianglePaint.setAntiAlias(true);
        TrianglePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        TrianglePaint.setColor(Color.parseColor("#FF7139"));
        TrianglePaint.setStrokeWidth(1);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        System.out.print(HorizonLineLength+"");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Scale comes from the physical screen width, not the measure spec, so it stays the same
        // whatever size the parent offers.
        scaleX = RangeSeekBar.getScreenWidth(getContext().getApplicationContext()) / 1080f;
        scaleY = heightSize / 1920f;

        HorizonLinePaint.setStrokeWidth(widthOfLine*scaleX);
        VerticalPaint.setStrokeWidth(widthOfLine*scaleX);
        setMeasuredDimension(setMeasureWidth(widthMeasureSpec), setMeasureHeight(heightMeasureSpec));

        System.out.print(HorizonLineLength+"");
    }

    private int setMeasureHeight(int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        // Default is (50 + 30) × 2 = 160 px: room for tick plus triangle above the vertical center
        // and an equal margin below; AT_MOST 100 yields 100, EXACTLY uses the spec as is.
        int result = (int) ((VerticalLineLength + TriangleH) * 2);
        switch (specMode) {
            case MeasureSpec.AT_MOST://相当于我们设置为wrap_content
                result = Math.min(result, specSize);
                break;
            case MeasureSpec.EXACTLY://相当于我们设置为match_parent或者为一个具体的值
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }

        return result;
    }

    private int setMeasureWidth(int widthMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        // Defaults to the full screen width, which UNSPECIFIED keeps and AT_MOST caps at the
        // offered size.
        int result = RangeSeekBar.getScreenWidth(getContext().getApplicationContext());
        switch (specMode) {
            case MeasureSpec.AT_MOST://相当于我们设置为wrap_content
                result = Math.min(result, specSize);
                break;
            case MeasureSpec.EXACTLY://相当于我们设置为match_parent或者为一个具体的值
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Spans (width − L)/2 to (width + L)/2 at mid-height, e.g. width 1080 and L 300 give 390
        // to 690.
        canvas.drawLine((getWidth() - HorizonLineLength) / 2, getHeight() / 2, (getWidth() + HorizonLineLength) / 2, getHeight() / 2, HorizonLinePaint);
        canvas.drawLine(getWidth() / 2, getHeight() / 2, getWidth() / 2, getHeight() / 2 - VerticalLineLength, VerticalPaint);

        Path path = new Path();
        // Apex sits 50 + 30 px above center; the base lies on the top of the tick, 15 px either
        // side of the center line.
        path.moveTo(getWidth() / 2,  getHeight() / 2 - VerticalLineLength-TriangleH);
        path.lineTo((getWidth() - TriangleS) / 2, getHeight() / 2 - VerticalLineLength);
        path.lineTo((getWidth() + TriangleS) / 2, getHeight() / 2 - VerticalLineLength);
        path.close();
        canvas.drawPath(path, TrianglePaint);
    }

    public void increaselength(int degree,float viewwidth,float viewheight) {
        // Grows by 50 only while the length is above 50 and still at least 50 short of both
        // |viewwidth / cos| and |viewheight / sin|, so the line tilted by degree stays inside the
        // view. At 0°, sin is exactly 0, the height bound becomes infinite and only the width
        // limits: viewwidth 1000 lets 300 grow to 350, but stops once the length passes 950.
        if (HorizonLineLength > 50 && (HorizonLineLength <= Math.abs(viewwidth / Math.cos(Math.toRadians(degree))) - 50) && (HorizonLineLength <= Math.abs(viewheight / Math.sin(Math.toRadians(degree))) - 50)) {
            HorizonLineLength = HorizonLineLength + 50;
        }
        // Updated even when no step was taken, so the max tracks the current length.
        HorizonLineLengthMax = HorizonLineLength;
        invalidate();
    }

    public void decreaselength() {
        // Starting above 50, the result never falls to 50 or below: 120 becomes 70, while 100
        // stays 100.
        if (HorizonLineLength > 100) {
            HorizonLineLength = HorizonLineLength - 50;
        }
        HorizonLineLengthMax = HorizonLineLength;
        invalidate();
    }

    public void initData(float x1line, float y1line, float x2line, float y2line, float x1direction, float y1direction, float x2direction, float y2direction) {
        // Euclidean distance between the line endpoints, e.g. (0,0) to (300,400) gives 500; only
        // these four arguments feed the length.
        HorizonLineLength = (float) (Math.sqrt(Math.pow(x2line - x1line, 2) + Math.pow(y2line - y1line, 2)));
        HorizonLineLengthMax = HorizonLineLength;
        invalidate();
        requestLayout();
    }

    /**
     * radio scales the length between horizontal and vertical orientations; beforede is the
     * previous angle and degree the new one.
     */
    public void rotatedLength(int beforede,int degree, float radio, float viewwidth, float viewheight) {
        if ((beforede == 180 || beforede == 0) && (degree == 90 || degree == 270)) {
            // Going from 0/180 to 90/270, an over-tall line is scaled by radio and capped at
            // viewheight: L 1200, height 800, radio 0.5 gives 600.
            if (HorizonLineLength > viewheight) {
                HorizonLineLength = Math.min(viewheight, HorizonLineLength * radio);
            }
        } else if ((beforede == 90 || beforede == 270) && (degree == 180 || degree == 0)) {
            if (HorizonLineLength > viewheight) {
                HorizonLineLength = Math.min(viewheight, HorizonLineLength / radio);
            }
        } else if ((beforede == 180 || beforede == 0) && (beforede == 180 || beforede == 0)) {
            HorizonLineLength = HorizonLineLength;
        } else if ((beforede == 90 || beforede == 270) && (beforede == 90 || beforede == 270)) {
            HorizonLineLength = HorizonLineLength;
        } else {
            // Reached only when the previous angle is not a multiple of 90.
            if (degree == 90 || degree == 270) {
                HorizonLineLength = Math.min(viewheight, HorizonLineLength * radio);
            } else {
                // With a = asin(viewheight / L) in degrees, angles inside (a, 180 − a) or (180 +
                // a, 360 − a) would make L·|sin| exceed viewheight, so the length is cut to
                // viewheight / |sin|: L 1000, height 500 gives a = 30, and 45° caps at about 707.
                // When viewheight exceeds L, asin is NaN, every comparison is false, and the saved
                // max is restored.
                if (degree > Math.toDegrees(Math.asin(viewheight / HorizonLineLength)) && degree < 180 - Math.toDegrees(Math.asin(viewheight / HorizonLineLength)) || degree > Math.toDegrees(Math.asin(viewheight / HorizonLineLength)) + 180 && degree < 360 - Math.toDegrees(Math.asin(viewheight / HorizonLineLength))) {
                    HorizonLineLength = Math.min(HorizonLineLength, (float) (Math.abs(viewheight / Math.sin(Math.toRadians(degree)))));
                } else {
                    HorizonLineLength = HorizonLineLengthMax;
                }
            }
        }
        invalidate();
        requestLayout();
    }

    /**
     * Returns a new TlineInfo holding the current horizontal and vertical lengths.
     */
    public TlineInfo getTlineInfo(){
        TlineInfo tlineinfo=new TlineInfo();
        tlineinfo.setmHorizonLineLength(HorizonLineLength);
        tlineinfo.setmVerticalLineLength(VerticalLineLength);
       return tlineinfo;
    }
}
