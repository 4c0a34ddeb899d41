package in.lansavik.android.base.util;

import com.google.gson.reflect.TypeToken;

import in.lansavik.android.base.model.CodeName;

import java.util.ArrayList;

/**
 * Captures ArrayList<CodeName> as a full generic type so Gson can deserialize the list.
 */
class InputFields$MultiSelectAutoCompleteInputField$1 extends TypeToken<ArrayList<CodeName>> {

    final InputFields$MultiSelectAutoCompleteInputField inputField;

    InputFields$MultiSelectAutoCompleteInputField$1(InputFields$MultiSelectAutoCompleteInputField msacif) {
        inputField = msacif;
    }
}
