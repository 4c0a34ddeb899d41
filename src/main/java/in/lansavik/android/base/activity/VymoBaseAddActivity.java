package in.lansavik.android.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.location.LocationProvider;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.Pending;
import in.lansavik.android.base.model.VymoLocation;
import in.lansavik.android.base.network.JsonHttpTask;
import in.lansavik.android.base.network.JsonTaskListener;
import in.lansavik.android.base.photo.PhotoUploadService;
import in.lansavik.android.base.photo.PhotoUtils;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.tracking.TrackingManager;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.InputFields.InputField;
import in.lansavik.android.base.util.InputFields.LocationInputField;
import in.lansavik.android.base.util.InputFields.PhotoInputField;
import in.lansavik.android.base.util.Util;
import in.lansavik.android.base.util.ui.UiUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Common base class for all activities representing add forms.
 *
 * Takes care of most of the functionality when working with add forms.
 *
 * @param <T> Input data type.
 * @param <S> Server response type.
 */
public abstract class VymoBaseAddActivity<T, S extends BaseResponse>
      extends Activity
      implements LocationListener, JsonTaskListener {
  // Default text to display on successfully adding data.
  private int successMessageId = StringIds.add_success;

  // Tag used for logging errors.
  private final String tag = getClass().getSimpleName();

  // Input data or null.
  private T input;

  // User location obtained from the location provider.
  private VymoLocation userLocation;

  // Location selected by the user.
  private VymoLocation selectedLocation;

  // Helper to manage location updates and address lookup.
  private LocationProvider locationHelper;

  // Model that manages the various views and their underlying input data.
  private Map<String, InputField> inputFields;

  // Final form values would be stored here.
  protected Map<String, String> formValues;

  // String resources.
  private Map<String, String> strings;

  // Current async task to submit the data to server.
  private JsonHttpTask<S> httpTask;

  // Start time of the activity measured using elapsedRealTime.
  private long startTime;

  // Managers for location and photo capturing UI.
  private Map<String, LocationInputField> locationFields;
  private Map<String, PhotoInputField> photoFields;

  // Key of the last registered photo field. It is used for identifying a
  // photo 'field' corresponding to an activity result.
  private String pendingPhotoKey;

  /**********************************************
   *              State access APIs             *
   **********************************************/

  /**
   * Get the parsed input data.
   * @return Input data.
   */
  protected T getInput() {
    return input;
  }

  /**
   * Parses input string to its desired object representation for future easy access.
   * @param input Input JSON.
   * @return Parsed object or null.
   */
  protected T parseInput(final String input) {
    // Default returns null, so input survives a restart only in subclasses that override this to
    // read back the JSON written in onSaveInstanceState.
    return null;
  }

  /**
   * Sets the selected location by user.
   * @param location Location of selection.
   */
  protected void setSelectedLocation(final VymoLocation location) {
    this.selectedLocation = location;
  }

  /**
   * Adds the specified input field view to the form.
   * @param key Unique key for the view.
   * @param inputField Input field view/manager object.
   */
  protected void addInputField(final String key, final InputField inputField) {
    // The layout must contain the input_fields container. Views appear in the order they are
    // added.
    final ViewGroup layout = (ViewGroup) findViewById(IdResources.input_fields);
    layout.addView(inputField.getView());
    inputFields.put(key, inputField);
  }

  /**
   * Retrieves the added input field.
   * @param key Unique key identifying the field view.
   * @return Input field view/manager object.
   */
  protected InputField getInputField(final String key) {
    return inputFields.get(key);
  }

  /**
   * Shows the loading/progress view.
   */
  protected void showLoading() {
    findViewById(IdResources.loading).setVisibility(View.VISIBLE);
    findViewById(IdResources.buttons).setVisibility(View.GONE);
  }

  /**
   * Hides the loading view.
   */
  protected void hideLoading() {
    findViewById(IdResources.loading).setVisibility(View.GONE);
    findViewById(IdResources.buttons).setVisibility(View.VISIBLE);
  }

  /**
   * Sets the submit button's text.
   * @param resId Resource ID of the string.
   */
  protected void setSubmitText(final int resId) {
    final Button submitButton = (Button) findViewById(IdResources.submit);
    submitButton.setText(resId);
  }

  /**********************************************
   *         Activity lifecycle overrides       *
   **********************************************/

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getLayoutId());
    UiUtils.changeActionBarColor(this);
    // On restore, input, user location and strings come from the saved bundle rather than the
    // intent, so intent extras are read only on the first start.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("input")) {
        input = parseInput(savedInstanceState.getString("input"));
      }
      if (savedInstanceState.containsKey("user_location")) {
        userLocation = JsonMapper.getInstance().fromJson(
              savedInstanceState.getString("user_location"),
              VymoLocation.class);
      }
      if (savedInstanceState.containsKey("strings")) {
        strings = Util.getStrings(this, savedInstanceState.getString("strings"));
      }
    } else {
      // Read intent data when starting for the first time.
      final Intent intent = getIntent();
      if (intent.hasExtra("input")) {
        input = parseInput(intent.getExtras().getString("input", null));
      }
      if (intent.hasExtra("strings")) {
        strings = Util.getStrings(this, intent.getStringExtra("strings"));
      } else {
        strings = BasePreferences.getStrings(this);
      }
    }
    // These are created before setupViews, because setupViews adds and registers fields into these
    // maps.
    locationHelper = new LocationProvider(this, this);
    inputFields = new HashMap<>();
    formValues = new HashMap<>();
    startTime = SystemClock.elapsedRealtime();

    // Setup field managers.
    locationFields = new HashMap<>();
    photoFields = new HashMap<>();

    setupViews(savedInstanceState);
    TrackingManager.sendScreenView(this, getScreenName());
  }

  public Map<String, String> getStrings() {
    return strings;
  }

  @Override
  protected void onStart() {
    super.onStart();
    locationHelper.connect();
  }

  @Override
  protected void onStop() {
    // Paired with connect in onStart, so location updates run only while the activity is visible.
    locationHelper.disconnect();
    super.onStop();
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    switch (requestCode) {
    // Result of resolving a Google Play Services error.
    case Util.ACTIVITY_CONNECT_TO_PLAY_SERVICES:
      if (resultCode == Activity.RESULT_OK) {
        EventManager.start(this, "play_service_updated")
        .addData("result_code", resultCode)
        .addData("context", getClass().getSimpleName())
        .record();
        // Play Services was just resolved, so the connection is retried.
        locationHelper.connect();
      } else {
        EventManager.start(this, "play_service_not_updated")
        .addData("result_code", resultCode)
        .addData("context", getClass().getSimpleName())
        .record();
        Log.e(tag, "Cannot connect to Google Play Services");
      }
      break;
    // Location picked on the map.
    case BaseDetailsActivity.LOCATION_REQUEST:
      if (resultCode == Activity.RESULT_OK) {
        final VymoLocation loc = JsonMapper.getInstance().fromJson(
              intent.getStringExtra("map_location"), VymoLocation.class);
        // The "code" extra must equal a key given to registerLocationField. Otherwise the picked
        // location is logged and dropped.
        if (intent.hasExtra("code")
              && locationFields.containsKey(intent.getStringExtra("code"))) {
          final String code = intent.getStringExtra("code");
          locationFields.get(code).setMapLocation(loc);
          locationFields.get(code).handleLocation();
        } else {
          Log.e(tag, "Location code is not available");
        }
      }
      break;
    // Photo picked from the gallery.
    case PhotoInputField.PHOTO_PICK:
      if (resultCode == Activity.RESULT_OK) {
        // Gallery and camera results carry no field key, so they always go to the most recently
        // registered photo field.
        if (photoFields.containsKey(pendingPhotoKey)) {
          photoFields.get(pendingPhotoKey).onPhotoPick(resultCode, intent);
        }
      }
      break;
    // Photo captured with the camera.
    case PhotoInputField.PHOTO_CAPTURE:
      if (resultCode == Activity.RESULT_OK) {
        if (photoFields.containsKey(pendingPhotoKey)) {
          photoFields.get(pendingPhotoKey).onPhotoCapture(resultCode);
        }
      }
      break;
    default:
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  public void onLocationChanged(final Location location) {
    // Only the latest fix is kept. It replaces any location restored from saved state.
    userLocation = new VymoLocation(location);
  }

  // Register map picker field, requestCode, JSON form value key.
  public void registerLocationField(final int requestCode, final String key,
                                    final LocationInputField field) {
    locationFields.put(key, field);
  }

  public void registerPhotoField(final int requestCode, final String key,
                                 final PhotoInputField field) {
    // Registering a photo field makes it the target of the next gallery or camera result.
    pendingPhotoKey = key;
    photoFields.put(key, field);
  }

  /**
   * Callback for submission of form.
   * @param view Clicked submit button.
   */
  public void submit(final View view) {
    boolean allOk = true;
    for (final InputField inputField : inputFields.values()) {
      // validateInput is called first so every field validates and shows its own error, instead of
      // stopping at the first failure.
      allOk = inputField.validateInput() && allOk;
    }
    if (allOk) {
      // Integer seconds, e.g. 95400 ms gives 95.
      final long timeSpent = (SystemClock.elapsedRealtime() - startTime) / 1000;
      EventManager.start(this, "time_spent_add_activity")
      .addData("time_spent", timeSpent)
      .addData("context", getClass().getSimpleName())
      .record();
      for (final String key : inputFields.keySet()) {
        final String value = inputFields.get(key).getJsonValue();
        // Fields with no value are left out of the body. Values are raw JSON fragments that
        // getJsonBody inserts unquoted.
        if (value != null) {
          formValues.put(key, value);
        }
      }

      // Add time stamp and location.
      formValues.put("timestamp",
            JsonMapper.getInstance().toJson(Calendar.getInstance().getTimeInMillis()));
      // The address is looked up only at submit time, and attached only if one is available.
      if (userLocation != null) {
        final Address address = locationHelper.getAddress();
        if (address != null) {
          userLocation.setAddress(address);
        }
        formValues.put("user_location", JsonMapper.getInstance().toJson(userLocation));
      }
      // Runs after all automatic values are set, so subclasses can change or remove them before
      // the body is built.
      onPrepareSubmit(formValues);
      // Launch the async request to perform the task of submission.
      httpTask = new JsonHttpTask<>(getResponseClass(), this,
            JsonHttpTask.Method.POST, getUrl(), getJsonBody());
      httpTask.execute();
      // Shows the progress at the same as the submission is being performed.
      showLoading();
    } else {
      int toastY = getActionBar().getHeight();
      // Offsets the toast by 1.5 times the action bar height, e.g. 112 px gives 168.
      toastY += (toastY / 2);
      Util.showErrorToast(this, getResources().getString(StringIds.error_empty_field), 0, toastY);
    }
  }

  /**
   * Returns the body to sent with the request in JSON format.
   * @return Request JSON.
   */
  protected String getJsonBody() {
    final StringBuilder builder = new StringBuilder();
    builder.append("{");
    boolean first = true;
    for (final Map.Entry<String, String> entry : formValues.entrySet()) {
      if (!first) {
        builder.append(", ");
      } else {
        first = false;
      }
      // Each entry becomes "key": value, e.g. key "count" with value "3" gives "count": 3.
      final String json = "\"" + entry.getKey() + "\": " + entry.getValue();
      builder.append(json);
    }
    builder.append("}");
    return builder.toString();
  }

  /**
   * Callback for the cancel button.
   * @param view Button view.
   */
  public void cancel(final View view) {
    deleteCapturedPhoto();
    finish();
  }

  /**
   * Handles the server response.
   * If the reply carries a message it is toasted.
   * Otherwise, a success message is shown, photos are uploaded, the event is recorded
   * and the activity finishes with a successful result.
   * @param reply Response message.
   */
  public void handleResponse(final S reply) {
    hideLoading();
    final Intent resultIntent = new Intent();
    // A non-null message counts as not successful. The activity stays open with the buttons shown
    // again.
    if (reply.getMessage() != null) {
      // Error or informative message from server.
      Toast.makeText(this, reply.getMessage(), Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, successMessageId, Toast.LENGTH_LONG).show();

      // Check if there are any photos to upload.
      if (photoFields != null && photoFields.size() > 0) {
        PhotoUploadService.enqueueUploads(this);
      }

      // Allow for further processing.
      onResponseReceived(reply);

      // Start referral mechanism.
      in.lansavik.android.base.util.addform.Util.startReferral(this);

      // Record event
      final EventManager.Event eventBuilder = getEventName() != null
            ? EventManager.start(this, getEventName()) : null;
      if (eventBuilder != null) {
        eventBuilder.addData("location_available", userLocation != null);
        if (userLocation != null) {
          eventBuilder.addData("address_available", userLocation.getAddress() != null);
        }
        addEventData(reply, eventBuilder);
        eventBuilder.record();
      }
      // The caller receives RESULT_OK with an empty intent, the same result as an offline save.
      setResult(Activity.RESULT_OK, resultIntent);
      finish();
    }
  }

  /**
   * Invoked when some error occurs whilst trying to submit the data.
   * Saves the data to local storage also.
   */
  @Override
  public void onFailure(final String errorMessage) {
    hideLoading();
    // Only when the request is stored for later does the activity close. Otherwise the form stays
    // open for a retry.
    if (saveOfflinePending()) {
      Toast.makeText(this, StringIds.add_pending, Toast.LENGTH_LONG).show();
      final Intent intent = new Intent();
      setResult(Activity.RESULT_OK, intent);
      finish();
    } else {
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Saves the pending request to disk.
   * @return Success.
   */
  protected boolean saveOfflinePending() {
    // A null pending type means the form has no offline storage, so the server error is shown
    // instead.
    if (getPendingType() != null) {
      EventManager.start(this, "save_offline_data")
      .addData("name", getPendingType()).record();
      final File dir = new File(getCacheDir(), "pending");
      // mkdir returns false when the directory already exists, so isDirectory covers every save
      // after the first.
      if (dir.mkdir() || dir.isDirectory()) {
        return Util.writeFile(this, new File(dir, formValues.get("timestamp")),
              JsonMapper.getInstance().toJson(new Pending(
                    Util.dateToString(System.currentTimeMillis()),
                    getPendingType(), getPendingSubtype(), getUrl(), getJsonBody())));
      } else {
        Log.e(tag, "Cannot create offline directory for saving");
      }
    }
    return false;
  }


  /**********************************************
   *            Async callback methods          *
   **********************************************/

  @Override
  public Context getActivity() {
    // Delegates to getHostActivity so subclasses can supply a different context to the HTTP task.
    return getHostActivity();
  }

  /**
   * Asynchronous HTTP request/response task completion callback.
   */
  @Override
  public void onSuccess(final Object object) {
    // The task was built with getResponseClass(), so the result is expected to be of type S.
    handleResponse((S) object);
  }

  /**
   * Asynchronous task completion callback.
   */
  @Override
  public void onTaskEnd() {
    // Cleared so that onDestroy does not cancel a task that has already finished.
    httpTask = null;
  }

  /**********************************************
   *          State management overrides        *
   **********************************************/

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (input != null) {
      outState.putString("input", JsonMapper.getInstance().toJson(input));
    }
    for (final InputField inputField : inputFields.values()) {
      // Fields write their own state into the same bundle, which setupViews later receives.
      inputField.onSaveInstanceState(outState);
    }
    if (userLocation != null) {
      outState.putString("user_location",
            JsonMapper.getInstance().toJson(userLocation));
    }
    if (strings != null) {
      outState.putString("strings", JsonMapper.getInstance().toJson(strings));
    }
  }

  /**********************************************
   *               Miscellaneous                *
   **********************************************/

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (httpTask != null) {
      // The listener is detached before cancelling, so no callback reaches the destroyed activity.
      httpTask.setListener(null);
      httpTask.cancel(true);
    }
  }

  protected void deleteCapturedPhoto() {
    // A picker opened and closed without a photo leaves no details and nothing to remove.
    if (pendingPhotoKey != null && photoFields.get(pendingPhotoKey).getPhotoDetails() != null) {
      // Only the file of the most recently registered photo field is removed.
      final String fileName = photoFields.get(pendingPhotoKey).getPhotoDetails().getFilename();
      final File uploadedFile = new File(PhotoUtils.getUploadsDir(this), fileName);
      if (uploadedFile.exists()) {
        uploadedFile.delete();
      }
    }
  }

  /**********************************************
   *          APIs for derived classes          *
   **********************************************/
  protected abstract String getScreenName();

  protected int getLayoutId() {
    return LayoutResources.add_activity;
  }

  protected abstract void setupViews(final Bundle savedInstanceState);

  /**
   * Hook called after validation and automatic values, just before the request body is built.
   */
  protected void onPrepareSubmit(final Map<String, String> formValues) {
  }

  protected void onResponseReceived(final S response) {
  }

  protected abstract String getUrl();

  protected abstract Class<S> getResponseClass();

  protected abstract String getPendingType();

  protected abstract String getPendingSubtype();

  protected abstract String getEventName();

  protected abstract void addEventData(final S response, final EventManager.Event eventBuilder);

  public Activity getHostActivity() {
    return this;
  }
}
