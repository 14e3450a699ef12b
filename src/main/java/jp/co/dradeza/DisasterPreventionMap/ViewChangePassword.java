/*
 * Lets a user set a new password, entered twice, and sends it to the server. onCreate reads the
 * device id, user name and previous position from the launching intent; a click runs
 * checkPassword, then updateTerminalDataByID posts the encoded password with those values on an
 * HTTPHandler thread. The handler dismisses progress and, on success, calls moveToNextView, which
 * opens ViewCompleated only when the server reports exactly one updated record.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import jp.co.dradeza.ICT.R;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class ViewChangePassword extends Activity implements View.OnClickListener {

	private String androidID = null;
	private String userName = null;
	private int prevLatitude = 0;
	private int prevLongitude = 0;
	private EditText editPassword = null;
	private EditText editConfirmation = null;
	private Button buttonChange = null;
	
	private WrapParams wParams = null;

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			DisasterPreventionMapUtil.dismissProgress();

			switch (msg.what) {
				case DisasterPreventionMapUtil.MESSAGE_WHAT_ERROR:	// 通信エラーがあった
					String strErr = String.format("%s\n%s",
											      getString(R.string.dpm_message_connection_error),
											      msg.obj.toString());
					DisasterPreventionMapUtil.showAlertDialogError(ViewChangePassword.this, strErr);
					break;
					
				case DisasterPreventionMapUtil.MESSAGE_WHAT_SUCCESS: // 通信エラー無し
					moveToNextView();
					break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
    	
    	// レイアウト設定
    	setContentView(R.layout.dpm_view_change_password);
    	
    	// Extraの取得
    	Intent intent = getIntent();
    	androidID = intent.getStringExtra("AndroidID");
    	userName = intent.getStringExtra("Username");
    	// A missing extra defaults to -1, and that value is sent as it is.
    	prevLatitude = intent.getIntExtra("PrevLatitude", -1);
    	prevLongitude = intent.getIntExtra("PrevLongitude", -1);
    	
    	// 入力した文字を取得
    	editPassword = (EditText)findViewById(R.id.EditPassword);
    	editConfirmation = (EditText)findViewById(R.id.EditConfirmation);
    	
    	buttonChange = (Button)findViewById(R.id.ButtonChange);
    	buttonChange.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		if (checkPassword()) {
			// パスワードの更新処理
			updateTerminalDataByID();
		}
	}
	
	private boolean checkPassword()
	{
		boolean result = false;
		String msg = null;
		
		String strPassword = editPassword.getText().toString();
		String strConfirmation = editConfirmation.getText().toString();
		
		// do/while(false) lets each check break out at its first failure, so only one error
		// message is shown.
		do {
			if (("".equals(strPassword)) && ("".equals(strConfirmation))) {
				msg = getString(R.string.dpm_message_empty_error_both_password);
				break;
			}
			if ("".equals(strPassword)) {
				msg = getString(R.string.dpm_message_empty_error_password);
				break;
			}
			if ("".equals(strConfirmation)) {
				msg = getString(R.string.dpm_message_empty_error_confirmation);
				break;
			}
			result = true;

			try {
				
				// The limit is 16 UTF-8 bytes, not characters: 16 ASCII letters pass, while 6
				// Japanese characters at 3 bytes each (18 bytes) fail.
				if ((result) && ((strPassword.getBytes("utf-8").length > 16) || strConfirmation.getBytes("utf-8").length > 16)) {
					result = false;
					msg = getString(R.string.dpm_message_length_error_password);
					break;
				}
				
			} catch (UnsupportedEncodingException ex) {
				result = false;
				msg = ex.getMessage();
				break;
			}
			
			// The match test runs only after both inputs passed the empty and length checks.
			if ((result) && (!strPassword.equals(strConfirmation))) {
				result = false;
				msg = getString(R.string.dpm_message_mismatch_password_error);
				break;
			}
				
		} while (false);

		if (!result) {
			// 入力された項目に不備がある場合
			DisasterPreventionMapUtil.showAlertDialogError(this, msg);
		}

		return result;
	}

	private void updateTerminalDataByID()
	{
	    byte[] bytepassword = null;

		try {
			// The password is sent as transformed by SecretKey, not as typed.
			bytepassword = DisasterPreventionMapUtil.SecretKey(editPassword.getText().toString());
		} catch (Exception e) {
			DisasterPreventionMapUtil.showAlertDialogError(this, e.getMessage());
		}
	    
		MultipartEntity entity = null;
		// POST通信する情報を保持するためのインスタンス
		try {
			entity = new MultipartEntity();
			// 通信情報の設定
			entity.addPart("AndroidID", new StringBody(this.androidID));
			entity.addPart("Username", new StringBody(this.userName, Charset.forName("UTF-8")));
			// The encoded bytes become a String using the platform default charset and are sent as
			// a UTF-8 text part.
			entity.addPart("Password", new StringBody(new String(bytepassword), Charset.forName("UTF-8")));
			entity.addPart("PrevLatitude", new StringBody(String.valueOf(this.prevLatitude)));
			entity.addPart("PrevLongitude", new StringBody(String.valueOf(this.prevLongitude)));
			entity.addPart("Delflg", new StringBody("0"));
		} catch (Exception e) {
			DisasterPreventionMapUtil.showAlertDialogError(this, e.getMessage());
			return;
		}
		
		// 登録メッセージ
		DisasterPreventionMapUtil.showProgressDialog(this, getString(R.string.dpm_message_dialog_processing));
		
		// ラッパーの生成
		wParams = new WrapParams();
		// POSTとレスポンスをする独自クラスのインスタンスを生成
		HTTPHandler thread = new HTTPHandler(handler, wParams, DisasterPreventionMapUtil.REQUEST_UPDATE_TERMINAL_DATA, entity);
		// The reply reaches the handler, which calls moveToNextView on success.
		thread.start();
	}
	
	/**
	 * Joins the reply lines without separators and parses them as an integer, e.g. "1" gives 1;
	 * non-numeric text throws and is shown as an error.
	 */
	private void moveToNextView()
	{
		String line = null;
		StringBuilder sb = new StringBuilder();	
		int resultCount = 0;
	
		// 返り値を読み込むストリーム
		BufferedReader reader;
		try {
			// POST通信に対する返り値を読み込むストリームを生成
			reader = new BufferedReader(new InputStreamReader(wParams.getInputStream(), "iso-8859-1"), 8);
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			// バッファの文字列を返り値として整形
			resultCount = Integer.valueOf(sb.toString());
		} catch (Exception e) {
			DisasterPreventionMapUtil.showAlertDialogError(this, e.getMessage());
			return;
		}
		finally {
			if (wParams != null) {
				try {
					wParams.closeInputStream(); // ストリームを閉じる
				} catch (IOException e) {
					DisasterPreventionMapUtil.showAlertDialogError(this, e.getMessage());
					return;
				}
			}
		}

		// 取得した文字列に更新件数が存在するか判断
		if (resultCount == 1) {
			// 正常に更新されると、完了画面へ遷移
	    	Intent intent = new Intent(this, ViewCompleated.class);
	    	startActivity(intent);
	    	// finish removes this screen so Back does not return to the password form.
	    	finish();
		}
		else {
			// パスワードの変更に失敗した場合
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_change_password_failed));
		}			
	}
}
