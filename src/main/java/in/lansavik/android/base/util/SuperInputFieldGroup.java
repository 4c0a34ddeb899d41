/*
 * Builds a vertical layout with a selection spinner on top and, below it, a group of inputs chosen
 * by the spinner's current value. Each selection removes the previous dependent group, builds a
 * new InputFieldsGroup from the options' inputs map keyed by the selected value, and posts the
 * selection's code and name on the EventBus. The constructor's bundle reaches only the first group
 * built, so saved values are restored once and later selections start empty. Values, JSON,
 * validation and saved state combine the spinner with whichever dependent group is current.
 */
package in.lansavik.android.base.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.greenrobot.event.EventBus;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.SifgOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Input field group to generate UI for SuperInputField
 */
public class SuperInputFieldGroup implements InputFields.InputField {

    // Inputs
    InputFields.CodeNameSpinnerInputField mSpinner;
    /**
     * Dependent group for the current spinner value; null until the first selection callback runs
     * reset, then replaced on every selection.
     */
    private InputFieldsGroup mInputFieldGroup;

    private LinearLayout mLinearLayout;

    private Context mContext;
    SifgOptions mOptions;

    /**
     * True until the first reset, which clears it so only that first dependent group receives the
     * constructor's bundle.
     */
    private boolean mFirstLoad;
    private InputFieldsGroup.CustomInputFields mCustomInputFields;
    private InputFields.InputField.EditMode mMode;


    /**
     * @param bundle                to fetch relevant bundle types like object, string etc
     * @param options               options should not be null.
     */
    public SuperInputFieldGroup(Context context, final Bundle bundle, SifgOptions options,
                                InputFieldsGroup.CustomInputFields customInputFields, InputFields.InputField.EditMode mode) {

        mMode = InputFields.InputField.EditMode.READ;
        mContext = context;
        mOptions = options;
        mCustomInputFields = customInputFields;
        mMode = mode;

        initializeView(bundle);
    }

    /**
     * @param bundle to get map for values
     */
    private void initializeView(final Bundle bundle) {

        mFirstLoad = true;

        // The selection option creates its own field; the cast requires it to be a
        // CodeNameSpinnerInputField, otherwise a ClassCastException is thrown here.
        mSpinner = (InputFields.CodeNameSpinnerInputField) mOptions.getSelection().toInputField(mContext, bundle, null, null, mMode);

        mLinearLayout = new LinearLayout(mContext);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.addView(mSpinner.getView());

        ((Spinner) mSpinner.getView()).setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Rebuild the dependent inputs for the selected value.
                reset(bundle, mSpinner.getValue());

                // Notify listeners of the selected code and name.
                EventBus.getDefault().post(new CodeName(mOptions.getSelection().getCode(), mSpinner.getName()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e("SIFG", "onNothingSelected has been called");
            }
        });
    }

    /**
     * Removing the old group's view before adding the new one keeps exactly one dependent group
     * under the spinner. Example: selecting "A" builds a group for inputs.get("A") with the saved
     * bundle; then selecting "B" removes A's view and builds B's group with a null bundle.
     */
    final void reset(Bundle bundle, String spinValue) {

        if (mInputFieldGroup != null) {
            mLinearLayout.removeView(mInputFieldGroup.getView());
        }


        // Saved state is restored only on the first load.
        Bundle bundleToPass = null;

        if (mFirstLoad) {
            mFirstLoad = false;
            bundleToPass = bundle;
        }

         // If the inputs map has no entry for spinValue, get returns null and that null is handed
         // to the new group as its inputs.
         mInputFieldGroup = new InputFieldsGroup(mContext, bundleToPass, null,
                mOptions.getInputs().get(spinValue), mCustomInputFields, mMode);

         mLinearLayout.addView(mInputFieldGroup.getView());
    }


    @Override
    public View getView() {
        return mLinearLayout;
    }

    @Override
    public boolean validateInput() {
        // Reads the dependent group, so it expects the first selection to have already built one.
        return mSpinner.validateInput() && mInputFieldGroup.validateInput();
    }

    @Override
    public String getValue() {
        return getInputFieldValues().toString();
    }

    @Override
    public String getJsonValue() {
        // Returns null rather than an empty JSON list when the spinner holds nothing.
        if (mSpinner.getJsonValue() == null) {
            return null;
        } else {
            return JsonMapper.getInstance().toJson(getInputFieldValues());
        }
    }

    /**
     * The spinner's entry comes first, using the selection option's type, code and hint with the
     * spinner's display name as value, followed by the group's values; the result is empty when
     * the spinner has no JSON value.
     */
    public List<InputFieldValue> getInputFieldValues() {
        List<InputFieldValue> inputFieldValues = new ArrayList<InputFieldValue>();
        // Add if it has something.
        if (mSpinner.getJsonValue() != null) {
            inputFieldValues.add(new InputFieldValue(mOptions.getSelection().getType(), mOptions.getSelection().getCode(),
                    mOptions.getSelection().getHint(), mSpinner.getName()));

            if (mInputFieldGroup.getInputFieldValues() != null) {
                inputFieldValues.addAll(mInputFieldGroup.getInputFieldValues());
            }
        }
        return inputFieldValues;
    }

    public InputFields.InputField getInputField(String code) {
        // A code equal to the selection's code yields the spinner; any other code is looked up in
        // the dependent group, or gives null before any selection.
        if (mOptions.getSelection().getCode().equals(code)) {
            return mSpinner;
        } else if (mInputFieldGroup != null) {
            return mInputFieldGroup.getInputField(code);
        } else {
            return null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (mSpinner != null) {
            mSpinner.onSaveInstanceState(outState);
        }

        // Spinner and group write into the same outState; a missing group is only logged, so its
        // values are not saved.
        if (mInputFieldGroup != null) {
            mInputFieldGroup.onSaveInstanceState(outState);
        } else {
            if (mOptions != null) {
                if (mOptions.getInputs() != null) {
                    Log.e("SIFG", "mInputFieldGroup is null and options are: " + mOptions.getInputs().size());
                } else {
                    Log.e("SIFG", "mInputFieldGroup is null and options does not have inputs. ");
                }
            } else {
                Log.e("SIFG", "mInputFieldGroup is null and options are null.");
            }
        }
    }
}
