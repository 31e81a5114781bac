/*
 * One creator shared by ActivityResult and IntentSenderRequest. The index fixed at construction
 * picks which type createFromParcel rebuilds and newArray allocates.
 */
package app.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a parcelable chosen by index, in the order its writeToParcel writes: 6 ActivityResult,
 * anything else IntentSenderRequest.
 */
public final class ParcelableCreator implements Parcelable.Creator {
    public final int index;

    public ParcelableCreator(int index) {
        this.index = index;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        switch (index) {
            case 6:
                // The code is read into a local first because the constructor takes the Intent
                // first. Reading inline would read the Intent before the code and misalign the
                // parcel. A flag of 0 means no Intent was written, so nothing more is read.
                int resultCode = source.readInt();
                return new ActivityResult(source.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(source), resultCode);
            default:
                // readParcelable reads the null marker written for a null fill-in Intent and
                // returns null for it.
                IntentSender intentSender = source.readParcelable(IntentSender.class.getClassLoader());
                Intent fillInIntent = source.readParcelable(Intent.class.getClassLoader());
                int flagsMask = source.readInt();
                return new IntentSenderRequest(intentSender, fillInIntent, flagsMask, source.readInt());
        }
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns typed arrays so that Parcel array reads get the right component type.
        return index == 6 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
