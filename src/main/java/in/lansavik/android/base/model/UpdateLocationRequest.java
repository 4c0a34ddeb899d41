/*
 * Request pairing a lead with a location. The constructor's leadCode argument is stored in the
 * field named code.
 */
package in.lansavik.android.base.model;

public class UpdateLocationRequest {
    private String code;
    private VymoLocation location;

    public UpdateLocationRequest(String leadCode, VymoLocation vymoLocation) {
        this.code = leadCode;
        this.location = vymoLocation;
    }
}
