/*
 * Title screen of ScentKidnap. Its only action is a start button that opens the ScentKidnap
 * activity.
 */
package jp.co.dradeza.ScentKidnap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import jp.co.dradeza.ICT.R;

/**
 * セント・キッドナップ タイトル画面.
 */
public class ViewTitle extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sk_view_title);

		ImageButton buttonStart = (ImageButton) findViewById(R.id.ButtonStart);
		// The button image is decoded from the drawable resource in code instead of coming from
		// the layout.
		buttonStart.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.button_app_start));
		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the application context with an explicit class, so the new screen starts in
				// the same task as the title.
				startActivity(new Intent(getApplication(), ScentKidnap.class));
			}
		});
	}
}
