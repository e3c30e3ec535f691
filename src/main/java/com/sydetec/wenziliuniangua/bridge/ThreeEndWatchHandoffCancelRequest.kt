/*
 * Carries a cancel request across Binder as a Parcelable. writeToParcel sends an int, four
 * strings, a long and a string in that order, and CREATOR rebuilds the object through the private
 * constructor, which reads the same sequence. No value is checked here.
 */
package com.sydetec.wenziliuniangua.bridge

import android.os.Parcel
import android.os.Parcelable

class ThreeEndWatchHandoffCancelRequest(
    val protocolVersion: Int,
    val contractHash: String,
    val commandId: String,
    val userIdHash: String,
    val contentHash: String,
    val expiresAtEpochMillis: Long,
    val nonce: String,
) : Parcelable {
    /**
     * Reads follow writeToParcel's order and types exactly. Null strings become "".
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readLong(),
        parcel.readString().orEmpty(),
    )

    /**
     * A field added or moved here needs the same change in the private constructor, or every later
     * value is read at the wrong type.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(protocolVersion)
        parcel.writeString(contractHash)
        parcel.writeString(commandId)
        parcel.writeString(userIdHash)
        parcel.writeString(contentHash)
        parcel.writeLong(expiresAtEpochMillis)
        parcel.writeString(nonce)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ThreeEndWatchHandoffCancelRequest> {
            override fun createFromParcel(parcel: Parcel): ThreeEndWatchHandoffCancelRequest = ThreeEndWatchHandoffCancelRequest(parcel)

            override fun newArray(size: Int): Array<ThreeEndWatchHandoffCancelRequest?> = arrayOfNulls(size)
        }
    }
}
