package in.lansavik.android.base.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.tracking.TrackingManager;

/**
 * Shows one fragment, given the intent's extras as its arguments.
 */
public abstract class FragmentWrapperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.fragment_wrapper_activity);
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(IdResources.content_frame, fragment).commit();
        }
        TrackingManager.sendScreenView(this, getTrackingName());
    }

    protected abstract String getTrackingName();

    protected abstract Fragment createFragment();
}
