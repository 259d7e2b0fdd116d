/*
 * Loads a URL from its intent into a WebView with JavaScript on. The toolbar's Up arrow appears
 * only when the caller asks for it, and it acts as Back. The companion's loadUrl puts the URL and
 * that flag into the intent.
 */
package it.onit.servizisanita

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.webkit.WebView
import android.webkit.WebViewClient

class WebServiziSanitaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_servizi_sanita)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // An intent without this extra shows no Up arrow.
        val showBack = intent.getBooleanExtra(EXTRA_SHOW_BACK, false)
        supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
        supportActionBar?.setDisplayShowHomeEnabled(showBack)

        // The WebView shares the app's CookieManager, so the session cookie left by a login here
        // authenticates the access card requests.
        findViewById<WebView>(R.id.web_view).apply {
            settings.javaScriptEnabled = true
            // With a plain WebViewClient, links open inside this WebView rather than being handed
            // to a browser app.
            webViewClient = WebViewClient()
            // !! throws when the intent has no URL, so start this screen through loadUrl.
            loadUrl(intent.getStringExtra(EXTRA_URL)!!)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        const val EXTRA_URL = "it.onit.servizisanita.WebServiziSanitaActivity.EXTRA_URL"
        const val EXTRA_SHOW_BACK = "it.onit.servizisanita.WebServiziSanitaActivity.EXTRA_SHOW_BACK"

        fun loadUrl(url: String, context: Context, showBack: Boolean) {
            val intent = Intent(context, WebServiziSanitaActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_SHOW_BACK, showBack)
            context.startActivity(intent)
        }
    }
}
