/*
 * Shows a multiple-choice list dialog built from JSON arrays of code/name options and preselected
 * options, and reports the checked options to a listener. onCreateDialog parses both arrays and
 * merges into the list any selected option missing from it. It then keeps a map keyed by code that
 * each tap toggles. The positive button hands the listener a list built from that map, the
 * negative button just notifies it, and with no listener set both buttons only close the dialog.
 */
package in.lansavik.android.base.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.model.CodeName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckBoxDialog extends DialogFragment {

  List<CodeName> mOptions;
  public static final String TITLE = "title";
  public static final String POSITIVE_TEXT = "positive_text";
  public static final String NEGATIVE_TEXT = "negative_text";
  public static final String OPTIONS = "options";
  public static final String SELECTED = "selected";

  public interface CheckboxDialogListener {
    void onDialogPositiveClick(CheckBoxDialog dialog, List<CodeName> selected);

    void onDialogNegativeClick(CheckBoxDialog dialog);
  }

  CheckboxDialogListener listener;

  public void setListener(CheckboxDialogListener listener) {
    this.listener = listener;
  }

  /**
   * Options and selected are JSON arrays of CodeName objects; a null string here is read back as
   * '[]'.
   */
  public static CheckBoxDialog getInstance (String title,
                                            String positiveText, String negativeText, String options, String selected) {
    CheckBoxDialog fragment = new CheckBoxDialog();
    Bundle args = new Bundle();
    args.putString(TITLE, title);
    args.putString(POSITIVE_TEXT, positiveText);
    args.putString(NEGATIVE_TEXT, negativeText);
    args.putString(OPTIONS, options);
    args.putString(SELECTED, selected);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Keys by code, so options that share a code collapse into the last one seen.
   */
  private Map<String, CodeName> mapify(List<CodeName> options) {
    Map<String, CodeName> map = new HashMap<String, CodeName>();
    for (CodeName codeName : options) {
      map.put(codeName.getCode(), codeName);
    }
    return map;
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    String title = getArguments().getString(TITLE);
    String posiText = getArguments().getString(POSITIVE_TEXT);
    String negText = getArguments().getString(NEGATIVE_TEXT);
    final String optionsStr = getArguments().getString(OPTIONS, "[]");
    // Starts empty so that malformed options JSON, which is only logged, leaves an empty list
    // rather than none.
    mOptions = new ArrayList<>();
    try {
      Type listType = new TypeToken<List<CodeName>>() {
      }.getType();
      mOptions = JsonMapper.getGson().fromJson(optionsStr, listType);
    } catch (JsonSyntaxException jsx) {
      Log.e("CBD", "Invalid data: " + optionsStr);
    }
    String selectedStr = getArguments().getString(SELECTED, "[]");
    List<CodeName> selected = new ArrayList<>();
    try {
      Type listType = new TypeToken<List<CodeName>>() {
      }.getType();
      selected = JsonMapper.getGson().fromJson(selectedStr, listType);
    } catch (JsonSyntaxException jsx) {
      Log.e("CBD", "Invalid selected options: " + selectedStr);
    }
    Map<String, CodeName> optionsMap = mapify(mOptions);
    final Map<String, CodeName> selectedMap = mapify(selected);
    // A selected option whose code is not among the options is appended, so it still shows and can
    // be unchecked. Options [A, B] with selected [C] give the list A, B, C.
    for (CodeName codeName : selected) {
      if (!optionsMap.containsKey(codeName.getCode())) {
        mOptions.add(codeName);
        optionsMap.put(codeName.getCode(), codeName);
      }
    }
    ArrayAdapter<CodeName> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_multichoice, mOptions);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title).setAdapter(adapter, null).setPositiveButton(posiText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          // The list follows HashMap order, not the order of the options.
          listener.onDialogPositiveClick(CheckBoxDialog.this, new ArrayList<>(selectedMap.values()));
        }
      }
    }).setNegativeButton(negText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onDialogNegativeClick(CheckBoxDialog.this);
        }
      }
    });
    AlertDialog dialog = builder.create();
    ListView listView = dialog.getListView();
    // Multiple choice mode lets the list draw each check itself, while the click listener mirrors
    // each toggle in selectedMap.
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    listView.setItemsCanFocus(false);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes mOptions, the same list the adapter shows, including any appended
        // selected options. In the example above, tapping A makes the map hold C and A.
        CodeName opt = mOptions.get(i);
        if (selectedMap.containsKey(opt.getCode())) {
          selectedMap.remove(opt.getCode());
        } else {
          selectedMap.put(opt.getCode(), opt);
        }
      }
    });
    // Showing the dialog sets up its views and attaches the adapter to the list, so the loop below
    // sees every option through getCount.
    dialog.show();
    // Update checkboxes here
    for (int i = 0; i < listView.getCount(); i++) {
      listView.setItemChecked(i, selectedMap.containsKey(((CodeName) listView.getAdapter().getItem(i)).getCode()));
    }
    return dialog;
  }
}
