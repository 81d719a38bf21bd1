/*
 * Lazily creates a single instance holding one AndroidHttpClient, with 15-second connection and
 * read timeouts. authenticate checks connectivity through ConnectionUtils and returns
 * NETWORK_ERROR at once when offline; otherwise it pauses one second and picks the result from the
 * username length. The private request helpers build a GET, or a multipart-style POST whose body
 * comes from generateUpdateEntityContent. They run the request through the shared client under the
 * instance lock and map the HTTP status, or an IOException, into a WebResponse.
 */
package com.zentetor.viewer.login.networking;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.viewer.login.LoginResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Manages sending and receiving data from our server.
 * 
 */

public class WebManager {

	private static final String TAG = WebManager.class.getSimpleName();

	private static WebManager mInstance;
	/**
	 * In milliseconds: 15 * 1000 = 15000, applied to both the connection and the socket timeout.
	 */
	private static final int SERVER_TIMEOUT = 15 * 1000; // 15 seconds

	private static final String UPDATE_CHECK_URL = "http://update.example/api/cameraupdate";
	/**
	 * The boundary parameter must match the boundary lines in generateUpdateEntityContent, which
	 * prefix it with "--".
	 */
	private static final String UPDATE_REQUEST_CONTENT_TYPE = "text/plain; boundary=0xKhTmLbOuNdArY";
	public static final String DEFAULT_ENCODING = "UTF-8";
	
	private static final String MEDIA_BASE_URL = "http://media.example/samples";
	private static final String MEDIA_FILES_JSON = "index.json";

	private AndroidHttpClient mHttpClient;

	private WebManager() {
		// TODO: Look at setting custom user agent header values.
		mHttpClient = AndroidHttpClient.newInstance(System.getProperty("http.agent"));

		HttpParams params = mHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, SERVER_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SERVER_TIMEOUT);
	}

	/**
	 * Built on the first call; later calls return the same instance and so share its HTTP client.
	 */
	public static WebManager getInstance() {
		if (mInstance == null) {
			mInstance = new WebManager();
		}

		return mInstance;
	}

	public LoginResponse authenticate(Context context, String username, String password) {
		
		if (!ConnectionUtils.checkInternet(context)) {
			return LoginResponse.NETWORK_ERROR;
		}

		LoginResponse loginResponse = null;
		try {
			// If interrupted, the stack trace is printed and the method carries on to the result
			// check.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// For example, "abc" (length 3) yields OK, while "ab" (length 2) yields
		// INVALID_CREDENTIALS.
		if (username.length() > 2) {
			loginResponse = LoginResponse.OK;
		} else {
			loginResponse = LoginResponse.INVALID_CREDENTIALS;
		}
		
		return loginResponse;
	}

	private synchronized WebResponse executeLoginHttpGetRequest(String username, String password) {
		// Stays GENERAL_ERROR if the response or its status line is null.
		WebResponse aWebResponse = new WebResponse(WebResponse.GENERAL_ERROR);

		try {
			// Setup our request
			String url = MEDIA_BASE_URL + "/" + MEDIA_FILES_JSON;
			HttpGet serverRequest = new HttpGet(url);

			// Send our data
			Logme.d(TAG, "Execute GET: " + url);
			HttpResponse serverResponse = mHttpClient.execute(serverRequest);
			serverResponse.getEntity();

			if (serverResponse != null && serverResponse.getStatusLine() != null) {
				// Any status code is stored, including non-200 ones; callers use
				// WebResponse.isValid to test for success.
				aWebResponse = new WebResponse(serverResponse.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
			Logme.w(TAG, "executeLoginHttpGetRequest(): IOException " + e.getCause() + ", msg = " + e.getMessage());
			if (Logme.ALLOW_STACK_TRACE) {
				e.printStackTrace();
			}

			// Connection and read timeouts from the 15-second limits are IOExceptions, so they
			// land here as NETWORK_ERROR together with the exception message.
			aWebResponse = new WebResponse(WebResponse.NETWORK_ERROR, e.getMessage());
		}
		return aWebResponse;
	}
	
	private synchronized WebResponse executeLoginHttpPostRequest(String username, String password) {
		WebResponse aWebResponse = new WebResponse(WebResponse.GENERAL_ERROR);

		HttpPost serverRequest = new HttpPost(UPDATE_CHECK_URL);
		try {
			// Setup our request
			String updateData = generateUpdateEntityContent();

			StringEntity serverData = new StringEntity(updateData, "UTF-8");
			serverRequest.setEntity(serverData);
			serverRequest.setHeader("Content-Type", UPDATE_REQUEST_CONTENT_TYPE);

			// Send our data
			Logme.d(TAG, "Execute POST: " + UPDATE_CHECK_URL);
			HttpResponse serverResponse = mHttpClient.execute(serverRequest);
			serverResponse.getEntity();

			if (serverResponse != null && serverResponse.getStatusLine() != null) {
				aWebResponse = new WebResponse(serverResponse.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so this clause must come
			// before the IOException clause. Both clauses produce NETWORK_ERROR.
			Logme.w(TAG, "executeLoginHttpPostRequest(): ClientProtocolException " + e.getCause());
			if (Logme.ALLOW_STACK_TRACE) {
				e.printStackTrace();
			}

			aWebResponse = new WebResponse(WebResponse.NETWORK_ERROR, e.getMessage());
		} catch (IOException e) {
			Logme.w(TAG, "executeLoginHttpPostRequest(): IOException " + e.getCause());
			if (Logme.ALLOW_STACK_TRACE) {
				e.printStackTrace();
			}

			aWebResponse = new WebResponse(WebResponse.NETWORK_ERROR, e.getMessage());
		}
		return aWebResponse;
	}
	
    /**
     * Builds a single-part multipart body with CRLF line endings: an opening boundary, a part
     * header, a blank line, text lines carrying a timestamp, and a closing boundary ending in
     * "--".
     */
    private String generateUpdateEntityContent() {
        final String newLine = "\r\n";
        final String boundaryString = "--0xKhTmLbOuNdArY";
        StringBuilder sb = new StringBuilder();
            
        sb.append(boundaryString).append(newLine);
        sb.append("Content-Disposition: form-data; name=\"uploaded\"; filename=\"file.bin\"").append(newLine);
        sb.append(newLine);
        sb.append("#").append(newLine);
        sb.append("# Rosebud Version File").append(newLine);
        // Formats local time followed by a numeric zone offset such as +0100.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");  
        String dateString = date_format.format(new Date(System.currentTimeMillis()));
        sb.append("# Generated at ").append(dateString).append(newLine);
        sb.append("#").append(newLine);
        sb.append(".version entry").append(newLine);
        sb.append(newLine);
        sb.append(boundaryString).append("--").append(newLine);
        return sb.toString();
    }
    
    /**
     * Decodes the stream as UTF-8 in chunks of up to 1024 chars. On an exception, it returns
     * whatever text was read before the failure.
     */
    private String streamToString(InputStream stream) {
    	
        int n = 0;
        char[] buffer = new char[1024];
        InputStreamReader reader = null;
        StringBuilder stringBuilder = new StringBuilder();
        
        try {
			reader = new InputStreamReader(stream, "UTF-8");
	         // read returns -1 at end of stream. n may be less than the buffer length, so only the
	         // first n chars are appended.
	         while (-1 != (n = reader.read(buffer, 0, buffer.length))) {
	        	 stringBuilder.append(buffer, 0, n); 
	         }
		} catch (UnsupportedEncodingException e) {
			Logme.w(TAG, "streamToString(): UnsupportedEncodingException " + e.getCause() + ", msg = " + e.getMessage());
			if (Logme.ALLOW_STACK_TRACE) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			Logme.w(TAG, "streamToString(): IOException " + e.getCause() + ", msg = " + e.getMessage());
			if (Logme.ALLOW_STACK_TRACE) {
				e.printStackTrace();
			}
		}
        return stringBuilder.toString();
    }
}
