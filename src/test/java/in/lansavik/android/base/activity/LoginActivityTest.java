/*
 * Tests the login screen end to end against a fresh local BackendServer for each test, started in
 * setUp and stopped in tearDown. Helpers fill and submit the form, read the error line, and wait
 * through AppHarness for the server's answer or a started activity. The tests cover the first
 * launch and its server-time fetch, the required-field and wrong-password errors, and a login that
 * stores the session. They also cover reuse of a stored session, the per-user server lookup, the
 * OTP reset flow, a forced password change and the server selector.
 */
package in.lansavik.android.base.activity;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.preferences.PreferenceStore;
import in.lansavik.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Application app;
    private BackendServer server;
    /**
     * Set by launch and used by every helper, so helpers must only run after launch.
     */
    private LoginActivity login;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launch target is LoginActivity, so each test starts where a
        // user would.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        return login;
    }

    private <T extends View> T view(Activity activity, int id) {
        @SuppressWarnings("unchecked") T view = (T) activity.findViewById(id);
        return view;
    }

    private void submit(String username, String secret) {
        ((EditText) view(login, IdResources.username)).setText(username);
        // Fills the phone field while it is visible, in forgot-password mode, and the password
        // field otherwise. The same call can therefore submit a password, a phone number or an
        // OTP.
        EditText secretField = view(login, view(login, IdResources.phone).getVisibility() == View.VISIBLE
                ? IdResources.phone : IdResources.password);
        secretField.setText(secret);
        view(login, IdResources.submit).performClick();
    }

    private String error() {
        TextView error = view(login, IdResources.error);
        // An invisible error line counts as no error, so old text left in a hidden view is
        // ignored.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private Callable<Boolean> shown(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calling equals on the expected text makes a null error simply false.
                return text.equals(error());
            }
        };
    }

    private Intent waitForStartedActivity() {
        final Intent[] started = new Intent[1];
        AppHarness.waitUntil("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll consumes the next started intent, so an earlier unread start would be
                // returned first.
                started[0] = shadowOf(login).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Login registers the device for push messages with the server; this waits for it. */
    private void waitForPushRegistration(final String email) {
        AppHarness.waitUntil("the push registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also waits until no retry is pending, so the registration is settled before the
                // test ends and the server stops.
                return server.registrationIdOf(email) != null && !BasePreferences.isGcmRetryRequired(app);
            }
        });
    }

    @Test
    public void startShowsLoginAndStoresServerTime() throws Exception {
        launch();
        assertEquals(app.getString(StringIds.login), ((TextView) view(login, IdResources.submit)).getText().toString());
        TextView serverView = view(login, IdResources.server);
        assertEquals(View.VISIBLE, serverView.getVisibility());
        assertEquals(server.url(), serverView.getText().toString());
        // Zero before the services run shows that the pre-login time is fetched by a started
        // service, not by the activity itself.
        assertEquals(0, BasePreferences.getPreLogin(app).getTimestamp());

        AppHarness.runStartedServices(app);

        long serverTime = BasePreferences.getPreLogin(app).getTimestamp();
        // A tolerance of one minute either way for both the stored server time and the server
        // clock.
        assertTrue(Math.abs(System.currentTimeMillis() - serverTime) < 60000);
        assertTrue(Math.abs(BasePreferences.getServerClock(app).getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void loginWithPickedServer() {
        launch();
        // Empty fields are rejected on the screen, and both fields get the required error at once.
        submit("", "");
        assertEquals(app.getString(StringIds.error_required), ((EditText) view(login, IdResources.username)).getError().toString());
        assertEquals(app.getString(StringIds.error_required), ((EditText) view(login, IdResources.password)).getError().toString());

        submit("asha@lansavik.example", "wrong");
        // This error text comes from the server.
        AppHarness.waitUntil("the server's error", shown("Invalid email or password"));
        assertFalse(login.isFinishing());

        submit("asha@lansavik.example", "asha123");
        Intent main = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A successful login finishes the login screen, unlike the failed attempt above.
        assertTrue(login.isFinishing());
        // The stored user code, base URL and auth token show that the session was saved.
        assertEquals("U001", BasePreferences.getCode(app));
        assertEquals(server.url(), BasePreferences.getBaseUrl(app));
        assertNotNull(PreferenceStore.getPreferences(app, null, null).getString("auth_token", null));
        waitForPushRegistration("asha@lansavik.example");

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ExpandableListView drawer = view(mainActivity, IdResources.left_drawer);
        assertEquals(4, drawer.getExpandableListAdapter().getGroupCount());
        assertEquals("Leads", ((in.lansavik.android.base.model.Section) drawer.getExpandableListAdapter().getGroup(0)).getName());
        assertEquals("New leads", drawer.getExpandableListAdapter().getChild(0, 0).toString());
    }

    @Test
    public void storedSessionOpensMainScreenAtStart() {
        launch();
        submit("asha@lansavik.example", "asha123");
        waitForStartedActivity();
        waitForPushRegistration("asha@lansavik.example");

        // Clearing the cache forces the second launch to read the stored session from preferences,
        // as a new process would.
        PreferenceStore.getCache().clear();
        launch();
        // With a stored session, LoginActivity finishes at once and starts MainActivity.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginWithServerLookedUpPerUser() {
        // With server configuration off, the server line is hidden, and the test expects the
        // server to be found from the entered email.
        AppHarness.setMetaData(app, "in.lansavik.server.configurable", "false");
        launch();
        assertEquals(View.GONE, view(login, IdResources.server).getVisibility());

        submit("nobody@lansavik.example", "x");
        AppHarness.waitUntil("the lookup error", shown("No account found for nobody@lansavik.example"));

        submit("asha@lansavik.example", "asha123");
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // The found server is stored as the base URL.
        assertEquals(server.url(), BasePreferences.getBaseUrl(app));
        waitForPushRegistration("asha@lansavik.example");
    }

    @Test
    public void forgotPasswordOtpResetsThePassword() {
        launch();
        // Forgot password swaps the password field for the phone field and relabels the submit
        // button.
        view(login, IdResources.txt_forgot_password).performClick();
        assertEquals(View.GONE, view(login, IdResources.password).getVisibility());
        assertEquals(View.VISIBLE, view(login, IdResources.phone).getVisibility());
        assertEquals(app.getString(StringIds.generate_otp), ((TextView) view(login, IdResources.submit)).getText().toString());

        submit("asha@lansavik.example", "9876500009");
        // A phone that doesn't match the account gives the mismatch error, and the phone field
        // stays.
        AppHarness.waitUntil("the mismatch error", shown("Email and phone do not match"));
        assertEquals(View.VISIBLE, view(login, IdResources.phone).getVisibility());

        submit("asha@lansavik.example", "9876500001");
        AppHarness.waitUntil("the server's message", shown("An OTP has been sent to your phone"));
        // Once the OTP is sent, the password field comes back and takes the OTP.
        assertEquals(View.VISIBLE, view(login, IdResources.password).getVisibility());
        assertEquals(View.GONE, view(login, IdResources.phone).getVisibility());
        String otp = server.otpOf("asha@lansavik.example");
        // Chooses a code certain to differ from the real OTP: 000001 when the OTP happens to be
        // 000000, and 000000 otherwise.
        submit("asha@lansavik.example", otp.equals("000000") ? "000001" : "000000");
        AppHarness.waitUntil("the wrong OTP's error", shown("Invalid email or password"));

        submit("asha@lansavik.example", otp);
        // The correct OTP opens PasswordChangeActivity instead of the main screen.
        Intent reset = waitForStartedActivity();
        assertEquals(PasswordChangeActivity.class.getName(), reset.getComponent().getClassName());
        PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class, reset).setup().get();
        ((EditText) view(change, IdResources.current_password)).setText(otp);
        ((EditText) view(change, IdResources.new_password)).setText("asha456");
        ((EditText) view(change, IdResources.confirm_password)).setText("asha456");
        // After the reset, the new password must log in and reach the main screen.
        finishReset(change, reset);
        submit("asha@lansavik.example", "asha456");
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        waitForPushRegistration("asha@lansavik.example");
    }

    @Test
    public void backdoorOpensServerSelector() {
        launch();
        // These credentials open the server selector instead of logging in. The idle lets the
        // dialog fragment be added and shown.
        submit("open", "sesame");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment selector = (DialogFragment) login.getFragmentManager().findFragmentByTag("ServerSelector");
        assertNotNull(selector);

        ListView servers = (ListView) selector.getDialog().findViewById(android.R.id.list);
        // The first row's text is the server URL, from CodeName's toString.
        assertEquals(server.url(), servers.getAdapter().getItem(0).toString());
        ((EditText) selector.getDialog().findViewById(IdResources.other_server)).setText("http://10.0.2.2:8080/");
        ((android.app.AlertDialog) selector.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // OK with typed text goes through select, which stores the URL without its trailing slash.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The server line shows the trimmed URL, and the form has been cleared after the server
        // change.
        assertEquals("http://10.0.2.2:8080", ((TextView) view(login, IdResources.server)).getText().toString());
        assertEquals("", ((EditText) view(login, IdResources.username)).getText().toString());
        assertEquals("", ((EditText) view(login, IdResources.password)).getText().toString());
    }

    /** Submits the filled reset screen and hands its result back to the login screen. */
    private void finishReset(final PasswordChangeActivity change, Intent reset) {
        view(change, IdResources.submit).performClick();
        // The change screen finishes itself once the new password is accepted.
        AppHarness.waitUntil("the reset to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return change.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals(app.getString(StringIds.password_changed_success), ShadowToast.getTextOfLatestToast());
        // The two activities are built separately, so the change screen's result is handed to the
        // login screen by hand.
        shadowOf(login).receiveResult(reset, Activity.RESULT_OK, null);
        // The success message appears in the error line of the login screen.
        assertEquals(app.getString(StringIds.otp_reset_success), error());
    }

    @Test
    public void passwordResetRequiredAtLogin() {
        launch();
        submit("ravi@lansavik.example", "temp123");
        Intent reset = waitForStartedActivity();
        assertEquals(PasswordChangeActivity.class.getName(), reset.getComponent().getClassName());
        // The email reaches the change screen as an intent extra.
        assertEquals("ravi@lansavik.example", reset.getStringExtra("email"));
        // The login screen stays open so it can receive the change screen's result.
        assertFalse(login.isFinishing());

        ActivityController<PasswordChangeActivity> controller = Robolectric.buildActivity(PasswordChangeActivity.class, reset).setup();
        final PasswordChangeActivity change = controller.get();
        ((EditText) view(change, IdResources.current_password)).setText("temp123");
        ((EditText) view(change, IdResources.new_password)).setText("ravi456");
        ((EditText) view(change, IdResources.confirm_password)).setText("ravi789");
        view(change, IdResources.submit).performClick();
        // Different new and confirm passwords put the mismatch error on the confirm field, and the
        // screen stays open.
        assertEquals(app.getString(StringIds.password_mismatch), ((EditText) view(change, IdResources.confirm_password)).getError().toString());

        ((EditText) view(change, IdResources.confirm_password)).setText("ravi456");
        finishReset(change, reset);

        submit("ravi@lansavik.example", "ravi456");
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        waitForPushRegistration("ravi@lansavik.example");
    }
}
