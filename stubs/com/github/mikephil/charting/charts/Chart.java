/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** A view that draws its data, with a description, a legend and an x axis, and highlights values. */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected DataRenderer mRenderer;
    protected Highlight[] mIndicesToHighlight;
    protected ChartTouchListener mChartTouchListener;
    protected float mExtraTopOffset = 0f;
    protected float mExtraBottomOffset = 0f;
    protected int mMaxVisibleCount = 100;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
        initChart();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart();
    }

    private void initChart() {
        setWillNotDraw(false);
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    public T getData() {
        return mData;
    }

    /** Shows data in place of what was shown, with no highlight. */
    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        notifyDataSetChanged();
        invalidate();
    }

    /** Removes the data: the chart shows that it has none. */
    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    /** Takes in changes made to the data after it was set. */
    public abstract void notifyDataSetChanged();

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setRenderer(DataRenderer renderer) {
        mRenderer = renderer;
    }

    public MPPointF getCenter() {
        return new MPPointF(getWidth() / 2f, getHeight() / 2f);
    }

    /** Extra room above the data, in pixels. */
    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = offset;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    /** Values are written beside the entries only while fewer than count of them show. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public int getMaxVisibleCount() {
        return mMaxVisibleCount;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        selectionListener = l;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        gestureListener = l;
    }

    public ChartTouchListener getOnTouchListener() {
        return mChartTouchListener;
    }

    /** The listener that gets this chart's touch events. */
    public void setOnTouchListener(ChartTouchListener l) {
        mChartTouchListener = l;
    }

    /** Highlights the value of h (none for null), without telling the listener. */
    public void highlightValue(Highlight h) {
        highlightValue(h, false);
    }

    /** Highlights the entry nearest to x in the data set and tells the listener. */
    public void highlightValue(float x, int dataSetIndex) {
        IDataSet<? extends Entry> set = mData == null ? null : mData.getDataSetByIndex(dataSetIndex);
        int index = set == null ? -1 : set.getEntryIndex(x);
        if (index < 0) {
            highlightValue(null, true);
        } else {
            Entry e = set.getEntryForIndex(index);
            highlightValue(new Highlight(e.getX(), e.getY(), dataSetIndex), true);
        }
    }

    public void highlightValue(Highlight h, boolean callListener) {
        Entry e = null;
        if (h != null && mData != null) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(h.getDataSetIndex());
            int index = set == null ? -1 : set.getEntryIndex(h.getX());
            if (index >= 0) e = set.getEntryForIndex(index);
        }
        mIndicesToHighlight = e == null ? null : new Highlight[]{h};
        if (callListener && selectionListener != null) {
            if (e == null) selectionListener.onNothingSelected();
            else selectionListener.onValueSelected(e, h);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
        notifyDataSetChanged();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /** Draws the text that says there is no data; true when there is none. */
    protected boolean drawNoData(Canvas canvas) {
        if (mData != null) return false;
        canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, infoPaint);
        return true;
    }
}
