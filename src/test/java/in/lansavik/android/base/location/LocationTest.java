/*
 * Checks the location features end to end under Robolectric: tracking uploads, geofence
 * transitions, the location picker, and forms that carry the device's position. DeviceGeocoder
 * replaces reverse geocoding, so every address comes back as MG Road. setUp starts a backend,
 * posts a sticky battery broadcast, logs in, and keeps the shadow location manager and the
 * connectivity manager. The fix helper advances the clock, feeds a GPS location, drains the looper
 * and runs the services the app started, so any upload a fix triggers has reached the server when
 * it returns. network switches the active connection on and off to test offline behaviour.
 */
package in.lansavik.android.base.location;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.gson.JsonParser;

import in.lansavik.android.JsonMapper;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.hotspots.AddOrUpdateHotspotActivity;
import in.lansavik.android.base.hotspots.HotspotDetailsActivity;
import in.lansavik.android.base.lead.AddLeadActivity;
import in.lansavik.android.base.model.VymoLocation;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.util.InputFields;
import in.lansavik.backend.BackendServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LocationTest {
    /**
     * The test user; the server is queried by this address for what the app uploaded under that
     * login.
     */
    private static final String ASHA = "asha@lansavik.example";
    private Application app;
    private BackendServer server;
    private Intent loggedIn;
    private ShadowLocationManager gps;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
        // A level of 40 on a scale of 50 is 80%, which is why the first upload carries
        // battery_level 80.0. Because the broadcast is sticky, a later registration for battery
        // changes receives it at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 50));
        // The login intent is kept so that tests can copy it and add extras when they build
        // MainActivity.
        loggedIn = AppHarness.login(server, ASHA, "asha123");
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fix from the device's GPS, after some time has passed, and what Android starts for it. */
    private void fix(double latitude, double longitude) throws Exception {
        // Advances the main looper's clock by 11 minutes before each fix, so consecutive fixes are
        // spaced apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Sets a 5 m accuracy, the current wall time and the current elapsed-realtime, so the fix
        // carries up-to-date time stamps.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // Draining the looper delivers the location to its listeners; the harness then runs any
        // services they started before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        AppHarness.runStartedServices(app);
    }

    private void network(boolean on) {
        // A null active network means offline; true sets up a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void trackingUploadsFixesWithBatteryAndAddress() throws Exception {
        // One fix gives one upload, carrying its latitude, the battery level and the address from
        // the shadow geocoder.
        fix(12.9756, 77.6066);
        assertEquals(1, server.locationsOf(ASHA).size());
        String first = server.locationsOf(ASHA).get(0);
        assertTrue(first.contains("\"latitude\":12.9756"));
        assertTrue(first.contains("\"battery_level\":80.0"));
        assertTrue(first.contains("\"address\":\"MG Road, Bengaluru\""));

        network(false);
        // The fix taken while offline is not sent; after reconnecting, the next fix brings the
        // count to three, so the held fix goes up along with the new one.
        fix(12.98, 77.61);
        assertEquals(1, server.locationsOf(ASHA).size());
        network(true);
        // The server's 300000 ms interval (five minutes) is stored by the app, and GPS updates are
        // re-requested at that interval.
        server.setLocationUpdateInterval(300000);
        fix(12.99, 77.62);
        assertEquals(3, server.locationsOf(ASHA).size());
        assertEquals(300000, BasePreferences.getLocationUpdateInterval(app));
        assertEquals(300000, gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // After the server ends the user's sessions, the next fix is not uploaded and no GPS
        // requests remain.
        server.endSessions(ASHA);
        fix(13.0, 77.63);
        assertEquals(3, server.locationsOf(ASHA).size());
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void geofencesUploadEnterAndExit() throws Exception {
        MainActivity hotspots = Robolectric.buildActivity(MainActivity.class, new Intent(loggedIn).putExtra("selected_menu", "hotspots")).setup().get();
        // Opening the hotspots list stores the hotspots, and the transitions below need H001 to be
        // stored before any fix is sent.
        AppHarness.waitUntil("the hotspots to be stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BasePreferences.getHotspots(app).containsKey("H001");
            }
        });
        // The first fix is next to H001 and the second is far away, which gives a type 1
        // transition and then a type 2.
        fix(12.9757, 77.6067);
        fix(13.05, 77.7);
        assertEquals(2, server.transitionsOf(ASHA).size());
        assertTrue(server.transitionsOf(ASHA).get(0).matches(".*\"code\":\"H001\",\"type\":1.*"));
        assertTrue(server.transitionsOf(ASHA).get(1).matches(".*\"code\":\"H001\",\"type\":2.*"));

        network(false);
        // Transitions made offline are held, and both go up after reconnecting, for four in all.
        fix(12.9757, 77.6067);
        assertEquals(2, server.transitionsOf(ASHA).size());
        network(true);
        fix(13.05, 77.7);
        assertEquals(4, server.transitionsOf(ASHA).size());
    }

    /** Runs the picker for the intent a location field started, picks the device's fix and returns it. */
    private Intent pick(Intent pickerIntent) throws Exception {
        // The picker needs a fix before it shows submit; the result intent carries the chosen
        // point as JSON under map_location.
        Activity picker = Robolectric.buildActivity(LocationPickerActivity.class, pickerIntent).setup().get();
        fix(12.9352, 77.6245);
        assertEquals(View.VISIBLE, picker.findViewById(IdResources.submit).getVisibility());
        picker.findViewById(IdResources.submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void pickerFillsAFormsLocationField() throws Exception {
        AddOrUpdateHotspotActivity form = Robolectric.buildActivity(AddOrUpdateHotspotActivity.class).setup().get();
        // The location field is the fourth child of the first group under input_fields, and its
        // caption reads "Tap to add the location" before a point is picked.
        final ViewGroup field = (ViewGroup) ((ViewGroup) ((ViewGroup) form.findViewById(IdResources.input_fields)).getChildAt(0)).getChildAt(3);
        assertEquals("Tap to add the location", ((TextView) field.findViewById(IdResources.text)).getText().toString());
        field.findViewById(IdResources.image).performClick();
        Intent pickerIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("location", pickerIntent.getStringExtra("code"));
        Intent picked = pick(pickerIntent);
        assertTrue(picked.getStringExtra("map_location").contains("\"latitude\":12.9352"));
        VymoLocation at = JsonMapper.getInstance().fromJson(picked.getStringExtra("map_location"), VymoLocation.class);
        // A LocationInputField built from the parsed point writes the same latitude back out in
        // its JSON value.
        String json = new InputFields.LocationInputField(form, null, "spot", "Spot", false, InputFields.InputField.EditMode.WRITE, at).getJsonValue();
        assertEquals(12.9352, new JsonParser().parse(json).getAsJsonObject().get("latitude").getAsDouble(), 0);

        // When the picker's result reaches the form, the field loads a static map image from the
        // backend's /maps/api/staticmap path, hides the loading view and shows the edit control.
        shadowOf(form).receiveResult(pickerIntent, Activity.RESULT_OK, picked);
        AppHarness.waitUntil("the map image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) field.findViewById(IdResources.image)).getDrawable() != null
                        && field.findViewById(IdResources.loading).getVisibility() == View.GONE;
            }
        });
        assertEquals(View.VISIBLE, field.findViewById(IdResources.edit).getVisibility());
        assertTrue(server.requests("/maps/api/staticmap") > 0);

        // Fills the name and picks spinner position 3 so the form can be submitted; a search for
        // the name in the hotspots list then finds the new hotspot.
        ViewGroup group = (ViewGroup) ((ViewGroup) form.findViewById(IdResources.input_fields)).getChildAt(0);
        ((EditText) group.getChildAt(0)).setText("Koramangala dealer");
        ((Spinner) group.getChildAt(1)).setSelection(3);
        form.findViewById(IdResources.submit).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(loggedIn).putExtra("selected_menu", "hotspots")).setup().get();
        BaseListFragment list = AppHarness.waitForList(main, 3);
        ((EditText) list.getView().findViewById(IdResources.search)).setText("Koramangala");
        list = AppHarness.waitForList(main, 1);
        View added = list.getListAdapter().getView(0, null, list.getListView());
        // The new row keeps its mapped indicator hidden.
        assertEquals(View.GONE, added.findViewById(IdResources.mapped).getVisibility());
        list.onListItemClick(list.getListView(), added, 0, 0);
        // The details screen is built from the intent the list started, and its map image has to
        // load as well.
        final HotspotDetailsActivity details = Robolectric.buildActivity(HotspotDetailsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        AppHarness.waitUntil("the details' map image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView image = (ImageView) details.findViewById(IdResources.image);
                return image != null && image.getDrawable() != null;
            }
        });
    }

    @Test
    public void readOnlyPickerShowsThePointAndOpensMaps() {
        // In read-only mode the picker puts one marker on the given point, centres the camera
        // there, hides submit and shows open_in_maps.
        Intent show = new Intent(app, LocationPickerActivity.class)
                .putExtra("map_location", "{\"latitude\":12.9756,\"longitude\":77.6066}").putExtra("read_only", true);
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, show).setup().get();
        MapFragment map = (MapFragment) picker.getFragmentManager().findFragmentById(IdResources.map);
        assertEquals(1, map.getMap().getMarkers().size());
        assertEquals(12.9756, map.getMap().getCameraPosition().target.latitude, 1e-9);
        assertEquals(View.VISIBLE, picker.findViewById(IdResources.open_in_maps).getVisibility());
        assertEquals(View.GONE, picker.findViewById(IdResources.submit).getVisibility());

        // A resolver entry for this geo: URI, with the point in both the path and an encoded q
        // parameter, gives the open-in-maps click an activity to start; the started intent must
        // carry the same URI.
        Intent geo = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:12.9756,77.6066?q=12.9756%2C77.6066"));
        android.content.pm.ResolveInfo maps = new android.content.pm.ResolveInfo();
        maps.activityInfo = new android.content.pm.ActivityInfo();
        maps.activityInfo.packageName = "maps.app";
        maps.activityInfo.name = "Maps";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(geo, maps);
        picker.findViewById(IdResources.open_in_maps).performClick();
        assertEquals(geo.getData(), shadowOf(picker).getNextStartedActivity().getData());
    }

    @Test
    public void hotspotLocationIsSetFromItsDetails() throws Exception {
        // The details of H002 show three text rows, and the third one's image opens the picker.
        final HotspotDetailsActivity details = Robolectric.buildActivity(HotspotDetailsActivity.class,
                new Intent().putExtra("code", "H002")).setup().get();
        AppHarness.waitUntil("the hotspot's rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) details.findViewById(IdResources.text_fields)).getChildCount() == 3;
            }
        });
        View field = ((ViewGroup) details.findViewById(IdResources.text_fields)).getChildAt(2);
        field.findViewById(IdResources.image).performClick();
        Intent pickerIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        // The picked point goes back to the details screen, which saves it to the server and to
        // the stored hotspot and sets RESULT_OK.
        shadowOf(details).receiveResult(pickerIntent, Activity.RESULT_OK, pick(pickerIntent));
        AppHarness.waitUntil("the location to be taken", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(details).getResultCode() == Activity.RESULT_OK;
            }
        });
        assertTrue(server.item("H002").contains("\"latitude\":12.9352"));
        assertNotNull(BasePreferences.getHotspots(app).get("H002").getLocation());
    }

    @Test
    public void formsSendTheDevicesLocationAndAddress() throws Exception {
        // The add-lead form opens in the "new" state and gets a fix before any field is filled, so
        // the submitted lead carries the device's coordinates and the geocoded address.
        final AddLeadActivity form = Robolectric.buildActivity(AddLeadActivity.class, new Intent().putExtra("start_state", "new")).setup().get();
        fix(12.9716, 77.5946);
        ViewGroup fields = (ViewGroup) form.findViewById(IdResources.input_fields);
        ((EditText) fields.getChildAt(0)).setText("Nila Foods");
        // The second group takes a phone number, spinner position 1, and a meeting tomorrow at
        // 11:00.
        ViewGroup group = (ViewGroup) fields.getChildAt(1);
        ((EditText) group.getChildAt(0)).setText("9812399999");
        ((android.widget.Spinner) group.getChildAt(3)).setSelection(1);
        ViewGroup meeting = (ViewGroup) group.getChildAt(4);
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        in.lansavik.android.base.FormHarness.pickDate(meeting.getChildAt(1), tomorrow);
        in.lansavik.android.base.FormHarness.pickTime(meeting.getChildAt(2), 11, 0);
        form.findViewById(IdResources.submit).performClick();
        AppHarness.waitUntil("the lead", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits until the backend holds a lead under the code L100.
                return server.lead("L100") != null;
            }
        });
        String lead = server.lead("L100");
        assertTrue(lead.contains("\"latitude\":12.9716"));
        assertTrue(lead.contains("\"address\":\"MG Road, Bengaluru\""));
    }
}
