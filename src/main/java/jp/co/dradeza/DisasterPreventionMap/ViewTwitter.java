/*
 * Twitter screen: builds its layout in code, authorizes through OAuth in the browser, posts
 * messages with an optional picture uploaded through TwitPic, and lists the friends timeline with
 * author icons. doOauth either reuses the saved token pair or sends the user to the authorization
 * page. The browser comes back through onNewIntent with the callback URI, which stores the access
 * token and loads the timeline. consumer, provider, token and tokenSecret are shared by these
 * steps, so doOauth must have run before the callback, a post or a refresh. updateTimeline parses
 * the XML reply into Status entries, fetches icons through a static cache and hands them to
 * TwitterAdapter.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dradeza.ICT.R;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.OAuthAuthorization;
import twitter4j.util.ImageUpload;

public class ViewTwitter extends Activity implements View.OnClickListener
{

	private Button					btn;
	private Button					btn_camera;
	private Button					btn_logout;
	private Button				btn_del;

	private EditText				edit;
	private TextView				textview;

	/**
	 * Passed as the OAuth callback; onNewIntent treats any incoming URI starting with this string
	 * as the authorization reply.
	 */
	private final String			CALLBACKURL		= "myapp://mainactivity";
	private ListView				listView;
	/**
	 * Replaced, not cleared, on every refresh; TwitterAdapter reads this field live rather than
	 * keeping a copy.
	 */
	private ArrayList<Status>		timeline		= new ArrayList<Status>();
	/**
	 * provider and consumer are rebuilt by every doOauth call, and the pair that requested the
	 * token must still be in place when onNewIntent exchanges the verifier.
	 */
	private OAuthProvider			provider;
	private CommonsHttpOAuthConsumer	consumer;
	/**
	 * Static, so this icon cache keyed by image URL outlives a single activity instance; entries
	 * are never removed.
	 */
	private static HashMap<String, Drawable>	icons			= new HashMap<String, Drawable>();
	private static final String	consumerKey		= "YOUR_CONSUMER_KEY";
	private static final String	consumerSecret	= "YOUR_CONSUMER_SECRET";
	private static final String	TwitPicAPIKey	= "YOUR_TWITPIC_API_KEY";

	private ImageView				imageview;

	private static final int		MENU_SETUP		= 0;
	private static final int		MENU_UPDATE		= 1;
	private static final int		REQUEST_TAKE_PICTURE = 0;


	private static final String INTETNT_SET_TYPE = "ViewTwitter";

	/**
	 * Local path of the picture to attach; null or empty means no attachment. Set in onNewIntent,
	 * cleared after a post and by the delete button.
	 */
	private String fospath = "";

	/**
	 * Access token pair read from the "token" preferences; both must be non-empty for doOauth to
	 * skip browser authorization.
	 */
	private String token;
	private String tokenSecret;

	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);


		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.rgb(0, 0, 255));
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		// Button row; it is added after the editor and before the list, so it sits between the
		// input box and the timeline.
		LinearLayout btnlayout = new LinearLayout(this);
		btnlayout.setBackgroundColor(Color.rgb(0, 0, 255));
		btnlayout.setOrientation(LinearLayout.HORIZONTAL);

		this.edit = new EditText(this);
		this.edit.setTextSize(12);
		this.edit.setTextColor(Color.RED);
		layout.addView(this.edit);

		this.btn = new Button(this);
		this.btn.setText("投稿");
		this.btn.setTextColor(Color.BLACK);
		btnlayout.addView(this.btn);
		this.btn.setOnClickListener(this);

		this.btn_camera = new Button(this);
		this.btn_camera.setText("撮影");
		this.btn_camera.setTextColor(Color.BLACK);
		btnlayout.addView(this.btn_camera);
		this.btn_camera.setOnClickListener(this);

		this.btn_logout = new Button(this);
		this.btn_logout.setText("ログアウト");
		this.btn_logout.setTextColor(Color.BLACK);
		btnlayout.addView(this.btn_logout);
		this.btn_logout.setOnClickListener(this);

		this.btn_del = new Button(this);
		this.btn_del.setText("画像削除");
		this.btn_del.setTextColor(Color.BLACK);
		btnlayout.addView(this.btn_del);
		this.btn_del.setOnClickListener(this);

		// Shows the attachment marker set in onNewIntent and cleared after posting or deleting the
		// picture.
		this.textview = new TextView(this);
		this.textview.setTextColor(Color.BLACK);
		btnlayout.addView(this.textview);

		this.imageview = new ImageView(this);
		btnlayout.addView(this.imageview);

		layout.addView(btnlayout);

		listView = new ListView(this);
		setLLParams(listView);
		layout.addView(listView);

		// false: authorize only when no saved token pair exists; otherwise the timeline is loaded
		// at once.
		doOauth(false);

	}




	/**
	 * Empty, so the picture result is not read here; the attachment path arrives through
	 * onNewIntent as the PATH extra.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}



	//ボタンを定義する
	public void onClick(View v)
	{
		if(v == this.btn)
		{
			String strMsg = this.edit.getText().toString();
			String url = "";

			// The limit is checked on the typed text alone; for example 141 characters shows the
			// error and nothing is sent, while 140 goes on.
			if(strMsg.length() > 140)
			{
				DisasterPreventionMapUtil.showAlertDialogError(this, "つぶやける最大文字数を超えています。");
			}
			else
			{
				try
				{
					final Twitter twitter = new TwitterFactory().getInstance();
					//CONSUMER_KEY,CONSUMER_SECRETはTwitterでアプリケーションを登録した際に発行されるものです。
					twitter.setOAuthConsumer(consumerKey, consumerSecret);
					// Built from the fields loaded in doOauth or after the callback.
					final AccessToken accesstoken = new AccessToken(token, tokenSecret);

					twitter.setOAuthAccessToken(accesstoken);

					// fospath is null after a post or delete and may be empty, so both cases mean
					// no picture.
					if(fospath != null && fospath.length() > 0)
					{
						final File file = new File(fospath);
						// The picture upload reuses the status post's OAuth authorization; the
						// link it returns is appended to the message.
						OAuthAuthorization auth =(OAuthAuthorization)twitter.getAuthorization();
						ImageUpload upload = ImageUpload.getTwitpicUploader(TwitPicAPIKey, auth);
						url = upload.upload(file);
					}

					// url stays empty when there is no attachment, so the text is posted alone;
					// otherwise the link follows on a new line.
					if(url.equals(""))
					{
						twitter.updateStatus(strMsg);
					}
					else
					{
						twitter.updateStatus(strMsg + "\r\n" + url);
					}


					DisasterPreventionMapUtil.showAlertDialogOK(this, "投稿しました。");

					// State is cleared only after a successful post, so when posting throws the
					// text and attachment remain for another try.
					fospath = null;
					this.textview.setText("");
					this.edit.setText("");

					updateTimeline();
				}
				catch(TwitterException ex)
				{
					// 同じ内容をつぶやいた場合の403エラー対策
			            	if (ex.getMessage().startsWith("403:"))
			            	{
			                		DisasterPreventionMapUtil.showAlertDialogError(this, "同じつぶやきまたは空白のつぶやきは登録できません");
			            	}
			            	else
			            	{
			            		DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
					}
				}
			}
		}
		else if(v == this.btn_camera)
		{
			//ここで写真撮影用アクティビティに飛ばすよ！
			Intent intent = new Intent(this, ViewTakePicture.class);
			intent.setType(INTETNT_SET_TYPE);
			this.startActivityForResult(intent, REQUEST_TAKE_PICTURE);

		}
		//ログアウトボタン
		else if(v == this.btn_logout)
		{
			// The listener clears the saved token pair, so the next doOauth call opens
			// authorization again, then starts the map main screen and finishes this one.
			DisasterPreventionMapUtil.showAlertDialogCheck(this, getString(R.string.dpm_message_confirm_logout), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					SharedPreferences pref = ViewTwitter.this.getSharedPreferences("token", Context.MODE_PRIVATE);
					//保存したデータをクリアするよん
					pref.edit().clear().commit();

					//マップメイン画面へもどっちゃう☆
					Intent intent = new Intent(ViewTwitter.this, ViewMapMain.class);
					startActivity(intent);

					finish();
				}
			}, null);

		}
		else if(v == this.btn_del)
		{
			//画像削除クリックでパスに空を入れてしまう
			fospath = null;
			// Only the path is dropped, so the next post has no picture; the file itself is left
			// on disk.
			this.textview.setText("");
		}
	}

	//ハードキーのバックが押されたときの処理
	public boolean onKeyDown(int iKeyCode, KeyEvent oKeyEvent)
	{
		boolean blnResult = false;

		// Back goes to the map main screen instead of the previous activity, and returning true
		// stops the default back handling.
		if((oKeyEvent.getAction() == KeyEvent.ACTION_DOWN) && (iKeyCode == KeyEvent.KEYCODE_BACK))
		{
			Intent intent = new Intent(ViewTwitter.this, ViewMapMain.class);
			startActivity(intent);

			finish();

			blnResult = true;
		}
		else
		{
			blnResult = super.onKeyDown(iKeyCode, oKeyEvent);
		}

		return(blnResult);
	}


	public void onPause()
	{
		super.onPause();
	}


	public void onDestroy()
	{
		super.onDestroy();
	}


	public boolean onCreateOptionsMenu(Menu menu)
  	{
		super.onCreateOptionsMenu(menu);

		// Setup forces a fresh authorization even when a token pair is saved; update reloads the
		// timeline.
		menu.add(0, MENU_SETUP, 0, "設定")
				.setIcon(android.R.drawable.ic_menu_add);

		menu.add(0, MENU_UPDATE, 0, "更新")
				.setIcon(android.R.drawable.ic_menu_call);

		return true;
	}


	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Errors from either action are shown in a dialog, and the menu event is always reported
		// as handled.
		try
		{
			switch (item.getItemId())
			{
				case MENU_SETUP:
					doOauth(true);
					break;
				case MENU_UPDATE:
					updateTimeline();
					break;
			}
		}
		catch (Exception ex)
		{
			DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
		}

		return true;
	}


    	private void doOauth(boolean setup)
    	{
    		try
    		{
			// A new consumer and provider on every call, so the callback can only complete the
			// latest request.
			consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
			provider = new DefaultOAuthProvider("https://twitter.com/oauth/request_token",
						"https://twitter.com/oauth/access_token",
						"https://twitter.com/oauth/authorize");

			// SharedPreferencesから保存済みのトークンを読み込む
			final SharedPreferences pref = getSharedPreferences("token", Context.MODE_PRIVATE);

			token = pref.getString("token", "");
			tokenSecret = pref.getString("tokenSecret", "");

			// 認証済みであるかどうかをチェック
			if(setup || token.length() == 0 || tokenSecret.length() == 0)
			{
				// Fetches a request token bound to the callback URL and opens the authorization
				// page in a browser; the flow resumes in onNewIntent.
				final String authUrl = provider.retrieveRequestToken(consumer, CALLBACKURL);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
			}
			else
			{
				//すでに認証されているので値をセットして、つぶやきを取得する
				consumer.setTokenWithSecret(token, tokenSecret);
				updateTimeline();
			}
		}
		catch (Exception ex)
    		{
			DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
		}
	}

    	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent != null)
		{
			// Any new intent overwrites fospath; one without PATH, such as the authorization
			// callback, sets it to null and so drops the attachment.
			fospath = intent.getStringExtra ("PATH");

			if(fospath != null)
			{
				this.textview.setTextColor(Color.RED);
				this.textview.setText("画像添付あり");
			}
		}

		final Uri uri = intent.getData();

		//Twitterからの返信か否かは、CALLBACKのURLで判別しています。
		if (uri != null && uri.toString().startsWith(CALLBACKURL))
		{
			String verifier = uri.getQueryParameter("oauth_verifier");

			try
			{
				// Exchanges the verifier using the consumer and provider from the last doOauth
				// call; afterwards the consumer holds the access token pair.
				provider.retrieveAccessToken(consumer, verifier);

				//認証済みであることを保存しておく
				SharedPreferences pref = getSharedPreferences("token", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("token", consumer.getToken());
				editor.putString("tokenSecret", consumer.getTokenSecret());
				editor.commit();

				// The fields are reloaded from what was just saved, so later posts use the new
				// pair.
				token = pref.getString("token", "");
				tokenSecret = pref.getString("tokenSecret", "");

				updateTimeline();	//つぶやきを取得する
			}
			catch (Exception ex)
			{
				DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
			}
		}
	}

    	private void updateTimeline()
    	{
    		this.timeline = new ArrayList<Status>();
		Status status = null;
		String tagName = null;

		try
		{
			final HttpGet method = new HttpGet("http://twitter.com/statuses/friends_timeline.xml");
			// The request is signed with the consumer's token pair, so doOauth or the callback
			// must have set it first.
			consumer.sign(method);

			final DefaultHttpClient http = new DefaultHttpClient();
			final HttpResponse response = http.execute(method);

			final InputStream in = response.getEntity().getContent();
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new InputStreamReader(in));

			// tagName keeps the latest start tag, and each non-blank text event is stored into the
			// current Status by that name. For example
			// <status><text>hi</text><user><screen_name>a</screen_name></user></status> yields one
			// entry with text hi and name a.
			for(int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
			{
				if(type == XmlPullParser.START_TAG)
				{
					tagName = parser.getName();

					// Every status start tag opens a new entry; the fields that follow go to it
					// until the next one.
					if(tagName.equals("status"))
					{
						this.timeline.add(status = new Status());
					}
				}
				else if(type == XmlPullParser.TEXT)
				{
					// Whitespace between tags is skipped, so only real values reach the fields.
					if(parser.getText().trim().length() != 0)
					{
						if (tagName.equals("screen_name"))
						{
							status.name = parser.getText();
						}
						else if (tagName.equals("text"))
						{
							status.text = parser.getText();
						}
						else if(tagName.equals("profile_image_url"))
						{
							status.iconURL = parser.getText();
						}
					}
				}
			}

			in.close();

			// Icons are fetched after parsing, one per entry, through the static cache, so several
			// posts by one author cost one download.
			for (int i = 0; i < this.timeline.size(); i++)
			{
				this.timeline.get(i).icon = readIcon(this.timeline.get(i).iconURL);
			}

			// A new adapter is set each time, so the list redraws from the replaced timeline.
			this.listView.setAdapter(new TwitterAdapter(this));
		}
		catch (Exception e)
		{
			DisasterPreventionMapUtil.showAlertDialogError(this, e.getMessage());
		}
	}

	/**
	 * Adapter over the activity's timeline field; count and rows follow whatever list that field
	 * holds when asked.
	 */
	public class TwitterAdapter extends BaseAdapter
	{
		private Context context;

		public TwitterAdapter(Context c)
		{
			this.context = c;
		}

		public int getCount()
		{
			return ViewTwitter.this.timeline.size();
		}


		public Object getItem(int position)
		{
			return ViewTwitter.this.timeline.get(position);
		}


		/**
		 * The row position doubles as its id.
		 */
		public long getItemId(int position)
		{
			return position;
		}


		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new TextView is built for every row; the icon is drawn left of "[name]", with the
			// post text on the next line.
			final TextView textView = new TextView(this.context);
			textView.setTextSize(12);
			textView.setCompoundDrawablesWithIntrinsicBounds(ViewTwitter.this.timeline.get(position).icon, null, null, null);

			textView.setText("[" + ViewTwitter.this.timeline.get(position).name + "]\n" + ViewTwitter.this.timeline.get (position).text);

			return textView;
		}
	}

	/**
	 * Returns the cached drawable for a URL, or downloads and caches it. When the download returns
	 * null the drawable has no bitmap, is still cached, and that URL is not fetched again.
	 */
	private Drawable readIcon(String url) throws Exception
	{
		Drawable icon = icons.get(url);

		if(icon == null)
		{
			Bitmap bm = null;

			byte[] imgByteData = http2data(url);

			if(imgByteData != null)
			{
				bm = BitmapFactory.decodeByteArray(imgByteData, 0, imgByteData.length);
			}

			icon = new BitmapDrawable(bm);
			icons.put(url, icon);
		}

		return icon;
	}

	/**
	 * Downloads a URL's body into a byte array with a plain GET. On failure it closes what was
	 * opened and returns null; if a close also fails it shows that error and rethrows the first
	 * one.
	 */
	private byte[] http2data(String value) throws Exception
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;

		byte[] buffer = new byte[1024];
		int length = 0;

		try
		{
			final URL url = new URL(value);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();

			is = conn.getInputStream();
			baos = new ByteArrayOutputStream();

			// Reads up to 1024 bytes per pass until read returns -1, writing exactly length bytes
			// each time; for example 2500 bytes come in as 1024, 1024 and 452.
			while((length = is.read(buffer)) > 0)
			{
				baos.write(buffer, 0, length);
			}

			baos.close();
			is.close();
			conn.disconnect();

			return baos.toByteArray();
		}
		catch (Exception ex)
		{
			// 後始末に失敗した場合は元の例外を投げ直し、成功した場合はnullを返す
			if(conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch (Exception inner_ex)
				{
					DisasterPreventionMapUtil.showAlertDialogError(this, inner_ex.getMessage());
					throw ex;
				}
			}

			if(is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception inner_ex)
				{
					DisasterPreventionMapUtil.showAlertDialogError(this, inner_ex.getMessage());
					throw ex;
				}
			}

			if(baos != null)
			{
				try
				{
					baos.close();
				}
				catch (Exception inner_ex)
				{
					DisasterPreventionMapUtil.showAlertDialogError(this, inner_ex.getMessage());
					throw ex;
				}
			}

			// null tells readIcon there is no image data.
			return null;
		}
	}

	/**
	 * Full width, content height; used for the timeline list.
	 */
	private static void setLLParams(View view)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		view.setLayoutParams(params);
  	}

}
