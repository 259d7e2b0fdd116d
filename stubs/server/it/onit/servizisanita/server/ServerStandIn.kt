// Stand-in for the app's server, which can't be had here: a small HTTP server on this machine that
// keeps its state in memory and answers the app's requests in the form the app reads.
package it.onit.servizisanita.server

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Date

class ServerStandIn(port: Int) {
    class Voce(val testo: String, val azione: String, val link: String?, val nomeImmagine: String, val disabilitato: Boolean)

    class Tessera(val id: String, val descrizione: String, val scadenza: Date?, var ultimoIngresso: Date?,
                  val ingressiPrevisti: Int?, var ingressiEffettuati: Int)

    class Utente(val nominativo: String, val qr: String, val codiceBeacon: String, val maggioreBeacon: Int,
                 val minoreBeacon: Int, val tessere: List<Tessera>)

    /** The body of both registrations: a QR code sends qr, a beacon codice, id1 and id2. */
    class Registrazione(val id: String, val qr: String?, val codice: String?, val id1: Int?, val id2: Int?)

    class Risposta(val success: Boolean, val errorCode: Int? = null, val errorMessage: String? = null)

    private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val base = "http://localhost:$port"

    val menu = mutableListOf(
            Voce("Prenotazioni", "Link", "$base/prenotazioni", "ic_menu_prenotazioni", false),
            Voce("Tessere di accesso", "GestioneAccesso", null, "ic_menu_accessi", false),
            Voce("Referti", "Link", "$base/referti", "ic_menu_referti", true))

    /** Session cookies, as the browser sends them (name=value), mapped to their users. */
    val sessioni = mutableMapOf(
            "SESSIONE=mario" to Utente("Mario Rossi", "QR-MARIO-7F3A", "f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 7, listOf(
                    Tessera("T1", "Palestra riabilitativa", Date(System.currentTimeMillis() + 365L * 86400000), null, 10, 3),
                    Tessera("T2", "Piscina terapeutica", null, Date(), null, 5))),
            "SESSIONE=anna" to Utente("Anna Bianchi", "QR-ANNA-11C0", "f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 8, listOf()))

    init {
        server.createContext("/api/menu") { rispondi(it, menu) }
        server.createContext("/api/accessi/intestazione") {
            val utente = utente(it)
            rispondi(it, if (utente == null) nonAutenticato() else
                gson.toJsonTree(utente).asJsonObject.apply { addProperty("success", true) })
        }
        server.createContext("/api/accessi/qrcode") { registra(it) { utente, richiesta -> richiesta.qr == utente.qr } }
        server.createContext("/api/accessi/beacon") { registra(it) { utente, richiesta ->
            richiesta.codice == utente.codiceBeacon && richiesta.id1 == utente.maggioreBeacon && richiesta.id2 == utente.minoreBeacon
        } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun utente(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Cookie")
            ?.split(";")?.firstNotNullOfOrNull { sessioni[it.trim()] }

    private fun nonAutenticato() = Risposta(false, 101, "Sessione scaduta")

    /** Registers an entry on the user's card when the code read is the user's and the card allows it. */
    private fun registra(exchange: HttpExchange, codiceValido: (Utente, Registrazione) -> Boolean) {
        val utente = utente(exchange)
        val richiesta = gson.fromJson(exchange.requestBody.reader().readText(), Registrazione::class.java)
        val tessera = utente?.tessere?.find { it.id == richiesta.id }
        rispondi(exchange, when {
            utente == null -> nonAutenticato()
            !codiceValido(utente, richiesta) -> Risposta(false, 103, "Codice non valido")
            tessera == null -> Risposta(false, 103, "Tessera non trovata")
            tessera.scadenza?.before(Date()) == true -> Risposta(false, 103, "Tessera scaduta")
            tessera.ingressiPrevisti != null && tessera.ingressiEffettuati >= tessera.ingressiPrevisti ->
                Risposta(false, 103, "Ingressi esauriti")
            else -> {
                tessera.ingressiEffettuati++
                tessera.ultimoIngresso = Date()
                Risposta(true)
            }
        })
    }

    private fun rispondi(exchange: HttpExchange, risposta: Any) {
        val body = gson.toJson(risposta).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
