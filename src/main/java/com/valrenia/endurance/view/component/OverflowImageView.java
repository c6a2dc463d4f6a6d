/*
 * Image view that shows a source bitmap scaled by Util.scaleBitmap to the view's width and then
 * cut to the view's height from the bottom rows. The result is cached in a static map keyed by a
 * caller-given id, so views sharing an id reuse one bitmap. setBitmap must run before the first
 * layout, because onLayout reads the map and source bitmap it sets, while onMeasure supplies the
 * size.
 */
package com.valrenia.endurance.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valrenia.endurance.util.Util;

import java.util.HashMap;

public class OverflowImageView extends ImageView {

	/**
	 * Shared by all instances and created lazily by the first setBitmap call.
	 */
	static HashMap<Integer, Bitmap> bitmaps;
	Bitmap source_bitmap;
	int id;
	public static final int BOTTOM = 0;
	public static final int TOP = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;
	int position;
	int width;
	int height;
	
	public OverflowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBitmap(Bitmap bitmap, int position, int id) {
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		
		this.source_bitmap = bitmap;
		this.position = position;
		this.id = id;
		
		if (bitmaps == null) {
			bitmaps = new HashMap<Integer, Bitmap>();
		}
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// The first layout for an id builds the bitmap; later layouts for that id reuse the cached
		// one whatever the current size.
		Bitmap scaled_bitmap = bitmaps.get(id);
		if (scaled_bitmap == null) {
			switch (position) {
			case BOTTOM:
				scaled_bitmap = Util.scaleBitmap(source_bitmap, width);
				scaled_bitmap.setDensity(Bitmap.DENSITY_NONE);
				// The crop's vertical offset is scaled height minus view height: a 500-pixel-high
				// bitmap in a 120-pixel view starts at row 380.
				scaled_bitmap = Util.cropBitmap(scaled_bitmap, 0, scaled_bitmap.getHeight() - height, width, height);
				scaled_bitmap.setDensity(Bitmap.DENSITY_NONE);
				bitmaps.put(id, scaled_bitmap);
				break;
			default:
				break;
			}
		}
		
		setImageBitmap(scaled_bitmap);
	}
	
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) { 
		super.onMeasure(wMeasureSpec, hMeasureSpec); 
		// Sizes come from the parent's measure specs, not from the measured dimensions.
		width = MeasureSpec.getSize(wMeasureSpec);
		height = MeasureSpec.getSize(hMeasureSpec); 
	}
}
