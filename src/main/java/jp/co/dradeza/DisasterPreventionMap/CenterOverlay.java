/*
 * Draws one bitmap centred on the map view on every draw call, whatever the map's position or
 * zoom.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * マップの中心表示用Overlayを実装したクラス.
 */
public class CenterOverlay extends Overlay {
	private Bitmap mbitmap;

	/**
	 * コンストラクタ.
	 * 
	 * @param bitmap
	 *            中心に表示する画像
	 */
	public CenterOverlay(final Bitmap bitmap) {
		mbitmap = bitmap;
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapview,
			final boolean shadow) {
		// Half of each bitmap size is subtracted so the bitmap's centre lands on the view's
		// centre; for example, a 480x800 view and a 32x32 bitmap draw at (224, 384).
		canvas.drawBitmap(mbitmap, (mapview.getWidth() / 2)
				- (mbitmap.getWidth() / 2), (mapview.getHeight() / 2)
				- (mbitmap.getHeight() / 2), null);
	}
}
