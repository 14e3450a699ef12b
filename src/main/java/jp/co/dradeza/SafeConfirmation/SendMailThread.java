package jp.co.dradeza.SafeConfirmation;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import jp.co.dradeza.ICT.R;
import jp.co.dradeza.ScentKidnap.ScentKidnapUtil;

/**
 * Sends one mail off the calling thread and reports the outcome to the handler.
 */
public class SendMailThread extends Thread
{
    //The variable assigned it at an initial value.
    private Activity activity = null;

    //The variable assigned it at an initial value.
    private Handler handler = null;

    //The variable assigned it at an initial value.
    private String user = null;

    //The variable assigned it at an initial value.
    private String pass = null;

    //The variable assigned it at an initial value.
    private String addr = null;

    //The variable assigned it at an initial value.
    private String body = null;

    //The variable assigned it at an initial value.
    private int messageWhat = 0;

    /**
     * Constructor
     */
    public SendMailThread(Activity activity, Handler handler, String user, String pass, String addr, String body, int messageWhat)
    {
        //substitution of an activity
        this.activity = activity;

        //Substitution of a handler
        this.handler = handler;

        //Substitution of a user
        this.user = user;

        //Substitution of a password
        this.pass = pass;

        //Substitution of a mail address
        this.addr = addr;

        //Substitution of a text
        this.body = body;

        //The startup reservation settings for SendMessage
        this.messageWhat = messageWhat;
    }
        /**
         * Exactly one Message reaches the handler, whether sending succeeds or fails.
         */
        @Override
        public void run()
        {
            //An object for SendMessage is instantiated.
            Message msg = new Message();

        // Transport.send blocks on the network, which is why this runs on its own thread.
        try
        {
            //The message to send.
            MimeMessage mime = SafeConfirmationUtil.getMimeMessage(
                    activity.getString(R.string.sc_app_name), user, pass, addr, body);

            //e-mail execution revelation
            Transport.send(mime);

            // On success, what equals the caller's messageWhat and obj stays null.
            msg.what = messageWhat;
        }
        catch (Exception ex)
        {
            // On failure, SUCCESS_AND_PHONE is reported as ERROR_AND_PHONE and any other value as
            // ERROR. obj then carries the exception text, which may be null.
            if (ScentKidnapUtil.MESSAGE_WHAT_SUCCESS_AND_PHONE == messageWhat)
            {
                //An authentication error is notified.
                msg.what = ScentKidnapUtil.MESSAGE_WHAT_ERROR_AND_PHONE;
            }
            else
            {
                 msg.what = ScentKidnapUtil.MESSAGE_WHAT_ERROR;
            }
            //Notice contents
            msg.obj  = ex.getMessage();
        }
        finally
        {
            //Activity SendMessage transmission
            handler.sendMessage(msg);
        }
    }
 
}
