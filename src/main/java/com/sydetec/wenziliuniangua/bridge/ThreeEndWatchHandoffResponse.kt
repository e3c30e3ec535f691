/*
 * Carries a watch handoff response across process boundaries as a Parcelable. The primary
 * constructor holds the values, and writeToParcel flattens them in declaration order. CREATOR
 * rebuilds an instance through the private Parcel constructor, which reads the values back in that
 * same order. The write and read sequences must match field for field, so adding, removing or
 * reordering a field means changing both in step.
 */
package com.sydetec.wenziliuniangua.bridge

import android.os.Parcel
import android.os.Parcelable

class ThreeEndWatchHandoffResponse(
    val protocolVersion: Int,
    val contractHash: String,
    val result: String,
    val terminal: Boolean,
    val errorCode: String,
    val commandId: String,
    val takeoverMode: String,
    val deviceId: String,
    val eventKey: String,
    val revision: String,
    val requestId: String,
    val leaseGeneration: Long,
    val bindingEpoch: Long,
    val takeoverLeaseUntilEpochMillis: Long,
    val decision: String,
    val wearState: String,
    val alertState: String,
    val activeChannels: Array<String>,
    val transport: String,
    val decidedAtEpochMillis: Long,
    val detail: String,
) : Parcelable {
    /**
     * Reads in exactly the order writeToParcel writes. A null string becomes empty and a null
     * array becomes an empty array, so no field is null after unparcelling.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readInt() != 0,
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.createStringArray() ?: emptyArray(),
        parcel.readString().orEmpty(),
        parcel.readLong(),
        parcel.readString().orEmpty(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(protocolVersion)
        parcel.writeString(contractHash)
        parcel.writeString(result)
        // The Boolean is stored as an int: true is written as 1 and false as 0. The reader treats
        // any nonzero value as true.
        parcel.writeInt(if (terminal) 1 else 0)
        parcel.writeString(errorCode)
        parcel.writeString(commandId)
        parcel.writeString(takeoverMode)
        parcel.writeString(deviceId)
        parcel.writeString(eventKey)
        parcel.writeString(revision)
        parcel.writeString(requestId)
        parcel.writeLong(leaseGeneration)
        parcel.writeLong(bindingEpoch)
        parcel.writeLong(takeoverLeaseUntilEpochMillis)
        parcel.writeString(decision)
        parcel.writeString(wearState)
        parcel.writeString(alertState)
        // The array is written with its length, which createStringArray uses on the reading side
        // to rebuild it.
        parcel.writeStringArray(activeChannels)
        parcel.writeString(transport)
        parcel.writeLong(decidedAtEpochMillis)
        parcel.writeString(detail)
    }

    /**
     * Returns 0 because no field is a file descriptor or other special object.
     */
    override fun describeContents(): Int = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Android Parcelable
         * machinery looks it up.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ThreeEndWatchHandoffResponse> {
            override fun createFromParcel(parcel: Parcel): ThreeEndWatchHandoffResponse = ThreeEndWatchHandoffResponse(parcel)

            override fun newArray(size: Int): Array<ThreeEndWatchHandoffResponse?> = arrayOfNulls(size)
        }
    }
}
