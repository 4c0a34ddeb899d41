/*
 * A response carrying a login URL, whose string form is that URL and is null when absent.
 */
package in.lansavik.android.base.model.login;

import in.lansavik.android.base.model.BaseResponse;

/**
 * Model class  for ValidUser
 */

public class ValidUser extends BaseResponse {
    private String loginUrl;

    public String getLoginUrl() {
        return loginUrl;
    }

    @Override
    public String toString() {
        return getLoginUrl();
    }
}
