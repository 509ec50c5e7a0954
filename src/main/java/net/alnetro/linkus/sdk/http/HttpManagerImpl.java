/*
 * Singleton HttpManager for a server that wraps its replies in a JSON object with err, success,
 * result or obj, and msg fields. It also builds the token and username parameters from the
 * connection manager. It converts between relative paths and full URLs using BASE_URL.
 */
package net.alnetro.linkus.sdk.http;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpManagerImpl extends HttpManager {

	private static HttpManagerImpl instance;
	
	private HttpManagerImpl(){
		super();
	}
	
	public static synchronized HttpManagerImpl getInstance() {
		if (instance == null) {
			instance = new HttpManagerImpl();
		}
		return instance;
	}
	
	/**
	 * add drops either entry if its value is null or empty, so the result may hold fewer than two
	 * parameters.
	 */
	public static RequestParameters getBaseParamter() throws LinkusException {
		RequestParameters parameters = new RequestParameters();
		parameters.add("token", ManagerFactory.getConnectionManager().getToken());
		parameters.add("username", ManagerFactory.getConnectionManager().getUid());
		return parameters;
	}
	
	/**
	 * A path such as /user/info has no protocol, so new URL throws and BASE_URL is put in front of
	 * it. A full URL with a scheme comes back unchanged, and null or empty input is returned as
	 * is.
	 */
	public static String fillUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			URL u = null;
			try {
				u = new URL(url);
			} catch( MalformedURLException e) {
				// relative path: prefixed with BASE_URL below
			} 
			if (null == u || null == u.getHost()) {
				url = BASE_URL + url;
			}
		}
		return url;
	}
	
	public static String subBaseUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			url = url.replace(BASE_URL, "");
		}
		return url;
	}
	
	@Override
	public String parseResult(String result)
			throws JSONException, LinkusException {
		JSONObject json = new JSONObject(result);
		if (json.length() == 0) {
			throw new LinkusException(LinkusException.no_data);
		}
		
		// A missing err field defaults to unkonwn_err, but success true still counts as success.
		// For example, {"err":0,"result":{"id":1}} returns {"id":1} as text, while
		// {"err":5,"msg":"bad"} throws code 5 with the message bad.
		int errCode = json.optInt("err", LinkusException.unkonwn_err);
		if (errCode == 0 || json.optBoolean("success")) {
			Object objValue =  json.opt("result");
			String value = null;
			if(objValue!=null){
				value = objValue.toString();
			}else{
				objValue =  json.opt("obj");
				if(objValue!=null){
					value = objValue.toString();
				}
			}
			return value;
		} else {
			throw new LinkusException(errCode, json.optString("msg"));
		}
	}

}
