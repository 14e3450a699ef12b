/*
 * Reads a picked contact's name together with an e-mail address or a phone number through
 * ContactsContract. getContactPickerIntent opens the contacts list. The Intent that comes back
 * from the picker is handed to getEmailData or getPhoneNumber, and both share one query that
 * returns a map, or null.
 */
package jp.co.dradeza.SafeConfirmation;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.HashMap;

/**
 * ContactsContract (SDK 5 or later) による連絡先アクセス.
 */
public class ContactAccessorNewApi extends ContactAccessor
{
    @Override
    public Intent getContactPickerIntent()
    {
        // The returned data URI ends with the contact's id, and getData relies on that id.
        return new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
    }

    @Override
    public HashMap<String, String> getEmailData(Activity activity, Intent data)
    {
        return getData(activity, data, Email.CONTENT_URI, Email.DATA, "mail");
    }

    @Override
    public HashMap<String, String> getPhoneNumber(Activity activity, Intent data)
    {
        return getData(activity, data, Phone.CONTENT_URI, Phone.NUMBER, "phone");
    }

    //the picked contact's name and first value of the column, or null when it has none
    private HashMap<String, String> getData(Activity activity, Intent data, Uri uri, String column, String key)
    {
        HashMap<String, String> map = null;
        // Filters the data table by contact id. Example: a picked URI ending in "/contacts/3"
        // queries rows whose contact id is "3", asking for the display name (column 0) and the
        // requested column (column 1).
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[] { Contacts.DISPLAY_NAME, column },
                Phone.CONTACT_ID + " = ?", new String[] { data.getData().getLastPathSegment() }, null);
        if (cursor != null)
        {
            // Only the first matching row is used, so a contact with several addresses yields just
            // one of them. With no row the map stays null.
            if (cursor.moveToFirst())
            {
                map = new HashMap<String, String>();
                map.put("name", cursor.getString(0));
                map.put(key, cursor.getString(1));
            }
            cursor.close();
        }
        return map;
    }
}
