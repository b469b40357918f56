/*
 * Declares a point-containment test and a touch handler that returns a boolean.
 */
package com.tortavio.gtuitoolkit;

public interface ITouchArea {
	public boolean contains(float px, float py);
	public boolean onTouch(GTTouchEvent event);
}
