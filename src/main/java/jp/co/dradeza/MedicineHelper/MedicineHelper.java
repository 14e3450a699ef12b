/*
 * Main menu screen: it shows the mh_main layout and registers itself as the click listener for
 * three buttons. onClick compares the clicked view by reference and starts the alarm setting,
 * single medicine setting or medicine list screen.
 */
package jp.co.dradeza.MedicineHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import jp.co.dradeza.ICT.R;

public class MedicineHelper extends Activity implements View.OnClickListener {
	private Button buttonSettingAlerm = null;
	private Button buttonPrintMedicine = null;
	private Button buttonSettingMedicine = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mh_main);
		//アラーム設定
		this.buttonSettingAlerm = (Button) findViewById(R.id.ButtonSettingAlerm);
		this.buttonSettingAlerm.setOnClickListener(this);
		//お薬設定
		this.buttonSettingMedicine = (Button) findViewById(R.id.ButtonSettingMedicine);
		this.buttonSettingMedicine.setOnClickListener(this);
		//お薬表示
		this.buttonPrintMedicine = (Button) findViewById(R.id.ButtonPrintMedicine);
		this.buttonPrintMedicine.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		
		// Views are matched by reference, so each button field must be assigned in onCreate before
		// any click arrives.
		if(v == this.buttonSettingAlerm) {
			startActivity(new Intent(this,SetAlarm.class));
		} else if(v == this.buttonSettingMedicine) {
			startActivity(new Intent(this,ViewMedicineOne.class));
		} else if(v == this.buttonPrintMedicine) {
			startActivity(new Intent(this, ViewMedicineList.class));
		}
	}
	@Override
	public boolean onKeyDown(int iKeyCode,KeyEvent oKeyEvent){
	    // Back on key-down closes the menu, and the event is still passed on to the default
	    // handler.
	    if((oKeyEvent.getAction() == KeyEvent.ACTION_DOWN) && (iKeyCode == KeyEvent.KEYCODE_BACK)){
	        finish();
	    }
	    return super.onKeyDown(iKeyCode, oKeyEvent);
	}
}
