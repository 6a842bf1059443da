/*
 * Keeps the settings for drawing a whole chart as plain fields, each written and read through its
 * own setter and getter, plus an ordered list of series renderers that is only appended to and
 * read by index. Nothing is checked or derived; each value is stored exactly as given.
 */
package org.zalneza.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * How a whole chart is drawn: background, labels, axes, legend and the series renderers. Series
 * renderer i colours the i-th slice, bar or line.
 */
public class DefaultRenderer {
	private boolean mShowLabels = true;
	private float mLabelsTextSize = 10;
	private int mLabelsColor = Color.LTGRAY;
	private boolean mShowLegend = true;
	private float mLegendTextSize = 12;
	private boolean mShowAxes = true;
	/**
	 * False by default, so the black mBackgroundColor is only a stored value until a caller turns
	 * this on, as AccountBalanceReportLine does together with white.
	 */
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor = Color.BLACK;
	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();

	public void setShowLabels(boolean showLabels) {
		mShowLabels = showLabels;
	}

	public boolean isShowLabels() {
		return mShowLabels;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setShowLegend(boolean showLegend) {
		mShowLegend = showLegend;
	}

	public boolean isShowLegend() {
		return mShowLegend;
	}

	public void setLegendTextSize(float textSize) {
		mLegendTextSize = textSize;
	}

	public float getLegendTextSize() {
		return mLegendTextSize;
	}

	public void setShowAxes(boolean showAxes) {
		mShowAxes = showAxes;
	}

	public boolean isShowAxes() {
		return mShowAxes;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	/**
	 * Appends without checks, so nulls and repeats are kept, and the order of these calls is the
	 * order of indexes getSeriesRendererAt answers to.
	 */
	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	/**
	 * An index outside 0 to getSeriesRendererCount()-1 throws IndexOutOfBoundsException from the
	 * list.
	 */
	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}
}
