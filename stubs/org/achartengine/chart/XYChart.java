/*
 * A stand-in for the XY charts of the achartengine chart library, which no package registry
 * serves: the value axis, category labels and legend that the bar and line charts share. Series
 * hold the same categories in the same order; the value range always takes in zero.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.CategorySeries;
import org.zalneza.renderer.DefaultRenderer;

import java.text.DecimalFormat;

public abstract class XYChart extends AbstractChart {
	private static final DecimalFormat FORMAT = new DecimalFormat("0.##");
	protected final CategorySeries[] mSeries;
	protected final DefaultRenderer mRenderer;
	protected float mLeft, mSlot;
	private float mTop, mBottom;
	private double mMin, mMax;

	protected XYChart(CategorySeries[] series, DefaultRenderer renderer) {
		mSeries = series;
		mRenderer = renderer;
	}

	/** Draws the series into the plot area, through xOf and yOf. */
	protected abstract void drawSeries(Canvas canvas, Paint paint);

	/** The centre of the index-th category's slot. */
	protected float xOf(int index) {
		return mLeft + mSlot * (index + 0.5f);
	}

	protected float yOf(double value) {
		return mBottom - (float) ((value - mMin) / (mMax - mMin)) * (mBottom - mTop);
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		drawBackground(mRenderer, canvas, x, y, width, height, paint);
		int n = 0;
		mMin = 0;
		mMax = 0;
		for (CategorySeries s : mSeries) {
			n = Math.max(n, s.getItemCount());
			for (int i = 0; i < s.getItemCount(); i++) {
				mMin = Math.min(mMin, s.getValue(i));
				mMax = Math.max(mMax, s.getValue(i));
			}
		}
		if (mMax == mMin)
			mMax = mMin + 1;
		float text = mRenderer.getLabelsTextSize(), pad = text / 2, right = x + width - pad;
		boolean labels = mRenderer.isShowLabels();
		paint.setStyle(Paint.Style.FILL);
		mTop = y + pad + text / 2;
		if (mRenderer.isShowLegend())
			mTop += drawLegend(canvas, x + pad, y + pad, right, paint);
		paint.setTextSize(text);
		mLeft = x + pad;
		if (labels)
			mLeft += pad + Math.max(paint.measureText(FORMAT.format(mMin)),
					paint.measureText(FORMAT.format(mMax)));
		mBottom = y + height - pad - (labels ? text * 1.5f : 0);
		mSlot = n == 0 ? 0 : (right - mLeft) / n;
		drawSeries(canvas, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mRenderer.getLabelsColor());
		if (mRenderer.isShowAxes()) {
			canvas.drawLine(mLeft, mTop, mLeft, mBottom, paint);
			canvas.drawLine(mLeft, yOf(0), right, yOf(0), paint);
		}
		if (!labels || n == 0)
			return;
		paint.setTextAlign(Paint.Align.RIGHT);
		for (double v : new double[] { mMin, 0, mMax })
			canvas.drawText(FORMAT.format(v), mLeft - pad, yOf(v) + text / 3, paint);
		// Only every step-th category is labelled, so that the labels do not overlap.
		float widest = 0;
		for (int i = 0; i < n; i++)
			widest = Math.max(widest, paint.measureText(category(i)));
		int step = Math.max(1, (int) Math.ceil((widest + pad) / mSlot));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < n; i += step)
			canvas.drawText(category(i), xOf(i), mBottom + text * 1.2f, paint);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	private String category(int index) {
		for (CategorySeries s : mSeries)
			if (index < s.getItemCount())
				return s.getCategory(index);
		return "";
	}

	/** One colour swatch and title per series, in rows; returns the height used. */
	private float drawLegend(Canvas canvas, float left, float top, float right, Paint paint) {
		float size = mRenderer.getLegendTextSize(), lx = left, ly = top + size;
		paint.setTextSize(size);
		for (int k = 0; k < mSeries.length; k++) {
			float w = size * 2.5f + paint.measureText(mSeries[k].getTitle());
			if (lx + w > right && lx > left) {
				lx = left;
				ly += size * 1.5f;
			}
			paint.setColor(colorAt(mRenderer, k));
			canvas.drawRect(lx, ly - size * 0.8f, lx + size, ly, paint);
			paint.setColor(mRenderer.getLabelsColor());
			canvas.drawText(mSeries[k].getTitle(), lx + size * 1.5f, ly, paint);
			lx += w;
		}
		return ly - top + size / 2;
	}
}
