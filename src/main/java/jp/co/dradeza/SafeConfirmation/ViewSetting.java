/*
 * A settings menu that opens one of four settings screens, for alarm, email recipients, emergency
 * contact and user account, each from its own button. Every listener starts its screen with an
 * explicit intent and expects no result back, so this activity holds no state besides the four
 * button references.
 */
package jp.co.dradeza.SafeConfirmation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.dradeza.ICT.R;

/**
 * 設定画面クラス
 *
 */
public class ViewSetting extends Activity {
    /**
     * The button fields are assigned only in onCreate, each right before its listener is attached.
     */
    private Button btnSetAlarm = null;
    private Button btnSetEmail = null;
    private Button btnSetEmergency = null;
    private Button btnSetAccount = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc_view_setting);

        // アラーム設定画面へ遷移するリスナを生成する
        btnSetAlarm = (Button) findViewById(R.id.BtnSetAlarm);
        btnSetAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Plain startActivity is used, so nothing comes back to this screen; each settings
        		// screen handles its own contact-picker results and saving.
        		Intent intent = new Intent(ViewSetting.this, ViewSetAlarm.class);
        		startActivity(intent);
            }
        });

        // メール設定画面へ遷移するリスナを生成する
        btnSetEmail = (Button) findViewById(R.id.BtnSetEmail);
        btnSetEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent intent = new Intent(ViewSetting.this, ViewSetEmail.class);
        		startActivity(intent);
            }
        });

        // 緊急連絡先設定画面へ遷移するリスナを生成する
        btnSetEmergency = (Button) findViewById(R.id.BtnSetEmergency);
        btnSetEmergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent intent = new Intent(ViewSetting.this, ViewSetEmergency.class);
        		startActivity(intent);
            }
        });

        // ユーザ設定登録画面へ遷移するリスナを生成する
        btnSetAccount = (Button) findViewById(R.id.BtnSetAccount);
        btnSetAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent intent = new Intent(ViewSetting.this, ViewSetAccount.class);
        		startActivity(intent);
            }
        });
    }
}
