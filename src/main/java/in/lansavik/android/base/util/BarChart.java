/*
 * Builds bars that sit side by side and share the chart's width by weight, each with its own
 * colour and label. addBar inflates one bar and returns the chart, so calls can be chained.
 */
package in.lansavik.android.base.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.lansavik.android.base.LayoutResources;

public class BarChart extends LinearLayout {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BarChart addBar(float wt, String color, String text) {
        return addBar(wt, Color.parseColor(color), text);
    }

    public BarChart addBar(float wt, int color, String text) {
        // Weights of 0.01 or less become 0.01, so a zero bar still gets a sliver. With weights 3
        // and 1 the bars take three quarters and one quarter of the width.
        if (wt <= 0.01) wt = (float) 0.01;
        final TextView bar = (TextView) LayoutInflater.from(getContext()).inflate(LayoutResources.bar,
                this, false);
        bar.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, wt));
        bar.setBackgroundColor(color);
        bar.setText(text);
        addView(bar);
        return this;
    }
}
