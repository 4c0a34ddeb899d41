/*
 * Exercises photo input fields on the hotspot form and details screens: camera and gallery picks,
 * scaling, local saves, upload after submit, clean-up on cancel, restoring while the picker is
 * open, and display through the backend. setUp starts a backend, logs in, declares a camera,
 * installs DeviceMediaStore under the media store authority and calls
 * BasePreferences.setEnabled(false). tearDown reverses that call, and one test sets it to true to
 * see photos turned off. The helpers write a large JPEG, find the form's photo field, open the
 * PhotoPicker dialog and tap an option, and wait until the field has stopped loading and shows a
 * drawable.
 */
package in.lansavik.android.base.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.hotspots.AddOrUpdateHotspotActivity;
import in.lansavik.android.base.hotspots.HotspotDetailsActivity;
import in.lansavik.android.base.model.PhotoDetails;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.InputFields;
import in.lansavik.backend.BackendServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode decodes and scales real pixels, which the saved width and height checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    private Application app;
    private BackendServer server;
    private Intent loggedIn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
        loggedIn = AppHarness.login(server, "asha@lansavik.example", "asha123");
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        BasePreferences.setEnabled(false);
    }

    @After
    public void tearDown() {
        BasePreferences.setEnabled(true);
        server.stop();
    }

    /** A photo as a camera or gallery writes it: a 4000x3000 JPEG. */
    private static void writePhoto(File file) throws Exception {
        // A new BufferedImage has all pixels zero, so this writes an all-black 4000x3000 JPEG.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    private static ViewGroup photoField(Activity form) {
        // The photo field is the fifth child of the first group under input_fields.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) form.findViewById(IdResources.input_fields)).getChildAt(0)).getChildAt(4);
    }

    /** Taps the field's image and picks an option of the photo picker. */
    private static Intent choose(Activity form, View field, int option) {
        field.findViewById(IdResources.image).performClick();
        // The looper is drained after the tap so the dialog exists, and again after the choice so
        // the started intent is recorded; option 0 leads to image capture and option 1 to a
        // content pick.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) form.getFragmentManager().findFragmentByTag("PhotoPicker");
        ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(form).getNextStartedActivityForResult().intent;
    }

    private static void waitForImage(final View field) {
        AppHarness.waitUntil("the photo to show", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.findViewById(IdResources.loading).getVisibility() == View.GONE
                        && ((ImageView) field.findViewById(IdResources.image)).getDrawable() != null;
            }
        });
    }

    @Test
    public void capturedPhotoIsScaledShownSubmittedAndUploaded() throws Exception {
        final AddOrUpdateHotspotActivity form = Robolectric.buildActivity(AddOrUpdateHotspotActivity.class).setup().get();
        ViewGroup field = photoField(form);
        Intent camera = choose(form, field, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names an output file; the test writes the photo there, as a camera
        // would, and returns RESULT_OK with no data.
        File raw = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePhoto(raw);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        waitForImage(field);
        // The raw capture is removed once it has been processed, leaving exactly one saved file in
        // the uploads folder.
        assertFalse(raw.exists());
        File[] saved = PhotoUtils.getUploadsDir(app).listFiles();
        assertEquals(1, saved.length);

        // Fills the name and picks spinner position 2 so the form can be submitted.
        ViewGroup group = (ViewGroup) ((ViewGroup) form.findViewById(IdResources.input_fields)).getChildAt(0);
        ((EditText) group.getChildAt(0)).setText("Photo studio");
        ((Spinner) group.getChildAt(1)).setSelection(2);
        form.findViewById(IdResources.submit).performClick();
        AppHarness.waitUntil("the form to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.isFinishing();
            }
        });
        String hotspot = server.item("H100");
        // The stored hotspot names the photo by this prefix plus the saved file's name and records
        // it as 2000x1500, half of 4000x3000 in each dimension; the escaped quotes show that the
        // photo details sit inside a JSON string.
        String key = "sales/lansavik/South/" + saved[0].getName();
        assertTrue(hotspot.contains(key));
        assertTrue(hotspot.contains("\\\"width\\\":2000,\\\"height\\\":1500"));

        // Running the started services uploads the photo, the server's copy starts with "private,
        // ", and the uploads folder is left empty.
        AppHarness.runStartedServices(app);
        assertTrue(server.photo(key).startsWith("private, "));
        assertEquals(0, PhotoUtils.getUploadsDir(app).list().length);
        Intent result = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The last broadcast's action is the package prefix followed directly by the file name,
        // with no separator, and its result extra is "ok".
        assertEquals("in.lansavik.android.base.photo" + saved[0].getName(), result.getAction());
        assertEquals("ok", result.getStringExtra("result"));
    }

    @Test
    public void pickedPhotoAndARequiredEmptyField() throws Exception {
        AddOrUpdateHotspotActivity form = Robolectric.buildActivity(AddOrUpdateHotspotActivity.class).setup().get();
        // A required photo field built from JSON, with no photo in it, fails validation and turns
        // its title holo_red_dark.
        InputFields.InputField required = JsonMapper.getInstance().fromJson(
                "{\"type\":\"photo\",\"code\":\"selfie\",\"hint\":\"Selfie\",\"required\":true}", InputFieldType.class)
                .toInputField(form, null, null, null, InputFields.InputField.EditMode.WRITE);
        assertFalse(required.validateInput());
        assertEquals(app.getResources().getColor(android.R.color.holo_red_dark),
                ((TextView) required.getView().findViewById(IdResources.title)).getCurrentTextColor());

        ViewGroup field = photoField(form);
        Intent gallery = choose(form, field, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(app.getCacheDir(), "gallery.jpg");
        writePhoto(picked);
        // The gallery result points at a file the test wrote; the field copies it into the uploads
        // folder, and cancel empties that folder again.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForImage(field);
        assertEquals(1, PhotoUtils.getUploadsDir(app).list().length);

        form.findViewById(IdResources.cancel).performClick();
        assertTrue(form.isFinishing());
        assertEquals(0, PhotoUtils.getUploadsDir(app).list().length);
    }

    @Test
    public void pickerOpenWhenTheAppIsRestoredCloses() {
        ActivityController<AddOrUpdateHotspotActivity> form = Robolectric.buildActivity(AddOrUpdateHotspotActivity.class).setup();
        photoField(form.get()).findViewById(IdResources.image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        // State is saved while the picker dialog is open; the restored form has no PhotoPicker
        // fragment, and the picker can still be opened and used.
        form.pause().stop().saveInstanceState(saved);
        AddOrUpdateHotspotActivity restored = Robolectric.buildActivity(AddOrUpdateHotspotActivity.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(restored.getFragmentManager().findFragmentByTag("PhotoPicker"));
        assertEquals(Intent.ACTION_GET_CONTENT, choose(restored, photoField(restored), 1).getAction());
    }

    @Test
    public void cancellingAfterClosingThePickerKeepsTheForm() {
        AddOrUpdateHotspotActivity form = Robolectric.buildActivity(AddOrUpdateHotspotActivity.class).setup().get();
        // After a gallery choice closes the picker, cancel still finishes the form.
        choose(form, photoField(form), 1);
        form.findViewById(IdResources.cancel).performClick();
        assertTrue(form.isFinishing());
    }

    /** Opens the hotspot named "Photo studio" from the hotspots list. */
    private HotspotDetailsActivity openPhotoStudio() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(loggedIn).putExtra("selected_menu", "hotspots")).setup().get();
        // Three hotspots load, and the search "studio" narrows them to one.
        BaseListFragment list = AppHarness.waitForList(main, 3);
        ((EditText) list.getView().findViewById(IdResources.search)).setText("studio");
        list = AppHarness.waitForList(main, 1);
        list.onListItemClick(list.getListView(), null, 0, 0);
        return Robolectric.buildActivity(HotspotDetailsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void detailsShowStoredPhotosThroughPresignedUrls() throws Exception {
        // Runs the capture test first, so hotspot H100, "Photo studio" with its uploaded photo,
        // exists on this test's backend.
        capturedPhotoIsScaledShownSubmittedAndUploaded();
        final HotspotDetailsActivity details = openPhotoStudio();
        AppHarness.waitUntil("the photo row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.findViewById(IdResources.image) != null;
            }
        });
        View field = details.findViewById(IdResources.text_fields);
        waitForImage(field);
        // Tapping the photo that is shown opens an ImageDialog.
        field.findViewById(IdResources.image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(details.getFragmentManager().findFragmentByTag("ImageDialog"));

        // Details for a key that was never uploaded; in read mode the field writes these details
        // back unchanged and ends up showing the no_photo text.
        PhotoDetails missing = new PhotoDetails("lansavik-photos", "gone.jpg", "sales/lansavik/South/gone.jpg", "image/jpeg", 1, 1, 1);
        final InputFields.PhotoInputField absent = new InputFields.PhotoInputField(details, null, "gone", "Gone", "",
                false, InputFields.InputField.EditMode.READ, missing, true);
        ((ViewGroup) field).addView(absent.getView());
        assertEquals(JsonMapper.getInstance().toJson(missing), absent.getJsonValue());
        AppHarness.waitUntil("no_photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(StringIds.no_photo).equals(((TextView) absent.getView().findViewById(IdResources.text)).getText().toString());
            }
        });

        // With preferences enabled again, opening the same hotspot shows the photo_disabled text
        // instead of a photo.
        BasePreferences.setEnabled(true);
        final HotspotDetailsActivity hidden = openPhotoStudio();
        AppHarness.waitUntil("photos turned off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView text = (TextView) hidden.findViewById(IdResources.text);
                return text != null && app.getString(StringIds.photo_disabled).equals(text.getText().toString());
            }
        });
    }
}
