/*
 * Runs the alarm screen of the safety check. On opening it loops the system ringtone, vibrates and
 * keeps the screen on until the user taps one of three condition buttons. Each tap silences the
 * alarm and passes sendMail a scene code, a body text and a result code. sendMail reads the stored
 * account and recipients from DBHelper and starts SendMailThread; handler then closes the screen,
 * shows an error or has callPhone dial the stored number. If nobody answers within five minutes,
 * onCompletion stops vibrating and mails scene 3 instead.
 */
package jp.co.dradeza.SafeConfirmation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Calendar;

import jp.co.dradeza.ICT.R;
import jp.co.dradeza.ScentKidnap.ScentKidnapUtil;

public class ViewSelectCondition extends CommonActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private DBHelper helper = null;
    private Button btnCondition01 = null;
    private Button btnCondition02 = null;
    private Button btnCondition03 = null;
    private MediaPlayer mMp = null;
    private Vibrator vibrator = null;
    private Calendar calStart = null;
    /**
     * Runs on the main thread and always dismisses the progress dialog that sendMail opened before
     * acting on msg.what. Both phone codes dial whether or not the mail went out. A plain error
     * shows the message and then closes the screen, and any other code just finishes it.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case ScentKidnapUtil.MESSAGE_WHAT_ERROR:
                    String strMsg = getString(R.string.sc_message_mail_send_error) + getString(R.string.sc_message_check_mail_address);
                    showAlertDialogErrorAfterClose(ViewSelectCondition.this, strMsg);
                    break;
                case ScentKidnapUtil.MESSAGE_WHAT_ERROR_AND_PHONE:
                    callPhone();
                    break;
                case ScentKidnapUtil.MESSAGE_WHAT_SUCCESS_AND_PHONE:
                    callPhone();
                    break;
                default:
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc_view_select_condition);

        // DBインスタンス生成
        helper = new DBHelper(this);

        // サウンド初期化
        mMp = MediaPlayer.create(this, Uri.parse("content://settings/system/ringtone"));
        // MediaPlayer.create returns null when the ringtone cannot be opened, so every sound
        // method checks mMp for null, and the alarm then relies on vibration alone.
        if (mMp != null) {
            mMp.setOnCompletionListener(this);
        }

        // バイブレーター初期化
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ボタン初期化
        btnCondition01 = (Button) findViewById(R.id.BtnCondition01);
        btnCondition01.setOnClickListener(this);
        btnCondition02 = (Button) findViewById(R.id.BtnCondition02);
        btnCondition02.setOnClickListener(this);
        btnCondition03 = (Button) findViewById(R.id.BtnCondition03);
        btnCondition03.setOnClickListener(this);

        // The five-minute timeout in onCompletion is measured from calStart, which is recorded
        // right after playback begins.
        soundON();
        calStart = Calendar.getInstance();
        vibratorON();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sound and vibration are stopped before the player is released, so leaving the screen by
        // any route ends the alarm.
        soundOFF();
        vibratorOFF();
        if (mMp != null) {
            mMp.release();
            mMp = null;
        }
        if (helper != null) {
            helper.close();
        }
    }

    @Override
    public void onClick(View v) {
        soundOFF();
        vibratorOFF();
        if (v == btnCondition01) {
            // Scene codes 0 to 2 select the recipient list in helper.selectEmail. Only the third
            // condition asks for a phone call after sending.
            sendMail("0", getString(R.string.sc_mail_body_condition01), ScentKidnapUtil.MESSAGE_WHAT_SUCCESS);
        } else if (v == btnCondition02) {
            sendMail("1", getString(R.string.sc_mail_body_condition02), ScentKidnapUtil.MESSAGE_WHAT_SUCCESS);
        } else if (v == btnCondition03) {
            sendMail("2", getString(R.string.sc_mail_body_condition03), ScentKidnapUtil.MESSAGE_WHAT_SUCCESS_AND_PHONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back does not leave at once: the user must confirm, so a single accidental press cannot
        // close the alarm screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // OK処理
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };

                // キャンセル処理
                DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                    // Cancel leaves the screen and the running alarm untouched.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                String strMsg = getString(R.string.sc_message_select_condition_exit);
                showAlertDialogCheck(strMsg, ok, cancel);
                // Returning true consumes the key, so the default back handling, which would
                // finish the activity, does not run.
                ret = true;
            } catch (Exception ex) {
                showAlertDialogError(ex.getMessage());
                ret = true;
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return (ret);
    }

    // サウンドON
    private void soundON() {
        try {
            if (mMp != null) {
                // Plays from the start again after soundOFF has re-prepared the player.
                // onCompletion calls this to loop the ringtone.
                mMp.start();
            }
        } catch (Exception ex) {
            showAlertDialogError(ex.getMessage());
        }
    }

    // サウンドOFF
    private void soundOFF() {
        try {
            if (mMp != null) {
                mMp.stop();
                mMp.prepare(); // 再びスタートするため
            }
        } catch (Exception ex) {
            showAlertDialogError(ex.getMessage());
        }
    }

    // サウンド再生完了時イベント
    public void onCompletion(MediaPlayer mp) {
        Calendar calNow = Calendar.getInstance();
        Calendar calEnd = Calendar.getInstance();
        // Copies calStart instead of adding to it, so the start time stays fixed across repeated
        // completions.
        calEnd.setTimeInMillis(calStart.getTimeInMillis());
        calEnd.add(Calendar.MINUTE, 5); // サウンドのタイムアウト設定5分
        // Example: the alarm starts at 10:00. A play ending at 10:03 starts a fresh one. A play
        // ending at 10:05:20 is past 10:05, so looping stops.
        if (calNow.after(calEnd)) {
            vibratorOFF();
            // Scene 3 reports that nobody stopped the alarm, and sendMail leaves its body without
            // the selected-condition suffix.
            sendMail("3", getString(R.string.sc_mail_body_alarm_is_not_stopped), ScentKidnapUtil.MESSAGE_WHAT_SUCCESS);
        } else {
            soundON();
        }
    }

    // バイブON
    private void vibratorON() {
        // 先頭0ms待機の後、1000ms間隔でON/OFFを繰り返すパターン
        long[] pattern = new long[1501];
        // Index 0 stays 0, so vibration starts at once. The remaining 1500 entries alternate 1000
        // ms on and 1000 ms off, giving 750 pulses over 25 minutes.
        for (int i = 1; i < pattern.length; i++) {
            pattern[i] = 1000L;
        }
        if (vibrator != null) {
            // A repeat index of -1 plays the pattern once instead of looping; vibratorOFF cancels
            // it early.
            vibrator.vibrate(pattern, -1);
        }
    }

    // バイブOFF
    private void vibratorOFF() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void sendMail(String strScene, String strCondition, int msgCode) {
        Cursor cursor = null;
        try {
            // アカウント情報読み込み
            cursor = helper.selectAccount();
            // Without an account row no mail can be sent. The exception is caught below, where a
            // scene that asks for a phone call still dials.
            if (cursor == null) {
                throw new SafeConfirmationException(getString(R.string.sc_message_mail_send_error) + getString(R.string.sc_message_check_from_mail_address));
            }
            cursor.moveToFirst();
            String user = cursor.getString(cursor.getColumnIndex("user"));
            String pass = cursor.getString(cursor.getColumnIndex("pass"));
            // Closed here because the variable is reused below, and finally only closes whichever
            // cursor it holds last.
            cursor.close();

            // 送信情報読み込み
            cursor = helper.selectEmail(strScene);
            if (cursor == null) {
                throw new SafeConfirmationException(getString(R.string.sc_message_mail_send_error) + getString(R.string.sc_message_check_to_mail_address));
            }
            StringBuilder sb = new StringBuilder();
            // Joins every address row with commas: rows a@x and b@y give "a@x,b@y", and no rows
            // give an empty string.
            while (cursor.moveToNext()) {
                if (sb.length() != 0) sb.append(",");
                sb.append(cursor.getString(cursor.getColumnIndex("address")));
            }

            // 本文選択情報付加
            if (!"3".equals(strScene)) {
                // Selected conditions get an extra sentence appended; the scene 3 timeout mail
                // keeps its body unchanged.
                strCondition += getString(R.string.sc_mail_body_that_is_selected);
            }

            // 送信（画面のプログレスバー表示のためメール送信はThreadを別にする）
            showProgressDialog(getString(R.string.sc_message_sending_mail));
            // SendMailThread is given handler and msgCode, and handler's switch decides what
            // happens after sending.
            SendMailThread thread = new SendMailThread(this, handler, user, pass, sb.toString(), strCondition, msgCode);
            thread.start();
        } catch (SafeConfirmationException ex) {
            if (msgCode == ScentKidnapUtil.MESSAGE_WHAT_SUCCESS_AND_PHONE) { // 送信失敗時も電話をかける場合
                callPhone();
            } else {
                showAlertDialogError(ex.getMessage());
            }
        } catch (Exception ex) {
            // Any other failure only shows the message, and no call is placed even for the third
            // condition.
            showAlertDialogError(ex.getMessage());
        } finally {
            // カーソルオブジェクトのクローズ
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void callPhone() {
        Cursor cursor = null;
        String TEL = "tel:";
        try {
            // 電話番号情報読み込み
            cursor = helper.selectPhone();
            // With no stored number the error is shown and the screen stays open; the return still
            // runs finally, so the cursor is closed.
            if (cursor == null) {
                showAlertDialogError(getString(R.string.sc_message_emergency_number_not_found));
                return;
            }
            cursor.moveToFirst();
            String number = cursor.getString(cursor.getColumnIndex("number"));

            // 暗黙的インテントを発行
            Uri uri = Uri.parse(TEL + number);
            // ACTION_CALL starts the call directly rather than opening the dialer with the number
            // filled in.
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            startActivity(intent);

            // 当画面終了
            finish();
        } catch (Exception ex) {
            // A failed call shows the error and then closes the screen, the same as the mail error
            // path in handler.
            showAlertDialogErrorAfterClose(ViewSelectCondition.this, ex.getMessage());
        } finally {
            // カーソルオブジェクトのクローズ
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
