/*
 * Holds a traffic-change setting that Gson maps from same-named JSON keys and that Android
 * components pass to each other as a Parcelable. The parcel constructor reads fields in the order
 * writeToParcel writes them, so a new field must go into both at the same position.
 */
package cn.callebex.n2ping.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class BigTrafficChangeBean(
    @SerializedName("isOpen")
    var isOpen:Boolean=false,
    @SerializedName("srcGroupId")
    var srcGroupId:Int=0,
    @SerializedName("dstGroupId")
    var dstGroupId:Int=0,
    @SerializedName("portDownTraffic")
    var portDownTraffic:Int=0,
    @SerializedName("checkTime")
    var checkTime:Int=0,
    @SerializedName("portIps")
    var portIps:Int=0
):Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Stores the Boolean as a byte, 1 for true and 0 for false; the reader treats any nonzero
        // byte as true.
        parcel.writeByte(if (isOpen) 1 else 0)
        parcel.writeInt(srcGroupId)
        parcel.writeInt(dstGroupId)
        parcel.writeInt(portDownTraffic)
        parcel.writeInt(checkTime)
        parcel.writeInt(portIps)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Must be named CREATOR so Android can find it when rebuilding instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<BigTrafficChangeBean> {
        override fun createFromParcel(parcel: Parcel): BigTrafficChangeBean {
            return BigTrafficChangeBean(parcel)
        }

        override fun newArray(size: Int): Array<BigTrafficChangeBean?> {
            return arrayOfNulls(size)
        }
    }
}
