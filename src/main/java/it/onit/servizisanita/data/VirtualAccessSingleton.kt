/*
 * Keeps the signed-in user's virtual-access data (QR code, beacon code, full name and cards) in
 * one process-wide object and refreshes it from the server over HTTP. loadData reads the WebView
 * session cookie, runs a WebRequest AsyncTask, and in its main-thread callback copies the header
 * response into the shared properties and maps each TesseraResponse to a Card. Subscribed
 * listeners are told when a load starts and again when its response arrives, whether it succeeded
 * or not. The two registerAccess methods post a JSON body, report the outcome through their
 * callbacks and then start a refresh with loadData.
 */
package it.onit.servizisanita.data

import android.content.Context
import android.os.AsyncTask
import android.webkit.CookieManager
import com.google.firebase.crash.FirebaseCrash
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import it.onit.servizisanita.R
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Date

object VirtualAccessSingleton {
    /**
     * Plain ArrayList, so the same listener can be added twice and is then notified twice;
     * unsubscribe removes only the first occurrence.
     */
    private val mListeners: MutableList<VirtualAccessDataListener> = ArrayList()
    var qRCodeUUID: String? = null
    var beaconUUID: String? = null
    var userFullName: String? = null
    var tessere: List<Card>? = null
    /**
     * False at start, reset to false by every loadData call and set true only after a fully
     * successful header response, so it stays false after any error.
     */
    var loaded: Boolean? = false

    fun loadData(context: Context, onError: ((Int?, String?) -> Unit)?) {
        // Listeners are notified before the request starts, so they can show a not-loaded state
        // while the fetch runs.
        loaded = false
        notifyListenersDataChanged()

        // Session cookie stored by the WebView for the base URL, sent as the Cookie header; it can
        // be null when no cookie exists.
        val cookie = CookieManager.getInstance()
                .getCookie(context.getString(R.string.url_base))

        // This constructor passes no body, so doInBackground takes the GET path.
        WebRequest(HeaderDataResponse::class.java,
                context.getString(R.string.url_get_virtualaccess_header),
                cookie) { response ->
            if (!response.success || response.data == null) {
                onError?.invoke(response.errorCode, response.errorMessage)
            } else {
                if (!response.data.success) {
                    onError?.invoke(response.data.errorCode, response.data.errorMessage)
                } else {
                    beaconUUID = response.data.codiceBeacon
                    qRCodeUUID = response.data.qr
                    userFullName = response.data.nominativo
                    // loaded becomes true before tessere is replaced, but both happen in this one
                    // main-thread callback, so listeners only see the pair together.
                    loaded = true

                    tessere = response.data.tessere.map {
                        Card(
                                it.id,
                                it.descrizione,
                                it.scadenza.toCalendar(),
                                it.ultimoIngresso.toCalendar(),
                                it.ingressiPrevisti,
                                it.ingressiEffettuati
                        )
                    }
                }

            }

            // Runs on every branch, so listeners hear about failures too and can read loaded to
            // tell the cases apart.
            notifyListenersDataChanged()
        }.execute()
    }

    /**
     * Null stays null; otherwise a new Calendar in the default time zone is set to the same
     * instant as the Date.
     */
    private fun Date?.toCalendar() = if (this != null) Calendar.getInstance().apply { time = this@toCalendar } else null

    fun subscribe(listener: VirtualAccessDataListener) {
        mListeners.add(listener)
    }

    fun unsubscribe(listener: VirtualAccessDataListener) {
        mListeners.remove(listener)
    }

    /**
     * Iterates the live list, so a listener must not subscribe or unsubscribe from inside
     * virtualAccessDataUpdated.
     */
    private fun notifyListenersDataChanged() {
        for (listener in mListeners) {
            listener.virtualAccessDataUpdated()
        }
    }

    /**
     * id1 and id2 may be null; a Gson instance built without serializeNulls leaves null fields out
     * of the posted JSON.
     */
    fun registerAccessFromBeacon(cardId: String,
                                 uuid: String,
                                 id1: Int?,
                                 id2: Int?,
                                 context: Context,
                                 onSuccess: (() -> Unit)?,
                                 onError: ((Int?, String?) -> Unit)?
    ) {
        val cookie = CookieManager.getInstance()
                .getCookie(context.getString(R.string.url_base))

        WebRequest(SimpleResponse::class.java,
                context.getString(R.string.url_get_virtualaccess_frombeacon),
                cookie,
                RegisterAccesFromBeaconRequest(
                        cardId,
                        uuid,
                        id1,
                        id2
                )) { response ->
            reportSuccessOrError(response, onSuccess, onError)
        }.execute()

        // The refresh is queued right after the post, not from its callback; with AsyncTask's
        // default serial executor its background work runs after the post's finishes.
        loadData(context, null)
    }

    fun registerAccessFromQRCode(cardId: String,
                                 uuid: String,
                                 context: Context,
                                 onSuccess: (() -> Unit)?,
                                 onError: ((Int?, String?) -> Unit)?
    ) {
        val cookie = CookieManager.getInstance()
                .getCookie(context.getString(R.string.url_base))

        WebRequest(SimpleResponse::class.java,
                context.getString(R.string.url_get_virtualaccess_fromqrcode),
                cookie,
                RegisterAccesFromQRCodeRequest(
                        cardId,
                        uuid
                )) { response ->
            reportSuccessOrError(response, onSuccess, onError)
        }.execute()

        loadData(context, null)
    }

    /**
     * Maps a response to one callback: transport failure or missing body gives the transport code
     * and message, a parsed body with success false gives the server's code and message, otherwise
     * onSuccess.
     */
    private fun reportSuccessOrError(response: WebResponse<SimpleResponse>,
                                     onSuccess: (() -> Unit)?,
                                     onError: ((Int?, String?) -> Unit)?) {
        if (!response.success || response.data == null) {
            onError?.invoke(response.errorCode, response.errorMessage)
        } else {
            if (response.data.success) {
                onSuccess?.invoke()
            } else {
                onError?.invoke(response.data.errorCode, response.data.errorMessage)
            }
        }
    }

    /**
     * Sends a GET when data is null and otherwise POSTs data as JSON; either way, a 200 body is
     * parsed into responseType.
     */
    class WebRequest<T>(
            val responseType: Class<T>,
            val url: String,
            val cookies: String?,
            val data: Any?,
            val onResponse: (response: WebResponse<T>) -> Unit) : AsyncTask<Void, Void, WebResponse<T>>() {

        constructor(responseType: Class<T>,
                    url: String,
                    cookies: String?,
                    onResponse: (response: WebResponse<T>) -> Unit) :
                this(responseType,
                        url,
                        cookies,
                        null,
                        onResponse)

        override fun doInBackground(vararg params: Void?): WebResponse<T>  {
            // Dates in responses must match this pattern with seconds and no zone; they are read
            // in the device's default time zone.
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()

            try {
                val requestUrl = URL(url)
                if (data == null) {
                    val urlConnection = requestUrl.openConnection() as HttpURLConnection

                    urlConnection.addRequestProperty("Content-Type", "application/json")
                    urlConnection.addRequestProperty("Cookie", cookies)

                    // Only 200 counts as success; any other status, including other 2xx codes, is
                    // thrown as an IOException and becomes errorCode 0 below.
                    if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                        val dataResponse = gson.fromJson(InputStreamReader(urlConnection.inputStream).use { it.readText() }, responseType)
                        return WebResponse(true, null, null, dataResponse)
                    } else {
                        throw IOException(String.format("http error code: %d, error message: %s", urlConnection.responseCode, urlConnection.responseMessage))
                    }
                } else {
                    val urlConnection = requestUrl.openConnection() as HttpURLConnection
                    // The body must be written and the streams closed before responseCode is read,
                    // because reading it sends the request and fetches the status.
                    urlConnection.requestMethod = "POST"

                    urlConnection.addRequestProperty("Content-Type", "application/json")
                    urlConnection.addRequestProperty("Cookie", cookies)

                    urlConnection.setDoInput(true)
                    urlConnection.setDoOutput(true)

                    val os = BufferedOutputStream(urlConnection.outputStream)
                    val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))

                    gson.toJson(data, writer)

                    writer.flush()
                    writer.close()
                    os.close()

                    if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                        // Unlike the GET path, the body is streamed into Gson instead of being
                        // read into a String first.
                        val dataResponse = InputStreamReader(urlConnection.inputStream).use { gson.fromJson(it, responseType) }
                        return WebResponse(true, null, null, dataResponse)
                    } else {
                        throw IOException(String.format("http error code: %d, error message: %s", urlConnection.responseCode, urlConnection.responseMessage))
                    }
                }
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                FirebaseCrash.report(e)
                return WebResponse(false, 0, e.localizedMessage, null)
            } catch (e: IOException) {
                e.printStackTrace()
                FirebaseCrash.report(e)
                return WebResponse(false, 0, e.localizedMessage, null)
            }
        }

        /**
         * Runs on the main thread, so every onResponse lambda, and with it every write to the
         * singleton's properties, happens there.
         */
        override fun onPostExecute(result: WebResponse<T>) {
            super.onPostExecute(result)

            onResponse(result)
        }
    }

    /**
     * success covers only the transport and parsing; data may still carry a server-side failure in
     * its own success flag.
     */
    class WebResponse<T>(
            val success: Boolean,
            val errorCode: Int?,
            val errorMessage: String?,
            val data: T?
    )

    /**
     * Shape of the header JSON; the field names in the annotations must match the server's keys
     * exactly.
     */
    data class HeaderDataResponse(
            @SerializedName("success") val success: Boolean,
            @SerializedName("errorCode") val errorCode: Int?,
            @SerializedName("errorMessage") val errorMessage: String?,
            @SerializedName("qr") val qr: String,
            @SerializedName("codiceBeacon") val codiceBeacon: String,
            @SerializedName("maggioreBeacon") val maggioreBeacon: Int,
            @SerializedName("minoreBeacon") val minoreBeacon: Int,
            @SerializedName("nominativo") val nominativo: String,
            @SerializedName("tessere") val tessere: List<TesseraResponse>
    )

    data class TesseraResponse(
            @SerializedName("id") val id: String,
            @SerializedName("descrizione") val descrizione: String,
            @SerializedName("scadenza") val scadenza: Date?,
            @SerializedName("ultimoIngresso") val ultimoIngresso: Date?,
            @SerializedName("ingressiPrevisti") val ingressiPrevisti: Int?,
            @SerializedName("ingressiEffettuati") val ingressiEffettuati: Int
    )

    /**
     * Without SerializedName, the JSON keys are the property names: id, codice, id1, id2.
     */
    class RegisterAccesFromBeaconRequest(
            val id: String,
            val codice: String,
            val id1: Int?,
            val id2: Int?
    )

    /**
     * Posted as JSON with the keys id and qr.
     */
    class RegisterAccesFromQRCodeRequest(
            val id: String,
            val qr: String
    )

    /**
     * Generic server reply for the register calls, read by reportSuccessOrError.
     */
    class SimpleResponse(
            val success: Boolean,
            val errorCode: Int,
            val errorMessage: String
    )

    /**
     * Gets no payload; implementations read loaded and the other properties of the singleton after
     * each call.
     */
    interface VirtualAccessDataListener {
        fun virtualAccessDataUpdated()
    }

    data class Card(
            val id: String,
            val descrizione: String,
            val scadenza: Calendar?,
            val ultimoIngresso: Calendar?,
            val ingressiPrevisti: Int?,
            val ingressiEffettuati: Int
    ) {
        /**
         * Applies the same conversion that loadData does inline, so both ways of building a Card
         * from a TesseraResponse yield equal values.
         */
        constructor(dto: TesseraResponse) : this(
                dto.id,
                dto.descrizione,
                dto.scadenza.toCalendar(),
                dto.ultimoIngresso.toCalendar(),
                dto.ingressiPrevisti,
                dto.ingressiEffettuati
        )
    }
}
