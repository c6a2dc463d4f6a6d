/*
 * Robolectric tests that build an activity and a custom image view and call static helpers,
 * checking each result against fixed values; they share only the inherited app field.
 */
package com.valrenia.endurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.valrenia.endurance.util.Util;
import com.valrenia.endurance.view.activities.Activities;
import com.valrenia.endurance.view.component.OverflowImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.TimeZone;

public class ViewTest extends Host {

	@Test
	public void theActivitiesTitleBarShowsBothClipLayersAtHalf() {
		Activities activities = Robolectric.buildActivity(Activities.class).setup().get();
		LayerDrawable layers = (LayerDrawable) activities.findViewById(R.id.title_bar).getBackground();
		// Drawable levels run from 0 to 10000, so 5000 means each clip layer is drawn at half.
		assertEquals(5000, layers.findDrawableByLayerId(R.id.clip1).getLevel());
		assertEquals(5000, layers.findDrawableByLayerId(R.id.clip2).getLevel());
	}

	@Test
	public void overflowImageViewShowsTheBottomOfItsBitmapScaledToItsWidth() {
		Bitmap source = Bitmap.createBitmap(10, 40, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		// Rows 20 to 39 become blue and the top half stays red, so red in the result would mean
		// the top of the source was shown.
		for (int y = 20; y < 40; y++) {
			for (int x = 0; x < 10; x++) {
				source.setPixel(x, y, Color.BLUE);
			}
		}
		OverflowImageView view = new OverflowImageView(app, null);
		view.setBitmap(source, OverflowImageView.BOTTOM, 7);
		view.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 20, 30);
		// Scaling width 10 to 20 doubles the source to 20x80; its bottom 30 rows come from source
		// rows 25 to 39, all blue.
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(20, shown.getWidth());
		assertEquals(30, shown.getHeight());
		assertEquals(Color.BLUE, shown.getPixel(0, 0));
		assertEquals(Color.BLUE, shown.getPixel(19, 29));
	}

	@Test
	public void utilFormatsTimesStripsAccentsAndFallsBackToTheRawValue() {
		// 3725 seconds is 3600 + 120 + 5: one hour, two minutes, five seconds.
		assertEquals("1:02:05", Util.formatShortTime(3725));
		assertEquals("0:00:59", Util.formatShortTime(59));
		assertEquals("Cafe Creme", Util.removeAccents("Café Crème"));
		// kayaking is expected back unchanged, the raw-value fallback.
		assertArrayEquals(new String[] {"Road cycling", "kayaking"}, Util.createLocalizedArrayFromArray(app, new String[] {"road_cycling", "kayaking"}));
		TimeZone zone = TimeZone.getDefault();
		// UTC keeps the expected value independent of the machine's zone; finally restores the
		// zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals(1741338600, Util.componentTimeToUnixtime(2025, 3, 7, 9, 10));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
