/*
 * Posts to a URL from a DmUrlRequestData on a background thread and reports whether the JSON reply
 * had success true. When host, user and password are all non-empty, credentials are registered for
 * that host on port 80 before the POST. A failed reply is given the realm from the first
 * WWW-Authenticate header. onPostExecute then hands the DmUrlResponseData to the request's
 * receiver on the main thread.
 */
package com.galnomex.solarweblive.net;

import android.os.AsyncTask;

import com.galnomex.solarweblive.data.DmUrlRequestData;
import com.galnomex.solarweblive.data.DmUrlResponseData;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DmUrlRequestTask extends AsyncTask<DmUrlRequestData, Void, DmUrlResponseData> {
	  
	@Override
	protected DmUrlResponseData doInBackground(DmUrlRequestData... requests) {

		// Stays empty if the request throws, which makes JSONObject fail below and leaves
		// m_success false.
		String response = ""; 
		Header[] respHeaders = null;

		// Kept in a field because onPostExecute needs the receiver; it is set here, before the
		// result is delivered.
		request = requests[0];
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try{
			
			if( request.m_host != null && !request.m_host.equals("") &&
				request.m_user != null && !request.m_user.equals("") &&
				request.m_password != null && !request.m_password.equals("")){
				
				httpclient.getCredentialsProvider().setCredentials(
						new AuthScope( request.m_host, 80), 
						new UsernamePasswordCredentials(request.m_user, request.m_password));
			}

			HttpPost httpPost = new HttpPost(request.m_url);

			HttpResponse httpResponse = httpclient.execute(httpPost);
			// Captured before the body is read so the realm can be taken from the challenge even
			// when the body is not JSON.
			respHeaders = httpResponse.getHeaders("WWW-Authenticate");
			
			BufferedReader reader = 
					new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		
			StringBuilder builder = new StringBuilder();
			String line ;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
            
			response = builder.toString();
			
		}catch(Exception e){
		}finally{
			// closes the connection, and with it the response stream the reader reads
			httpclient.getConnectionManager().shutdown();
		}
		
		// m_success starts false and only a parseable reply with a boolean success field sets it;
		// a missing field throws JSONException and keeps it false.
		DmUrlResponseData respData = new DmUrlResponseData();
		respData.m_success = false;
		try{
			JSONObject json = new JSONObject( response );
			if( json != null){
				respData.m_success = json.getBoolean("success");
			}
		}catch(JSONException e){
		}
		
		// Only on failure is the realm taken: the value of the first element of the first
		// WWW-Authenticate header.
		if( !respData.m_success ){
			if( respHeaders != null && respHeaders.length > 0){
				try{
					respData.m_realm = respHeaders[0].getElements()[0].getValue();
				}catch(Exception e){
					// m_realm is left unchanged on exception
				}
			}
		}
		
		return respData;
	}

    /**
     * Runs on the main thread; the request's m_receiver must be set or this throws
     * NullPointerException.
     */
    protected void onPostExecute(DmUrlResponseData respData) {   
    	request.m_receiver.onResponse( respData );
    }
    
    private DmUrlRequestData request;
}
