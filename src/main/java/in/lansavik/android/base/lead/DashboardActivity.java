/*
 * Hosts a DashboardFragment inside the shared fragment wrapper screen, reported under the tracking
 * name "DashboardActivity".
 */
package in.lansavik.android.base.lead;

import android.app.Fragment;

import in.lansavik.android.base.activity.FragmentWrapperActivity;

public class DashboardActivity extends FragmentWrapperActivity {

	@Override
	protected String getTrackingName() {
		return "DashboardActivity";
	}

	@Override
	protected Fragment createFragment() {
		return new DashboardFragment();
	}
}
