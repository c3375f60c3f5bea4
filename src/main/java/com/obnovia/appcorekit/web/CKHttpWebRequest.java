/*
 * Performs one HTTP request on whichever thread runs it. Query parameters are URL-encoded and
 * appended to the URL, headers and redirect policy are applied, and a non-empty body turns the
 * request into a POST. The response is read into memory in 1024-byte chunks. The handler gets
 * progress fractions while reading, but only when the server reports a content length, and then
 * one completion call carrying either the bytes and connection or an exception. Requests are
 * normally handed to a manager, which runs them on its thread pool.
 */
package com.obnovia.appcorekit.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

public class CKHttpWebRequest implements Runnable {

	enum Method { Get, Post }

	/**
	 * Callbacks run on the thread executing run(), which is a pool thread when the request is
	 * scheduled through a manager.
	 */
	public interface Handler {
		/**
		 * Data and connection are null whenever exception is non-null. On success the connection
		 * is still open and is disconnected right after this returns, so status and headers must
		 * be read inside the callback.
		 */
		public void onCompletion(byte[] data, HttpURLConnection httpConnection, Exception exception);
		/**
		 * The value is bytes read divided by content length, e.g. 512 of 2048 gives 0.25.
		 */
		public void onProgress(float progress);
	}

	protected String url = null;
	protected Handler handler = null;
	protected Method method = Method.Get;
	protected HashMap<String, String> headers = null;
	protected HashMap<String, String> parameters = null;
	protected boolean followRedirects = true;
	protected byte[] body = null;
	
	/**
	 * Returns this so that construction and scheduling can be chained; the result only arrives
	 * through the handler.
	 */
	public CKHttpWebRequest scheduleInManager(CKHttpWebRequestManager manager) {
		manager.scheduleRequest(this);

		return this;
	}

	public CKHttpWebRequest scheduleInDefaultManager() {
		this.scheduleInManager(CKHttpWebRequestManager.getDefaultManager());

		return this;
	}

	public CKHttpWebRequest(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	public CKHttpWebRequest(String url, HashMap<String, String> params, Handler handler) {
		this.url = url;
		this.handler = handler;
		this.parameters = params;
	}

	/**
	 * A null or zero-length body keeps the method GET, so no body is sent.
	 */
	public CKHttpWebRequest(String url, HashMap<String, String> params, byte[] body, Handler handler) {
		this.url = url;
		this.handler = handler;
		this.parameters = params;
		this.body = body;
		this.method = (this.body != null && this.body.length > 0) ? Method.Post : Method.Get;
	}

	public CKHttpWebRequest(String url, byte[] body, Handler handler) {
		this.url = url;
		this.handler = handler;
		this.body = body;
		this.method = (this.body != null && this.body.length > 0) ? Method.Post : Method.Get;
	}

	public CKHttpWebRequest(HashMap<String, String> headers, String url, Handler handler) {
		this.url = url;
		this.handler = handler;
		this.headers = headers;
	}

	public CKHttpWebRequest(HashMap<String, String> headers, String url, HashMap<String, String> params, Handler handler) {
		this.url = url;
		this.handler = handler;
		this.headers = headers;
		this.parameters = params;
	}

	public CKHttpWebRequest(HashMap<String, String> headers, String url, HashMap<String, String> params, byte[] body, Handler handler) {
		this.url = url;
		this.handler = handler;
		this.headers = headers;
		this.parameters = params;
		this.body = body;
		this.method = (this.body != null && this.body.length > 0) ? Method.Post : Method.Get;
	}

	public CKHttpWebRequest(HashMap<String, String> headers, String url, byte[] body, Handler handler) {
		this.url = url;
		this.handler = handler;
		this.headers = headers;
		this.body = body;
		this.method = (this.body != null && this.body.length > 0) ? Method.Post : Method.Get;
	}

	/**
	 * Returns null if UTF-8 is unsupported, and getUrlEncodedParameters skips such pairs.
	 */
	public static String getUrlEncodedParameter(String key, String value) {
		String result = null;

		try {
			result = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Pairs are joined with '&' in HashMap iteration order, so their order is unspecified. For
	 * example {a: "1 2"} gives "a=1+2", and an empty map gives null rather than "".
	 */
	public static String getUrlEncodedParameters(HashMap<String, String> params) {
		StringBuffer sb = new StringBuffer();

		for (String key : params.keySet()) {
			String value = params.get(key);
			String encodedParam = CKHttpWebRequest.getUrlEncodedParameter(key, value);

			if (encodedParam != null) {
				if (sb.length() > 0) sb.append("&");

				sb.append(encodedParam);
			}
		}

		return (sb.length() > 0) ? sb.toString() : null;
	}

	@Override
	public void run() {
		try {
			String urlString = this.url;

			if (this.parameters != null) {
				String params = CKHttpWebRequest.getUrlEncodedParameters(this.parameters);

				if (params != null) {
					urlString = urlString + (urlString.contains("?") ? "&" : "?") + params;
				}
			}

			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();

			// Non-HTTP(S) URLs such as file URLs do not give an HttpURLConnection, so they
			// complete with an error.
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection) connection;

				// Redirect policy, headers and method must all be set before getOutputStream or
				// getInputStream opens the connection.
				httpConnection.setInstanceFollowRedirects(this.followRedirects);

				if (this.headers != null) {
					for (String key : this.headers.keySet()) {
						String value = this.headers.get(key);

						httpConnection.setRequestProperty(key, value);
					}
				}

				switch (this.method) {
				case Get:
					httpConnection.setRequestMethod("GET");
					break;
				case Post:
					httpConnection.setRequestMethod("POST");

					if (this.body != null) {
						httpConnection.setDoOutput(true);
						httpConnection.setRequestProperty("Content-Length", Integer.toString(this.body.length));

						OutputStream wr = httpConnection.getOutputStream();

						wr.write(this.body);
						wr.flush();
						wr.close();
					}
					break;
				}
				
				// For 4xx/5xx statuses this throws IOException, so those responses reach the
				// handler as an exception, never as data.
				InputStream in = httpConnection.getInputStream();
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    
			    // This is -1 when no Content-Length is sent, which turns progress reporting off
			    // below.
			    int totalLength = httpConnection.getContentLength();
			    byte[] buffer = new byte[1024];
			    int readLength = 0;
			    
			    while (true) {
			        int length = in.read(buffer);

			        if (length == -1) break;
			        
			        baos.write(buffer, 0, length);
			        
			        // Progress can only be reported when the content length is known
			        if (totalLength > 0)  {
			        	readLength += length;
			        	
			        	float progress = (float) readLength / totalLength;

			        	if (this.handler != null) {
							this.handler.onProgress(progress);
						}
			        }
			    }
			    in.close();

				if (this.handler != null) {
					this.handler.onCompletion(baos.toByteArray(), httpConnection, null);
				}
				
				httpConnection.disconnect();
			} else {
				if (this.handler != null) {
					this.handler.onCompletion(null, null, new Exception("HttpWebRequest only supports http or https urls"));
				}
			}
		} catch (IOException e) {
			// Malformed URLs also land here, since MalformedURLException is an IOException; the
			// handler gets null data and a null connection.
			e.printStackTrace();

			if (this.handler != null) {
				this.handler.onCompletion(null, null, e);
			}
		}
	}

}
