/*
 * Shows a read-only detail page for one hotspot. createTask fetches it by code, parseResponse
 * turns the JSON into a Hotspot, and showHotspot renders it as rows. Location edits are posted to
 * "/edit_location" with a body pairing the model code and the new location. setLocation then
 * updates the in-memory model and the cached copy, records an event, sets up its geofence again
 * and returns RESULT_OK to the caller.
 */
package in.lansavik.android.base.hotspots;

import android.content.Intent;
import android.os.Bundle;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.activity.BaseDetailsActivity;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.Hotspot;
import in.lansavik.android.base.model.UpdateLocationRequest;
import in.lansavik.android.base.model.VymoLocation;
import in.lansavik.android.base.network.JsonHttpTask;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.InputFieldValue;
import in.lansavik.android.base.util.Util;

import java.util.List;

public class HotspotDetailsActivity extends BaseDetailsActivity {

    @Override
    protected void onResponse(BaseResponse response) {
        // The cast depends on parseResponse producing a Hotspot.
        showHotspot((Hotspot) response);
    }

    @Override
    protected BaseResponse parseResponse(String response) {
        return parseHotspot(response);
    }

    @Override
    protected String getScreenTitle() {
        return "Hotspot Details";
    }

    @Override
    protected String getTitleText() {
        // Uses the "hotspot_details" entry from the strings map when present, otherwise the
        // bundled resource.
        return strings != null && strings.containsKey("hotspot_details") ? strings.get("hotspot_details") : getResources().getString(StringIds.title_activity_hotspot_details);
    }

    @Override
    protected void initFields(Bundle savedInstanceState) {
        // Do Nothing
    }

    @Override
    protected String getUrl() {
        return BasePreferences.getBaseUrl(this) + "/edit_location?";
    }

    @Override
    protected String getLocationRequestBody(VymoLocation location) {
        return JsonMapper.getInstance().toJson(new UpdateLocationRequest(getModelCode(), location));
    }

    @Override
    protected void setLocation(VymoLocation location) {
        // Update cached hotspot
        Hotspot updatedHotspot = (Hotspot) getModel();
        // Changes the shown model in place so that the view and the cached copy saved below hold
        // the same location.
        updatedHotspot.setLocation(location);
        EventManager.start(this, "hotspot_updated")
                .addData("code", updatedHotspot.getCode())
                .addData("type", updatedHotspot.getType())
                .addData("starred", updatedHotspot.isStarred())
                .record();
        // Stores the updated hotspot in preferences, then registers its geofence with the new
        // location.
        BasePreferences.addHotspot(this, updatedHotspot);
        Util.setupGeofence(this, updatedHotspot);
        // RESULT_OK tells the launching list that something changed. HotspotListFragment refreshes
        // on that result.
        this.setResult(RESULT_OK);
    }

    @Override
    protected JsonHttpTask<Hotspot> createTask(String code) {
        // The hotspot code is appended as-is as the "code" query parameter.
        String url = BasePreferences.getBaseUrl(this) + "/hotspot?&code=" + code;
        return new JsonHttpTask<>(Hotspot.class, this, url);
    }

    protected Hotspot parseHotspot(String response) {
        return JsonMapper.getInstance().fromJson(response, Hotspot.class);
    }

    /**
     * Linear scan that returns true at the first field whose code is "name". An empty list gives
     * false.
     */
    private boolean hasNameField(List<InputFieldValue> fields) {
        for (InputFieldValue field : fields) {
            if (field.getCode().equals("name")) {
                return true;
            }
        }
        return false;
    }

    protected void showHotspot(Hotspot hotspot) {
        if (hotspot != null) {
            List<InputFieldValue> inputFields = hotspot.getInputs();
            if (inputFields != null) {
                // When the dynamic inputs carry no "name" field, name and type rows are built from
                // the hotspot's own properties and placed before the dynamic rows. If the inputs
                // list is null, nothing is shown, not even these two rows.
                if(!hasNameField(inputFields)) {
                    // Populate the name field
                    addDetailRow(hotspot.getCode(), getResources().getString(StringIds.hotspot_name), hotspot.getName(), "text");
                    // Populate the type field
                    addDetailRow(hotspot.getCode(), getResources().getString(StringIds.hotspot_type), hotspot.getType(), "text");
                }
                for (InputFieldValue inputField : inputFields) {
                    addDetailRow(inputField.getCode(), inputField.getName(), inputField.getValue(), inputField.getType());
                }
            }
        }
    }

    @Override
    protected boolean isEditable() {
        // The details page is read-only, so no edit intent is supplied.
        return false;
    }

    @Override
    protected Intent getEditIntent() {
        return null;
    }
}
