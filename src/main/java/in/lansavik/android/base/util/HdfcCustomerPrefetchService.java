/*
 * Runs on the IntentService worker thread and asks the leads endpoint for leads whose start_state
 * is customer. The lead list from the parsed response is saved to shared preferences under the key
 * "customers". A null response, meaning a network failure, is only logged, and nothing is written.
 */
package in.lansavik.android.base.util;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.model.Lead;
import in.lansavik.android.base.model.Leads;
import in.lansavik.android.base.network.NetworkManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

public class HdfcCustomerPrefetchService extends IntentService {
	private final String TAG = getClass().getSimpleName();

	public HdfcCustomerPrefetchService() {
		super("HdfcCustomerPrefetchService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = BaseUrls.getLeadsUrl(this);
		// addUrlParam joins with "&", so it relies on the base URL already having a query string.
		// For example, "...?a=1" becomes "...?a=1&start_state=customer".
		url = addUrlParam(url, "start_state", "customer");
		String response = NetworkManager.httpGet(getApplicationContext(), url);
		if (response == null) {
			Log.e(TAG, "Network error");
		} else {
			Leads leads = JsonMapper.getInstance().fromJson(response, Leads.class);
			List<Lead> data = leads.getResults();
			if(data != null) {
				Util.putObjectToSharedPrefs(this, data, "customers");
			}
		}
	}
	
	protected String addUrlParam(String url, String name, String value) {
		try {
			name = URLEncoder.encode(name, "utf-8");
			value = URLEncoder.encode(value, "utf-8");
			// A value that is empty after encoding, or any encoding failure, returns the URL
			// unchanged.
			if (value.length() > 0)
				url = url + "&" + name + "=" + value;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.toString());
		} catch (UnsupportedCharsetException e) {
			Log.e(TAG, e.toString());

		}

		return url;
	}
}
