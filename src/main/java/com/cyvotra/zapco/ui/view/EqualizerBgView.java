/*
 * Draws only the axis labels of an equalizer graph. Frequency labels go under the plot at
 * log-scaled positions from 20 Hz to 20 kHz, and the dB labels 15, 0 and -20 go at its left edge.
 * onMeasure stores the view size in mWidth and mHeight, and onDraw reads them with the margins to
 * place each label, so drawing depends on measurement having run first. The margins and both
 * scales use the same values and formulas as EqualizerView, so its labels line up with that view's
 * grid when both have the same size.
 */
package com.cyvotra.zapco.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.utils.UiUtils;

public class EqualizerBgView extends View {
    private static final String TAG = EqualizerBgView.class.getSimpleName();
    private Context mContext;
    private Paint mTextPaint = new Paint();
    private float marginLeft = 0f;
    private float marginRight = 0f;
    private float marginBottom = 0f;
    private float marginTop = 5f;
    private RectF mBoxValues;
    private float mCenterLineY;//表示刻度为0db的Y坐标
    private int maxBoxFrequency = 15;
    private int minBoxFrequency = -20;
    /**
     * Frequencies, in Hz, that get a label here; 20 kHz has no entry and is labelled separately at
     * the right edge in onDraw.
     */
    private int[] mVerticalName = {20, 50, 100, 200, 500, 1000, 2000, 5000, 10000};
    private int mWidth;
    private int mHeight;

    public EqualizerBgView(Context context) {
        this(context, null);
    }

    public EqualizerBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualizerBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        marginLeft = UiUtils.dip2px(context, 22f);
        marginRight = UiUtils.dip2px(context, 15f);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initView(context);
    }

    public void initView(Context context) {
        this.mContext = context;

        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(UiUtils.dip2px(mContext,9f));

        mBoxValues = new RectF();
        marginBottom = UiUtils.dip2px(mContext, 20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtil.d(TAG, "onDraw");
        // Splits the plot height 15 to 20 above and below 0 dB. For example, with mHeight 400 and
        // marginBottom 60, 340 * 15 / 35 ≈ 145.7. It is recomputed on each draw because mHeight
        // can change at each measure.
        mCenterLineY = (mHeight - marginBottom) * maxBoxFrequency / (maxBoxFrequency - minBoxFrequency);
        //画频率刻度文字
        for (int i = 0; i < mVerticalName.length; i++) {
            float startVerticalX = getRelativelyX(mVerticalName[i]);
            // Each label sits a fixed offset left of its frequency position and just below the
            // plot's bottom edge.
            canvas.drawText(getShowName(i), startVerticalX - UiUtils.dip2px(mContext,6), mHeight - marginBottom + UiUtils.dip2px(mContext,12), mTextPaint);
        }
        // 20 kHz maps exactly onto the right plot edge, so its label is pulled further left to
        // stay inside the view.
        canvas.drawText("20k", mWidth - marginRight - UiUtils.dip2px(mContext,10), mHeight - marginBottom + UiUtils.dip2px(mContext,12), mTextPaint);

        canvas.drawText(String.valueOf(maxBoxFrequency),UiUtils.dip2px(mContext,6),marginTop + UiUtils.dip2px(mContext,6),mTextPaint);
        canvas.drawText("0",UiUtils.dip2px(mContext,6),mCenterLineY+marginTop,mTextPaint);
        canvas.drawText(String.valueOf(minBoxFrequency),UiUtils.dip2px(mContext,6),mHeight - marginBottom,mTextPaint);
    }

    /**
     * 将频率换算成实际坐标
     *
     * @param x 输入频率值
     * @return
     */
    private float getRelativelyX(float x) {
        // Maps 20 Hz to 20 kHz logarithmically onto the width between the margins: 20 lands on
        // marginLeft and 20000 on mWidth - marginRight. 200 is one decade of the three, so it
        // lands one third of the way across.
        return (float) ((Math.log10(x) - Math.log10(20)) * (mWidth - marginLeft - marginRight) / (Math.log10(20000) - Math.log10(20)) + marginLeft);
    }

    private String getShowName(int point) {
        String name;
        int nameValue = mVerticalName[point];
        if (nameValue >= 1000) {
            // Drops the last three digits and appends k, so 10000 becomes "10k" and 2000 becomes
            // "2k".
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

        // Exact sizes are taken as given. In any other mode the suggested minimum is used, or the
        // shorter screen side when that is zero, and the spec's size is not applied.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
            mHeight = heightSize;
        } else {
            mWidth = getSuggestedMinimumWidth();
            mWidth = (mWidth == 0 ? getDefaultWidth() : mWidth);

            mHeight = getSuggestedMinimumHeight();
            // Height falls back to the same shorter screen side as width, so the view is square
            // when both minimums are zero.
            mHeight = (mHeight == 0 ? getDefaultWidth() : mHeight);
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

        mBoxValues.set(vLeft, vTop, vRight, vBottom);
    }

    private int getDefaultWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Takes the smaller of the display's pixel width and height, so the result is the same in
        // portrait and landscape.
        return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
    }
}
