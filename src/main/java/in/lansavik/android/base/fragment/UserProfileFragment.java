/*
 * Settings screen that shows profile values from BasePreferences, optional customer support and
 * disclaimer text, switches for location tracking, photo view and high frequency polling, and
 * buttons for logout, log capture, config refresh and password change. Log capture runs in steps:
 * the capture_logs click shows a confirmation dialog, OK calls prepareLogEmail to build
 * emailIntent and deviceInfo and start a CollectLogTask, and that task shows the progress dialog
 * and later calls back into this fragment to launch the chooser and close both dialogs. onPause
 * cancels a running task and closes those dialogs.
 */
package in.lansavik.android.base.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.activity.PasswordChangeActivity;
import in.lansavik.android.base.location.BaseLocationService;
import in.lansavik.android.base.location.VymoContinuousLocationClient;
import in.lansavik.android.base.model.CustomerSupport;
import in.lansavik.android.base.model.branding.Branding;
import in.lansavik.android.base.network.NetworkManager;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.util.Util;
import in.lansavik.android.base.util.VymoBaseAlertDialog;

import java.util.ArrayList;

/**
 * Fragment showing user profile.
 */
public class UserProfileFragment extends Fragment implements View.OnClickListener{

    /**
     * The platform line separator, placed between collected log lines and after the device info.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    private ProgressDialog progressDialog;
    private AlertDialog logDialog;
    /**
     * Kept so cancelLogTask can stop it; reset to null only when a running task is cancelled.
     */
    private CollectLogTask logTask;
    /**
     * Package-private, like deviceInfo, so CollectLogTask can read it; both are set in
     * prepareLogEmail before the task starts.
     */
    Intent emailIntent;
    String deviceInfo;
    /**
     * Loaded in onViewCreated and null when no support data is stored; prepareLogEmail reads it
     * again for the recipient.
     */
    private CustomerSupport customerSupport;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(LayoutResources.user_profile_fragment, container, false);
	}

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getActivity().setTitle(StringIds.settings);
		setViewText(view, IdResources.name, BasePreferences.getName(getActivity()));
		setViewText(view, IdResources.email, BasePreferences.getEmail(getActivity()));
		setViewText(view, IdResources.app_version, Util.getAppVersion(getActivity()));
		
		view.findViewById(IdResources.refresh_settings).setOnClickListener(this);
		view.findViewById(IdResources.capture_logs).setOnClickListener(this);
		view.findViewById(IdResources.logout).setOnClickListener(this);
		view.findViewById(IdResources.pwd_reset).setOnClickListener(this);
		customerSupport = BasePreferences.getCustomerSupport(getActivity());
		// The shared label is shown if either phone or email exists, and each value view only when
		// its own value is non-null; otherwise the views keep the layout's visibility.
		if (customerSupport != null) {
			if (customerSupport.getPhone() != null) {
				view.findViewById(IdResources.customer_support_label).setVisibility(
						View.VISIBLE);
				view.findViewById(IdResources.customer_support_phone).setVisibility(
						View.VISIBLE);
				setViewText(view, IdResources.customer_support_phone, customerSupport.getPhone());
			}
			if (customerSupport.getEmail() != null) {
				view.findViewById(IdResources.customer_support_label).setVisibility(
						View.VISIBLE);
				view.findViewById(IdResources.customer_support_email).setVisibility(
						View.VISIBLE);
				setViewText(view, IdResources.customer_support_email, customerSupport.getEmail());
			}
		}
		Branding branding = BasePreferences.getBranding(getActivity());
		// With no branding at all the disclaimer views keep the layout's visibility; they are
		// hidden only when branding exists without a disclaimer.
		if (branding != null) {
			if (branding.getDisclaimer() != null) {
				view.findViewById(IdResources.disclaimer_label).setVisibility(
						View.VISIBLE);
				view.findViewById(IdResources.disclaimer).setVisibility(
						View.VISIBLE);
				((TextView) view.findViewById(IdResources.disclaimer)).setText(branding.getDisclaimer());
			} else {
				view.findViewById(IdResources.disclaimer_label).setVisibility(
						View.GONE);
				view.findViewById(IdResources.disclaimer).setVisibility(
						View.GONE);
			}
		}
		final Switch alarmToggle = (Switch)view.findViewById(IdResources.alarm_service_toggle);
		alarmToggle.setText(getResources().getString(StringIds.switch_location_message));
		alarmToggle.setChecked(BasePreferences.isLocationSettingsType(getActivity()));
		// Each change is saved first, then tracking is stopped and refreshed so the service picks
		// up the new setting.
		alarmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BasePreferences.setLocationSettingsType(getActivity(), isChecked);
				VymoContinuousLocationClient.stopTracking(getActivity(),BaseLocationService.class);
				VymoContinuousLocationClient.refreshTracking(getActivity(),BaseLocationService.class);
			}
		});

		Switch photoToggle = (Switch)view.findViewById(IdResources.photo_toggle);
		photoToggle.setText(getResources().getString(StringIds.disable_photo_view));
		photoToggle.setChecked(BasePreferences.getEnabled());
		photoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BasePreferences.setEnabled(isChecked);
			}
		});
		// The high frequency switch is shown and wired only when polling is available; otherwise
		// the alarm switch is never locked.
		if (BasePreferences.isHasHighFrequencyLocationPolling(getActivity())) {
			Switch highLocationToggle = (Switch) view.findViewById(IdResources.high_location_toggle);
			highLocationToggle.setVisibility(View.VISIBLE);
			highLocationToggle.setText(getResources().getString(StringIds.high_location_switch_message));
			highLocationToggle.setChecked(BasePreferences.isLocationIntervalType(getActivity()));
			// The alarm switch is locked while high frequency is on, matching what the listener
			// below does on change.
			alarmToggle.setEnabled(!highLocationToggle.isChecked());
			highLocationToggle
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							BasePreferences.setLocationIntervalType(getActivity(), isChecked);
							// Changing the alarm switch here fires its own listener, so the
							// location settings type is rewritten and tracking restarts; when it
							// is already in that state, tracking is restarted here. Turning
							// high frequency on forces the alarm switch on and locks it. Turning
							// it off turns the alarm switch off and unlocks it.
							boolean alarmChanges = alarmToggle.isChecked() != isChecked;
							alarmToggle.setChecked(isChecked);
							if (!alarmChanges) {
								VymoContinuousLocationClient.refreshTracking(getActivity(), BaseLocationService.class);
							}
							alarmToggle.setEnabled(!isChecked);
							if (isChecked) {
								Toast.makeText(getActivity(), getActivity().getString(StringIds.route_mapping_toast), Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}
	/**
	 * The id must belong to a TextView in this view, or the cast or findViewById result throws.
	 */
	private void setViewText(View view, int id, String value) {
		((TextView)view.findViewById(id)).setText(value);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == IdResources.logout) {
			// A stored consent message routes logout through a VymoBaseAlertDialog of TYPE_LOGOUT;
			// without one, logout is called directly.
			if(BasePreferences.getConsentMessage(getActivity(), "logout") != null) {
				VymoBaseAlertDialog newDialog = new VymoBaseAlertDialog();
				Bundle args = new Bundle();
				args.putString("message", BasePreferences.getConsentMessage(getActivity(), "logout"));
				args.putInt("type", VymoBaseAlertDialog.TYPE_LOGOUT);
				newDialog.setArguments(args);
				newDialog.show(getFragmentManager(), "Consent");
			} else
				NetworkManager.getInstance().logout(getActivity(), false, false, "user");
		} else if (v.getId() == IdResources.capture_logs) {
			// Stored in logDialog so deliverLog and onPause can dismiss it.
			logDialog = new AlertDialog.Builder(getActivity())
			.setTitle(getString(StringIds.error_logs))
			.setMessage(getString(StringIds.main_dialog_text))
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							prepareLogEmail();
						}
					})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						// Cancel needs no work; the builder closes the dialog on any button.
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} else if (v.getId() == IdResources.refresh_settings) {
			Util.getLatestConfig(getActivity());
        }
        else if (v.getId() == IdResources.pwd_reset) {
            startActivity(new Intent(getActivity() , PasswordChangeActivity.class));
        }
	}
	
    void prepareLogEmail() {

        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to e-mail apps.
        emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
                getString(StringIds.message_subject));
        emailIntent.setData(Uri.parse("mailto:"));
        // A recipient is added only when support e-mail is set; otherwise the user types one.
        if (customerSupport != null && customerSupport.getEmail() != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
            new String [] {customerSupport.getEmail()});
        }

        // The format string receives eight arguments in this order: code, name, phone, client, app
        // version, device model, OS release and build display.
        deviceInfo = getString(StringIds.device_info_fmt, 
                                    BasePreferences.getCode(getActivity()),
                                    BasePreferences.getName(getActivity()),
                                    BasePreferences.getPhone(getActivity()),
                                    BasePreferences.getClient(getActivity()),
                                    Util.getAppVersion(getActivity()),
                                    Build.MODEL,
                                    Build.VERSION.RELEASE,
                                    Build.DISPLAY);
        
        // "-v time" makes logcat prefix each line with a timestamp.
        final ArrayList<String> cmdLineParams = new ArrayList<String>();
        cmdLineParams.add("-v");
        cmdLineParams.add("time");
        // The cast is needed because execute returns the AsyncTask type.
        logTask = (CollectLogTask)new CollectLogTask(this).execute(cmdLineParams);
    }

    void cancelLogTask() {

        // Only a RUNNING task is cancelled; a pending or finished one is left as is. cancel(true)
        // may interrupt the background thread and stops onPostExecute from running.
        if(logTask != null &&  
           logTask.getStatus() == AsyncTask.Status.RUNNING) {
            logTask.cancel(true);
            logTask = null;
        }
    }

    void dismissLogDialog() {
        // Nulling after dismissal makes repeated calls no-ops.
        if(logDialog != null && logDialog.isShowing()) {
            logDialog.dismiss();
            logDialog = null;
        }
    }

    @Override
    public void onPause() {
        // The task is cancelled first so no chooser opens after the fragment pauses, then both
        // dialogs are closed.
        cancelLogTask();
        dismissProgressDialog();
        dismissLogDialog();
        super.onPause();
    }
    
    void showErrorDialog(String errorMsg) {
        // This dialog is not kept in a field, so onPause does not dismiss it.
        new AlertDialog.Builder(getActivity())
        .setTitle(getString(StringIds.error_logs))
        .setMessage(errorMsg)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok, 
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        })
        .show();
    }
    
    void showProgressDialog(String msg) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        // Cancelling by back press or outside touch also cancels the log task through the listener
        // below.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) { cancelLogTask(); }
        });
        progressDialog.show();
    }

    /**
     * Called by CollectLogTask, onPause and nowhere else in this class; safe to call when no
     * dialog is showing.
     */
    final void dismissProgressDialog() {

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
