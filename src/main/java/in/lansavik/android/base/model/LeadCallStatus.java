/*
 * Holds the call-tracking state for one lead: a code, the phone numbers stored for it, and the
 * details of a call, namely the dialed number, its direction, and its start and end times.
 * endsWithStoredNumber compares a dialed number with the stored numbers by suffix.
 */
package in.lansavik.android.base.model;

import java.util.ArrayList;

public class LeadCallStatus {
    private String code;
    /**
     * Starts empty in the constructor; addNumber appends without any check for duplicates or null.
     */
    private ArrayList<String> numbers;
    private String dialedNumber;
    private boolean outgoing;
    private long callStart;
    private long callEnd;

    public LeadCallStatus(String code) {
        this.code = code;
        numbers = new ArrayList<>();
    }

    public void addNumber(String number) {
        numbers.add(number);
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    public void setDialedNumber(String dialedNumber) {
        this.dialedNumber = dialedNumber;
    }

    public long getCallStart() {
        return callStart;
    }

    public void setCallStart(long callStart) {
        this.callStart = callStart;
    }

    public void setCallEnd(long callEnd) {
        this.callEnd = callEnd;
    }

    /**
     * Returns true at the first stored number the argument ends with, so "+919876543210" matches a
     * stored "9876543210". Returns false when no numbers are stored, and a null argument throws.
     */
    public boolean endsWithStoredNumber(String lastOutgoingDialedNumber) {
        for (String number : numbers) {
            if (lastOutgoingDialedNumber.endsWith(number)) {
                return true;
            }
        }
        return false;
    }
}
