/*
 * Immutable license contents returned by LicenseVerifier.verify once the stored or downloaded data
 * and signature check out for this device. loadEvaluation passes it to StateEvaluator and returns
 * it beside the evaluation, and storeLicense reads only serverTime, which becomes the trusted
 * clock anchor. equals compares all ten fields, null-safe for the strings.
 */
package license;

import runtime.NullChecks;

public final class LicensePayload {

    public final long licenseId;

    public final String deviceId;

    public final String devicePubKeyHash;

    public final long issuedAt;

    public final long expiresAt;

    public final long warnAt;

    /**
     * storeLicense subtracts System.currentTimeMillis from it to form the clock offset, so it is
     * handled as epoch milliseconds.
     */
    public final long serverTime;

    public final String customerName;

    public final String keyHint;

    public final boolean trial;

    public LicensePayload(long licenseId, String deviceId, String devicePubKeyHash, long issuedAt, long expiresAt, long warnAt, long serverTime, String customerName, String keyHint, boolean trial) {
        this.licenseId = licenseId;
        this.deviceId = deviceId;
        this.devicePubKeyHash = devicePubKeyHash;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.warnAt = warnAt;
        this.serverTime = serverTime;
        this.customerName = customerName;
        this.keyHint = keyHint;
        this.trial = trial;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LicensePayload)) {
            return false;
        }
        LicensePayload licensePayload = (LicensePayload) obj;
        return this.licenseId == licensePayload.licenseId && NullChecks.areEqual(this.deviceId, licensePayload.deviceId) && NullChecks.areEqual(this.devicePubKeyHash, licensePayload.devicePubKeyHash) && this.issuedAt == licensePayload.issuedAt && this.expiresAt == licensePayload.expiresAt && this.warnAt == licensePayload.warnAt && this.serverTime == licensePayload.serverTime && NullChecks.areEqual(this.customerName, licensePayload.customerName) && NullChecks.areEqual(this.keyHint, licensePayload.keyHint) && this.trial == licensePayload.trial;
    }

    @Override
    public final int hashCode() {
        // Folds each field into a running total multiplied by 31, in declaration order, matching
        // the fields equals compares.
        int licenseIdHash = Long.hashCode(this.licenseId) * 31;
        int deviceIdHash = (this.deviceId.hashCode() + licenseIdHash) * 31;
        int pubKeyHash = (this.devicePubKeyHash.hashCode() + deviceIdHash) * 31;
        int issuedAtHash = (Long.hashCode(this.issuedAt) + pubKeyHash) * 31;
        int expiresAtHash = (Long.hashCode(this.expiresAt) + issuedAtHash) * 31;
        int warnAtHash = (Long.hashCode(this.warnAt) + expiresAtHash) * 31;
        int serverTimeHash = (Long.hashCode(this.serverTime) + warnAtHash) * 31;
        int customerNameHash = (this.customerName.hashCode() + serverTimeHash) * 31;
        int keyHintHash = (this.keyHint.hashCode() + customerNameHash) * 31;
        return Boolean.hashCode(this.trial) + keyHintHash;
    }

    @Override
    public final String toString() {
        return "LicensePayload(licenseId=" + this.licenseId + ", deviceId=" + this.deviceId + ", devicePubKeyHash=" + this.devicePubKeyHash + ", issuedAt=" + this.issuedAt + ", expiresAt=" + this.expiresAt + ", warnAt=" + this.warnAt + ", serverTime=" + this.serverTime + ", customerName=" + this.customerName + ", keyHint=" + this.keyHint + ", trial=" + this.trial + ")";
    }
}
