/*
 * Fetches a URL's response body as one string and downloads images into Bitmaps. The body can be
 * fetched by GET or form-encoded POST through the Apache DefaultHttpClient, or by GET through
 * HttpURLConnection. The static string methods read the body line by line with the platform
 * default charset and join the lines with no separator. They print and swallow any exception, so
 * the caller gets null instead. Each call builds its own client or connection, so calls share no
 * state and need no order.
 */
package net.tellatra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Http请求工具类
 */
@SuppressWarnings("deprecation")
public class HttpUtil extends HttpClient {
	
	/**
	 * 以GET方式向服务器发送请求
	 * 
	 * @param url
	 * 请求连接
	 * @return 服务器返回信息
	 */
	public static String doGet(String url) {
		// Stays null unless the whole body was read, so null is the caller's only sign of a bad
		// URL, a network error or a read failure.
		String result = null;
		DefaultHttpClient httpClient = null;
		BufferedReader bReader = null;
		StringBuffer strBuffer = null;
		try {
			httpClient = new DefaultHttpClient();
			HttpGet httpRequest = new HttpGet();
			httpRequest.setURI(new URI(url));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// The body is read whatever the status code, so an error page comes back as an
			// ordinary string.
			bReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			strBuffer = new StringBuffer("");
			String line = null;
			// readLine strips line terminators, so a body of "a\nb" comes back as "ab".
			while ((line = bReader.readLine()) != null) {
				strBuffer.append(line);
			}
			result = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bReader != null) {
				try {
					bReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 以POST方式向服务器发送请求
	 * 
	 * @param url
	 * 请求连接
	 * @param params
	 * 请求参数
	 * @return 服务器返回的信息
	 */
	public static String doPost(String url, List<NameValuePair> params) {
		String result = null;
		DefaultHttpClient httpClient = null;
		BufferedReader bReader = null;
		StringBuffer strBuffer = null;
		try {
			httpClient = new DefaultHttpClient();
			HttpPost httpRequest = new HttpPost();
			httpRequest.setURI(new URI(url));
			// Params are sent as form-encoded name=value pairs joined by &; for example, a=1 and
			// b="x y" give "a=1&b=x+y".
			UrlEncodedFormEntity urlEncodeFormatEntity = new UrlEncodedFormEntity(params);
			httpRequest.setEntity(urlEncodeFormatEntity);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			bReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			strBuffer = new StringBuffer("");
			String line = null;
			while ((line = bReader.readLine()) != null) {
				strBuffer.append(line);
			}
			result = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bReader != null) {
				try {
					bReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public static String doHttpGet(String urlPath) {
		String result = null;
		URL url = null;
		HttpURLConnection conn = null;
		InputStreamReader inputReader = null;
		try {
			url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();
			inputReader = new InputStreamReader(conn.getInputStream());
			BufferedReader bReader = new BufferedReader(inputReader);
			String line = null;
			StringBuffer strBuffer = new StringBuffer();
			while ((line = bReader.readLine()) != null) {
				strBuffer.append(line);
			}
			result = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (inputReader != null) {
				try {
					inputReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public Bitmap httpGetImage(String url) {
		Bitmap bitmap = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpclient.execute(httpGet);
			// Any status other than 200 leaves bitmap null without reading the entity.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream content = httpResponse.getEntity().getContent();
				try {
					bitmap = BitmapFactory.decodeStream(content);
				} finally {
					content.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager releases this call's client on every path,
			// including after an exception.
			httpclient.getConnectionManager().shutdown();
		}
		return bitmap;
	}

	public Bitmap getImage(String Url) throws Exception {
		try {
			URL imageUrl = new URL(Url);
			URLConnection conn = imageUrl.openConnection();
			// Header field 0 of an HTTP connection is the status line, such as "HTTP/1.1 200 OK",
			// and reading it sends the request.
			String recode = conn.getHeaderField(0);

			// The test only looks for "200" anywhere in the status line; "HTTP/1.1 404 Not Found"
			// fails it and raises an Exception carrying that line.
			if (recode.indexOf("200") < 0) {
				throw new Exception("Image file does not exist or the path error,error code:" + recode);
			} else {
				// Decoding reads a stream newly opened from the URL; the nested finally then
				// closes it and conn's input stream, and the second close runs even if the first
				// throws.
				InputStream is = imageUrl.openStream();
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					return bitmap;
				} finally {
					try {
						is.close();
					} finally {
						conn.getInputStream().close();
					}
				}
			}
		} catch (IOException e) {
			// An IOException is rethrown as a plain Exception that keeps only its message; the
			// bad-status Exception is not an IOException and passes through unchanged.
			throw new Exception(e.getMessage());
		}
	}

}
