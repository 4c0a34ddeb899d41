/*
 * Settings for the photo store: the bucket name, a vertical value, the access and secret keys,
 * whether to connect securely, and the store's address. Every field is read only through getters.
 */
package in.lansavik.android.base.model;

public class S3Config {
    private String bucket;
    private String vertical;
    private String accessKey;
    private String secretKey;
    private boolean isSecure;
    /**
     * The photo store's address; null for the SDK's default S3 host.
     */
    private String endpoint;

    public String getBucket() {
        return bucket;
    }

    public String getVertical() {
        return vertical;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
