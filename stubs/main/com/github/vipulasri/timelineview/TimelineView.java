// Stand-in for vipulasri's TimelineView (not on Maven Central): a small View written from
// TimeLineAdapter's calls. It draws a marker centred in the view, a start line from the top edge
// down to the marker and an end line from the marker down to the bottom edge. The line type given
// to initLine (or with a line colour) decides which lines show: NORMAL both, START no start line,
// END no end line, ONLY_ONE none. Marker size and line width are in dp. With no marker drawable
// the marker is a circle in the marker colour. Line style 0 is solid, any other value dashed.
// Everything has a default in code, so a layout needs no attributes.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {

    public static final int LINE_TYPE_NORMAL = 0;
    public static final int LINE_TYPE_START = 1;
    public static final int LINE_TYPE_END = 2;
    public static final int LINE_TYPE_ONLY_ONE = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Drawable marker;
    private int markerSize = 20;
    private int markerColor = Color.BLACK;
    private int lineWidth = 2;
    private int lineStyle;
    private int startLineColor = Color.BLACK;
    private int endLineColor = Color.BLACK;
    private int lineType = LINE_TYPE_NORMAL;

    /**
     * The attributes go only to View. Unlike the library's TimelineView, which reads marker,
     * sizes, colours and line settings from layout attributes, this stub uses its code defaults
     * until the setters are called.
     */
    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initLine(int lineType) {
        this.lineType = lineType;
        invalidate();
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    public void setMarkerSize(int markerSize) {
        this.markerSize = markerSize;
        requestLayout();
        invalidate();
    }

    public void setMarkerColor(int markerColor) {
        this.markerColor = markerColor;
        invalidate();
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
        invalidate();
    }

    public void setStartLineColor(int color, int lineType) {
        startLineColor = color;
        initLine(lineType);
    }

    public void setEndLineColor(int color, int lineType) {
        endLineColor = color;
        initLine(lineType);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = dp(markerSize);
        int width = size + getPaddingLeft() + getPaddingRight();
        int height = size + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int size = dp(markerSize);
        int centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        int left = centerX - size / 2;
        int top = centerY - size / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(lineWidth));
        float dash = dp(lineWidth) * 2f;
        paint.setPathEffect(lineStyle == 0 ? null : new DashPathEffect(new float[]{dash, dash}, 0));

        if (lineType == LINE_TYPE_NORMAL || lineType == LINE_TYPE_END) {
            paint.setColor(startLineColor);
            canvas.drawLine(centerX, 0, centerX, top, paint);
        }
        if (lineType == LINE_TYPE_NORMAL || lineType == LINE_TYPE_START) {
            paint.setColor(endLineColor);
            canvas.drawLine(centerX, top + size, centerX, getHeight(), paint);
        }

        if (marker != null) {
            marker.setBounds(left, top, left + size, top + size);
            marker.draw(canvas);
        } else {
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(markerColor);
            canvas.drawCircle(centerX, centerY, size / 2f, paint);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
