/*
 * Supplies a fixed user and password to the JavaMail session whenever the SMTP server asks for
 * authentication.
 */
package jp.co.dradeza.ScentKidnap;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * SMTP認証用のユーザとパスワード.
 */
public class ForAuth extends Authenticator {
	private final PasswordAuthentication authentication;

	public ForAuth(String mail, String pass) {
		authentication = new PasswordAuthentication(mail, pass);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return authentication;
	}
}
