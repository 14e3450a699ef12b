/*
 * Gives ScentKidnap a ContactAccessor that passes every call to the safety-confirmation
 * ContactsContract accessor, so both features pick and read contacts the same way.
 */
package jp.co.dradeza.ScentKidnap;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/**
 * 連絡先アクセス(SDK 5以降). 安否確認のアクセサに任せる.
 */
public class ContactAccessorNewApi extends ContactAccessor {

	/**
	 * One delegate for the life of this object; it holds no state of its own.
	 */
	private final jp.co.dradeza.SafeConfirmation.ContactAccessorNewApi newApi =
			new jp.co.dradeza.SafeConfirmation.ContactAccessorNewApi();

	@Override
	public Intent getContactPickerIntent() {
		return newApi.getContactPickerIntent();
	}

	@Override
	public HashMap<String, String> getEmailData(Activity act, Intent intent) {
		return newApi.getEmailData(act, intent);
	}

	@Override
	public HashMap<String, String> getPhoneNumber(Activity act, Intent intent) {
		return newApi.getPhoneNumber(act, intent);
	}
}
