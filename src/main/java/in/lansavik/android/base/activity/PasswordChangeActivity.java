package in.lansavik.android.base.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.PasswordChangeRequest;
import in.lansavik.android.base.network.JsonHttpTask;
import in.lansavik.android.base.network.JsonTaskListener;
import in.lansavik.android.base.util.BaseUrls;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.security.SecurityUtil;

/**
 * Changes the password. Started with the extras "otp" and "email" (a reset the server requires at
 * login), it resets that user's password and returns RESULT_OK; without them it changes the
 * logged-in user's password.
 */
public class PasswordChangeActivity extends Activity implements JsonTaskListener<BaseResponse> {
    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private View submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.password_change);
        currentPassword = (EditText) findViewById(IdResources.current_password);
        newPassword = (EditText) findViewById(IdResources.new_password);
        confirmPassword = (EditText) findViewById(IdResources.confirm_password);
        submit = findViewById(IdResources.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private boolean isFilled(EditText field) {
        if (field.getText().length() == 0) {
            field.setError(getString(StringIds.error_required));
            return false;
        }
        return true;
    }

    private void changePassword() {
        boolean filled = isFilled(currentPassword) & isFilled(newPassword) & isFilled(confirmPassword);
        if (!filled) {
            return;
        }
        String password = newPassword.getText().toString();
        if (!password.equals(confirmPassword.getText().toString())) {
            confirmPassword.setError(getString(StringIds.password_mismatch));
            return;
        }
        PasswordChangeRequest request = new PasswordChangeRequest();
        request.setNewPassword(SecurityUtil.getEncryptedString(password));
        request.setEncrypted(true);
        String url;
        if (getIntent().hasExtra("otp")) {
            request.setEmail(getIntent().getStringExtra("email"));
            request.setPassword(SecurityUtil.getEncryptedString(currentPassword.getText().toString()));
            url = BaseUrls.getOtpPasswordChangeUrl(this);
        } else {
            request.setOldPassword(SecurityUtil.getEncryptedString(currentPassword.getText().toString()));
            url = BaseUrls.getPasswordChangeUrl(this);
        }
        submit.setEnabled(false);
        new JsonHttpTask<>(BaseResponse.class, this, JsonHttpTask.Method.POST, url,
                JsonMapper.getInstance().toJson(request)).execute();
    }

    @Override
    public void onSuccess(BaseResponse response) {
        if (response.getError() != null) {
            onFailure(response.getError());
            return;
        }
        EventManager.start(this, "password_change").record();
        Toast.makeText(this, StringIds.password_changed_success, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFailure(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTaskEnd() {
        submit.setEnabled(true);
    }

    @Override
    public Context getActivity() {
        return this;
    }
}
