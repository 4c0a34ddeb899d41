package in.lansavik.android.base.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.model.CodeName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Input field for multi-select auto complete text field
 */
public class InputFields$MultiSelectAutoCompleteInputField
        implements AdapterView.OnItemClickListener, InputFields$InputField {

    /**
     * DATA is appended to mCode to form the saved-state key. SELECTION_MODE is used as is.
     */
    private static final String DATA = "data";
    private static final String SELECTION_MODE = "selection_mode";

    private AutoCompleteTextView mAutoComplete;
    LinearLayout mContainer;
    private Activity mActivity;
    ArrayList<CodeName> mData;
    private String mCode;
    private String mHint;
    private String mSelectionHint;
    private String mSingleSelectedText;
    private boolean mRequired;
    private boolean mSingleSelect;

    /**
     * When options is null the field is only an empty container. No text box is added and mData
     * stays null.
     */
    public InputFields$MultiSelectAutoCompleteInputField(Activity activity,
                                                         Bundle savedInstanceState,
                                                         String json,
                                                         String code,
                                                         String hint,
                                                         String selectionHint,
                                                         List<CodeName> options,
                                                         boolean singleSelect,
                                                         boolean required) {
        mActivity = activity;
        mRequired = required;
        mSingleSelect = singleSelect;
        mCode = code;
        mHint = hint;
        mSelectionHint = selectionHint;
        mSingleSelectedText = "";

        mContainer = new LinearLayout(mActivity);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        mAutoComplete = new AutoCompleteTextView(mActivity);
        mAutoComplete.setMaxLines(5);
        mAutoComplete.setHint(mSelectionHint);
        if (options != null) {
            ArrayAdapter<CodeName> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, options);
            mAutoComplete.setAdapter(adapter);
            mAutoComplete.setOnItemClickListener(this);
            mContainer.addView(mAutoComplete);

            // Saved state takes precedence; json is used only when there is no saved state.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(mCode + DATA)) {
                    initData(savedInstanceState.getString(mCode + DATA));
                    // Restores the selected name from the first item so that single-select
                    // validation can match the restored text.
                    if (mData.size() > 0) {
                        this.mSingleSelectedText = mData.get(0).getName();
                    }
                }

                // A saved selection mode overrides the singleSelect argument.
                if (savedInstanceState.containsKey(SELECTION_MODE)) {
                    mSingleSelect = savedInstanceState.getBoolean(SELECTION_MODE);
                }
            } else if (json != null) {
                initData(json);
            }

            // Guarantees a non-null list when nothing was loaded or the JSON failed to parse.
            if (mData == null) {
                mData = new ArrayList<>();
            } else {
                for (CodeName codeName : mData) {
                    // Single-select shows the chosen name in the text box; multi-select adds a
                    // removable row for each item.
                    if (mSingleSelect) {
                        mAutoComplete.setText(codeName.getName());
                    } else {
                        addChildView(codeName);
                    }
                }
            }
        }
    }

    /**
     * On a JsonSyntaxException the error is logged and mData is left as it was.
     */
    private void initData(String json) {
        if (json == null) {
            Log.e("MSACIF", "Null JSON");
        }
        try {
            Type type = new InputFields$MultiSelectAutoCompleteInputField$1(this).getType();
            mData = (ArrayList<CodeName>)JsonMapper.getInstance().fromJson(json, type);
        } catch (JsonSyntaxException ex) {
            Log.e("MSACIF", "Invalid JSON: " + json);
        }
    }

    @Override
    public View getView() {
        return mContainer;
    }

    @Override
    public boolean validateInput() {
        boolean isValid = true;

        if (mRequired) {
            // A required field fails when nothing is selected. In single-select mode the typed
            // text must also still equal the selected name.
            if (mData.size() == 0) {
                isValid = false;
                mAutoComplete.setError(mAutoComplete.getContext().getString(StringIds.error_required));
            } else if (mSingleSelect) {
                isValid = validateSelection(mSingleSelectedText);
            }
        }

        return isValid;
    }

    private boolean validateSelection(String selectedText) {
        boolean isValid = true;
        String typedText = mAutoComplete.getText().toString();
        // For example, selecting "Delhi" and then editing the box to "Delh" makes the field
        // invalid.
        if (typedText.length() == 0 || !typedText.equals(selectedText)) {
            mAutoComplete.setError(mAutoComplete.getContext().getString(StringIds.error_invalid, mHint));
            isValid = false;
        } else {
            mAutoComplete.setError(null);
        }

        return isValid;
    }

    @Override
    public String getValue() {
        String text = "";
        // Every name is followed by the line separator, including the last one. An empty list
        // gives "".
        for (CodeName codeName : mData) {
            text += (codeName.getName() + System.getProperty("line.separator"));
        }

        return text;
    }

    @Override
    public String getJsonValue() {
        // Null only for an optional field with nothing selected. A required empty field still
        // serializes the empty list.
        return (!mRequired && mData.size() <= 0) ? null : JsonMapper.getInstance().toJson(mData);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(mCode + DATA, JsonMapper.getInstance().toJson(mData));
        outState.putBoolean(SELECTION_MODE, mSingleSelect);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CodeName codeName = (CodeName) parent.getItemAtPosition(position);
        // In multi-select mode an item whose code is already selected is rejected with a toast,
        // and the text is cleared.
        if (!mSingleSelect) {
            if (isAlreadySelected(codeName)) {
                String err = mAutoComplete.getContext().getString(StringIds.error_already_selected, codeName);
                Toast.makeText(mActivity, err, Toast.LENGTH_LONG).show();
                mAutoComplete.setText("");
            } else {
                mData.add(codeName);
                addChildView(codeName);
            }
        } else {
            // In single-select mode the list is replaced, so it always holds exactly one item.
            mSingleSelectedText = ((CodeName) parent.getItemAtPosition(position)).getName();
            mData.clear();
            mData.add(codeName);
        }
    }

    private boolean isAlreadySelected(CodeName clickedElement) {
        boolean isAlreadySelected = false;
        for (CodeName codeName : mData) {
            // Duplicates are matched by code, not by name.
            if (codeName.getCode().equals(clickedElement.getCode())) {
                isAlreadySelected = true;
                break;
            }
        }

        return isAlreadySelected;
    }

    private void addChildView(CodeName codeName) {
        LinearLayout llRowItem = (LinearLayout) mActivity.getLayoutInflater().inflate(LayoutResources.multi_select_row_item, null);
        ((TextView) llRowItem.findViewById(IdResources.selected_text)).setText(codeName.getName());
        // Clears the box so the next entry starts empty.
        mAutoComplete.setText("");
        mAutoComplete.clearListSelection();
        ImageView deleteButton = (ImageView) llRowItem.findViewById(IdResources.delete);
        deleteButton.setOnClickListener(new InputFields$MultiSelectAutoCompleteInputField$2(this, codeName, llRowItem));

        mContainer.addView(llRowItem);
    }
}
