/*
 * Builds each kind of form field from the JSON the server sends and checks how it validates and
 * what value it reports. Fields come from InputFieldType.toInputField in write mode, or are built
 * directly. Each one is then shown on a vertical LinearLayout in a bare Activity, and the main
 * looper is idled. Validation errors are read from the EditText error or from the latest toast.
 * Values are read through getValue, getJsonValue or a field's own getters. setUp clears the shared
 * preference cache so stored referrals and other state from an earlier test cannot leak in.
 */
package in.lansavik.android.base.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.FormHarness;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.Referrals;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.preferences.PreferenceStore;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each field kind a form is built from, as the server configures it: validation and value.
 */
@RunWith(RobolectricTestRunner.class)
public class InputFieldsTest {
    private Activity activity;
    private LinearLayout form;

    @Before
    public void setUp() {
        // The cache is static and may be null before anything has used it.
        if (PreferenceStore.getCache() != null) {
            PreferenceStore.getCache().clear();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(form);
    }

    /** Shows the field on the screen, as a form does. */
    private <T extends InputFields.InputField> T shown(T field) {
        // Attaches the view and idles the main looper so anything posted while the view is set up
        // has run before the test asserts.
        form.addView(field.getView());
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    private InputFields.InputField field(String json) {
        return field(json, null, null);
    }

    /** A field built as a form builds it, from its saved state or from its current value. */
    private InputFields.InputField field(String json, Bundle saved, String value) {
        // Parses the JSON into an InputFieldType; toInputField then builds the concrete field,
        // seeded from the saved bundle when one is given, otherwise from the value.
        InputFieldType type = JsonMapper.getInstance().fromJson(json, InputFieldType.class);
        return shown(type.toInputField(activity, saved, value, null, InputFields.InputField.EditMode.WRITE));
    }

    private static String error(EditText text) {
        // Null when the field shows no error, otherwise the error text.
        return text.getError() == null ? null : text.getError().toString();
    }

    @Test
    public void textChecksRequiredLengthPatternAndEmail() {
        // With required and min_chars 10: empty gives the required error, "98123" gives the
        // too-few-digits error naming 10, and ten digits pass with a quoted JSON string as the
        // value.
        InputFields.InputField phone = field("{\"type\":\"phone\",\"code\":\"phone\",\"hint\":\"Phone\",\"required\":true,\"min_chars\":10}");
        EditText text = (EditText) phone.getView();
        assertFalse(phone.validateInput());
        assertEquals(activity.getString(StringIds.error_required), error(text));
        text.setText("98123");
        assertFalse(phone.validateInput());
        assertEquals(activity.getString(StringIds.error_less_digit, 10), error(text));
        text.setText("9812300011");
        assertTrue(phone.validateInput());
        assertEquals("\"9812300011\"", phone.getJsonValue());

        InputFields.InputField pan = field("{\"type\":\"text\",\"code\":\"pan\",\"hint\":\"PAN\",\"regex\":\"[A-Z]{5}[0-9]{4}[A-Z]\",\"regex_hint\":\"Like ABCDE1234F\"}");
        // An empty optional text field gives null as its JSON value, not an empty string.
        assertNull(pan.getJsonValue());
        ((EditText) pan.getView()).setText("ABCDE12345");
        // "ABCDE12345" fails because the pattern needs a letter last, and the error shown is
        // regex_hint word for word.
        assertFalse(pan.validateInput());
        assertEquals("Like ABCDE1234F", error((EditText) pan.getView()));
        ((EditText) pan.getView()).setText("ABCDE1234F");
        assertTrue(pan.validateInput());

        InputFields.InputField email = field("{\"type\":\"text\",\"code\":\"email\",\"hint\":\"Email\",\"input_type\":33}");
        ((EditText) email.getView()).setText("asha@");
        assertFalse(email.validateInput());
        // The invalid-value error takes the field's hint as its argument.
        assertEquals(activity.getString(StringIds.error_invalid, "Email"), error((EditText) email.getView()));
        ((EditText) email.getView()).setText("asha@lansavik.example");
        assertTrue(email.validateInput());

        // With min_chars -1 no minimum length applies, so two characters pass the required check.
        InputFields.InputField notes = field("{\"type\":\"text\",\"code\":\"notes\",\"hint\":\"Notes\",\"required\":true,\"min_chars\":-1}");
        ((EditText) notes.getView()).setText("Ok");
        assertTrue(notes.validateInput());
    }

    @Test
    public void dateAndTimeArePicked() {
        InputFields.InputField date = field("{\"type\":\"date\",\"code\":\"dob\",\"hint\":\"Date of birth\",\"required\":true}");
        InputFields.InputField time = field("{\"type\":\"time\",\"code\":\"at\",\"hint\":\"Call at\",\"required\":true}");
        // Required date and time fields fail until a value has been picked.
        assertFalse(date.validateInput());
        assertFalse(time.validateInput());
        Calendar day = Calendar.getInstance();
        day.set(1990, Calendar.MARCH, 1);
        FormHarness.pickDate(date.getView(), day);
        FormHarness.pickTime(time.getView(), 14, 5);
        assertTrue(date.validateInput());
        assertTrue(time.validateInput());
        // The date shows as day, short month and year, while getYMD gives 1990-03-01. getMillis
        // counts from midnight: (14 × 60 + 5) × 60000 = 50,700,000.
        assertEquals("01 Mar 1990", date.getValue());
        assertEquals("1990-03-01", ((InputFields.DateInputField) date).getYMD());
        assertEquals((14 * 60 + 5) * 60000L, ((InputFields.TimeInputField) time).getMillis());
    }

    @Test
    public void spinnerRejectsThePlaceholderAndGivesTheCode() {
        InputFields.InputField source = field("{\"type\":\"code_name_spinner\",\"code\":\"source\",\"hint\":\"Source\",\"required\":true,"
                + "\"code_name_spinner_options\":[{\"code\":\"walk_in\",\"name\":\"Walk-in\"},{\"code\":\"referral\",\"name\":\"Referral\"}]}");
        // Position 0 holds a placeholder that fails the required check, so position 2 is the
        // second option, referral.
        assertFalse(source.validateInput());
        ((Spinner) source.getView()).setSelection(2);
        assertTrue(source.validateInput());
        assertEquals("referral", source.getValue());
        assertEquals("Referral", ((InputFields.CodeNameSpinnerInputField) source).getName());
    }

    @Test
    public void autoCompleteAndMultiSelect() {
        InputFields.AutoCompleteTextInputField address = shown(new InputFields.AutoCompleteTextInputField(activity, null, null,
                "address", "Address", new String[]{"12 MG Road", "4 Park Street"}));
        // Until text is entered the value is null; afterwards it is a quoted JSON string.
        assertNull(address.getJsonValue());
        ((AutoCompleteTextView) address.getView()).setText("12 MG Road");
        assertEquals("\"12 MG Road\"", address.getJsonValue());

        InputFields.InputField products = field("{\"type\":\"multi_select_auto_complete\",\"code\":\"products\",\"hint\":\"Products\",\"required\":true,"
                + "\"code_name_spinner_options\":[{\"code\":\"tl\",\"name\":\"Term loan\"},{\"code\":\"od\",\"name\":\"Overdraft\"}]}");
        assertFalse(products.validateInput());
        AutoCompleteTextView box = (AutoCompleteTextView) ((ViewGroup) products.getView()).getChildAt(0);
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(box.getAdapter());
        InputFields.MultiSelectAutoCompleteInputField multi = (InputFields.MultiSelectAutoCompleteInputField) products;
        // Position 1 is Overdraft; choosing it a second time is refused with the already-selected
        // toast.
        multi.onItemClick(dropDown, null, 1, 1);
        multi.onItemClick(dropDown, null, 1, 1);
        assertEquals(activity.getString(StringIds.error_already_selected, "Overdraft"), ShadowToast.getTextOfLatestToast());
        multi.onItemClick(dropDown, null, 0, 0);
        assertTrue(products.validateInput());
        // The selections keep the order they were made in, so Overdraft comes before Term loan.
        assertEquals("[{\"code\":\"od\",\"name\":\"Overdraft\"},{\"code\":\"tl\",\"name\":\"Term loan\"}]", products.getJsonValue());

        // A single-select field given its value is valid unchanged; with another field's state in
        // the same bundle, each comes back in its own mode.
        String bankJson = "{\"type\":\"single_select_auto_complete\",\"code\":\"bank\",\"hint\":\"Bank\",\"required\":true,"
                + "\"code_name_spinner_options\":[{\"code\":\"sbi\",\"name\":\"SBI\"}]}";
        // Given its value as a one-element JSON array, the single-select field is valid without
        // any input.
        InputFields.InputField bank = field(bankJson, null, "[{\"code\":\"sbi\",\"name\":\"SBI\"}]");
        assertTrue(bank.validateInput());
        Bundle saved = new Bundle();
        // Both fields save into one bundle without overwriting each other: products comes back
        // with three child views and bank still validates.
        products.onSaveInstanceState(saved);
        bank.onSaveInstanceState(saved);
        InputFields.InputField restored = field("{\"type\":\"multi_select_auto_complete\",\"code\":\"products\",\"hint\":\"Products\"}", saved, null);
        assertEquals(3, ((ViewGroup) restored.getView()).getChildCount());
        assertTrue(field(bankJson, saved, null).validateInput());

        // Built directly with no options; it fails validation and its JSON value is an empty
        // array.
        InputFields.MultiSelectAutoCompleteInputField none = new InputFields.MultiSelectAutoCompleteInputField(activity, null, null,
                "none", "None", "None", null, false, true);
        assertFalse(none.validateInput());
        assertEquals("[]", none.getJsonValue());
    }

    @Test
    public void meetingMustBeInTheFuture() {
        MeetingInputField meeting = shown(new MeetingInputField(activity, "meeting", "Meeting", null,
                new CodeName[]{new CodeName("45", "45 minutes")}, 0, 0, false, null));
        // With nothing picked the date error is toasted; with only a date, the time error; with
        // yesterday at 10:00, the must-be-in-the-future error.
        assertFalse(meeting.validateInput());
        assertEquals(activity.getString(StringIds.error_date), ShadowToast.getTextOfLatestToast());

        ViewGroup view = (ViewGroup) meeting.getView();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        FormHarness.pickDate(view.getChildAt(1), day);
        assertFalse(meeting.validateInput());
        assertEquals(activity.getString(StringIds.error_time), ShadowToast.getTextOfLatestToast());
        FormHarness.pickTime(view.getChildAt(2), 10, 0);
        assertFalse(meeting.validateInput());
        assertEquals(activity.getString(StringIds.error_date_future), ShadowToast.getTextOfLatestToast());

        // Moving from yesterday by two days gives tomorrow, which makes the meeting valid.
        day.add(Calendar.DAY_OF_MONTH, 2);
        FormHarness.pickDate(view.getChildAt(1), day);
        assertTrue(meeting.validateInput());
        // The expected date is tomorrow at exactly 10:00:00.000 local time in milliseconds, paired
        // with the duration code "45".
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals("{\"date\":" + day.getTimeInMillis() + ",\"duration\":\"45\"}", meeting.getJsonValue());
    }

    @Test
    public void referralOffersTheStoredReferrals() {
        Referrals referrals = JsonMapper.getInstance().fromJson(
                "{\"last_updated\":5,\"results\":[{\"code\":\"P001\",\"name\":\"Lakshmi Agencies\"}]}", Referrals.class);
        // Stores one referral with last_updated 5, which the referral field then offers as its
        // only suggestion.
        BasePreferences.addReferrals(activity, referrals);
        ReferralInputField referral = shown(new ReferralInputField(activity, null, "referred_by", "Referred by"));
        // The field is not required, so it is valid while empty and its value is null.
        assertTrue(referral.validateInput());
        assertNull(referral.getJsonValue());
        AutoCompleteTextView box = (AutoCompleteTextView) ((ViewGroup) referral.getView()).getChildAt(0);
        assertEquals(1, box.getAdapter().getCount());
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(box.getAdapter());
        referral.onItemClick(dropDown, null, 0, 0);
        // Choosing the suggestion gives a one-element array of its code and name.
        assertEquals("[{\"code\":\"P001\",\"name\":\"Lakshmi Agencies\"}]", referral.getJsonValue());
        // Reading the referrals for the field leaves the stored last_updated at 5.
        assertEquals(5, BasePreferences.getReferrals(activity).getLastUpdated());
    }
}
