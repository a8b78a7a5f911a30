/*
 * Draws a frequency response chart: a gray border, a horizontal zero-gain line, vertical grid
 * lines at fixed frequencies on a log scale from 20 to 20000, a red marker line, a colored range
 * bar along the bottom, and one smoothed path per curve. setCurveData copies the callers'
 * frequency and gain arrays into mCurveDataList and invalidates; onMeasure stores mWidth and
 * mHeight, onLayout builds the border from them, and onDraw maps points through getRelativelyX and
 * getRelativelyY. The last curve gets the accent paint, earlier ones gray.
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

public class EqualizerView2 extends View {

    private static final String TAG = EqualizerView2.class.getSimpleName();

    private int mWidth;     //view的宽
    private int mHeight;    //view的高

    private Paint mLinePaint = new Paint();
    private Paint mRedLinePaint = new Paint();
    private Paint mTextPaint = new Paint();
    private Paint mCurvePaint = new Paint();//当前选中路径画笔
    private Paint mCurvePaint2 = new Paint();//当前未选中路径画笔
    private RectF mBoxValues;

    private Context mContext;

    /**
     * Ends of the bottom range bar; onDraw gives exactly 20 and 20000 a 2 px inset instead of the
     * log mapping.
     */
    private int currMinFreq;
    private int currMaxFreq;

    /**
     * Frequency of the red marker; the initial 0 hides it, since onDraw only draws it from 20 up.
     */
    private float currControlFreq = 0;

    /**
     * Recomputed at the start of each onDraw and read by getRelativelyY, so it holds no valid
     * value before the first draw.
     */
    private float mCenterLineY;
    private float marginLeft = 0;
    private float marginRight = 0;
    private float marginBottom = 0;
    private float marginTop = 0;

    private int maxBoxFrequency = 15;
    private int minBoxFrequency = -20;

    private int[] mVerticalName = new int[]{20, 50, 100, 200, 500, 1000, 2000, 5000, 10000};//坐标值数组

    /**
     * Per curve, [0] holds frequencies and [1] gains, kept in the order given to setCurveData.
     */
    private List<double[][]> mCurveDataList = new ArrayList<>();// 所有曲线数据

    /**
     * One reusable path per curve index; onDraw resets path k before rebuilding it, so the eight
     * paths created in initView bound the curve count.
     */
    private List<Path> pathList = new ArrayList<>();

    public EqualizerView2(Context context) {
        this(context, null);
    }

    public EqualizerView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualizerView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        marginLeft = 0;
        marginRight = 0;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initView(context);
    }

    public void initView(Context context) {
        mContext = context;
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
        mTextPaint.setTextSize(UiUtils.dip2px(mContext, 9));

        mCurvePaint.setColor(mContext.getResources().getColor(R.color.process_color));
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

        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
        pathList.add(new Path());
    }

    /**
     * Curve i pairs mDataXList.get(i) with mDataYList.get(i), so the Y list needs at least as many
     * entries, and each Y array at least as many values, as its X counterpart. An empty list on
     * either side returns before any field changes, keeping the previous curves, range and marker.
     * Values are copied into new arrays, so later edits to the callers' arrays are not drawn.
     */
    public void setCurveData(List<double[]> mDataXList, List<double[]> mDataYList, float currControlFreq, int currMinFreq, int currMaxFreq) {
        if (mDataXList.isEmpty() || mDataYList.isEmpty()) return;
        this.currMinFreq = currMinFreq;
        this.currMaxFreq = currMaxFreq;
        mCurveDataList.clear();
        double[] mDataX, mDataY;
        double[][] mCurveData;
        for (int i = 0; i < mDataXList.size(); i++) {
            mDataX = mDataXList.get(i);
            mDataY = mDataYList.get(i);
            mCurveData = new double[2][mDataX.length];
            for (int j = 0; j < mDataX.length; j++) {
                mCurveData[0][j] = mDataX[j];
                mCurveData[1][j] = mDataY[j];
            }
            mCurveDataList.add(mCurveData);
        }
        this.currControlFreq = currControlFreq;
        invalidate();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    //目前 currControlFreq 用于设置当前的频率。
    public void setCurrControlFreq(float currControlFreq) {
        LogUtil.d(TAG, "setCurrControlFreq() currControlFreq=" + currControlFreq);
        this.currControlFreq = currControlFreq;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        LogUtil.d(TAG, "onDraw");

        // Drawn from the rectangle onLayout fills; before the first layout it is empty.
        canvas.drawRect(mBoxValues, mLinePaint); // 绘制边框

        // Must come before the curve loop, which reads mCenterLineY through getRelativelyY. With
        // bounds 15 and -20 and a height of 350 px: 15 * 350 / 35 = 150.
        mCenterLineY = (maxBoxFrequency * (mHeight - marginBottom)) / (maxBoxFrequency - minBoxFrequency);

        float startX = marginLeft;
        float startY = mCenterLineY;
        float stopX = mWidth - marginRight;
        float stopY = mCenterLineY;

        canvas.drawLine(startX, startY, stopX, stopY, mLinePaint);   //绘制中心水平基准线

        for (int i = 0; i < mVerticalName.length; i++) {//绘制垂直基准线
            float startVerticalX = getRelativelyX(mVerticalName[i]);
            canvas.drawLine(startVerticalX, marginTop, startVerticalX, mHeight - marginBottom, mLinePaint);
        }

        if (!mCurveDataList.isEmpty()) {//绘制频率分界线

            // The default 0 hides the marker; log10(0) is negative infinity, and values below 20
            // would fall left of the box.
            if (currControlFreq >= 20) {
                float redLineX = getRelativelyX(currControlFreq);
                canvas.drawLine(redLineX, marginTop, redLineX, mHeight - marginBottom, mRedLinePaint);
            }

            float minX, maxX;

            // getRelativelyX(20) gives exactly startX, so this branch only moves the bar end 2 px
            // inward; 20000 is handled the same way on the right.
            if (currMinFreq == 20) {
                minX = startX + 2;
            } else {
                minX = getRelativelyX(currMinFreq);
            }

            if (currMaxFreq == 20000) {
                maxX = stopX - 2;
            } else {
                maxX = getRelativelyX(currMaxFreq);
            }

            canvas.drawLine(minX, mHeight - marginBottom, maxX, mHeight - marginBottom, mCurvePaint);//绘制频率分界线
        }

        double[][] mCurveData;
        float beX, beY;
        double pointX, pointY;
        float XX, YY;

        for (int k = 0; k < mCurveDataList.size(); k++) {

            pathList.get(k).reset();

            mCurveData = mCurveDataList.get(k);
            // 20000 in both coordinates means no point of this curve has been placed yet, so the
            // first valid point starts the path with moveTo.
            beX = 20000;
            beY = 20000;
            // Points are walked from last to first. Each segment is a quad, with the previous
            // point as control, to the midpoint of the previous and current point, which smooths
            // the polyline; the path's end is then moved onto the final point.
            for (int i = mCurveData[0].length - 1; i >= 0; i--) {
                pointX = 0;
                // max(20, x) equals min(x, 20000) exactly when 20 <= x <= 20000; other points
                // leave pointX at 0 and are skipped.
                if (Math.max(20, mCurveData[0][i]) == Math.min(mCurveData[0][i], 20000)) {
                    pointX = mCurveData[0][i];
                }
                pointY = mCurveData[1][i];
                if (pointX != 0) {
                    XX = getRelativelyX((float) pointX);
                    YY = getRelativelyY((float) pointY);
                    if (XX < startX) {
                        continue;
                    }
                    if (beX == 20000 && beY == 20000) {
                        pathList.get(k).moveTo(XX, YY);
                        beX = XX;// 记录坐标X值
                        beY = YY;//记录坐标Y值
                    } else {
                        float cX = (XX + beX) / 2;// 获得起始坐标和终点坐标之间的中间坐标
                        float cY = (YY + beY) / 2;
                        pathList.get(k).quadTo(beX, beY, cX, cY);
                        beX = XX;
                        beY = YY;
                    }
                }
            }
            pathList.get(k).setLastPoint(beX, beY);

            // Only the last curve uses the accent paint; earlier curves are drawn first, in gray,
            // beneath it.
            if (k == mCurveDataList.size() - 1) {
                canvas.drawPath(pathList.get(k), mCurvePaint);
            } else {
                canvas.drawPath(pathList.get(k), mCurvePaint2);
            }
        }


    }

    /**
     * Log scale across the inner width: 20 maps to marginLeft and 20000 to the right edge. With a
     * 600 px width and no margins, 200 gives (log10 200 - log10 20) * 600 / 3 = 200 px, so each
     * decade takes 200 px.
     */
    private float getRelativelyX(float x) {
        return (float) ((Math.log10(x) - Math.log10(20)) * (mWidth - marginLeft - marginRight) / (Math.log10(20000) - Math.log10(20)) + marginLeft);
    }

    /**
     * Separate scales above and below mCenterLineY: 15 maps to 5 px below the top and -20 to the
     * bottom edge. With mCenterLineY 150 and height 350, 7.5 gives 145 * 7.5 / 15 + 5 = 77.5, and
     * -10 gives 150 + 10 * 200 / 20 = 250. Values beyond the range are not clamped.
     */
    private float getRelativelyY(float y) {
        float value = 0;
        if (y > 0) {
            value = (mCenterLineY - 5) * (15 - y) / 15 + 5;
        } else if (y < 0) {
            value = mCenterLineY + (-y) * (mHeight - marginBottom - mCenterLineY) / 20;
        } else if (y == 0) {
            value = mCenterLineY;
        }
        return value;
    }

    /**
     * 获得显示单位
     */
    private String getShowName(int point) {
        // point indexes mVerticalName; values from 1000 up lose their last three digits and gain
        // "k", so 5000 gives 5k and 10000 gives 10k, while smaller values print unchanged.
        int value = mVerticalName[point];
        if (value >= 1000) {
            return String.valueOf(value).substring(0, String.valueOf(value).length() - 3) + "k";
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * 测量View大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthModel = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightModel = MeasureSpec.getMode(heightMeasureSpec);
        if (widthModel == MeasureSpec.EXACTLY && heightModel == MeasureSpec.EXACTLY) {
            mWidth = width;
            mHeight = height;
        } else {
            // A side without an exact spec falls back to the suggested minimum, then to the
            // shorter screen side, kept within an at-most parent limit; an exact side keeps its
            // size. The height also uses getDefaultWidth, so the default view is square.
            mWidth = this.getSuggestedMinimumWidth();
            mWidth = resolveSize(mWidth == 0 ? getDefaultWidth() : mWidth, widthMeasureSpec);

            mHeight = this.getSuggestedMinimumHeight();
            mHeight = resolveSize(mHeight == 0 ? getDefaultWidth() : mHeight, heightMeasureSpec);

        }
        setMeasuredDimension(mWidth, mHeight);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Uses the sizes stored in onMeasure rather than the given bounds; with every margin 0 the
        // box spans the whole measured area.
        float vLeft = marginLeft;
        float vTop = marginTop;
        float vRight = mWidth - marginRight;
        float vBottom = mHeight - marginBottom;
        mBoxValues.set(vLeft, vTop, vRight, vBottom);
    }

    /**
     * 获得默认的View大小，默认是宽高值最小的值
     */
    private int getDefaultWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
    }
}
