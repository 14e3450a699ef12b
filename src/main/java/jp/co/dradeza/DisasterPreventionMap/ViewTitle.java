/*
 * Title screen: shows a start image button, and a tap on it opens the DisasterPreventionMap
 * activity. This activity is not finished, so it stays below the map screen.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import jp.co.dradeza.ICT.R;

public class ViewTitle extends Activity
{
	private Resources res = null;
	private ImageButton buttonStart = null;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.dpm_view_title);

		res = getResources();

		buttonStart = (ImageButton) findViewById(R.id.ButtonStart);
		// The bitmap is decoded from resources and set in code, replacing any image the layout
		// gives the button.
		buttonStart.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.button_app_start));

		buttonStart.setOnClickListener(new ImageButton.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(getApplication(), DisasterPreventionMap.class));
			}
		});
	}
}
