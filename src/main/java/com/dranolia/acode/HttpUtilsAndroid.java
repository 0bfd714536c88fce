/*
 * Builds HttpClients with one timeout for both connecting and reading, builds GET requests, and
 * reads response bodies. A caller gets a client and a request here, executes the request itself,
 * and passes the response to getResponseEntityBytes, which either returns the full body or throws.
 */
package com.dranolia.acode;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Plain HTTP GET helpers on Apache HttpClient.
 */
public class HttpUtilsAndroid {

	/**
	 * A client whose connection and read timeouts are both timeoutMs. DefaultHttpClient with
	 * HttpParams is the API that the platform's own org.apache.http classes also serve, which
	 * HttpClientBuilder's SSL setup clashes with.
	 */
	public static HttpClient getHttpClient(int timeoutMs) {
		HttpParams params = new BasicHttpParams();
		// The connection timeout bounds opening the socket.
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		// The socket timeout bounds each wait for data while the response is read.
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		return new DefaultHttpClient(params);
	}

	public static HttpGet getGetRequest(String url) {
		return new HttpGet(url);
	}

	/**
	 * The whole body of a 200 response. Any other status is a failed request and throws, so the
	 * caller writes nothing. extra is not used.
	 */
	public static byte[] getResponseEntityBytes(HttpResponse response, Object extra) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {
			// The unread body is consumed so that the client's connection is released before the
			// IOException leaves, even though no bytes are returned.
			EntityUtils.consume(response.getEntity());
			throw new IOException("HTTP status " + status);
		}
		return EntityUtils.toByteArray(response.getEntity());
	}
}
