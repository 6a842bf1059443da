/*
 * A stand-in for the BarChart of the achartengine chart library, which no package registry
 * serves: the series' bars side by side in each category's slot, from zero to the value. Bars
 * take the series renderers' colours in drawing order (category by category, series by series).
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.CategorySeries;
import org.zalneza.renderer.DefaultRenderer;

public class BarChart extends XYChart {

	public BarChart(CategorySeries[] series, DefaultRenderer renderer) {
		super(series, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint) {
		float width = mSlot * 0.8f / mSeries.length;
		for (int k = 0; k < mSeries.length; k++)
			for (int i = 0; i < mSeries[k].getItemCount(); i++) {
				float left = mLeft + mSlot * (i + 0.1f) + width * k;
				float top = yOf(mSeries[k].getValue(i)), base = yOf(0);
				paint.setColor(colorAt(mRenderer, i * mSeries.length + k));
				canvas.drawRect(left, Math.min(top, base), left + width, Math.max(top, base), paint);
			}
	}
}
