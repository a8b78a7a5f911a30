/*
 * Draws an equalizer response graph: a box with a 0 dB line, vertical grid lines with labels at
 * fixed frequencies on a log scale from 20 Hz to 20 kHz, dB labels, and one smoothed curve per
 * data series. setCurveData copies the caller's frequency and gain arrays into mCurveDataList,
 * together with the selected control frequency, the highlighted range and the side-EQ flag, and
 * then requests a redraw. onDraw recomputes the 0 dB line from the measured size, which
 * getRelativelyY depends on. It then draws the red control line, the range bar along the bottom,
 * the earlier series in gray and the last series in the main color. onMeasure and onLayout supply
 * mWidth, mHeight and the box rectangle that drawing reads.
 */
package com.cyvotra.zapco.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义EQ-Curve View
 */
public class EqualizerView extends View {
    private static final String TAG = EqualizerView.class.getSimpleName();
    private Context mContext;
    private Paint mLinePaint = new Paint();
    private Paint mRedLinePaint = new Paint();
    private Paint mTextPaint = new Paint();
    private Paint mCurvePaint = new Paint();
    private Paint mCurvePaint2 = new Paint();
    private float mCurveStartX;
    private float mCurveStartY;
    private List<double[][]> mCurveDataList = new ArrayList<>();
    /**
     * Eight reusable paths, one per series index. onDraw resets and refills path k for series k on
     * each frame, so setCurveData may be given at most eight series.
     */
    private List<Path> pathList = new ArrayList<>();
    /**
     * Frequency of the selected control; 0, or any value under 20, draws no red line.
     */
    private float currControlFreq = 0;
    /**
     * When set, the last series is drawn as a flat line on 0 dB instead of from its data.
     */
    private boolean isSideEqMode = false;
    private float marginLeft = 0f;
    private float marginRight = 0f;
    private float marginBottom = 0f;
    private float marginTop = 5f;
    private RectF mBoxValues;
    private float mCenterLineY;//表示刻度为0db的Y坐标
    private int maxBoxFrequency = 15;
    private int minBoxFrequency = -20;
    private int[] mVerticalName = {20, 50, 100, 200, 500, 1000, 2000, 5000, 10000};
    /**
     * Bounds of the bar drawn along the bottom edge. Exactly 20 and 20000 are placed 2 px inside
     * the box instead of being mapped.
     */
    private int currMinFreq;
    private int currMaxFreq;
    private int mWidth;
    private int mHeight;

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        marginLeft = UiUtils.dip2px(context, 22f);
        marginRight = UiUtils.dip2px(context, 15f);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initView(context);
    }

    public void initView(Context context) {
        this.mContext = context;

        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setAntiAlias(true);

        mRedLinePaint.setColor(Color.RED);
        mRedLinePaint.setStyle(Paint.Style.STROKE);
        mRedLinePaint.setStrokeWidth(2);
        mRedLinePaint.setAntiAlias(true);

        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(UiUtils.dip2px(mContext,9f));

        mCurvePaint.setColor(mContext.getResources().getColor(R.color.main_color));
        mCurvePaint.setAntiAlias(true);
        mCurvePaint.setStyle(Paint.Style.STROKE);
        mCurvePaint.setStrokeCap(Paint.Cap.ROUND);
        mCurvePaint.setStrokeWidth(5);

        mCurvePaint2.setColor(Color.GRAY);
        mCurvePaint2.setAntiAlias(true);
        mCurvePaint2.setStyle(Paint.Style.STROKE);
        mCurvePaint2.setStrokeCap(Paint.Cap.ROUND);
        mCurvePaint2.setStrokeWidth(5);

        mBoxValues = new RectF();
        marginBottom = UiUtils.dip2px(mContext, 20);
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
    }

    /*
     * 计算Curve绘制所需分段曲线坐标
     */
    public void setCurveData(List<double[]> mDataXList, List<double[]> mDataYList, float currControlFreq, boolean isSideEqMode, int currMinFreq, int currMaxFreq) {
        // If either list is empty, the previous curves, mode, range and control frequency stay as
        // they were.
        if (mDataXList.isEmpty() || mDataYList.isEmpty()) {
            return;
        }

        this.isSideEqMode = isSideEqMode;
        this.currMinFreq = currMinFreq;
        this.currMaxFreq = currMaxFreq;

        mCurveDataList.clear();

        for (int i = 0; i < mDataXList.size(); i++) {
            double[] mDataX = mDataXList.get(i);
            // Y arrays are read at the same index as the X arrays, and each must be at least as
            // long as its X array.
            double[] mDataY = mDataYList.get(i);
            // Row 0 holds frequencies and row 1 gains. Because the values are copied, later
            // changes to the caller's arrays do not alter the drawn curve.
            double[][] mCurveData = new double[2][mDataX.length];

            for (int j = 0; j < mDataX.length; j++) {
                mCurveData[0][j] = mDataX[j];
                mCurveData[1][j] = mDataY[j];
            }
            mCurveDataList.add(mCurveData);
        }

        this.currControlFreq = currControlFreq;
        // This only schedules a redraw; the paths themselves are built in onDraw from the stored
        // data.
        invalidate();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtil.d(TAG, "onDraw");

        //画矩形
        canvas.drawRect(mBoxValues, mLinePaint);
        //画中心线
        mCenterLineY = (mHeight - marginBottom) * maxBoxFrequency / (maxBoxFrequency - minBoxFrequency);
        // The center value is stored in a field because getRelativelyY reads it later in this same
        // draw, so it must be set before any curve is built.
        canvas.drawLine(marginLeft, mCenterLineY, mWidth - marginRight, mCenterLineY, mLinePaint);
        //画竖线
        for (int i = 0; i < mVerticalName.length; i++) {
            float startVerticalX = getRelativelyX(mVerticalName[i]);
            canvas.drawLine(startVerticalX, marginTop, startVerticalX, mHeight - marginBottom, mLinePaint);
            canvas.drawText(getShowName(i), startVerticalX - UiUtils.dip2px(mContext,6), mHeight - marginBottom + UiUtils.dip2px(mContext,12), mTextPaint);
        }
        canvas.drawText("20k", mWidth - marginRight - UiUtils.dip2px(mContext,10), mHeight - marginBottom + UiUtils.dip2px(mContext,12), mTextPaint);

        canvas.drawText(String.valueOf(maxBoxFrequency),UiUtils.dip2px(mContext,6),marginTop + UiUtils.dip2px(mContext,6),mTextPaint);
        canvas.drawText("0",UiUtils.dip2px(mContext,6),mCenterLineY,mTextPaint);
        canvas.drawText(String.valueOf(minBoxFrequency),UiUtils.dip2px(mContext,6), mHeight - marginBottom,mTextPaint);

        // With no data, only the grid and labels are drawn.
        if (mCurveDataList.isEmpty()) {
            return;
        }

        //画出红色当前选择Control点
        if (currControlFreq >= 20) {
            float redLineX = getRelativelyX(currControlFreq);
            canvas.drawLine(redLineX, marginTop, redLineX, mHeight - marginBottom, mRedLinePaint);
        }

        // Exact band edges are inset 2 px from the box sides. Other values use the log mapping;
        // for example, 200 Hz lands one third of the way across.
        float minX = (currMinFreq == 20) ? (marginLeft + 2) : getRelativelyX(currMinFreq);
        float maxX = (currMaxFreq == 20000) ? (mWidth - marginRight - 2) : getRelativelyX(currMaxFreq);
        canvas.drawLine(minX, mHeight - marginBottom, maxX, mHeight - marginBottom, mCurvePaint);

        // Series are drawn in list order, so the last one, in the main color, lies on top of the
        // gray ones.
        for (int k = 0; k < mCurveDataList.size(); k++) {
            // Reset so the segments from the previous frame do not accumulate in the reused path.
            pathList.get(k).reset();

            if (isSideEqMode && k == mCurveDataList.size() - 1) {
                canvas.drawLine(marginLeft + 2, mCenterLineY, mWidth - marginRight - 2, mCenterLineY, mCurvePaint);
            } else {
                double[][] mData = mCurveDataList.get(k);

                // 20000 in both coordinates marks that no point has been placed yet for this
                // series.
                float berX = 20000;
                float berY = 20000;
                for (int i = mData[0].length - 1; i >= 0; i--) {

                    // 只取20Hz~20kHz范围内的点
                    double pointX = 0;
                    // True only when 20 ≤ x ≤ 20000. For x = 10 the sides are 20 and 10, so the
                    // point is skipped; for x = 1000 both sides are 1000.
                    if (Math.max(20, mData[0][i]) == Math.min(mData[0][i], 20000)) {
                        pointX = mData[0][i];
                    }
                    double pointY = mData[1][i];

                    // Points outside the range leave pointX at 0 and are skipped.
                    if (pointX != 0) {
                        float XX = getRelativelyX((float) pointX);
                        float YY = getRelativelyY((float) pointY);

                        if (XX >= marginLeft) {
                            if (berX == 20000 && berY == 20000) {
                                // The first kept point starts the path.
                                pathList.get(k).moveTo(XX, YY);
                                berX = XX;
                                berY = YY;
                            } else {
                                // Each new end point is halfway between the previous point and
                                // the new one, with the previous point as control, which smooths
                                // the polyline; the path's end is then moved onto the last point.
                                float cX = (XX + berX) / 2;
                                float cY = (YY + berY) / 2;
                                pathList.get(k).quadTo(berX, berY, cX, cY);
                                berX = XX;
                                berY = YY;
                            }
                        }
                    }
                }
                // Moves the path's end from the last midpoint onto the last kept point, so the
                // curve reaches it.
                pathList.get(k).setLastPoint(berX, berY);

                if (k == mCurveDataList.size() - 1) {
                    canvas.drawPath(pathList.get(k), mCurvePaint);
                } else {
                    canvas.drawPath(pathList.get(k), mCurvePaint2);
                }
            }
        }
    }

    /**
     * 将频率换算成实际坐标
     *
     * @param x 输入频率值
     * @return
     */
    private float getRelativelyX(float x) {
        // Same logarithmic mapping as the grid lines, so curve points, labels and the red line
        // share one scale.
        return (float) ((Math.log10(x) - Math.log10(20)) * (mWidth - marginLeft - marginRight) / (Math.log10(20000) - Math.log10(20)) + marginLeft);
    }

    /**
     * 计算幅值所在的实际位置
     *
     * @param y 输入的幅值
     * @return
     */
    private float getRelativelyY(float y) {

        float centerY = mCenterLineY;
        float bottomY = mHeight - marginBottom;
        float value = 0;

        // Positive gains scale linearly from centerY at 0 dB up to y = 5 at 15 dB. For example,
        // 7.5 dB lands halfway, at (centerY - 5) / 2 + 5.
        if (y > 0) {
            value = (centerY - 5) * (15 - y) / 15 + 5;
        } else if (y < 0) {
            // Negative gains scale from centerY down to the plot bottom at -20 dB. With centerY
            // 145.7 and bottomY 340, -10 dB gives 10 * 194.3 / 20 + 145.7 ≈ 242.9. Gains beyond 15
            // or -20 are not clamped and fall outside the box.
            value = Math.abs(y) * (bottomY - centerY) / 20 + centerY;
        } else if (y == 0) {
            value = centerY;
        }

        return value;
    }

    private String getShowName(int point) {

        String name;
        int nameValue = mVerticalName[point];

        if (nameValue >= 1000) {
            // Same labelling rule as the background view: 10000 becomes "10k".
            name = String.valueOf(nameValue).substring(0, String.valueOf(nameValue).length() - 3) + "k";
        } else {
            name = String.valueOf(nameValue);
        }

        return name;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Determine our height
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Exact sizes are used as given. Otherwise the suggested minimum, or the shorter screen
        // side if that is zero, goes through resolveSize, so an AT_MOST limit from the parent caps
        // it.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
            mHeight = heightSize;
        } else {
            mWidth = getSuggestedMinimumWidth();
            mWidth = resolveSize(mWidth == 0 ? getDefaultWidth() : mWidth, widthMeasureSpec);

            mHeight = getSuggestedMinimumHeight();
            mHeight = resolveSize(mHeight == 0 ? getDefaultWidth() : mHeight, heightMeasureSpec);
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float vLeft = marginLeft;
        float vTop = marginTop;
        float vRight = mWidth - marginRight;
        float vBottom = mHeight - marginBottom;

        // The rectangle spans the plot area between the margins, and onDraw outlines it first.
        mBoxValues.set(vLeft, vTop, vRight, vBottom);
    }

    private int getDefaultWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Shorter display side in pixels, the same in either orientation.
        return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
    }
}
