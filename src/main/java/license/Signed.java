/*
 * Server response carrying a status word and its JSON data. LicenseManager branches on status and,
 * when it is ok, hands data to storeLicense, which needs a license object with data and sig
 * strings.
 */
package license;

import backend.ApiResponse;

import org.json.JSONObject;

import runtime.NullChecks;

public final class Signed extends ApiResponse {

    public final String status;

    public final JSONObject data;

    /**
     * activate also reads transfersUsed and maxTransfers from data.
     */
    public Signed(String status, JSONObject data) {
        this.status = status;
        this.data = data;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Signed)) {
            return false;
        }
        Signed signed = (Signed) obj;
        return NullChecks.areEqual(this.status, signed.status) && NullChecks.areEqual(this.data, signed.data);
    }

    @Override
    public final int hashCode() {
        return this.data.hashCode() + (this.status.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Signed(status=" + this.status + ", data=" + this.data + ")";
    }
}
