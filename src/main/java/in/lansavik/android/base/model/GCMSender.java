/*
 * Response that adds only a sender id string to the BaseResponse fields.
 */
package in.lansavik.android.base.model;

public class GCMSender extends BaseResponse {
    private String gcmSenderId;

    public String getGcmSenderId() {
        return gcmSenderId;
    }
}
