/*
 * A Robolectric shadow of Geocoder, installed by a test's @Config, that answers every reverse
 * lookup with the single address "MG Road, Bengaluru".
 */
package in.lansavik.android.base.location;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoding service for the tests: every point is on MG Road.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * maxResults is ignored: the list always holds one address, which carries the queried latitude
     * and longitude back.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "MG Road, Bengaluru");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return Collections.singletonList(address);
    }
}
