/*
 * Reads and writes an Exit to an Android Parcel for Parceler. CREATOR rebuilds the wrapper through
 * read, and writeToParcel goes through write. Both start with a fresh IdentityCollection that maps
 * integer keys to instances, so an instance seen again within one parcel is written only as its
 * key. The fields go out and come back in one fixed order: nat, rule_id, addr.
 */
package cn.callebex.n2ping.BaseClass;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Exit$$Parcelable implements Parcelable, ParcelWrapper<Exit>
{

    private Exit exit;

    public Exit$$Parcelable(Exit exit)
    {
        this.exit = exit;
    }

    public static final Parcelable.Creator<Exit$$Parcelable> CREATOR = new Parcelable.Creator<Exit$$Parcelable>() {
        @Override
        public Exit$$Parcelable createFromParcel(Parcel in) {
            return new Exit$$Parcelable(Exit$$Parcelable.read(in, new IdentityCollection()));
        }

        @Override
        public Exit$$Parcelable[] newArray(int size) {
            return new Exit$$Parcelable[size];
        }
    };

    public static Exit read(Parcel parcel, IdentityCollection identities)
    {
        Exit exit;
        // The key comes first; a key seen before resolves to the instance already rebuilt.
        int key = parcel.readInt();
        if (identities.containsKey(key)) {
            // A reserved key belongs to an instance still being built, so reaching it again means
            // a loop.
            if (identities.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            exit = (Exit) identities.get(key);
        }else{
            // A slot is reserved before the fields are read, then the instance is stored under
            // both keys. The reads must follow write's order; swapping them would read a string
            // where an int was written.
            int mKey= identities.reserve();
            exit = new Exit();
            identities.put(mKey ,exit);
            exit.nat = parcel.readString();
            exit.rule_id = parcel.readInt();
            exit.addr = parcel.readString();
            identities.put(key ,exit);
        }

        return exit;

    }

    @Override
    public void writeToParcel(Parcel destinationParcel, int flags)
    {
        write(exit, destinationParcel, flags, new IdentityCollection());
    }

    public static void write(Exit exit, Parcel parcel, int flags, IdentityCollection identities) {

        // getKey gives -1 for an instance not yet written. In that case put assigns a new key,
        // which is written before the fields.
        int mKey = identities.getKey(exit);
        if (mKey!=-1){
            parcel.writeInt(mKey);
        }else{
            parcel.writeInt(identities.put(exit));
            parcel.writeString(exit.nat);
            parcel.writeInt(exit.rule_id);
            parcel.writeString(exit.addr);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Exit getParcel() {
        return exit;
    }

}
