/*
 * Mutable data holder with four public fields that callers set and read directly.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.graphics.drawable.Drawable;

//付加アイコン名・アイコンImage・アイコンURL・説明文を保持する構造体
public class Status {

	public String name;
	public Drawable icon;
	public String iconURL;
	public String text;

}
