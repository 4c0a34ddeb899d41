/*
 * Holds the fields common to server responses as plain data, read through getters once a response
 * body is mapped into this class or a subclass. The nested class carries an upgrade request.
 */
package in.lansavik.android.base.model;

/**
 * Fields every server response may carry. error is a failure the screen shows, authError a
 * rejected session, errorMessage a failed query; cached is set by the app on a copy read from the
 * HTTP cache, deferred and offline on a request kept for later.
 */
public class BaseResponse {
    private String error;
    private String authError;
    private String errorMessage;
    private String message;
    /**
     * Null unless the response asks for an app upgrade; then holds the title, message and url to
     * show.
     */
    private AppUpgradeRequired appUpgradeRequired;
    /**
     * Gson and Java serialization skip transient fields, so this value never comes from the body
     * and is set only through setCached.
     */
    private transient boolean cached;
    private boolean deferred;
    private boolean offline;

    public String getError() {
        return error;
    }

    public String getAuthError() {
        return authError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return message;
    }

    public AppUpgradeRequired getAppUpgradeRequired() {
        return appUpgradeRequired;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public boolean isOffline() {
        return offline;
    }

    public static class AppUpgradeRequired {
        private String title;
        private String message;
        private String url;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getUrl() {
            return url;
        }
    }
}
