/*
 * Shows a hybrid map for choosing or viewing a point. The starting point, the user's own location,
 * a read-only flag and a caller code come from the launch intent or from saved state, and
 * onSaveInstanceState stores them again. With a starting point, the map is centred on a marker at
 * once. Without one, a LocationProvider is created, connected in onStart and disconnected in
 * onStop, and its first fix centres the map. In edit mode, submit returns the point under the map
 * centre with the caller code; in read-only mode, the point can be opened in an external maps app.
 */
package in.lansavik.android.base.location;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.model.VymoLocation;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.Util;

public class LocationPickerActivity extends Activity implements LocationListener, GoogleMap.OnMapLoadedCallback {
    /**
     * The point the map is centred on, taken from the caller or from the tracker's first fix.
     */
    private VymoLocation mapLocation;
    /**
     * The user's position, when given; picked points are distance-checked against it.
     */
    private VymoLocation userLocation;
    private boolean readOnly;
    private LocationProvider mapTracker;
    private GoogleMap map;
    /**
     * Passed back unchanged with the result so the caller can tell which picker returned.
     */
    private String pickerCode;
    /**
     * Limits the map-loaded event to one record per creation of the activity.
     */
    private boolean firstLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.location_picker_activity);
        this.firstLoad = true;

        // Saved state takes priority over the intent, so a recreated activity keeps a location the
        // tracker already found.
        if (savedInstanceState != null) {
            mapLocation = JsonMapper.getInstance().fromJson(savedInstanceState.getString("map_location"), VymoLocation.class);
            userLocation = JsonMapper.getInstance().fromJson(savedInstanceState.getString("user_location"), VymoLocation.class);
            readOnly = savedInstanceState.getBoolean("read_only", false);
            pickerCode = savedInstanceState.getString("code");
        } else {
            Intent intent = getIntent();
            mapLocation = JsonMapper.getInstance().fromJson(intent.getStringExtra("map_location"), VymoLocation.class);
            userLocation = JsonMapper.getInstance().fromJson(intent.getStringExtra("user_location"), VymoLocation.class);
            readOnly = intent.getBooleanExtra("read_only", false);
            pickerCode = intent.getStringExtra("code");
        }
        
        if (readOnly) {
            setTitle(StringIds.location_picker_read_only);
        }

        // getMap can return null. In that case the container is shown without buttons and the
        // loading view is hidden.
        map = ((MapFragment) getFragmentManager().findFragmentById(IdResources.map)).getMap();
        if (map != null) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            map.setMyLocationEnabled(true);
            map.setOnMapLoadedCallback(this);
            if (mapLocation != null) {
                map.addMarker(new MarkerOptions().position(mapLocation.getLatLng()));
                // Zoom level 16 is used both here and when a fix arrives.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLocation.getLatLng(), 16));
                updateViews();
            } else {
                // The tracker exists only when no starting point was given, so onStart, onStop and
                // onLocationChanged act on it only in that case.
                mapTracker = new LocationProvider(this, this);
            }
        } else {
            findViewById(IdResources.map_container).setVisibility(View.VISIBLE);
            findViewById(IdResources.loading).setVisibility(View.GONE);
        }
    }

    /**
     * Reveals the map and the buttons for the current mode: crosshair, cancel and submit when
     * editing; back and open in maps when read-only.
     */
    private void updateViews() {
        findViewById(IdResources.map_container).setVisibility(View.VISIBLE);
        findViewById(IdResources.buttons).setVisibility(View.VISIBLE);
        findViewById(IdResources.loading).setVisibility(View.GONE);
        if (!readOnly) {
            findViewById(IdResources.crosshair).setVisibility(View.VISIBLE);
            findViewById(IdResources.cancel).setVisibility(View.VISIBLE);
            findViewById(IdResources.submit).setVisibility(View.VISIBLE);
            findViewById(IdResources.back).setVisibility(View.GONE);
            findViewById(IdResources.open_in_maps).setVisibility(View.GONE);
        } else {
            findViewById(IdResources.cancel).setVisibility(View.GONE);
            findViewById(IdResources.submit).setVisibility(View.GONE);
            findViewById(IdResources.back).setVisibility(View.VISIBLE);
            findViewById(IdResources.open_in_maps).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mapTracker != null) {
            mapTracker.connect();
        }
    }

    @Override
    protected void onStop() {
        if (mapTracker != null) {
            mapTracker.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On returning from a Play services resolution, success reconnects the tracker;
            // otherwise the map is shown without waiting for a fix.
            case Util.ACTIVITY_CONNECT_TO_PLAY_SERVICES:
                if (resultCode == RESULT_OK) {
                    if (mapTracker != null) {
                        mapTracker.connect();
                    }
                } else {
                    findViewById(IdResources.map_container).setVisibility(View.VISIBLE);
                    findViewById(IdResources.loading).setVisibility(View.GONE);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix is used: disconnecting stops further updates, so later fixes do not
        // move the camera again.
        mapTracker.disconnect();
        // Unlike a given starting point, a fix gets no marker.
        mapLocation = new VymoLocation(location);
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLocation.getLatLng(), 16));
        }
        updateViews();
    }

    public void submit(View view) {
        if (map != null) {
            // The picked point is the camera target, the spot under the map centre, not
            // mapLocation.
            VymoLocation pickedLocation = new VymoLocation(map.getCameraPosition().target);
            // The distance check applies only when a user location was given;
            // Util.isDistanceInLimit decides the limit.
            if (userLocation != null && !Util.isDistanceInLimit(pickedLocation.getLatitude(), pickedLocation.getLongitude(), userLocation.getLatitude(), userLocation.getLongitude())) {
                Toast.makeText(this, StringIds.error_location_too_far, Toast.LENGTH_LONG).show();
            } else {
                Intent data = new Intent();
                data.putExtra("code", pickerCode);
                // The result uses the same map_location key and JSON form as the input, so a
                // caller can pass it back in for a later pick.
                data.putExtra("map_location",JsonMapper.getInstance().toJson(pickedLocation));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else {
            Toast.makeText(this, StringIds.error_map, Toast.LENGTH_LONG).show();
        }
    }

    public void cancel(View view) {
        finish();
    }

    public void openInMaps(View view) {
        if (mapLocation == null) {
            Toast.makeText(this, StringIds.error_map, Toast.LENGTH_LONG).show();
        } else {
            // Builds a geo URI with the point both as centre and as an encoded query, for example
            // geo:12.5,77.6?q=12.5%2C77.6.
            String uri = "geo:" + mapLocation.getLatitude() + "," + mapLocation.getLongitude();
            uri = uri + "?q=" + Uri.encode(mapLocation.getLatitude() + "," + mapLocation.getLongitude());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // resolveActivity checks that some app handles the URI, since startActivity would
            // otherwise throw.
            if (intent.resolveActivity(getPackageManager()) != null) {
                EventManager.start(this, "directions").record();
                startActivity(intent);
            } else {
                Toast.makeText(this, StringIds.error_open_maps, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null locations are left out of the bundle rather than stored.
        if (mapLocation != null) {
            outState.putString("map_location", JsonMapper.getInstance().toJson(mapLocation));
        }
        if (userLocation != null) {
            outState.putString("user_location", JsonMapper.getInstance().toJson(userLocation));
        }
        outState.putBoolean("read_only", readOnly);
        outState.putString("code", pickerCode);
    }

    // Called once the map has finished loading
    @Override
    public void onMapLoaded() {
        if (firstLoad) {
            EventManager.start(this, "location_picker_map_loaded").record();
            firstLoad = false;
        }
    }
}
