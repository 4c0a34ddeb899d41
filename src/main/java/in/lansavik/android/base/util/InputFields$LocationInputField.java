package in.lansavik.android.base.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.activity.BaseDetailsActivity;
import in.lansavik.android.base.activity.VymoBaseAddActivity;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.location.LocationPickerActivity;
import in.lansavik.android.base.model.VymoLocation;
import in.lansavik.android.base.photo.PhotoUtils;

/**
 * Input field for taking location input
 */
public class InputFields$LocationInputField implements InputFields$InputField {

    public static final String CODE = "code";
    private InputFields$InputField$EditMode mMode;
    private Activity mActivity;
    private String mCode;
    private String mHint;
    private boolean mRequired;

    private LinearLayout mContainer;
    private ImageButton mLocationEdit;
    private ImageView mLocationImage;
    private TextView mLocationTitle;
    private TextView mLocationText;
    private ProgressBar mLoading;

    VymoLocation mMapLocation;

    /**
     * Wraps the given location in a new VymoLocation instead of keeping the caller's object. A
     * null location leaves the field empty.
     */
    public InputFields$LocationInputField(Activity activity, Bundle savedInstanceState, String code, String hint,
            boolean required, InputFields$InputField$EditMode mode, VymoLocation location) {
        mActivity = activity;
        mCode = code;
        mHint = hint;
        mRequired = required;
        mMode = mode;

        if (location != null) {
            mMapLocation = new VymoLocation(location.getLocation());
        }

        initialize(savedInstanceState);
    }

    private void initialize(Bundle savedInstanceState) {
        mContainer = (LinearLayout) mActivity.getLayoutInflater().inflate(LayoutResources.image_based_input_field, null);
        mLocationTitle = (TextView) mContainer.findViewById(in.lansavik.android.base.IdResources.title);
        mLocationTitle.setText(mHint);
        mLocationText = (TextView) mContainer.findViewById(in.lansavik.android.base.IdResources.text);
        mLoading = (ProgressBar) mContainer.findViewById(in.lansavik.android.base.IdResources.loading);
        mLocationImage = (ImageView) mContainer.findViewById(IdResources.image);
        mLocationEdit = (ImageButton) mContainer.findViewById(in.lansavik.android.base.IdResources.edit);

        // Saved state is read after the constructor argument, so a restored location replaces the
        // one passed in. The key is mCode, so fields sharing one Bundle need distinct codes.
        if (savedInstanceState != null && savedInstanceState.containsKey(mCode)) {
            mMapLocation = JsonMapper.getInstance().fromJson(savedInstanceState.getString(mCode), VymoLocation.class);
        }

        mLocationImage.setOnClickListener(new InputFields$LocationInputField$1(this));

        mLocationEdit.setOnClickListener(new InputFields$LocationInputField$2(this));

        handleLocation();
    }

    public void handleLocation() {
        if (mMapLocation == null) {
            stopLoadingLocation();

            // With no location, READ mode only reports that there is none; any other mode prompts
            // the user to add one.
            if (mMode == InputFields$InputField$EditMode.READ) {
                showText(StringIds.no_location);
            } else {
                showText(StringIds.add_location);
            }
        } else {
            // The edit button shows only in WRITE mode; READ and other modes hide it.
            if (mMode.equals(InputFields$InputField$EditMode.WRITE)) {
                mLocationEdit.setVisibility(View.VISIBLE);
            } else {
                mLocationEdit.setVisibility(View.GONE);
            }

            // If map image view dimensions are already set,
            // load the location image.
            if (mLocationImage.getHeight() != 0 && mLocationImage.getWidth() != 0) {
                loadMap();
            } else {
                // Otherwise, wait for the image view to be laid out.
                mLocationImage.addOnLayoutChangeListener(new InputFields$LocationInputField$3(this));
            }
        }
    }

    /**
     * The map is requested at the image view's current size, so it needs non-zero width and
     * height. That is why handleLocation waits for layout first.
     */
    private String getMapUrl() {
        return Util.getStaticMapUrl(mLocationImage.getWidth(), mLocationImage.getHeight(), mMapLocation);
    }

    // Loads the static map image for the current location.
    final void loadMap() {
        PhotoUtils.loadImageFromContext(mActivity, getMapUrl(), mLocationImage, new InputFields$LocationInputField$4(this));

        showLoadingLocation();
    }

    /**
     * Only stores the location and does not redraw. Call handleLocation afterwards to update the
     * view.
     */
    public void setMapLocation(VymoLocation location) {
        mMapLocation = location;
    }

    // Loads the location picker activity
    public void loadLocationPickerActivity(boolean disable) {
        Intent intent = new Intent(mActivity, LocationPickerActivity.class);

        // With no current location the picker gets no map_location extra.
        if (mMapLocation != null) {
            intent.putExtra("map_location", JsonMapper.getInstance().toJson(mMapLocation));
        }

        intent.putExtra(CODE, mCode);

        // Set the location field as a context for onActivityResult
        if (mActivity instanceof VymoBaseAddActivity) {
            ((VymoBaseAddActivity) mActivity)
                    .setResultField(201404151, mCode, this);
        }
        if (mActivity instanceof BaseDetailsActivity) {
            ((BaseDetailsActivity) mActivity)
                    .setResultField(201404151, mCode, this);
        }
        // disable is passed as read_only, so the picker can open in view-only mode.
        intent.putExtra("read_only", disable);
        mActivity.startActivityForResult(intent, 201404151);
    }

    @Override
    public View getView() {
        return mContainer;
    }

    @Override
    public boolean validateInput() {
        boolean isValid = true;

        // Only a required field with no location fails; the title is turned red to flag it.
        if (mRequired) {
            if (mMapLocation == null) {
                isValid = false;
                mLocationTitle.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_dark));
            }
        }

        return isValid;
    }

    @Override
    public String getValue() {
        return mMapLocation != null ? mMapLocation.toString() : null;
    }

    @Override
    public String getJsonValue() {
        return mMapLocation != null ? "{" + JsonMapper.getInstance().toJson(mMapLocation) + "}" : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when empty, so after a restore the location given to the constructor
        // is kept.
        if (mMapLocation != null) {
            outState.putString(mCode, JsonMapper.getInstance().toJson(mMapLocation));
        }
    }

    // Function to set the location text element to loading mode.
    public void showLoadingLocation() {
        // The text stays hidden until showText makes it visible again.
        mLocationText.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
    }

    // Function to hide the loading element.
    public void stopLoadingLocation() {
        mLoading.setVisibility(View.GONE);
    }

    // Function to display a message in the location text element
    final void showText(int stringId) {
        mLocationText.setText(stringId);
        mLocationText.setVisibility(View.VISIBLE);
    }
}
