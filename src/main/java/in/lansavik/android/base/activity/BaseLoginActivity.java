/*
 * Runs a login screen that either signs a user in with a username and password or asks the server
 * for a one-time password to reset it. The two modes are told apart only by whether the
 * forgot-password link is visible. Form input is checked locally, then sent either straight to the
 * subclass's server URL or first resolved to a login URL through a user-validation service. The
 * login call is built with Retrofit and RxJava, runs on a new thread and hands its result on the
 * main thread to one of two observers. A successful login records the user, saves the response,
 * registers for push where possible, calls onLoginComplete and enables the boot and time-change
 * receivers.
 */
package in.lansavik.android.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.login.PreLoginService;
import in.lansavik.android.base.model.BaseLoginResponse;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.ForgotPasswordRequest;
import in.lansavik.android.base.model.LoginRequest;
import in.lansavik.android.base.model.login.LoginError;
import in.lansavik.android.base.model.login.ValidUser;
import in.lansavik.android.base.network.JsonHttpTask;
import in.lansavik.android.base.network.JsonTaskListener;
import in.lansavik.android.base.network.NetworkManager;
import in.lansavik.android.base.network.services.LoginService;
import in.lansavik.android.base.network.services.UserValidationService;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.preferences.PreferenceStore;
import in.lansavik.android.base.pushnotification.PushNotificationManager;
import in.lansavik.android.base.util.BootCompletedReceiver;
import in.lansavik.android.base.util.CrashManager;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.ServerSelectorDialog;
import in.lansavik.android.base.util.TimeChangedReceiver;
import in.lansavik.android.base.util.Util;
import in.lansavik.android.base.util.security.SecurityUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Base login screen: password login, OTP based password reset and server selection.
 */
public abstract class BaseLoginActivity<T extends BaseLoginResponse> extends Activity implements JsonTaskListener, ServerSelectorDialog.Listener {


    /**
     * Delegates to getHostActivity, so a subclass that overrides that method also changes the
     * context this listener reports.
     */
    @Override
    public Context getActivity() {
        return getHostActivity();
    }

    /**
     * The cast to T is unchecked, so the task that calls back here must deliver a T-compatible
     * login response.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Object obj) {
        handleLoginResponse((T) obj);
    }

    /**
     * Only builds with a configurable server show the URL; otherwise the server view keeps
     * whatever visibility the layout gives it.
     */
    private void showServerInfo() {
        if (isServerConfigurable()) {
            serverView.setVisibility(View.VISIBLE);
            serverView.setText(getServerUrl());
        }
    }

    /**
     * Runs after a server is picked in ServerSelectorDialog. It refreshes the label and empties
     * both fields, so input typed for the previous server, including the pair that opened the
     * dialog, is not sent to the new one.
     */
    @Override
    public void onServerSelected() {
        showServerInfo();
        usernameInput.setText("");
        passwordInput.setText("");
        usernameInput.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so the check happens before any view of the form is
        // inflated.
        Util.checkAndCloseOnRootedDevices(this);
        setContentView(LayoutResources.login);
        usernameInput = (EditText) findViewById(IdResources.username);
        passwordInput = (EditText) findViewById(IdResources.password);
        phoneInput = (EditText) findViewById(IdResources.phone);
        errorView = (TextView) findViewById(IdResources.error);
        serverView = (TextView) findViewById(IdResources.server);
        forgotPasswordView = (TextView) findViewById(IdResources.txt_forgot_password);
        submitButton = (Button) findViewById(IdResources.submit);
        showServerInfo();
        usernameInput.requestFocus();
        // The username field already has focus, so the keyboard opens on it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Started on each creation with the current server URL in the "URL" extra.
        // handleLoginResponse starts it again after a failed login.
        startPreLoginService();
        // The base URL comes from the manifest meta-data key "in.lansavik.validation.url" read
        // through Util.getMetaData, with a default string. This service is used only when the
        // server is not configurable.
        userValidationService = new Retrofit.Builder().baseUrl(Util.getMetaData(this, "in.lansavik.validation.url", "https://lms.example"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonMapper.getGson()))
                .build()
                .create(UserValidationService.class);
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtpMode();
            }
        });
        // Restores the mode only when onSaveInstanceState stored the key. On a fresh start the
        // layout's own visibility decides the mode.
        if (savedInstanceState != null && savedInstanceState.containsKey("pref_forgot")) {
            if (savedInstanceState.getBoolean("pref_forgot")) showOtpMode();
            else showLoginMode();
        }
    }

    /**
     * Works only when the server is configurable. There the fixed pair "open"/"sesame" opens the
     * server picker instead of logging in, and the method returns true so the caller sends no
     * request. Any other input returns false.
     */
    private boolean tryBackdoorLogin(String username, String password) {
        if (isServerConfigurable() && "open".equals(username) && "sesame".equals(password)) {
            ServerSelectorDialog serverSelectorDialog = ServerSelectorDialog.newInstance(getServerList());
            serverSelectorDialog.show(getFragmentManager(), "ServerSelector");
            return true;
        }
        return false;
    }

    /**
     * Public View handler. The mode is read from the forgot-password link's visibility, so
     * showOtpMode and showLoginMode decide which request this sends.
     */
    public void login(View button) {
        if (isOtpMode()) {
            requestOtp();
        } else {
            performLogin();
        }
    }

    /**
     * Both fields are checked before returning, so each empty field gets its own error mark in one
     * pass. The username is trimmed but the password is not, so a password made only of spaces
     * counts as filled in.
     */
    private void performLogin() {
        boolean error = false;
        final String username = usernameInput.getText().toString().trim();
        if (username.length() == 0) {
            usernameInput.setError(getString(StringIds.error_required));
            error = true;
        }

        final String password = passwordInput.getText().toString();
        if (password.length() == 0) {
            passwordInput.setError(getString(StringIds.error_required));
            error = true;
        }

        if (!error) {
            // Hide keyboard
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the loading state replaces the submit button.
            manager.hideSoftInputFromWindow(passwordInput.getApplicationWindowToken(), 0);

            // A configurable server is contacted directly at getServerUrl(). Otherwise the
            // username is first validated, and the login goes to the URL that validation returns.
            if (isServerConfigurable()) {
                if (!tryBackdoorLogin(username, password)) {
                    showLoading();
                    String url = getServerUrl();
                    createLoginObservable(url, username, password, null)
                            .subscribe(createLoginSubscriber(url));
                }
            } else {
                showLoading();
                // Success here only means the user was validated. The login call then runs under
                // createLoginSubscriber, which handles its own errors. The error Action below
                // therefore covers validation failures alone.
                validateUser(username, password)
                        .subscribe(new Action1<String>() { // onNext
                            public void onUrlValidated(final String url) {
                                createLoginObservable(url, username, password, null).subscribe(createLoginSubscriber(url));
                            }

                            @Override
                            public void call(String arg) {
                                this.onUrlValidated(arg);
                            }
                        }, new Action1<Throwable>() {  // onError
                            @Override
                            public void call(Throwable arg) {
                                this.onValidationError(arg);
                            }

                            // A LoginError shows the server's message. Any other failure, such as
                            // a network or parse error, shows the generic network string.
                            public void onValidationError(Throwable throwable) {
                                hideLoading();
                                errorView.setVisibility(View.VISIBLE);
                                if (throwable instanceof LoginError) {
                                    errorView.setText(throwable.getMessage());
                                } else {
                                    errorView.setText(getString(StringIds.error_network));
                                }
                            }
                        });
            }
        }
    }

    /**
     * Makes the same checks as performLogin, but on the phone field instead of the password. The
     * phone value goes in the otp slot of createLoginObservable, which selects its forgot-password
     * request.
     */
    private void requestOtp() {
        boolean error = false;
        final String username = usernameInput.getText().toString().trim();
        if (username.length() == 0) {
            usernameInput.setError(getString(StringIds.error_required));
            error = true;
        }
        final String phone = phoneInput.getText().toString().trim();
        if (phone.length() == 0) {
            phoneInput.setError(getString(StringIds.error_required));
            error = true;
        }
        if (!error) {
            if (isServerConfigurable()) {
                // The backdoor check compares the phone field here, so "sesame" typed as the phone
                // also opens the server picker.
                if (!tryBackdoorLogin(username, phone)) {
                    showLoading();
                    String url = getServerUrl();
                    createLoginObservable(url, username, null, phone)
                            .subscribe(createOtpSubscriber());
                }
            } else {
                showLoading();
                // Validation needs only the username. The phone is passed as the second argument,
                // and after validation the OTP request goes to the returned URL.
                validateUser(username, phone)
                        .subscribe(new Action1<String>() {
                            public void onUrlValidated(final String url) {
                                createLoginObservable(url, username, null, phone)
                                        .subscribe(createOtpSubscriber());
                            }

                            @Override
                            public void call(String s) {
                                this.onUrlValidated(s);
                            }
                        }, new Action1<Throwable>() {
                            public void onValidationError(Throwable throwable) {
                                hideLoading();
                                errorView.setVisibility(View.VISIBLE);
                                if (throwable instanceof LoginError) {
                                    errorView.setText(throwable.getMessage());
                                } else {
                                    errorView.setText(getString(StringIds.error_network));
                                }
                            }

                            @Override
                            public void call(Throwable throwable) {
                                this.onValidationError(throwable);
                            }
                        });
            }
        }
    }

    /**
     * Looked up once in onCreate. usernameInput and errorView have package access; the others are
     * private.
     */
    EditText usernameInput;
    private EditText passwordInput;
    private EditText phoneInput;
    TextView errorView;
    private TextView serverView;
    private Button submitButton;
    /**
     * onTaskEnd sets this back to null.
     */
    private JsonHttpTask<T> loginTask;
    private UserValidationService userValidationService;
    /**
     * Rebuilt on every call to createLoginObservable, because its base URL and cookie jar depend
     * on the target URL.
     */
    private LoginService loginService;
    private TextView forgotPasswordView;

    /**
     * Chooses the path in performLogin and requestOtp: direct use of getServerUrl or validation
     * first. It also enables the server label and the server-picker backdoor.
     */
    protected abstract boolean isServerConfigurable();

    protected abstract CodeName[] getServerList();

    /**
     * Feeds the server label, the pre-login service's "URL" extra, direct logins and
     * persistAuthCookie in handleLoginResponse.
     */
    protected abstract String getServerUrl();

    /**
     * Public and overridable, so getActivity can report a different host.
     */
    public Activity getHostActivity() {
        return this;
    }

    /**
     * Hide submit button and error, show progress bar
     */
    public void showLoading() {
        // Views are found by id on each call rather than taken from the fields. The error is made
        // INVISIBLE, not GONE, so it keeps its space in the layout.
        findViewById(IdResources.submit).setVisibility(View.GONE);
        findViewById(IdResources.loading).setVisibility(View.VISIBLE);
        findViewById(IdResources.error).setVisibility(View.INVISIBLE);
    }

    /**
     * Hide progress bar and show submit button
     */
    public void hideLoading() {
        // The error view is left untouched, so a message set by the caller after this call stays
        // visible.
        findViewById(IdResources.loading).setVisibility(View.GONE);
        findViewById(IdResources.submit).setVisibility(View.VISIBLE);
    }

    /**
     * Called after the response is saved and push registration is tried, but before the boot and
     * time-change receivers are enabled.
     */
    protected abstract void onLoginComplete(BaseLoginResponse response);

    /**
     * On error, onFailure hides loading, shows the message and logs a "login_error" event; the
     * text is then set again and the pre-login service restarted. On success, the auth cookie is
     * persisted for getServerUrl() before the user is reported and the response saved.
     */
    public void handleLoginResponse(T response) {
        if (response.getError() != null) {
            onFailure(response.getError());
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(response.getError());
            startPreLoginService();
        } else {
            hideLoading();
            NetworkManager.persistAuthCookie(getApplicationContext(), getServerUrl());
            CrashManager.setUserEmail(response.getEmail());
            EventManager.setUser(this, response.getCode(), response.getName(), response.getRole(), response.getEmail(), response.getPhone(), response.getClient(), response.getClientName());
            EventManager.start(this, "login").record();
            BasePreferences.saveLoginResponse(this, response);
            if (Util.isPlayServicesAvailable(this)) {
                PushNotificationManager.register(this, response.getGcmSenderId());
            }
            onLoginComplete(response);
            Util.toggleReceiver(this, BootCompletedReceiver.class, true);
            Util.toggleReceiver(this, TimeChangedReceiver.class, true);
        }
    }

    /**
     * Besides showing the message, logs a "login_error" event with the message and the raw,
     * untrimmed username text.
     */
    @Override
    public void onFailure(String message) {
        hideLoading();
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
        EventManager.start(this, "login_error")
                .addData("error", message)
                .addData("user_name", usernameInput.getText()).record();
    }

    /**
     * Drops the task reference once the JsonTaskListener task finishes.
     */
    @Override
    public void onTaskEnd() {
        loginTask = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, pushing the events queued during login, such as "login" or
        // "login_error", to the server.
        EventManager.sendEventsToServer(this);
    }

    /**
     * Passes the current server URL as the "URL" extra. Calling this again delivers a new intent
     * to the same service.
     */
    private void startPreLoginService() {
        Intent serviceIntent = new Intent(this, PreLoginService.class);
        serviceIntent.putExtra("URL", getServerUrl());
        startService(serviceIntent);
    }

    private Observer<BaseLoginResponse> createLoginSubscriber(String url) {
        return new Observer<BaseLoginResponse>() {

            @Override
            public void onError(Throwable throwable) {
                // Any failure clears the stored auth token. Only a LoginError shows its message
                // and logs a "login_error" event; other errors show the generic network string.
                hideLoading();
                clearAuthToken(BaseLoginActivity.this);
                errorView.setVisibility(View.VISIBLE);
                if (throwable instanceof LoginError) {
                    errorView.setText(throwable.getMessage());
                    EventManager.start(BaseLoginActivity.this, "login_error")
                            .addData("error", throwable.getMessage())
                            .addData("user_name", usernameInput.getText()).record();
                } else {
                    errorView.setText(getString(StringIds.error_network));
                }
            }

            @Override
            public void onNext(BaseLoginResponse response) {
                hideLoading();
                // When a reset is required, the login is not completed. The token is dropped and
                // the reset screen opens with the trimmed username as "email".
                if (response.isPasswordResetRequired()) {
                    Log.e("BMA", "Reset of pwd is required in main activity");
                    // Password reset required: drop the auth token and open the reset screen
                    clearAuthToken(BaseLoginActivity.this);
                    Intent intent = new Intent(BaseLoginActivity.this, PasswordChangeActivity.class);
                    intent.putExtra("otp", "otp");
                    intent.putExtra("email", usernameInput.getText().toString().trim());
                    // onActivityResult shows the reset-success message for this request code.
                    startActivityForResult(intent, PASSWORD_CHANGE_REQUEST_CODE);
                } else {
                    // Mirrors the success branch of handleLoginResponse without persistAuthCookie.
                    // Here the cookies are stored by the cookie jar built in
                    // createLoginObservable.
                    CrashManager.setUserEmail(response.getEmail());
                    EventManager.setUser(BaseLoginActivity.this, response.getCode(), response.getName(),
                            response.getRole(), response.getEmail(), response.getPhone(), response.getClient(), response.getClientName());
                    EventManager.start(BaseLoginActivity.this, "login").record();
                    BasePreferences.saveLoginResponse(BaseLoginActivity.this, response);
                    if (Util.isPlayServicesAvailable(BaseLoginActivity.this)) {
                        PushNotificationManager.register(BaseLoginActivity.this, response.getGcmSenderId());
                    }
                    onLoginComplete(response);
                    Util.toggleReceiver(BaseLoginActivity.this, BootCompletedReceiver.class, true);
                    Util.toggleReceiver(BaseLoginActivity.this, TimeChangedReceiver.class, true);
                }
            }

            // Left empty because all handling happens in onNext and onError.
            @Override
            public void onCompleted() {
            }
        };
    }

    /**
     * Handles the forgot-password request. Its onError behaves like the login observer's: token
     * cleared, with a LoginError message or the generic network string.
     */
    final Observer<BaseLoginResponse> createOtpSubscriber() {
        return new Observer<BaseLoginResponse>() {
            @Override
            public void onCompleted() {
                Log.e("BMA", "onCompleted");
            }

            @Override
            public void onError(Throwable throwable) {
                hideLoading();
                clearAuthToken(BaseLoginActivity.this);
                errorView.setVisibility(View.VISIBLE);
                if (throwable instanceof LoginError) {
                    errorView.setText(throwable.getMessage());
                    EventManager.start(BaseLoginActivity.this, "login_error")
                            .addData("error", throwable.getMessage())
                            .addData("user_name", usernameInput.getText()).record();
                } else {
                    errorView.setText(getString(StringIds.error_network));
                }
            }

            @Override
            public void onNext(BaseLoginResponse response) {
                hideLoading();
                // A message from the server means the OTP was sent. The token is cleared, the
                // message shown and the form switched back to login mode, so the next submit is a
                // password login.
                if (null != response.getMsg()) {
                    Log.e("BMA", "OTP send success");
                    clearAuthToken(BaseLoginActivity.this);
                    showError(response.getMsg());
                    showLoginMode();
                } else if (null != response.getAuthError()) {
                    Log.e("BMA", "Authentication error");
                    clearAuthToken(BaseLoginActivity.this);
                    showError(response.getAuthError());
                }
            }
        };
    }

    /**
     * Nothing is sent until the result is subscribed. A null otp builds a password login; a
     * non-null otp builds a forgot-password request with that value.
     */
    final Observable<BaseLoginResponse> createLoginObservable(final String url, String username, String password, String otp) {
        // The cookie jar stores response cookies under the given url through
        // NetworkManager.saveCookies. Because loadForRequest returns an empty list, these requests
        // carry no cookies.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {

            @Override
            public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                NetworkManager.saveCookies(BaseLoginActivity.this, url, list);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                return new ArrayList<>();
            }
        }).build();
        loginService = new Retrofit.Builder().baseUrl(
                url.endsWith("/") ? url : (url + "/"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonMapper.getGson()))
                .client(okHttpClient)
                .build().create(LoginService.class);
        Observable<BaseLoginResponse> observable;
        if (otp == null) {
            // The request carries the username, the encrypted password, the device identifier and
            // the encrypted decimal string of the stored server clock's millisecond time.
            LoginRequest loginRequest = new LoginRequest(
                    username, SecurityUtil.getEncryptedString(password), getDeviceIdentifier(),
                    SecurityUtil.getEncryptedString(Long.toString(BasePreferences.getServerClock(BaseLoginActivity.this).getTime())));
            // The network call runs on a new thread. observeOn moves map and the observers to the
            // main thread, so they can update views and preferences.
            observable = loginService.login(loginRequest, Util.getAppVersionCode(this))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<BaseLoginResponse, BaseLoginResponse>() {
                        @Override
                        public BaseLoginResponse call(BaseLoginResponse response) {
                            return checkResponse(response);
                        }

                        // A response with error text becomes a thrown LoginError through
                        // Exceptions.propagate, which ends the stream at the subscriber's onError.
                        // Only a response without an error stores url as the base URL.
                        public BaseLoginResponse checkResponse(BaseLoginResponse response) {
                            if (response.getError() != null) {
                                Exceptions.propagate(new LoginError(response.getError()));
                            }
                            BasePreferences.setBaseUrl(BaseLoginActivity.this, url);
                            return response;
                        }
                    });
        } else {
            // The request carries the username and the value passed as otp, which requestOtp takes
            // from the phone field.
            ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest(username, otp);
            observable = loginService.forgot(forgotPasswordRequest, Util.getAppVersionCode(BaseLoginActivity.this))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<BaseLoginResponse, BaseLoginResponse>() {
                        @Override
                        public BaseLoginResponse call(BaseLoginResponse response) {
                            return checkResponse(response);
                        }

                        public BaseLoginResponse checkResponse(BaseLoginResponse response) {
                            if (response.getError() != null)
                                Exceptions.propagate(new LoginError(response.getError()));
                            BasePreferences.setBaseUrl(BaseLoginActivity.this, url);
                            return response;
                        }
                    });
        }
        return observable;
    }

    /**
     * Uses the telephony device id. When the service is absent or returns null or an empty string,
     * it falls back to Settings.Secure.ANDROID_ID.
     */
    private String getDeviceIdentifier() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager != null ? telephonyManager.getDeviceId() : null;
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * Removes "auth_token" from the PreferenceStore preferences. apply() commits in memory at once
     * and writes to disk in the background.
     */
    private void clearAuthToken(Context context) {
        PreferenceStore.getPreferences(context, null, null)
                .edit()
                .remove("auth_token")
                .apply();
    }

    /**
     * Only PASSWORD_CHANGE_REQUEST_CODE with RESULT_OK shows the reset-success text and clears the
     * password field. Any other result for that code falls through to the default branch and
     * reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PASSWORD_CHANGE_REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    errorView.setText(StringIds.otp_reset_success);
                    errorView.setVisibility(View.VISIBLE);
                    passwordInput.setText("");
                    break;
                }

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * In OTP mode, back returns to login mode instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        if (isOtpMode()) {
            showLoginMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hiding the forgot-password link is what makes isOtpMode report true, so it must stay in step
     * with showLoginMode.
     */
    final void showOtpMode() {
        passwordInput.setVisibility(View.GONE);
        phoneInput.setVisibility(View.VISIBLE);
        submitButton.setText(StringIds.generate_otp);
        forgotPasswordView.setVisibility(View.GONE);
    }

    /**
     * Clears the phone field so an old phone number is not sent with a later OTP request.
     */
    final void showLoginMode() {
        passwordInput.setVisibility(View.VISIBLE);
        phoneInput.setVisibility(View.GONE);
        submitButton.setText(StringIds.login);
        phoneInput.setText("");
        forgotPasswordView.setVisibility(View.VISIBLE);
    }

    /**
     * The mode has no field of its own; it is read from the link's visibility each time.
     */
    private boolean isOtpMode() {
        return View.GONE == forgotPasswordView.getVisibility();
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);

    }

    /**
     * Stores the mode under "pref_forgot" for onCreate to restore when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pref_forgot", isOtpMode());
    }

    /**
     * Only the username is sent for validation. A ValidUser with error text becomes a LoginError
     * through Exceptions.propagate; otherwise its login URL is emitted on the main thread.
     */
    private Observable<String> validateUser(String user, String otp) {
        return userValidationService.validateUser(user)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<ValidUser, String>() {
                    @Override
                    public String call(ValidUser validUser) {
                        return this.extractUrl(validUser);
                    }

                    public String extractUrl(ValidUser validUser) {
                        if (validUser.getError() != null)
                            Exceptions.propagate(new LoginError(validUser.getError()));
                        return validUser.getLoginUrl();
                    }
                });
    }

    /**
     * Ties the startActivityForResult call in createLoginSubscriber to its handling in
     * onActivityResult.
     */
    private static final int PASSWORD_CHANGE_REQUEST_CODE = 160719;
}
