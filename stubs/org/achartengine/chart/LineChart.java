/*
 * A stand-in for the LineChart of the achartengine chart library, which no package registry
 * serves: one line through each series' values, in that series renderer's colour.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.CategorySeries;
import org.zalneza.renderer.DefaultRenderer;

public class LineChart extends XYChart {

	public LineChart(CategorySeries[] series, DefaultRenderer renderer) {
		super(series, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint) {
		paint.setStrokeWidth(mRenderer.getLabelsTextSize() / 6);
		for (int k = 0; k < mSeries.length; k++) {
			paint.setColor(colorAt(mRenderer, k));
			for (int i = 0; i < mSeries[k].getItemCount(); i++) {
				float px = xOf(i), py = yOf(mSeries[k].getValue(i));
				canvas.drawCircle(px, py, paint.getStrokeWidth(), paint);
				if (i > 0)
					canvas.drawLine(xOf(i - 1), yOf(mSeries[k].getValue(i - 1)), px, py, paint);
			}
		}
		paint.setStrokeWidth(0);
	}
}
