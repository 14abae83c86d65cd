package com.jason.traveltaiwan.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user as get_user_by_id and update_user_data return it. Parcelable by hand, so it
 * can travel in an Intent extra from LoginActivity and in a fragment argument Bundle to
 * ProfileEditFragment; the fields are written and read back in the same order.
 */
data class Profile(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("email")
    val email: String = "",
    @SerializedName("photo_url")
    val photoUrl: String = "",
    @SerializedName("review_num")
    val reviewNum: Int = 0,
    @SerializedName("photo_num")
    val photoNum: Int = 0
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(photoUrl)
        parcel.writeInt(reviewNum)
        parcel.writeInt(photoNum)
    }

    override fun describeContents(): Int = 0

    // Named CREATOR so the static field the Parcel framework looks up exists on Profile.
    companion object CREATOR : Parcelable.Creator<Profile> {
        override fun createFromParcel(parcel: Parcel): Profile = Profile(parcel)

        override fun newArray(size: Int): Array<Profile?> = arrayOfNulls(size)
    }
}
