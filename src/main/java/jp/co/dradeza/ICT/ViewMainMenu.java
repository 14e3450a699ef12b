/*
 * Shows a menu screen of four image buttons, each of which opens the ViewTitle activity of a
 * different package: DisasterPreventionMap, MedicineHelper, ScentKidnap and SafeConfirmation.
 * Everything is wired in onCreate. Each button is looked up in the view_menu layout, given a
 * bitmap decoded from a drawable, and given a click listener that starts its target activity.
 */
package jp.co.dradeza.ICT;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import jp.co.dradeza.DisasterPreventionMap.ViewTitle;

public class ViewMainMenu extends Activity {

	/**
	 * Set in onCreate and used only to decode the four button bitmaps.
	 */
	private Resources res = null;

	//ボタンインスタンス
	private ImageButton buttonScentKidnap = null; 
	private ImageButton buttonConfirmMedicine = null; 
	private ImageButton buttonSafeConfirmation = null; 
	private ImageButton buttonDisasterPreventionMap = null; 

    /**
     * Order matters here: setContentView must run before any findViewById, or the lookups return
     * null and the following setImageBitmap calls fail.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_menu);

        res = getResources();

        //防災マップボタン
        buttonDisasterPreventionMap = (ImageButton)findViewById(R.id.ButtonDisasterPreventionMap); 
        // The image is set from code by decoding the drawable resource into a Bitmap, and
        // setImageBitmap replaces any image the button already shows.
        buttonDisasterPreventionMap.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.button_disaster_prevention_map));    	
        buttonDisasterPreventionMap.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	            // getApplication() serves as the Intent's context, and the target is the ViewTitle
	            // imported from the DisasterPreventionMap package.
	            startActivity(new Intent(getApplication(),ViewTitle.class));
        	}
	    });

        //投薬確認ボタン
        buttonConfirmMedicine = (ImageButton)findViewById(R.id.ButtonConfirmMedicine); 
        buttonConfirmMedicine.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.button_medicine_helper));    	
        buttonConfirmMedicine.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	            // The name is fully qualified because the simple name ViewTitle is already bound
	            // by the import to the DisasterPreventionMap class. The same holds for the two
	            // buttons below.
	            startActivity(new Intent(getApplication(),jp.co.dradeza.MedicineHelper.ViewTitle.class));
        	}
	    });

        //セント・キッドナップボタン
        buttonScentKidnap = (ImageButton)findViewById(R.id.ButtonScentKidnap); 
        buttonScentKidnap.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.button_scent_kid_nap));    	
        buttonScentKidnap.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	            startActivity(new Intent(getApplication(),jp.co.dradeza.ScentKidnap.ViewTitle.class));
        	}
	    });

        //安否確認ボタン
        buttonSafeConfirmation = (ImageButton)findViewById(R.id.ButtonSafeConfirmation); 
        buttonSafeConfirmation.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.button_safe_confirmation));    	
        buttonSafeConfirmation.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	            startActivity(new Intent(getApplication(),jp.co.dradeza.SafeConfirmation.ViewTitle.class));
        	}
	    });
	}
}
