/*
 * Shows one access card and lets the user register an entry on it by scanning a QR code. The start
 * helper puts only the card id in the intent, and onCreate looks that id up among the cards
 * VirtualAccessSingleton already holds, then builds the detail text from the holder's name and
 * whichever of expiry, last entry and entry limit the card has. The scan button starts
 * QRCodeReaderActivity for a result. onActivityResult sends the card id and the decoded text to
 * registerAccessFromQRCode. On success it shows a toast and closes the screen. On failure it shows
 * the server's message, or a generic one, and stays open so the user can scan again.
 */
package it.onit.servizisanita

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import android.widget.Toast
import it.onit.servizisanita.data.VirtualAccessSingleton

class VirtualAccessCardDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_virtual_access_card_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Only the id travels in the intent; the card is the one the list loaded.
        val cardId = intent.getStringExtra(EXTRA_CARD_ID)
        // first throws if no card has this id, and !! throws if tessere is null, so this screen
        // needs the cards to be loaded in this process before it opens.
        val card = VirtualAccessSingleton.tessere!!.first { it.id == cardId }

        findViewById<TextView>(R.id.card_description).text = card.descrizione
        val sb = StringBuilder(VirtualAccessSingleton.userFullName ?: "")
        if (card.scadenza != null) {
            // .time gives epoch milliseconds, which %tF prints as year-month-day.
            sb.append(String.format("\nscadenza: %tF", card.scadenza.time))
        }
        if (card.ultimoIngresso != null) {
            // %1$ makes both conversions read the same argument: the date first, then
            // hours:minutes.
            sb.append(String.format("\nultimo ingresso: %1\$tF %1\$tR", card.ultimoIngresso.time))
        }
        if (card.ingressiPrevisti != null) {
            // Gives the remaining entries; with 10 planned and 3 done it prints 7.
            sb.append(String.format("\ningressi Rimanenti: %d", card.ingressiPrevisti - card.ingressiEffettuati))
        }
        findViewById<TextView>(R.id.card_details).text = sb.toString()

        findViewById<View>(R.id.card_register_qr).setOnClickListener {
            startActivityForResult(Intent(this, QRCodeReaderActivity::class.java), REQUEST_QR_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Scans that were backed out of come back as RESULT_CANCELED and do nothing.
        if (requestCode != REQUEST_QR_CODE || resultCode != Activity.RESULT_OK) return

        // The card id is read again from this screen's own intent; only the decoded text comes
        // from the result data.
        VirtualAccessSingleton.registerAccessFromQRCode(intent.getStringExtra(EXTRA_CARD_ID)!!,
                data!!.getStringExtra(QRCodeReaderActivity.ACTION_RESULT_VALUE)!!,
                this,
                {
                    Toast.makeText(this, getString(R.string.access_registered), Toast.LENGTH_LONG).show()
                    finish()
                }) { _, errorMessage ->
            Toast.makeText(this, errorMessage ?: getString(R.string.error_access_unknownerror), Toast.LENGTH_LONG).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts as Back, so it returns to whichever screen started this one.
        onBackPressed()
        return true
    }

    companion object {
        const val REQUEST_QR_CODE = 1
        const val EXTRA_CARD_ID = "it.onit.servizisanita.VirtualAccessCardDetailActivity.EXTRA_CARD_ID"

        fun start(context: Context, card: VirtualAccessSingleton.Card) {
            val intent = Intent(context, VirtualAccessCardDetailActivity::class.java)
            intent.putExtra(EXTRA_CARD_ID, card.id)
            context.startActivity(intent)
        }
    }
}
