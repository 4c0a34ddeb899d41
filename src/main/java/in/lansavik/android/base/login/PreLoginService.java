/*
 * Fetches pre-login data from the URL in the "URL" extra, at most once per 15 minutes, and stores
 * the parsed result with the time of the request.
 */
package in.lansavik.android.base.login;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.login.PreLogin;
import in.lansavik.android.base.network.NetworkManager;
import in.lansavik.android.base.util.BaseUrls;

public class PreLoginService extends IntentService {
    public PreLoginService() {
        super("PreLoginService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long lastRequestTime = BasePreferences.getPreLogin(this).getPreLoginRequestTime();
        long currentTime = System.currentTimeMillis();
        // 900000 ms is 15 minutes, so a request stamped at t lets the next fetch run once the
        // current time reaches t + 900000. The time is stamped only after a reply arrives, so a
        // network failure allows an immediate retry.
        if(lastRequestTime + 900000L <= currentTime) {
            String baseUrl = intent.getStringExtra("URL");
            String url = baseUrl + BaseUrls.getPreLoginUrl(this);
            String response = NetworkManager.httpGet(getApplicationContext(), url);
            if(response == null) {
                Log.e("PLS", "Network error");
            } else {
                PreLogin preLogin = JsonMapper.getInstance().fromJson(response, PreLogin.class);
                preLogin.setPreLoginRequestTime(currentTime);
                BasePreferences.setPreLogin(this, preLogin);
            }
        }
    }
}
