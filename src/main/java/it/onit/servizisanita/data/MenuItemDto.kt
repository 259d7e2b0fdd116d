package it.onit.servizisanita.data

import com.google.gson.annotations.SerializedName

/**
 * One entry of the home menu as the server sends it.
 */
data class MenuItemDto(
        @SerializedName("testo") val testo: String,
        @SerializedName("azione") val azione: String,
        @SerializedName("link") val link: String,
        @SerializedName("nomeImmagine") val nomeImmagine: String,
        @SerializedName("disabilitato") val disabilitato: Boolean
) {
    companion object {
        /**
         * The fully qualified name of the app's drawable called nomeImmagine.
         */
        fun getResourceString(nomeImmagine: String) = "it.onit.servizisanita:drawable/$nomeImmagine"
    }
}
