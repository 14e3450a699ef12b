/*
 * Carries an HTTP response together with its content stream so both travel as one value;
 * closeInputStream closes the stream only when one is set and passes any IOException on. The field
 * is not cleared after closing.
 */
package jp.co.dradeza.DisasterPreventionMap;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class WrapParams
{

	protected HttpResponse httpResponse = null;

	protected InputStream is = null;

	public HttpResponse getHTTPResponse()
	{
		return(httpResponse);
	}


	public InputStream getInputStream()
	{
		return(is);
	}


	public void setHTTPResponse(HttpResponse httpResponse)
	{
		this.httpResponse = httpResponse;
	}


	public void setInputStream(InputStream is)
	{
		this.is = is;
	}


	public void closeInputStream() throws IOException
	{
		if(is != null)
		{
			try
			{
				is.close();
			}
			catch(IOException ex)
			{
				throw ex;
			}
		}
	}
}
