/*
 * Describes a stored photo: bucket, filename, path, MIME type, pixel width and height, and size.
 * Only bucket, filename and path have getters.
 */
package in.lansavik.android.base.model;

public class PhotoDetails {
    private String filename;
    private String bucket;
    private String path;
    private String mime;
    private int width;
    private int height;
    private long size;

    /**
     * The bucket comes before the filename in the argument list, so callers must pass the
     * arguments in that order.
     */
    public PhotoDetails(String bucket, String filename, String path, String mime, int width, int height, long size) {
        this.bucket = bucket;
        this.filename = filename;
        this.path = path;
        this.mime = mime;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    public String getBucket() {
        return bucket;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }
}
