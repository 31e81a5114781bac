/*
 * Carries an activity's result code and optional Intent across a Parcel. writeToParcel and
 * ParcelableCreator index 6 must agree on the field order, and toString names the two standard
 * codes.
 */
package app.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the result code and data returned by an activity.
 */
public final class ActivityResult implements Parcelable {

    /**
     * The result code this activity result was created with.
     */
    public final int resultCode;

    /**
     * An {@link Intent} containing any resulting data from the operation or
     * <code>null</code> if there is no result data.
     */
    public final Intent data;

    /**
     * Create a new result with the given data.
     *
     * @param resultCode The result code returned by the activity.
     * @param data Any resulting data from the operation or <code>null</code> if
     *             there is no resulting data.
     */
    public ActivityResult(Intent data, int resultCode) {
        // The constructor takes data before resultCode, the reverse of the field order.
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final int describeContents() {
        // 0 flags no special contents such as file descriptors.
        return 0;
    }

    @Override
    public final String toString() {
        // For example, code -1 with no data prints ActivityResult{resultCode=RESULT_OK,
        // data=null}, and code 3 prints resultCode=3.
        StringBuilder result = new StringBuilder();
        result.append("ActivityResult{resultCode=");

        // The two standard codes are printed by name and any other code as a number.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                result.append("RESULT_CANCELED");
                break;
            case Activity.RESULT_OK:
                result.append("RESULT_OK");
                break;
            default:
                result.append(resultCode);
                break;
        }

        return result.append(", data=")
                .append(data)
                .append('}')
                .toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        // A 0/1 flag is written before the optional Intent so the reader knows whether one
        // follows. The reader has to consume the code, then the flag, then the Intent, in that
        // order.
        dest.writeInt(data == null ? 0 : 1);

        if (data != null) {
            // The Intent writes itself directly, without a class name, so the reader has to
            // rebuild it with Intent.CREATOR.
            data.writeToParcel(dest, flags);
        }
    }

    /**
     * Index 6 selects the ActivityResult branch of the shared creator.
     */
    public static final Creator<ActivityResult> CREATOR = new ParcelableCreator(6);
}
