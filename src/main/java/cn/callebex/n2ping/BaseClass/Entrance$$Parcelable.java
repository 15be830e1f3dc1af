/*
 * Writes and reads one Entrance through a Parcel using Parceler's IdentityCollection, so an
 * instance already written in the same pass is stored only as its integer key. write and read must
 * keep the same field order, ip first and then port. createFromParcel starts a new identity map
 * for each parcel.
 */
package cn.callebex.n2ping.BaseClass;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper around one Entrance, in the same form as Exit$$Parcelable.
 */
public class Entrance$$Parcelable implements Parcelable, ParcelWrapper<Entrance> {
    private Entrance entrance;

    public Entrance$$Parcelable(Entrance entrance) {
        this.entrance = entrance;
    }

    public static final Parcelable.Creator<Entrance$$Parcelable> CREATOR = new Parcelable.Creator<Entrance$$Parcelable>() {
        @Override
        public Entrance$$Parcelable createFromParcel(Parcel in) {
            return new Entrance$$Parcelable(Entrance$$Parcelable.read(in, new IdentityCollection()));
        }

        @Override
        public Entrance$$Parcelable[] newArray(int size) {
            return new Entrance$$Parcelable[size];
        }
    };

    public static Entrance read(Parcel parcel, IdentityCollection identities) {
        // The first int is either a key already seen in this parcel, in which case the stored
        // instance is returned, or a new key that is followed by the fields.
        int key = parcel.readInt();
        if (identities.containsKey(key)) {
            if (identities.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (Entrance) identities.get(key);
        }
        // The new object is registered under a reserved key before its fields are read, then also
        // under the key from the parcel once it is filled. Meeting a key that is still only
        // reserved throws.
        int mKey = identities.reserve();
        Entrance entrance = new Entrance();
        identities.put(mKey, entrance);
        entrance.ip = parcel.readString();
        entrance.port = parcel.readString();
        identities.put(key, entrance);
        return entrance;
    }

    @Override
    public void writeToParcel(Parcel destinationParcel, int flags) {
        write(entrance, destinationParcel, flags, new IdentityCollection());
    }

    public static void write(Entrance entrance, Parcel parcel, int flags, IdentityCollection identities) {
        // getKey returns -1 for an instance not yet written. Otherwise only its existing key is
        // written, and read resolves that key back to the same object.
        int mKey = identities.getKey(entrance);
        if (mKey != -1) {
            parcel.writeInt(mKey);
        } else {
            parcel.writeInt(identities.put(entrance));
            parcel.writeString(entrance.ip);
            parcel.writeString(entrance.port);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Entrance getParcel() {
        return entrance;
    }
}
