/*
 * Drives a list screen through its lifecycle. onCreate reads the start state, strings and cache
 * key from the arguments, onCreateView inflates the layout and wires the search box, and
 * onActivityCreated runs setupView and then refresh. refresh builds the URL from the subclass's
 * request parameters plus the picked filters, detaches and cancels any earlier task, and starts a
 * new JsonHttpTask with this fragment as listener. onSuccess stores the response, hands it to
 * handleResponse and then builds the filter spinners; a pick in a spinner goes into
 * selectedFilters and calls refresh again.
 */
package in.lansavik.android.base.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.adapter.FilterArrayAdapter;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.Filter;
import in.lansavik.android.base.model.FilterItem;
import in.lansavik.android.base.network.JsonHttpTask;
import in.lansavik.android.base.network.JsonTaskListener;
import in.lansavik.android.base.network.NetworkConnectivity;
import in.lansavik.android.base.offline.PendingActivity;
import in.lansavik.android.base.tracking.TrackingManager;
import in.lansavik.android.base.util.Util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the list screens: loads getUrl() (with request and filter parameters) into
 * getModelClass() through JsonHttpTask, the cached copy first and then the fresh one, and hands
 * each delivery to handleResponse. Offers search over a Filterable adapter and a spinner per
 * filter item of the response.
 */
public abstract class BaseListFragment extends ListFragment
        implements JsonTaskListener<BaseResponse>, AdapterView.OnItemSelectedListener, View.OnClickListener {

    protected String startState;
    /**
     * Built by Util.getStrings from the "strings" argument; stays null when the fragment has no
     * arguments, so subclasses reading it must allow for that.
     */
    protected Map<String, String> strings;
    protected String cacheKey;

    /**
     * The last response delivered to onSuccess, returned by getResponse; null until the first
     * success.
     */
    private BaseResponse response;
    /**
     * Set in onCreateView; findView, showLoading and onFailure dereference it, so they must not
     * run before the view exists.
     */
    private View rootView;
    /**
     * The running request, if any; replaced by each refresh and cleared by onTaskEnd.
     */
    private JsonHttpTask<BaseResponse> task;
    // Filter param -> selected filter code; only filters the user picked are sent.
    private final Map<String, String> selectedFilters = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            startState = args.getString("start_state");
            strings = Util.getStrings(getActivity(), args.getString("strings"));
            cacheKey = args.getString("pref_name");
        }
        // Whether a menu is declared comes from the overridable hasOptionsMenu, false by default.
        setHasOptionsMenu(hasOptionsMenu());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as the fragment's view is added to container by the fragment
        // manager.
        rootView = inflater.inflate(getLayoutId(), container, false);
        // The search view is dereferenced whether or not search is on, so every layout from
        // getLayoutId must contain it.
        TextView search = (TextView) rootView.findViewById(IdResources.search);
        if (isSearchable()) {
            search.setVisibility(View.VISIBLE);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change filters the adapter with the full text; with no adapter yet, or
                    // one that is not Filterable, the text is ignored.
                    if (getListAdapter() instanceof Filterable) {
                        ((Filterable) getListAdapter()).getFilter().filter(s);
                    }
                }
            });
        } else {
            search.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A title from the subclass replaces the activity's; null leaves it alone.
        if (getTitle() != null) {
            getActivity().setTitle(getTitle());
        }
        // setupView runs before the first refresh, so a subclass can prepare its views and adapter
        // before handleResponse fills them.
        setupView(rootView, savedInstanceState);
        TrackingManager.sendScreenView(getActivity(), getPageName());
        // The first load; no filter has been picked yet, so only putRequestParams reaches the URL.
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is detached before cancelling, so the task no longer has this destroyed
        // fragment as its listener.
        if (task != null) {
            task.setListener(null);
            task.cancel(true);
        }
    }

    /**
     * Requests the list again, with the current filters.
     */
    protected void refresh() {
        // A LinkedHashMap keeps the subclass's parameters first and the filters after; a filter
        // with the same name overwrites the subclass value in its original position.
        Map<String, String> params = new LinkedHashMap<>();
        putRequestParams(params);
        params.putAll(selectedFilters);
        String url = getUrl();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Each pair is appended as "&key=value"; e.g. getUrl() "/leads?" with page=1 and
            // status=open gives "/leads?&page=1&status=open".
            url = NetworkConnectivity.appendParams(url, param.getKey(), param.getValue());
        }
        // showLoading also hides any error text left by an earlier failure.
        showLoading();
        if (task != null) {
            task.setListener(null);
            task.cancel(true);
        }
        // getModelClass() tells the task which class to parse the body into.
        task = new JsonHttpTask<>(getModelClass(), this, url);
        task.execute();
    }

    @Override
    public void onSuccess(BaseResponse response) {
        this.response = response;
        hideLoading();
        // handleResponse runs before showFilters, so a getFilterItems override can already read
        // this response through getResponse.
        handleResponse(response);
        showFilters();
    }

    @Override
    public void onFailure(String errorMessage) {
        hideLoading();
        // The message stays visible until the next refresh calls showLoading.
        TextView error = (TextView) findView(IdResources.error);
        error.setText(errorMessage);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskEnd() {
        // Once the task has ended, refresh and onDestroy find null and have nothing to cancel.
        task = null;
    }

    protected BaseResponse getResponse() {
        return response;
    }

    protected View findView(int id) {
        return rootView.findViewById(id);
    }

    private void showLoading() {
        findView(IdResources.loading).setVisibility(View.VISIBLE);
        findView(IdResources.error).setVisibility(View.GONE);
    }

    protected void hideLoading() {
        // Callable by subclasses at any time, so it skips the work when onCreateView has not yet
        // set rootView.
        if (rootView != null) {
            findView(IdResources.loading).setVisibility(View.GONE);
        }
    }

    protected void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the window token of view is used, so any view in the window that holds the keyboard
        // will do.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * One spinner per filter item, built once from the first response that has filters.
     */
    private void showFilters() {
        LinearLayout container = (LinearLayout) findView(IdResources.filters);
        // With filtering off the item list is treated as empty and nothing is built.
        List<FilterItem> items = isFilterable() ? getFilterItems() : null;
        // The spinners are built once: later responses, including the ones a filter pick causes,
        // find the container already filled and leave it, so each spinner keeps its selection.
        if (container.getChildCount() > 0 || items == null || items.isEmpty()) {
            return;
        }
        for (FilterItem item : items) {
            // An item with no choices gets no spinner.
            if (item.getFilters() == null || item.getFilters().isEmpty()) {
                continue;
            }
            Spinner spinner = new Spinner(getActivity());
            // item.getParam() becomes the adapter's label, which onItemSelected uses as the
            // request parameter name.
            FilterArrayAdapter adapter = new FilterArrayAdapter(getActivity(),
                    android.R.layout.simple_spinner_item, item.getParam(), item.getFilters());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
            // Width 0 with weight 1 shares the row evenly among the spinners.
            container.addView(spinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        container.setVisibility(View.VISIBLE);
    }

    /**
     * A filter pick re-requests the list; the spinner's first selection, made when it is shown,
     * is not a pick.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only showFilters registers this listener, always on a spinner with a FilterArrayAdapter,
        // so the cast holds.
        FilterArrayAdapter adapter = (FilterArrayAdapter) parent.getAdapter();
        Filter filter = adapter.getItem(position);
        String previous = selectedFilters.get(adapter.getLabel());
        // Example: a new spinner reports position 0 with nothing stored and is skipped; picking
        // position 2 stores its code and refreshes; re-selecting that code does nothing. Going
        // back to position 0 after a pick does store and send its code.
        if ((previous == null && position == 0) || filter.getCode().equals(previous)) {
            return;
        }
        // The code stays in selectedFilters, so every later refresh sends it too.
        selectedFilters.put(adapter.getLabel(), filter.getCode());
        refresh();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Shows the number of requests waiting in cacheDir/pending, a tap on which opens the pending
     * screen; hidden when there are none.
     */
    protected void showPendingBadge(View v) {
        View badge = v.findViewById(IdResources.pending);
        // list() returns null when the directory is missing, which counts as nothing pending.
        String[] pending = new File(getActivity().getCacheDir(), "pending").list();
        // Each entry in the directory counts as one waiting request.
        if (pending != null && pending.length > 0) {
            ((TextView) v.findViewById(IdResources.num_pending)).setText(getString(StringIds.num_pending, pending.length));
            badge.setVisibility(View.VISIBLE);
            // The tap reaches this fragment's onClick.
            badge.setOnClickListener(this);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the pending badge is handled; other clicks are ignored.
        if (v.getId() == IdResources.pending) {
            startActivityForResult(new Intent(getActivity(), PendingActivity.class), 2014041512);
        }
    }

    /**
     * The default parse of a response of this list.
     */
    protected BaseResponse parseResponse(String response) {
        // getModelClass() must name BaseResponse or a subclass for this cast to hold.
        return (BaseResponse) JsonMapper.getInstance().fromJson(response, getModelClass());
    }

    protected int getLayoutId() {
        return LayoutResources.base_list_fragment;
    }

    protected String getPageName() {
        // The screen name sent to tracking in onActivityCreated; the runtime class name unless
        // overridden.
        return getClass().getSimpleName();
    }

    protected String getTitle() {
        return null;
    }

    protected boolean hasOptionsMenu() {
        return false;
    }

    protected boolean isSearchable() {
        return true;
    }

    protected boolean isRefreshable() {
        return false;
    }

    protected boolean isFilterable() {
        return true;
    }

    protected List<FilterItem> getFilterItems() {
        return null;
    }

    /**
     * Subclasses add fixed query parameters here; they go into the URL before the filters.
     */
    protected void putRequestParams(Map m) {
    }

    protected void setupView(View view, Bundle savedInstanceState) {
    }

    /**
     * Every parameter is appended after this text as "&key=value".
     */
    protected abstract String getUrl();

    /**
     * The class responses are parsed into, both by the task started in refresh and by
     * parseResponse.
     */
    protected abstract Class getModelClass();

    /**
     * Called for each successful delivery, after loading is hidden and before the filter spinners
     * are built.
     */
    protected abstract void handleResponse(BaseResponse response);
}
