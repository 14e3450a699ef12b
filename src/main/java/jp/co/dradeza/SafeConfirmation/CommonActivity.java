/*
 * Base activity for the safety-confirmation screens that sends every progress and alert dialog to
 * DisasterPreventionMapUtil, so these screens look the same as the disaster map's. Subclasses call
 * the helpers, and only the progress dialog is kept afterwards.
 */
package jp.co.dradeza.SafeConfirmation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface.OnClickListener;

import jp.co.dradeza.DisasterPreventionMap.DisasterPreventionMapUtil;

/**
 * 安否確認画面の共通クラス. ダイアログは防災マップの共通ダイアログを使う.
 */
public class CommonActivity extends Activity {

    /**
     * Holds the last dialog that showProgressDialog opened, so that a subclass can dismiss it
     * later, for example from a handler when a background task reports back.
     */
    protected ProgressDialog progressDialog = null;

    protected void showProgressDialog(String message) {
        progressDialog = DisasterPreventionMapUtil.showProgressDialog(this, message);
    }

    protected void showAlertDialogError(String message) {
        DisasterPreventionMapUtil.showAlertDialogError(this, message);
    }

    protected void showAlertDialogErrorAfterClose(Activity activity, String message) {
        DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(activity, message);
    }

    protected void showAlertDialogOK(String message) {
        DisasterPreventionMapUtil.showAlertDialogOK(this, message);
    }

    protected void showAlertDialogOK(Activity activity, String message) {
        DisasterPreventionMapUtil.showAlertDialogOK(activity, message);
    }

    protected void showAlertDialogCheck(String message, OnClickListener positive, OnClickListener negative) {
        DisasterPreventionMapUtil.showAlertDialogCheck(this, message, positive, negative);
    }
}
