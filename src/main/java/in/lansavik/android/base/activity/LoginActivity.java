package in.lansavik.android.base.activity;

import android.content.Intent;
import android.os.Bundle;

import in.lansavik.android.base.location.BaseLocationService;
import in.lansavik.android.base.location.GeofenceTransitionService;
import in.lansavik.android.base.location.VymoContinuousLocationClient;
import in.lansavik.android.base.model.BaseLoginResponse;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.network.NetworkManager;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.util.HdfcCustomerPrefetchService;
import in.lansavik.android.base.util.Util;

/**
 * The launcher: the login screen, or straight to the main screen while a session is stored. The
 * manifest's meta-data says whether the server can be picked and which servers are offered.
 */
public class LoginActivity extends BaseLoginActivity<BaseLoginResponse> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing() && NetworkManager.restoreAuthCookie(this)) {
            openMainScreen();
        }
    }

    @Override
    protected boolean isServerConfigurable() {
        return Boolean.parseBoolean(Util.getMetaData(this, "in.lansavik.server.configurable", "false"));
    }

    @Override
    protected CodeName[] getServerList() {
        String[] urls = Util.getMetaData(this, "in.lansavik.servers", "").split(",");
        CodeName[] servers = new CodeName[urls.length];
        for (int i = 0; i < urls.length; i++) {
            servers[i] = new CodeName(urls[i].trim(), urls[i].trim());
        }
        return servers;
    }

    /**
     * The server picked or last logged in to, else the first one offered.
     */
    @Override
    protected String getServerUrl() {
        String url = BasePreferences.getBaseUrl(this);
        return url != null ? url : getServerList()[0].getCode();
    }

    @Override
    protected void onLoginComplete(BaseLoginResponse response) {
        openMainScreen();
    }

    /**
     * Starts location tracking and the geofences of the stored hotspots for the session, which a
     * logout stops, fetches the customers ahead of the forms, and opens the main screen.
     */
    private void openMainScreen() {
        NetworkManager.getInstance().setLocationClass(BaseLocationService.class);
        NetworkManager.getInstance().setGeofenceClass(GeofenceTransitionService.class);
        VymoContinuousLocationClient.refreshTracking(this, BaseLocationService.class);
        Util.setupGeofences(this, BasePreferences.getHotspots(this).values());
        startService(new Intent(this, HdfcCustomerPrefetchService.class));
        startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()));
        finish();
    }
}
