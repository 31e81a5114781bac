/*
 * Holds the arguments for launching an IntentSender and moves them across a Parcel. writeToParcel
 * and ParcelableCreator's default branch must use the same field order.
 */
package app.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for an {@link IntentSender}, an optional {@link Intent} and two int values.
 */
public final class IntentSenderRequest implements Parcelable {

    public final IntentSender intentSender;

    /**
     * May be <code>null</code>.
     */
    public final Intent fillInIntent;

    /**
     * Both ints are stored and parcelled exactly as given, with no check.
     */
    public final int flagsMask;

    public final int flagsValues;

    public IntentSenderRequest(
            IntentSender intentSender,
            Intent fillInIntent,
            int flagsMask,
            int flagsValues) {
        this.intentSender = intentSender;
        this.fillInIntent = fillInIntent;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }


    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Write order is IntentSender, Intent, flagsMask, then flagsValues, and the reader has to
        // follow it. fillInIntent may be null, which writeParcelable records as a null entry.
        dest.writeParcelable(intentSender, flags);
        dest.writeParcelable(fillInIntent, flags);
        dest.writeInt(flagsMask);
        // The two ints are read back in this order, so swapping them here would swap them in the
        // rebuilt request.
        dest.writeInt(flagsValues);
    }

    /**
     * Any index other than 6 selects the IntentSenderRequest branch of the shared creator; 7 is
     * the one used here.
     */
    public static final Creator<IntentSenderRequest> CREATOR = new ParcelableCreator(7);
}
