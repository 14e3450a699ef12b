/*
 * Builds the outgoing mail for safety confirmation by using the same MimeMessage builder as
 * ScentKidnap.
 */
package jp.co.dradeza.SafeConfirmation;

import javax.mail.internet.MimeMessage;

import jp.co.dradeza.ScentKidnap.ScentKidnapUtil;

/**
 * 安否確認共通ユーティリティクラス.
 */
public class SafeConfirmationUtil {

    /**
     * Gmailから送るメッセージを作成する.
     */
    public static MimeMessage getMimeMessage(String appName, String user, String pass, String addresses, String body) throws Exception {
        return ScentKidnapUtil.getMimeMessage(appName, user, pass, addresses, body);
    }
}
