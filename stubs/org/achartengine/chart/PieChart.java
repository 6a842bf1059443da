/*
 * A stand-in for the PieChart of the achartengine chart library, which no package registry
 * serves: one slice per value, sized by its absolute value, in its series renderer's colour.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.zalneza.renderer.DefaultRenderer;

public class PieChart extends AbstractChart {
	private final CategorySeries mDataset;
	private final DefaultRenderer mRenderer;

	public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		drawBackground(mRenderer, canvas, x, y, width, height, paint);
		double total = 0;
		for (int i = 0; i < mDataset.getItemCount(); i++)
			total += Math.abs(mDataset.getValue(i));
		if (total == 0)
			return;
		float radius = Math.min(width, height) * 0.45f;
		float cx = x + width / 2f, cy = y + height / 2f;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		float start = -90;
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < mDataset.getItemCount(); i++) {
			float sweep = (float) (Math.abs(mDataset.getValue(i)) / total * 360);
			paint.setColor(colorAt(mRenderer, i));
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
	}
}
