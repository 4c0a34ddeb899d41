/*
 * Turns coordinates into one address with the platform Geocoder. The static lookupAddress does
 * this synchronously. The AsyncTask does it in doInBackground, then on the main thread calls
 * onSuccess or onFailure and afterwards onTaskEnd.
 */
package in.lansavik.android.base.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import in.lansavik.android.base.network.ResponseListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodeTask extends AsyncTask<Void, Void, Address> {
    private ResponseListener<Address> listener;
    Location location;

    public ReverseGeocodeTask(ResponseListener<Address> listener, Location location) {
        this.listener = listener;
        this.location = location;
    }

    /**
     * Lets the listener be swapped while the task runs; a null listener makes onPostExecute do
     * nothing.
     */
    public void setListener(ResponseListener<Address> listener) {
        this.listener = listener;
    }

    @Override
    protected Address doInBackground(Void... params) {
        return lookupAddress(listener.getActivity(), location.getLatitude(), location.getLongitude());
    }

    @Override
    protected void onPostExecute(Address address) {
        if (listener != null) {
            if (address != null) {
                listener.onSuccess(address);
            } else {
                listener.onFailure("Unknown address");
            }
            listener.onTaskEnd();
        }
    }

    // Returns the first address found for the coordinates, or null when none is available
    public static Address lookupAddress(Context context, double latitude, double longitude) {
        // Results use the device's default locale.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        // Only one result is requested; a null or empty list gives null.
        return addresses != null && addresses.size() > 0 ? addresses.get(0) : null;
    }
}
