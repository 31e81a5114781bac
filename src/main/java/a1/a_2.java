package a1;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a parcelable chosen by index, in the order its writeToParcel writes: 6 c.a_2, anything
 * else c.g_2.
 */
public final class a_2 implements Parcelable.Creator {
    public final int index;

    public a_2(int index) {
        this.index = index;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        switch (index) {
            case 6:
                int resultCode = source.readInt();
                return new c.a_2(source.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(source), resultCode);
            default:
                IntentSender intentSender = source.readParcelable(IntentSender.class.getClassLoader());
                Intent fillInIntent = source.readParcelable(Intent.class.getClassLoader());
                int flagsMask = source.readInt();
                return new c.g_2(intentSender, fillInIntent, flagsMask, source.readInt());
        }
    }

    @Override
    public final Object[] newArray(int size) {
        return index == 6 ? new c.a_2[size] : new c.g_2[size];
    }
}
