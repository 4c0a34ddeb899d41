/*
 * Shows a single user activity as rows of labelled values. createTask builds the request from the
 * code, parseResponse maps the JSON to a UserActivity, and onResponse passes it to showFields,
 * which adds one detail row per input value in list order. This screen shows no header, subtitle,
 * location text or edit action.
 */
package in.lansavik.android.base.user_activity;

import android.content.Intent;
import android.os.Bundle;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.activity.BaseDetailsActivity;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.UserActivity;
import in.lansavik.android.base.model.VymoLocation;
import in.lansavik.android.base.network.JsonHttpTask;
import in.lansavik.android.base.util.InputFieldValue;

import java.util.List;

public class VymoBaseUserActivityDetailsActivity extends BaseDetailsActivity {

    /**
     * The path ends in "?", so buildUrl appends "&code=" right after it.
     */
    private final String userActivityPath = "/user_activity?";

    @Override
    protected void onResponse(BaseResponse result) {
        showFields((UserActivity) result);
    }

    @Override
    protected BaseResponse parseResponse(String resultJson) {
        return fetchUserActivity(resultJson);
    }

    @Override
    protected String getScreenTitle() {
        return "User Activity Details";
    }

    @Override
    protected void initFields(Bundle savedInstanceState) {

    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getLocationText(VymoLocation address) {
        return null;
    }

    /**
     * getModel() must already hold a UserActivity here, or the cast fails.
     */
    @Override
    protected void setLocation(VymoLocation address) {
        ((UserActivity) getModel()).setLocation(address);
    }

    @Override
    protected boolean showsHeader() {
        return false;
    }

    @Override
    protected String getTitleText() {
        String title = getResources().getString(StringIds.title_activity_user_activity_details);
        // A title from the strings map takes the place of the string resource when it is present.
        if(strings != null && strings.containsKey("user_activity_details_title")){
            title = strings.get("user_activity_details_title");
        }

        return title;
    }

    @Override
    protected Intent getEditIntent() {
        return null;
    }

    @Override
    protected JsonHttpTask<UserActivity> createTask(String code) {
        return new JsonHttpTask<UserActivity>(UserActivity.class,
                this, buildUrl(code));
    }

    protected UserActivity fetchUserActivity(String response) {
        return JsonMapper.getInstance().fromJson(response, UserActivity.class);
    }

    protected void showFields(UserActivity userActivity) {
        // A null activity or a null input list adds no rows.
        if (userActivity != null) {
            List<InputFieldValue> inputs = userActivity.getInputs();
            if (inputs != null) {
                for (InputFieldValue inputFieldValue : inputs) {
                    addDetailRow(inputFieldValue.getCode(),
                            inputFieldValue.getName(),
                            inputFieldValue.getValue(),
                            inputFieldValue.getType());
                }
            }
        }
    }

    private String buildUrl(String code) {
        // For example, code "A1" gives the base URL followed by "/user_activity?&code=A1"; the
        // code is appended as is, without encoding.
        return BasePreferences.getBaseUrl(this) + userActivityPath + "&code=" + code;
    }
}
