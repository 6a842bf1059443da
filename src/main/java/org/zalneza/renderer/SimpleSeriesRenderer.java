package org.zalneza.renderer;

/**
 * How one series (one slice, bar or line) is drawn: its colour.
 */
public class SimpleSeriesRenderer {
	private int mColor;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}
