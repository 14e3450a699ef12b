/*
 * A worker thread that makes one request through DisasterPreventionMapUtil.getHTTPRequest and
 * reports the result to the creator's Handler in a single Message. On HTTP 200 it stores the
 * response and its content stream in the shared WrapParams before sending, so the receiver reads
 * them from there when what is MESSAGE_WHAT_SUCCESS. Otherwise obj carries the reason phrase or
 * the exception message.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 防災マップ用HTTPクラス.
 */
public class HTTPHandler extends Thread{
	
	/**
	 * ハンドラ.
	 */
	private Handler handler = null;
	/**
	 * リクエストURL.
	 */
	private String requestUrl = null;
	/**
	 * WrapParams
	 */
	private WrapParams wParams = null;
	/**
	 * MultipartEntity
	 */
	private MultipartEntity entity = null;

	/**
	 * コンストラクタ.
	 * @param handler 防災マップ用ハンドラ.
	 * @param wParams 内部用パラメータクラス.
	 * @param requestUrl URL.
	 * @param entity MultipartEntity
	 */
	public HTTPHandler(Handler handler, WrapParams wParams, String requestUrl, MultipartEntity entity)
	{
		this.handler = handler;
		this.wParams = wParams;
		this.requestUrl = requestUrl;
		this.entity = entity;
	}

	/**
	 * 主処理.
	 */
	@Override
	public void run()
	{
		Message msg = new Message();
		try {
			HttpResponse httpResponse = DisasterPreventionMapUtil.getHTTPRequest(requestUrl, entity);

			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
				wParams.setHTTPResponse(httpResponse);
				// The content stream is left open for the receiver to read, and it can be read
				// only once.
				wParams.setInputStream(httpResponse.getEntity().getContent());
				msg.what = DisasterPreventionMapUtil.MESSAGE_WHAT_SUCCESS;
			} else {
				msg.what = DisasterPreventionMapUtil.MESSAGE_WHAT_ERROR;
				msg.obj = httpResponse.getStatusLine().getReasonPhrase();
			}
		} catch (Exception ex) {
			msg.obj = ex.getMessage();
			msg.what = DisasterPreventionMapUtil.MESSAGE_WHAT_ERROR;
		}
		finally{
			// Sending from finally means each run delivers exactly one message, whether the
			// request succeeded, failed or threw.
			handler.sendMessage(msg);
		}
	}
	
}
