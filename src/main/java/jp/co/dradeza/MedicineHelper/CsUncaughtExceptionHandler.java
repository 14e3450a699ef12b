/*
 * Saves the stack trace of any uncaught exception to the app-private file BugReport, then passes
 * the exception to the default handler that was in place when the class loaded. On a later start,
 * SendBugReport looks for that file and, if it exists, asks the user whether to mail it; accepting
 * copies the file into an email draft and deletes it. The constructor must run first, since it
 * stores the Context and device ID in static fields that both paths read.
 */
package jp.co.dradeza.MedicineHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;

import jp.co.dradeza.ICT.R;

public class CsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured once when the class is initialized, so it holds the handler that was the default
     * before this one; uncaughtException hands every exception on to it.
     */
    private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static final String BUG_FILE = "BugReport";
    private static Context sContext = null;
    private static String deviceId = null;

    public CsUncaughtExceptionHandler(Context context) {
        sContext = context;
        deviceId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void uncaughtException(Thread th, Throwable e) {
        PrintWriter pr = null;
        try {
            // MODE_PRIVATE truncates any earlier report, so only the most recent crash is kept.
            pr = new PrintWriter(sContext.openFileOutput(BUG_FILE, Context.MODE_PRIVATE));
            e.printStackTrace(pr);
        } catch (FileNotFoundException ie) {
            ie.printStackTrace();
        } finally {
            if (pr != null) {
                pr.close();
            }
        }
        // Runs even if writing the file failed, so the crash still ends the way it would without
        // this handler.
        sDefaultHandler.uncaughtException(th, e);
    }

    public static void SendBugReport(final Activity activity) {
        final File bugfile = activity.getFileStreamPath(BUG_FILE);
        if (bugfile.exists()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.mh_dialog_title_error);
            alert.setMessage(R.string.mh_message_error_Unexpected);
            alert.setPositiveButton(R.string.mh_dialog_button_send, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SendMail(activity, bugfile);
                }
            });
            // Declining only closes the dialog and leaves the file in place, so the prompt appears
            // again on the next call.
            alert.setNegativeButton(R.string.mh_dialog_button_notsend, null);
            alert.show();
        }
    }

    private static void SendMail(Activity activity, File bugfile) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(bugfile));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line endings, so a newline is added back to keep the trace's
                // layout.
                text.append(line + "\n");
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:bugreport@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "【BugReport】" + R.string.mh_app_name + " from[" + deviceId + "]");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(intent);
        // The file is deleted once the mail activity is started, whether or not the user actually
        // sends the draft.
        bugfile.delete();
    }


}
