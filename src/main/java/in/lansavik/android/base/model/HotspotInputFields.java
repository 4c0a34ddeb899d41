/*
 * Response carrying two lists of input field definitions, one for adding hotspots and one for
 * adding user activity, both returned as stored.
 */
package in.lansavik.android.base.model;

import in.lansavik.android.base.util.InputFieldType;

import java.util.List;

public class HotspotInputFields extends BaseResponse {
    private List<InputFieldType> addHotspotFieldsV2;
    private List<InputFieldType> addUserActivityFields;

    public List<InputFieldType> getAddHotspotFieldsV2() {
        return addHotspotFieldsV2;
    }

    public List<InputFieldType> getAddUserActivityFields() {
        return addUserActivityFields;
    }
}
