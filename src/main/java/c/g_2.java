package c;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for an {@link IntentSender}, an optional {@link Intent} and two int values.
 */
public final class g_2 implements Parcelable {

    public final IntentSender b;

    /**
     * May be <code>null</code>.
     */
    public final Intent c;

    public final int d;

    public final int e;

    public g_2(
            IntentSender intentSender,
            Intent fillInIntent,
            int flagsMask,
            int flagsValues) {
        this.b = intentSender;
        this.c = fillInIntent;
        this.d = flagsMask;
        this.e = flagsValues;
    }


    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Write order is IntentSender, Intent, d, then e, and the reader has to follow it. c may
        // be null, which writeParcelable records as a null entry.
        dest.writeParcelable(b, flags);
        dest.writeParcelable(c, flags);
        dest.writeInt(d);
        dest.writeInt(e);
    }

    public static final Creator<g_2> CREATOR = new a1.a_2(7);
}
