/*
 * A stand-in for the AbstractChart of the achartengine chart library, which no package registry
 * serves: a chart that draws itself into a rectangle of a canvas.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.zalneza.renderer.DefaultRenderer;

public abstract class AbstractChart {

	public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

	/** Fills the rectangle with the renderer's background colour when it is to be applied. */
	protected void drawBackground(DefaultRenderer renderer, Canvas canvas, int x, int y,
			int width, int height, Paint paint) {
		if (renderer.isApplyBackgroundColor()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(x, y, x + width, y + height, paint);
		}
	}

	/** The series renderer's colour for the index-th item, the renderers taken in turn. */
	protected int colorAt(DefaultRenderer renderer, int index) {
		return renderer.getSeriesRendererAt(index % renderer.getSeriesRendererCount()).getColor();
	}
}
