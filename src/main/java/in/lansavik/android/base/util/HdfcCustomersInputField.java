/*
 * A multi-select checkbox field whose choices are approved leads, read as JSON from shared
 * preferences under the key passed as source. The superclass starts with an empty choice list. The
 * constructor then loads the leads and builds the real options. CodeName events from EventBus with
 * code "village" or "type" set that filter to the event's name and rebuild the choices. Each event
 * changes only its own filter, so the two narrow the choices together.
 */
package in.lansavik.android.base.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.preferences.PreferenceStore;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.Lead;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HdfcCustomersInputField extends MultiSelectCheckBoxInputField {

	private List<Lead> mLeads;
	private List<CodeName> mOptions;
	private String mVillage;
	private String mType;
	private String mSource;
	private Activity mActivity;

	public HdfcCustomersInputField(Activity activity, Bundle
			savedInstanceState, String label, String hint, String code,
								   String availableTime, String source,
								   boolean initialValuesExists) {
		super(activity, savedInstanceState, label, hint, code,
				availableTime, new ArrayList<CodeName>(), initialValuesExists);
		mActivity = activity;
		mSource = source;

		loadLeads();
		resetOptions();

		// Registered last, so onEvent cannot run before mLeads and mOptions exist. It stays
		// registered while the field is on screen, so a destroyed form's field is let go.
		getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				EventBus.getDefault().register(HdfcCustomersInputField.this);
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				EventBus.getDefault().unregister(HdfcCustomersInputField.this);
			}
		});
	}

	/**
	 * A missing key or malformed JSON leaves an empty list, so the field offers no choices rather
	 * than failing.
	 */
	private void loadLeads() {
		mLeads = new ArrayList<Lead>();
		SharedPreferences prefs = PreferenceStore.getPreferences(mActivity, null, null);
		String leadStr = prefs.getString(mSource, null);
		try {
			if (leadStr != null) {
				Type type = new TypeToken<List<Lead>>() {
				}.getType();
				mLeads = JsonMapper.getInstance().fromJson(leadStr, type);
			}
		} catch (JsonSyntaxException ex) {

		}
	}

	/**
	 * A null filter matches every lead. For example, with mVillage "X" and mType null, only
	 * approved leads whose "village" input equals "X" are kept. The result goes to the inherited
	 * resetOptions(List) overload.
	 */
	private void resetOptions() {
		mOptions = new ArrayList<CodeName>();
		for (Lead lead : mLeads) {
			String type = lead.getInputsMap().get("type");
			String village = lead.getInputsMap().get("village");
			if (lead.getLastUpdateType().equals("approved") &&
					(mType == null || mType.equals(type)) &&
					(mVillage == null || mVillage.equals(village)))
				mOptions.add(new CodeName(lead.getCode(), lead.getName()));
		}
		resetOptions(mOptions);
	}

	/**
	 * Events with any other code are ignored.
	 */
	public void onEvent(CodeName codeName) {
		if (codeName.getCode().equals("village")) {
			mVillage = codeName.getName();
			resetOptions();
		} else if (codeName.getCode().equals("type")) {
			mType = codeName.getName();
			resetOptions();
		}
	}
}
