/*
 * Builds a form row for picking several CodeName options. The row shows the label, an optional
 * time line, and a text with either the picked names or the hint. Tapping that text hands the
 * current options and picks, as JSON, to a CheckBoxDialog. The dialog reports back through
 * onDialogPositiveClick, which replaces the picks and redraws the text. Picks survive a
 * configuration change: they are written to the saved-state bundle under the field's code and read
 * back in the constructor.
 */
package in.lansavik.android.base.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.model.CodeName;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-select picked through a CheckBoxDialog: the label, the time the options are from (when
 * given) and the picked names, a tap on which opens the dialog. Picks are kept when the options
 * change; the dialog still lists them, so they can be unpicked.
 */
public class MultiSelectCheckBoxInputField implements InputFields.InputField, CheckBoxDialog.CheckboxDialogListener {
    private final Activity mActivity;
    private final String mLabel;
    private final String mHint;
    private final String mCode;
    private final View mView;
    private final TextView mSelectedText;
    private List<CodeName> mOptions = new ArrayList<>();
    /**
     * Always replaced as a whole, never edited in place. It starts empty, so getValue and
     * getJsonValue work before anything is picked.
     */
    private List<CodeName> mSelected = new ArrayList<>();

    /**
     * initialValuesExists: the saved state holds picks of this field to restore.
     */
    public MultiSelectCheckBoxInputField(Activity activity, Bundle savedInstanceState, String label, String hint,
                                         String code, String availableTime, List<CodeName> options,
                                         boolean initialValuesExists) {
        mActivity = activity;
        mLabel = label;
        mHint = hint;
        mCode = code;
        mView = activity.getLayoutInflater().inflate(LayoutResources.check_box_row_item, null);
        ((TextView) mView.findViewById(IdResources.title)).setText(label);
        TextView time = (TextView) mView.findViewById(IdResources.text);
        time.setText(availableTime);
        // A null time hides the line so no empty row is left, while an empty string still shows
        // it.
        time.setVisibility(availableTime == null ? View.GONE : View.VISIBLE);
        mSelectedText = (TextView) mView.findViewById(IdResources.selected_text);
        mSelectedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options and picks cross into the dialog as JSON strings rather than lists. The
                // field only changes when the positive click hands a list back.
                CheckBoxDialog dialog = CheckBoxDialog.getInstance(mLabel, mActivity.getString(android.R.string.ok),
                        mActivity.getString(android.R.string.cancel), JsonMapper.getInstance().toJson(mOptions),
                        JsonMapper.getInstance().toJson(mSelected));
                dialog.setListener(MultiSelectCheckBoxInputField.this);
                // The field's code doubles as the fragment tag of the dialog.
                dialog.show(mActivity.getFragmentManager(), mCode);
            }
        });
        // Restores only when the caller says saved picks exist and the bundle holds this code;
        // otherwise the picks stay empty. This runs before resetOptions, so the first redraw
        // already shows the restored picks.
        if (initialValuesExists && savedInstanceState != null && savedInstanceState.containsKey(mCode)) {
            mSelected = JsonMapper.getInstance().fromJson(savedInstanceState.getString(mCode),
                    new TypeToken<List<CodeName>>() { }.getType());
        }
        resetOptions(options);
    }

    public void resetOptions(List<CodeName> options) {
        // The list is kept by reference, and the current picks are not filtered against it.
        mOptions = options;
        showSelected();
    }

    private void showSelected() {
        // With no picks the hint is shown; picks named A and B show "A, B".
        mSelectedText.setText(mSelected.isEmpty() ? mHint : getValue());
    }

    @Override
    public void onDialogPositiveClick(CheckBoxDialog dialog, List<CodeName> selected) {
        mSelected = selected;
        showSelected();
    }

    /**
     * Cancel leaves the previous picks and the shown text untouched.
     */
    @Override
    public void onDialogNegativeClick(CheckBoxDialog dialog) {
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean validateInput() {
        // Never blocks submission, because picking nothing is allowed.
        return true;
    }

    /**
     * The picked names, comma separated.
     */
    @Override
    public String getValue() {
        List<String> names = new ArrayList<>();
        for (CodeName codeName : mSelected) {
            names.add(codeName.getName());
        }
        // Picks named Red and Green give "Red, Green", and no picks give the empty string.
        return TextUtils.join(", ", names);
    }

    @Override
    public String getJsonValue() {
        // No picks give null rather than an empty JSON array; otherwise the whole CodeName list is
        // returned as JSON, codes included.
        return mSelected.isEmpty() ? null : JsonMapper.getInstance().toJson(mSelected);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always written, even when empty. The constructor reads it back only when
        // initialValuesExists is true.
        outState.putString(mCode, JsonMapper.getInstance().toJson(mSelected));
    }
}
