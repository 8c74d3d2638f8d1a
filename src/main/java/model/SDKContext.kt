/*
 * A JSON model that the container caches and that crosses a Bundle as a Parcelable by writing its
 * JSON text as one string.
 */
package model

import android.os.Parcel
import android.os.Parcelable
import app.sdk.core.BundleData
import app.sdk.core.ComponentContainer
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import org.json.JSONObject

/** What the host tells the backend about the SDK's caller; the container keeps one. */
class SDKContext() : JsonModel(), Parcelable, ObjectFactoryInitializationStrategy {
    override fun initialize(container: ComponentContainer, data: BundleData) {}

    override fun isCacheable(): Boolean = true

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The whole model travels as one string. createFromParcel parses it back into a new
        // instance made directly rather than through the container, and a missing string gives an
        // empty object.
        dest.writeString(toJsonString())
    }

    companion object CREATOR : Parcelable.Creator<SDKContext> {
        override fun createFromParcel(source: Parcel): SDKContext =
            SDKContext().apply { jsonObject = JSONObject(source.readString() ?: "{}") }

        override fun newArray(size: Int): Array<SDKContext?> = arrayOfNulls(size)
    }
}
