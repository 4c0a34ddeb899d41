package in.lansavik.android.base.util;

import android.view.View;
import android.widget.LinearLayout;

import in.lansavik.android.base.model.CodeName;

/**
 * Delete button handler for one selected row. It removes the item from the data and its row view
 * together, so the list and the UI stay in step.
 */
class InputFields$MultiSelectAutoCompleteInputField$2 implements android.view.View.OnClickListener {

    @Override
    public void onClick(View view) {
        inputField.mData.remove(codeName);
        inputField.mContainer.removeView(llRowItem);
    }

    final CodeName codeName;
    final LinearLayout llRowItem;
    final InputFields$MultiSelectAutoCompleteInputField inputField;

    InputFields$MultiSelectAutoCompleteInputField$2(InputFields$MultiSelectAutoCompleteInputField msacif, CodeName codename, LinearLayout linearlayout) {
        inputField = msacif;

        codeName = codename;
        llRowItem = linearlayout;
    }
}
