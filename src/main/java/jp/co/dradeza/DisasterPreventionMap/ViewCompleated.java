/*
 * Confirmation screen whose single button marks the session via DBHelper.updateSessionIN, then
 * opens ViewMapMain and closes itself; the helper opened for that is closed in onDestroy.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.dradeza.ICT.R;

public class ViewCompleated extends Activity {

    protected DBHelper helper = null;  // データベース接続用ヘルパ
    protected Button buttonToDisasterPreventionMap = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.dpm_view_compleated);
    	
    	// 防災マップへ戻るボタンが押されたときのイベント処理
    	buttonToDisasterPreventionMap = (Button)findViewById(R.id.ButtonToDisasterPreventionMap);
    	buttonToDisasterPreventionMap.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	// The helper is created only when the button is pressed, so onDestroy checks it
    	    	// for null.
    	    	helper = new DBHelper(ViewCompleated.this);
    			helper.updateSessionIN();
    	    	
    	    	Intent intent = new Intent(ViewCompleated.this, ViewMapMain.class);
    	    	startActivity(intent);
				// finish drops this screen from the back stack.
				finish();
    		}
    	});
    }

    //データベースとの接続を解除する
    @Override
    public void onDestroy() {
		super.onDestroy();
		if (this.helper != null) {
		    this.helper.close();  // データベースの接続を閉じる
		}
    }
}
