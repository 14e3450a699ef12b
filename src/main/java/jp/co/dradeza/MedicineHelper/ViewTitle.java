/*
 * Shows a title screen with one start image button, whose picture is decoded from a drawable in
 * onCreate. A click on that button opens the MedicineHelper activity.
 */
package jp.co.dradeza.MedicineHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import jp.co.dradeza.ICT.R;

public class ViewTitle extends Activity {

	private Resources res = null;
	private ImageButton buttonStart = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mh_view_title);

		//各インスタンス獲得
		this.res = this.getResources();
		this.buttonStart = (ImageButton)findViewById(R.id.ButtonStart);

		// スタートボタンのResourceをセット
		this.buttonStart.setImageBitmap(BitmapFactory.
			decodeResource(this.res, R.drawable.button_app_start));

		// スタートボタンのリスナ登録
		this.buttonStart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// This activity is not finished, so it stays beneath MedicineHelper on the back
				// stack.
				startActivity(new Intent(getApplication(), MedicineHelper.class));
			}
		});
    }
}
