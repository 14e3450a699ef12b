package jp.co.dradeza.SafeConfirmation;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;

/**
 * Chooses a platform-specific contact implementation at runtime; each subclass needs a public
 * no-argument constructor for reflective creation.
 */
public abstract class ContactAccessor
{
    //an instance of ContactAccessor
    private static ContactAccessor sInstance;

    //get a instance
    public static ContactAccessor getInstance()
    {
        // The instance is cached after the first successful creation, and later calls return it
        // unchanged.
        if (sInstance == null)
        {
            String className = "";
            //For SDK versions older than 5; use the old ContactAccessor
            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR)
            {
                className = "ContactAccessorOldApi";
            }
            else
            //For SDK version 5 or later; use the new ContactAccessor
            {
                className = "ContactAccessorNewApi";
            }

            final String packageName = "jp.co.dradeza.SafeConfirmation";
            try
            {
                // Loading by name means the subclass that is not picked is never referenced, so
                // its API calls never get linked on a platform that lacks them.
                Class<? extends ContactAccessor> clazz =
                        Class.forName(packageName + "." + className).asSubclass(ContactAccessor.class);
                sInstance = clazz.newInstance();
            }
            catch (Exception ex)
            {
                // A missing class or a failed construction comes out as an unchecked exception
                // wrapping the cause.
                throw new IllegalStateException(ex);
            }
        }

        return sInstance;
    }

    //get the intent for a contact picker
    public abstract Intent getContactPickerIntent();

    //get a contact's email data from the picker result
    public abstract HashMap<String, String> getEmailData(Activity activity, Intent data);

    //get a contact's phone number from the picker result
    public abstract HashMap<String, String> getPhoneNumber(Activity activity, Intent data);
}
