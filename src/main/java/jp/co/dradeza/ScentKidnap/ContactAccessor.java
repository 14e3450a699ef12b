/*
 * Picks one contact-picker helper implementation by the device API level and caches it for later
 * calls. Callers launch the intent from getContactPickerIntent, then pass the returned result
 * intent to getEmailData or getPhoneNumber to read the picked contact's details as a string map.
 */
package jp.co.dradeza.ScentKidnap;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;

/**
 * コンタクトアクセスヘルパ.
 */
public abstract class ContactAccessor {

	/**
	 * 連絡先ピッカーインテントを生成します.
	 *
	 */
	public abstract Intent getContactPickerIntent();

	/**
	 * 連絡先からメールの情報を取得します.
	 *
	 * @param act     呼び出し元Activity
	 * @param intent  連絡先ピッカーからの呼出結果
	 * @return ハッシュマップ
	 */
	public abstract HashMap<String, String> getEmailData(
			Activity act,
			Intent intent);

	/**
	 * 連絡先から電話番号を取得します.
	 *
	 * @param act     呼び出し元Activity
	 * @param intent  連絡先ピッカーからの呼出結果
	 * @return ハッシュマップ
	 */
	public abstract HashMap<String, String> getPhoneNumber(
			Activity act,
			Intent intent);

	// シングルトンパターン
	private static ContactAccessor sInstance;

	/**
	 * インスタンスを取得します.
	 * 
	 */
	public static ContactAccessor getInstance() {
		// The accessor is built on the first call only; every later call returns the cached
		// instance.
		if (sInstance == null) {
			// APIレベルに合わせたアクセサのクラスを取得する
			String className = null;
			// Build.VERSION.SDK is a string, so it is parsed before being compared with the Eclair
			// code (API 5).
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
				className = "ContactAccessorOldApi";
			} else {
				className = "ContactAccessorNewApi";
			}
			// クラス名からアクセスクラスを生成してインスタンスを取得する
			try {
				// The class name is appended to ScentKidnapUtil.PACKAGE, loaded by reflection,
				// checked to be a ContactAccessor subclass, and created through its no-argument
				// constructor.
				sInstance = Class
						.forName(
								ScentKidnapUtil.PACKAGE + className)
						.asSubclass(ContactAccessor.class).newInstance();
			} catch (Exception e) {
				// Any reflection failure is rethrown unchecked and sInstance stays null, so the
				// next call tries again.
				throw new IllegalStateException(e);
			}
		}
		return sInstance;
	}

}
