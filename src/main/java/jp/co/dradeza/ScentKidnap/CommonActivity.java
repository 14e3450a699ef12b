/*
 * Extends the safety-confirmation base activity with a countdown progress dialog.
 * showCountDownProgressDialog resets count to ScentKidnapUtil.ALARM_LIMIT and shows the message
 * followed by that number. Subclasses decrease count and update progressDialogCountDown.
 */
package jp.co.dradeza.ScentKidnap;

import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * セント・キッドナップ画面の共通クラス. 安否確認の共通ダイアログにカウントダウンを加える.
 */
public class CommonActivity extends jp.co.dradeza.SafeConfirmation.CommonActivity {

	protected ProgressDialog progressDialogCountDown = null;
	//カウントダウンの残り秒数
	protected int count = 0;

	protected void showCountDownProgressDialog(String message, DialogInterface.OnClickListener cancel) {
		count = ScentKidnapUtil.ALARM_LIMIT;
		progressDialogCountDown = new ProgressDialog(this);
		progressDialogCountDown.setMessage(message + count);
		// The dialog is not cancelable, so Back cannot close it; only the negative Cancel button
		// and its listener can.
		progressDialogCountDown.setCancelable(false);
		progressDialogCountDown.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), cancel);
		progressDialogCountDown.show();
	}
}
