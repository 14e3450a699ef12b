/*
 * A title screen whose single image button opens the SafeConfirmation activity. onCreate decodes
 * the button image from a drawable resource and sets it as a bitmap before wiring up the click
 * listener.
 */
package jp.co.dradeza.SafeConfirmation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import jp.co.dradeza.ICT.R;

/**
 * 安否確認タイトル画面クラス
 *
 */
public class ViewTitle extends Activity {
    private Resources   res                       = null;
    private ImageButton buttonStart            = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sc_view_title);

        res = getResources();
        buttonStart = (ImageButton) findViewById(R.id.ButtonStart);

        // The bitmap is decoded again each time onCreate runs, using the Resources fetched just
        // above.
        buttonStart.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.button_app_start));
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built with the application, not this activity, as its context.
                startActivity(new Intent(getApplication(), SafeConfirmation.class));
            }
        });
    }
 }
