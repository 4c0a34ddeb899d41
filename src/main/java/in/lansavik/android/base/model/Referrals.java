/*
 * Referral code and name entries, with the time they were last updated. results starts as an empty
 * list rather than null, and setResults replaces it with whatever list is passed in.
 */
package in.lansavik.android.base.model;

import java.util.ArrayList;
import java.util.List;

public class Referrals {
    private long lastUpdated;
    private List<CodeName> results = new ArrayList<>();

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public List<CodeName> getResults() {
        return results;
    }

    public void setResults(List<CodeName> results) {
        this.results = results;
    }

}
