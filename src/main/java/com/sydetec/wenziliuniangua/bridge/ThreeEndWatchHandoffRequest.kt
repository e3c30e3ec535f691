/*
 * Carries a handoff request across Binder as a Parcelable: an int, five strings, three longs,
 * three strings, four flags and a final string. Since the parcel holds no field names,
 * writeToParcel and the private constructor must keep exactly this sequence. CREATOR is how the
 * Java Stub rebuilds the object. No value is checked here.
 */
package com.sydetec.wenziliuniangua.bridge

import android.os.Parcel
import android.os.Parcelable

class ThreeEndWatchHandoffRequest(
    val protocolVersion: Int,
    val contractHash: String,
    val commandId: String,
    val userIdHash: String,
    val source: String,
    val sourceVersion: String,
    val issuedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val effectEndEpochMillis: Long,
    val contentHash: String,
    val title: String,
    val body: String,
    val sound: Boolean,
    val vibration: Boolean,
    val notification: Boolean,
    val wakeScreen: Boolean,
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
        parcel.readString().orEmpty(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString().orEmpty(),
    )

    /**
     * Seventeen values in fixed order; a field added here must be read at the same position in the
     * private constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(protocolVersion)
        parcel.writeString(contractHash)
        parcel.writeString(commandId)
        parcel.writeString(userIdHash)
        parcel.writeString(source)
        parcel.writeString(sourceVersion)
        parcel.writeLong(issuedAtEpochMillis)
        parcel.writeLong(expiresAtEpochMillis)
        parcel.writeLong(effectEndEpochMillis)
        parcel.writeString(contentHash)
        parcel.writeString(title)
        parcel.writeString(body)
        // Flags go out as ints, 1 or 0.
        parcel.writeInt(if (sound) 1 else 0)
        // Read back as readInt() != 0, so any non-zero int from another writer counts as true.
        parcel.writeInt(if (vibration) 1 else 0)
        parcel.writeInt(if (notification) 1 else 0)
        parcel.writeInt(if (wakeScreen) 1 else 0)
        parcel.writeString(nonce)
    }

    /**
     * 0: the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        /**
         * A static field, so the Java Stub can call
         * ThreeEndWatchHandoffRequest.CREATOR.createFromParcel.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ThreeEndWatchHandoffRequest> {
            override fun createFromParcel(parcel: Parcel): ThreeEndWatchHandoffRequest = ThreeEndWatchHandoffRequest(parcel)

            // Returns an array of nulls for the platform to fill.
            override fun newArray(size: Int): Array<ThreeEndWatchHandoffRequest?> = arrayOfNulls(size)
        }
    }
}
