/*
 * Sends one mail from a background thread and reports the outcome to a Handler as a single
 * Message. The message is built with the app name string as its sender label. On success what is
 * the caller's messageWhat; on any exception it is MESSAGE_WHAT_ERROR and obj carries the
 * exception text.
 */
package jp.co.dradeza.ScentKidnap;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import javax.mail.Transport;

import jp.co.dradeza.ICT.R;

/**
 * メールを別スレッドで送信し、結果をハンドラに通知する.
 */
public class SendMailThread extends Thread {
	private final Activity activity;
	private final Handler handler;
	private final String user;
	private final String pass;
	private final String addr;
	private final String body;
	/**
	 * The what code reported on success, so one handler can tell apart the sends it started.
	 */
	private final int messageWhat;

	public SendMailThread(Activity activity, Handler handler, String user, String pass, String addr, String body, int messageWhat) {
		this.activity = activity;
		this.handler = handler;
		this.user = user;
		this.pass = pass;
		this.addr = addr;
		this.body = body;
		this.messageWhat = messageWhat;
	}

	@Override
	public void run() {
		Message msg = new Message();
		try {
			// Building the message and sending it are both inside the try, so a failure at either
			// step is reported the same way.
			Transport.send(ScentKidnapUtil.getMimeMessage(activity.getString(R.string.sk_app_name), user, pass, addr, body));
			msg.what = messageWhat;
		} catch (Exception ex) {
			msg.what = ScentKidnapUtil.MESSAGE_WHAT_ERROR;
			msg.obj = ex.getMessage();
		}
		// Always sent exactly once, success or failure, so a caller that shows a progress dialog
		// can always dismiss it in its handler.
		handler.sendMessage(msg);
	}
}
