/*
 * Sends HTTP requests through one Volley queue, built when the class is first loaded, so the
 * application instance must exist by then. Paths that do not start with http are prefixed with
 * AlnetroApi.ApiHost, and one listener object receives both success and error callbacks.
 */
package cn.lorlemex.seaingapi;

import cn.lorlemex.powerstrip.AppApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * 用来请求获取服务器数据
 * 
 */
public class NetApi {

	private static RequestQueue mRequestQueue = Volley.newRequestQueue(AppApplication.getInstance());

	/**
	 * Posts postData as a JSON body, with response caching turned off.
	 */
	public static void requestApi(String path, JSONObject postData, ResponseListener<JSONObject> responseListener) {
		String url = path;
		if (!url.startsWith("http")) {
			url = AlnetroApi.ApiHost + path;
		}
    	JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, postData, responseListener, responseListener);  
    	jsonObjReq.setShouldCache(false);
        mRequestQueue.add(jsonObjReq); 
	}
	
	public static void requestApi(String path, ResponseListener<String> responseListener) {
		String url = path;
		if (!url.startsWith("http")) {
			url = AlnetroApi.ApiHost + path;
		}
		// This StringRequest constructor takes no method argument and issues a GET.
		StringRequest stringRequest = new StringRequest(url, responseListener, responseListener);
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}
	
	public static void stopAll() {
		if (mRequestQueue != null) {
			// Stops the queue's dispatchers, and nothing in this class starts it again.
			mRequestQueue.stop();
		}
	}
	
	public static void cancelAll() {
		if (mRequestQueue != null) {
			// The filter accepts every request, so all pending requests in this queue are
			// cancelled.
			mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
				
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		}
	}
}
