/*
 * Shows a dialog with a list of servers, given as CodeName objects, and a free-text box.
 * newInstance stores the array as JSON in the fragment arguments, and onCreateDialog reads it back
 * to fill the list. A row tap, or OK with non-blank text, both go through select. select stores
 * the URL, tells the host activity and closes the dialog.
 */
package in.lansavik.android.base.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.preferences.BasePreferences;

/**
 * Lets the user pick one of the offered servers (code is the URL) or type another URL. The choice
 * becomes the stored base URL, and the host activity, a Listener, is told.
 */
public class ServerSelectorDialog extends DialogFragment {

    public interface Listener {
        void onServerSelected();
    }

    public static ServerSelectorDialog newInstance(CodeName[] servers) {
        ServerSelectorDialog dialog = new ServerSelectorDialog();
        Bundle args = new Bundle();
        // The servers travel in the arguments, not in a field, because the framework rebuilds a
        // recreated fragment from its arguments.
        args.putString("servers", JsonMapper.getInstance().toJson(servers));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(LayoutResources.server_select_dialog, null);
        final CodeName[] servers = JsonMapper.getInstance().fromJson(getArguments().getString("servers"), CodeName[].class);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // Each row shows the CodeName's toString.
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, servers));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // A row tap selects at once, without OK; the row's code is used as the URL.
                select(servers[position].getCode());
            }
        });
        final EditText otherServer = (EditText) view.findViewById(IdResources.other_server);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = otherServer.getText().toString().trim();
                        // Blank or whitespace-only text selects nothing, but the dialog still
                        // closes because an AlertDialog button dismisses it.
                        if (url.length() > 0) {
                            select(url);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The host activity must implement Listener. Otherwise the cast throws ClassCastException
     * after the URL has already been stored.
     */
    private void select(String url) {
        // Exactly one trailing slash is removed: a URL ending in "/api/" is stored ending in
        // "/api", and one ending in "//" keeps one slash.
        BasePreferences.setBaseUrl(getActivity(), url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        ((Listener) getActivity()).onServerSelected();
        dismiss();
    }
}
