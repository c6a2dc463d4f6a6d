/*
 * Holds a canvas together with a bitmap, exposed as public fields first and second.
 */
package com.valrenia.endurance.view.component.magictextfield;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Pair {

	public Canvas first;
	public Bitmap second;
	
	public Pair(Canvas canvas, Bitmap bitmap) {
		first = canvas;
		second = bitmap;
	}
}
