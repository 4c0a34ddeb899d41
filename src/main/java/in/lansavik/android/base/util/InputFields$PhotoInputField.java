package in.lansavik.android.base.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.model.PhotoDetails;
import in.lansavik.android.base.photo.PhotoUploader;
import in.lansavik.android.base.photo.PhotoUtils;

import java.io.File;

public class InputFields$PhotoInputField implements InputFields$InputField {

	/**
	 * Keys in the saved Bundle are prefixed with mCode, so several photo fields on one screen keep
	 * separate state.
	 */
	public static final String CODE = "code";
	private static final String PHOTO_DETAILS = "photo_details";
	private static final String RAW_PHOTO_FILE = "raw_photo_file";
	private static final int PHOTO_CAPTURE = 150222;
	private static final int PHOTO_PICK = 150223;
	private static final String PHOTO_TYPE = "photo_type";

	private LinearLayout mContainer;
	Activity mActivity;
    private final boolean mShowPhoto;
    ImageView mPhotoImage;
    private PhotoUploader mPhotoClient;
	File mRawPhotoFile;
	private PhotoDetails mPhotoDetails;
	private boolean mRequired;
	private InputFields$InputField$EditMode mMode;
	final String mCode;
    private final String mPostHint;
	private String mHint;
	private File mPhotoUploadsDir;
	private ProgressBar mLoading;
    private TextView mPhotoText;
    private TextView mPhotoTitle;
    private ImageButton mPhotoEdit;
    File mPhotosDir;

	/**
	 * A null photoDetails leaves the field empty. A value saved in savedInstanceState replaces
	 * whatever is passed here.
	 */
	public InputFields$PhotoInputField(Activity activity, Bundle savedInstanceState, String code,
                                          String hint, String postHint, boolean required, InputFields$InputField$EditMode mode,
                                          PhotoDetails photoDetails, boolean showPhoto) {
        mActivity = activity;
		mCode = code;
        mPostHint = postHint;
		mHint = hint;
		mRequired = required;
		mMode = mode;
		if (photoDetails != null) {
			mPhotoDetails = photoDetails;
		}
        mShowPhoto = showPhoto;
		initialize(savedInstanceState);
	}

	/**
	 * Builds the views, restores any saved state, then draws either the photo or the post hint.
	 * Saved state must be read before handlePhoto() so that a restored photo is the one shown.
	 */
	private void initialize(Bundle savedInstanceState) {
		TextView textView;

        mContainer = (LinearLayout) mActivity.getLayoutInflater().inflate(LayoutResources.image_based_input_field, null);

        mPhotoTitle = (TextView) mContainer.findViewById(IdResources.title);
        mPhotoTitle.setText(mHint);
		textView = (TextView) mContainer.findViewById(IdResources.text);
        mPhotoText = textView;

		mLoading = (ProgressBar) mContainer.findViewById(IdResources.loading);

		mPhotoImage = (ImageView) mContainer.findViewById(IdResources.image);

        mPhotoEdit = (ImageButton) mContainer.findViewById(IdResources.edit);

        mPhotosDir = PhotoUtils.getPhotosDir(mActivity);
        mPhotoUploadsDir = PhotoUtils.getUploadsDir(mActivity);

        mPhotoClient = new PhotoUploader(mActivity);

		if (savedInstanceState != null && savedInstanceState.containsKey(mCode + PHOTO_DETAILS)) {
			mPhotoDetails = JsonMapper.getInstance().fromJson(savedInstanceState.getString(mCode + PHOTO_DETAILS), PhotoDetails.class);
		}
        // The camera writes to mRawPhotoFile, so its path is kept across activity recreation and
        // onPhotoCapture can still find the file.
        if (savedInstanceState != null && savedInstanceState.containsKey(mCode + RAW_PHOTO_FILE)) {
			mRawPhotoFile = new File(savedInstanceState.getString(mCode + RAW_PHOTO_FILE));
		}
        if (mMode == InputFields$InputField$EditMode.WRITE) {
            mPhotoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // We wouldn't have a click listener if the view is read-only
                    showPhotoPickerDialog();
                }
            });
        }
        // This listener is set in every mode. Whether the button can be used depends on its
        // visibility, which handlePhoto() shows only in WRITE mode when a photo exists.
        mPhotoEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPickerDialog();
            }
        });
		// With mShowPhoto false, no image is loaded and only the post hint is shown, even if
		// mPhotoDetails is set.
		if (mShowPhoto) {
			handlePhoto();
		} else {
            stopLoadingPhoto();
            mPhotoText.setText(mPostHint);
            mPhotoText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getView() {
		return mContainer;
	}

	@Override
	public boolean validateInput() {
		boolean valid = true;
		
		if (mRequired) {
			if (mPhotoDetails == null) {
                mPhotoTitle.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_dark));
				valid = false;
			}
		}

		return valid;
	}

	@Override
	public String getValue() {
		return mPhotoDetails != null ?  mPhotoDetails.toString() : null;
	}

	@Override
	public String getJsonValue() {
		// The serialized details are wrapped in an extra pair of braces. Returns null when no
		// photo has been chosen.
		return mPhotoDetails != null ?  "{" + JsonMapper.getInstance().toJson(mPhotoDetails) +"}" : null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the details object if it exists
		if (mPhotoDetails != null) {
			outState.putString(mCode + PHOTO_DETAILS, JsonMapper.getInstance().toJson(mPhotoDetails));
		}
        if (mRawPhotoFile != null) {
			outState.putString(mCode + RAW_PHOTO_FILE, mRawPhotoFile.getAbsolutePath());
        }
	}

    public PhotoDetails getPhotoDetails() {
        return mPhotoDetails;
	}

    final void showPhotoPickerDialog() {
        final InputFields$PhotoInputField$PhotoPickerDialog dialog = new InputFields$PhotoInputField$PhotoPickerDialog(this);
        dialog.show(mActivity.getFragmentManager(), "PhotoPicker");
    }

    private void showLoadingPhoto() {
        mPhotoText.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
    }

    final void stopLoadingPhoto() {
        mLoading.setVisibility(View.GONE);
    }

    final void showText(int resId) {
        mPhotoText.setText(resId);
        mPhotoText.setVisibility(View.VISIBLE);
    }

    /**
     * With no photo, shows a prompt that depends on the mode and leaves the edit button as it is.
     * With a photo, a copy in the uploads directory takes precedence over a presigned remote URL.
     */
    private void handlePhoto() {
		if (mPhotoDetails == null) {
            stopLoadingPhoto();
            if (mMode == InputFields$InputField$EditMode.READ) {
                showText(StringIds.no_photo);
            } else {
                showText(StringIds.add_photo);
            }
		} else {
			if (mMode.equals(InputFields$InputField$EditMode.WRITE)) {
				mPhotoEdit.setVisibility(View.VISIBLE);
			} else {
				mPhotoEdit.setVisibility(View.GONE);
			}
			String photoUrl;
			File photoFile = new File(mPhotoUploadsDir, mPhotoDetails.getFilename());
			if (photoFile.exists()) {
				Uri uri = Uri.fromFile(photoFile);
				photoUrl = uri.toString();
			} else {
				photoUrl = new PhotoUploader(mActivity).presignUrl(mPhotoDetails).toString();
			}
			if (photoUrl == null) {
                mPhotoText.setText(StringIds.no_photo);
			} else {
                showLoadingPhoto();
				final long startTime = SystemClock.elapsedRealtime();
				PhotoUtils.loadImageFromContext(mActivity, photoUrl, mPhotoImage, new PicassoHelper.PicassoListener() {
					@Override
					public void onLoadFailed() {
						mPhotoText.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadSucceeded() {
						stopLoadingPhoto();
					}
				});
			}
		}
	}

	/**
	 * Removes the local scaled copy of the current photo, if any. It depends on mPhotoDetails
	 * still naming the old file.
	 */
	private void deletedSampledPhotoFile() {
		if (mPhotoDetails != null) {
			File photoFile = new File(mPhotoUploadsDir, mPhotoDetails.getFilename());
			if (photoFile.exists()) {
				photoFile.delete();
			}
		}
	}

	private void deleteRawPhotoFile() {
		if (mRawPhotoFile != null) {
			mRawPhotoFile.delete();
		}
	}

	/**
	 * The raw camera file is deleted in every outcome: cancel, scaling failure and success.
	 */
	public void onPhotoCapture(int resultCode) {
		if (resultCode != Activity.RESULT_OK) {
            deleteRawPhotoFile();
        } else {
			PhotoDetails photoDetails = mPhotoClient.scaleAndSave(Uri.fromFile(mRawPhotoFile));
			if (photoDetails != null) {
				// This must run before mPhotoDetails is replaced, otherwise it would delete the
				// new photo's file instead of the old one.
				deletedSampledPhotoFile();
				mPhotoDetails = photoDetails;
				handlePhoto();
				deleteRawPhotoFile();
			} else {
				deleteRawPhotoFile();
				Toast.makeText(mActivity, StringIds.error_photo, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A picked image has no raw temp file to remove. A cancelled pick leaves the current photo
	 * unchanged.
	 */
	public void onPhotoPick(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			PhotoDetails photoDetails = mPhotoClient.scaleAndSave(intent.getData());
			if (photoDetails != null) {
				deletedSampledPhotoFile();
				mPhotoDetails = photoDetails;
				handlePhoto();
			} else {
				Toast.makeText(mActivity, StringIds.error_photo, Toast.LENGTH_LONG).show();
			}
		}
	}

}
