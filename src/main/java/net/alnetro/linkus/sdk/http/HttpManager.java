/*
 * Sends GET or POST requests through one static HttpClient shared by all instances, and returns
 * the response body, or an unwrapped part of it, as a string. Every openUrl overload funnels into
 * the one taking an HttpEntity. That method appends the query parameters, sets the headers, runs
 * the request and reads the body with gzip support. It hands the body to parseResult only on
 * status 200. Subclasses override parseResult to unwrap their server's JSON format; here it
 * returns the body as is. Failures surface as LinkusException, with timeouts and I/O errors mapped
 * to separate codes.
 */
package net.alnetro.linkus.sdk.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;

public class HttpManager {

	public static final String HTTPMETHOD_POST = "POST";
	public static final String HTTPMETHOD_GET = "GET";

	public static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";

	private static LinkusLogger logger = LinkusLogger.getLogger(HttpManager.class.getSimpleName());

	/**
	 * Created once in the static block and shared by every instance of every HttpManager subclass.
	 */
	public static HttpClient httpClient;

	/**
	 * Public and mutable; HttpManagerImpl puts it in front of relative paths and strips it off
	 * again.
	 */
	public static String BASE_URL = "http://api.sdk-server.example:8080";

	static {
		httpClient = HttpClientHelper.getHttpClient();
	}

	public String getUrl(String url, RequestParameters parameters) throws LinkusException {
		return openUrl(url, HTTPMETHOD_GET, parameters, (HttpEntity) null, null);
	}

	public String openUrl(String url, String method, RequestParameters parameters, byte[] postData)
			throws LinkusException {
		return openUrl(url, method, parameters, postData, null);
	}

	public String openUrl(String url, String method, RequestParameters parameters, byte[] postData, String contentType)
			throws LinkusException {

		return openUrl(url, method, parameters, postData != null ? new ByteArrayEntity(postData) : null, contentType);
	}

	public String openUrl(String url, String method, RequestParameters parameters, HttpEntity postEntity,
			String contentType) throws LinkusException {

		String result = null;
		HttpUriRequest httpRequestBase = null;

		if (parameters != null) {
			// Parameters go into the query string for both GET and POST; Utility.encodeParameters
			// supplies the encoded form.
			url = url + "?" + Utility.encodeParameters(parameters);
		}
		logger.i("http url.. " + url);

		if (method.equals(HTTPMETHOD_GET)) {
			httpRequestBase = new HttpGet(url);
		} else if (method.equals(HTTPMETHOD_POST)) {
			httpRequestBase = new HttpPost(url);
			if (postEntity != null)
				((HttpPost) httpRequestBase).setEntity(postEntity);
		}

		if (contentType != null && contentType.length() != 0)
			httpRequestBase.addHeader("Content-Type", contentType);
		// Asks for gzip on every request; readResponse undoes the compression when the server says
		// it used it.
		httpRequestBase.addHeader("Accept-Encoding", "gzip");

		try {
			HttpResponse httpResponse = httpClient.execute(httpRequestBase);
			int resCode = httpResponse.getStatusLine().getStatusCode();

			// The body is read before the status check so that a non-200 body can be carried in
			// the exception.
			String resStr = readResponse(httpResponse);
			if (resCode == HttpStatus.SC_OK) { // 返回200

				try {
					result = parseResult(resStr);
				} catch (JSONException e) {
					logger.e(e);
					// A body that the subclass cannot parse as JSON becomes a parse_err exception,
					// and the cause is only logged.
					throw new LinkusException(LinkusException.parse_err);
				}
			} else {
				logger.e("http response statusCode=" + resCode);
				throw new LinkusException(resCode, resStr);
			}

		} catch (SocketTimeoutException e) {
			logger.e("http request SocketTimeoutException...");
			throw new LinkusException(LinkusException.response_out_time, e);
		} catch (ConnectTimeoutException e) {
			logger.e("http request ConnectTimeoutException...");
			throw new LinkusException(LinkusException.response_out_time, e);
		} catch (IOException e) {
			logger.e("http request IOException...");
			throw new LinkusException(LinkusException.net_err, e);
		} finally {
			if (httpRequestBase != null) {
				httpRequestBase.abort();
			}
		}

		return result;
	}

	/**
	 * Sends the JSON text as the POST body with the JSON content type, and logs it first.
	 */
	public String postJson(String url, RequestParameters parameters, String json) throws LinkusException {
		logger.i("http post json.. " + json);
		return openUrl(url, HTTPMETHOD_POST, parameters, json.getBytes(), CONTENT_TYPE_JSON);
	}

	private static String readResponse(HttpResponse httpResponse) throws IOException {

		InputStream inputStream = httpResponse.getEntity().getContent();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// 根据头部 Content-Encoding 判断是否进行了不压缩
		Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		// Matches gzip anywhere in the header value, case-insensitively, so a value such as x-gzip
		// also selects decompression.
		if (contentEncoding != null && contentEncoding.getValue().toLowerCase().indexOf("gzip") >= 0) {
			// zipped，因此需要进解压缩
			inputStream = new GZIPInputStream(inputStream);
		}

		int readLen;
		// Copies in 512-byte chunks until read returns -1. The whole body is held in memory before
		// it is decoded as UTF-8.
		byte[] buf = new byte[512];
		while ((readLen = inputStream.read(buf)) != -1) {
			baos.write(buf, 0, readLen);
		}

		String bodyStr = new String(baos.toByteArray(), "UTF-8");
		logger.i("readResponse.." + bodyStr);
		return bodyStr;
	}

	/**
	 * Hook called with the body of a 200 response; subclasses return the part callers need, or
	 * throw.
	 */
	public String parseResult(String result) throws JSONException, LinkusException {
		return result;
	}
}
