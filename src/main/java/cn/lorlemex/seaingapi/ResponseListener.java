/*
 * Serves as both the success and error listener for Volley requests. onResponse does nothing, so
 * subclasses supply the success handling. Errors are turned into a short toast whose message is
 * chosen by error type.
 */
package cn.lorlemex.seaingapi;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.ToastUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class ResponseListener <T> implements Response.Listener<T>, Response.ErrorListener {

	@Override
	public void onResponse(T response) {
		
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		int errorId;
		// In Volley NoConnectionError extends NetworkError, so it must be tested first to get its
		// own message.
		if (error instanceof NoConnectionError) {
			errorId = R.string.no_connection;
		} else if (error instanceof NetworkError) {
			errorId = R.string.link_error;
		} else if (error instanceof ServerError) {
			errorId = R.string.server_error;
		} else if (error instanceof TimeoutError) {
			errorId = R.string.timeout;
		} else if (error instanceof ParseError) {
			errorId = R.string.link_error;
		} else if (error instanceof AuthFailureError) {
			errorId = R.string.link_error;
		} else {
			errorId = R.string.link_error;
		}
		// The toast uses the application context, so it does not depend on any activity being
		// shown.
		ToastUtil.shortToast(AppApplication.getInstance(), ResUtil.getString(errorId));
	}
}
