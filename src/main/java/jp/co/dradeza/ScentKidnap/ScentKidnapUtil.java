/*
 * Holds shared constants and mail helpers: getMimeMessage appends "@gmail.com" to the stored user
 * name, opens a session through getSession for Gmail's SMTP over SSL on port 465 with password
 * authentication, and fills sender, recipients, UTF-8 subject and body and the sent date.
 * printTime logs a Calendar in readable form for the clock task. The MESSAGE_WHAT_* codes are the
 * results passed to mail handlers.
 */
package jp.co.dradeza.ScentKidnap;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ScentKidnapUtil {
	//TAG
	public static final String TAG = "SCENTKIDNAP";
	//共通設定
	public static final String PACKAGE = "jp.co.dradeza.ScentKidnap.";

	//メッセージ用の固定値
	public static final int MESSAGE_WHAT_ERROR = 0;
	public static final int MESSAGE_WHAT_SUCCESS = 1;
	public static final int MESSAGE_WHAT_ERROR_AND_PHONE = 2;
	public static final int MESSAGE_WHAT_SUCCESS_AND_PHONE = 3;
	
	//衝撃検知(秒数時間)
	public static final int ALARM_LIMIT = 5;
	//メール送信間隔
	public static final int MAIL_INTERVAL = 5;
	public static final String LASTMAILTYPE = "999";
	/**
	 * One day in milliseconds: 1000*60*60*24 = 86,400,000.
	 */
	public static final long INTERVAL = 1000*60*60*24;
	//衝撃検知(数値)
	public static final float IMPACTVALUE = 40.0f;
	/**
	 * メッセージインスタンスを作成
	 */
	public static MimeMessage getMimeMessage(String strAppName, String user, String pass, String strAddress, String strBody) throws Exception {
		String mail = user + "@gmail.com";
		Session session = getSession(mail, pass);
		MimeMessage mime = new MimeMessage(session);
		mime.addFrom(InternetAddress.parse(mail));
		// InternetAddress.parse accepts a comma-separated list, so the joined two-address string
		// yields two recipients.
		mime.setRecipients(Message.RecipientType.TO, InternetAddress.parse(strAddress));
		mime.setSubject(strAppName, "UTF-8");
		mime.setText(strBody, "UTF-8");
		mime.setSentDate(new Date());
		return mime;
	}
	/**
	 * メールセッションを作成
	 */
	protected static Session getSession(String mail, String pass) {
		// メールサーバのプロパティ
		Properties props = new Properties();
		
		//smtpサーバーにgmailを利用する場合
		props.put("mail.smtp.host", "smtp.gmail.com");// サーバーのURL
		props.put("mail.smtp.port", "465");// ポート番号
		props.put("mail.smtp.auth", "true");// 認証の有無
		// Makes the connection SSL from the start, with no fallback to a plain socket.
		props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		props.setProperty("mail.smtp.socketFactory.fallback", "false");
		props.setProperty("mail.smtp.socketFactory.port", "465");
		
		// 認証用アドレス
		return Session.getInstance(props, new ForAuth(mail, pass));
	}
	/**
	 * 指定されたDateTimeを出力
	 */
	public static void printTime(Calendar cal){
		int dy = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1 before printing.
		int dm = cal.get(Calendar.MONTH) + 1;
		int dd= cal.get(Calendar.DAY_OF_MONTH);
		int th = cal.get(Calendar.HOUR_OF_DAY);
		int tm = cal.get(Calendar.MINUTE);
		int ts = cal.get(Calendar.SECOND);
		long milsec = cal.getTimeInMillis();
		
		Log.e(TAG, String.format("%4d/%02d/%02d %02d:%02d:%02d millis:%d",dy,dm,dd,th,tm,ts,milsec));
    }
}
