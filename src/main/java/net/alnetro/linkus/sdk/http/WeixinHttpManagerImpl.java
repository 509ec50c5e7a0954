/*
 * Singleton HttpManager whose parseResult reads a JSON reply with errcode, errmsg and a code_list
 * array, and returns the ticket of the first list entry.
 */
package net.alnetro.linkus.sdk.http;

import net.alnetro.linkus.sdk.LinkusException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeixinHttpManagerImpl extends HttpManager {

	private static WeixinHttpManagerImpl instance;

	private WeixinHttpManagerImpl() {
		super();
	}

	public static synchronized WeixinHttpManagerImpl getInstance() {
		if (instance == null) {
			instance = new WeixinHttpManagerImpl();
		}
		return instance;
	}

	@Override
	public String parseResult(String result) throws JSONException,
			LinkusException {
		JSONObject json = new JSONObject(result);
		if (json.length() == 0) {
			throw new LinkusException(LinkusException.no_data);
		}

		int errCode = json.optInt("errcode", LinkusException.unkonwn_err);
		if (errCode == 0) {
			// With errcode 0, a missing code_list makes getJSONArray throw JSONException, which
			// openUrl reports as parse_err. An empty list returns null, and a first entry without
			// a ticket gives an empty string.
			JSONArray jsonArray = json.getJSONArray("code_list");
			if ((null != jsonArray) && (jsonArray.length() > 0)) {
				return jsonArray.getJSONObject(0).optString("ticket");
			}
		} else {
			throw new LinkusException(errCode, json.optString("errmsg"));
		}
		return null;
	}

}
