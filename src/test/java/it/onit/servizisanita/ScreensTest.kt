/*
 * Checks the home menu, the card list with its error paths, and the card detail, each started
 * against the local server that ServerTest runs. The server's menu has three entries, the third of
 * them disabled. Its sessions give Mario two cards and Anna none, and login sets the cookie before
 * a screen requests data.
 */
package it.onit.servizisanita

import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScreensTest : ServerTest() {

    private fun startHome(): RecyclerView {
        // Uses the launcher intent, as the system does when it opens the app.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return launch(HomeActivity::class.java, launcher).findViewById(R.id.home_listitem)
    }

    private fun startCardList() = launch(VirtualAccessCardListActivity::class.java)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsTheServedMenu() {
        val grid = startHome()

        assertEquals(3, grid.childCount)
        assertEquals("Prenotazioni", grid.getChildAt(0).text(R.id.home_item_text))
        val icon = grid.getChildAt(0).findViewById<ImageView>(R.id.home_item_icon).drawable
        // The server names the icon ic_menu_prenotazioni, and the home screen must resolve that
        // name to this drawable.
        assertEquals(R.drawable.ic_menu_prenotazioni, shadowOf(icon).createdFromResId)
        val disabled = grid.getChildAt(2)
        assertEquals(View.VISIBLE, disabled.findViewById<View>(R.id.home_item_disabled).visibility)
        // A disabled entry shows its marker and takes no clicks.
        assertFalse(disabled.hasOnClickListeners())
    }

    @Test
    fun menuEntriesOpenTheirScreens() {
        val grid = startHome()
        val home = shadowOf(grid.context as HomeActivity)

        grid.getChildAt(0).performClick()
        val web = launch(WebServiziSanitaActivity::class.java, home.nextStartedActivity)
        // The first entry's action is Link, so it opens the web screen at that entry's link.
        assertEquals(server.menu[0].link, shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        grid.getChildAt(1).performClick()
        // The second entry's action, GestioneAccesso, opens the card list.
        assertEquals(VirtualAccessCardListActivity::class.java.name, home.nextStartedActivity.component!!.className)
    }

    @Test
    fun cardListShowsTheUsersCards() {
        login("SESSIONE=mario")
        val list = startCardList()
        val rows = list.findViewById<RecyclerView>(R.id.virtual_access_card_list)

        // The overlay is hidden once the request has finished.
        assertEquals(View.GONE, list.findViewById<View>(R.id.virtual_access_loading_overlay).visibility)
        assertEquals(3, rows.childCount)
        // T2 was entered today, so a heading row comes first, then T1 and then T2.
        assertEquals(app.getString(R.string.virtual_access_today), (rows.getChildAt(0) as TextView).text)
        val expiry = Calendar.getInstance().apply { time = server.sessioni["SESSIONE=mario"]!!.tessere[0].scadenza!! }
        assertEquals("Palestra riabilitativa", rows.getChildAt(1).text(R.id.text1))
        // T1 has no last entry, so that line is missing, and 10 planned minus 3 done gives 7;
        // unlike the detail, no name line leads.
        assertEquals(String.format("scadenza: %tF\ningressi Rimanenti: 7", expiry), rows.getChildAt(1).text(R.id.text2))
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById<View>(R.id.access_done_icon).visibility)
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById<View>(R.id.access_done_icon).visibility)
    }

    @Test
    fun cardListErrorsCloseTheScreen() {
        // Without a session cookie, the screen shows the not-logged-in toast, opens the profile
        // URL in the web screen and closes.
        val notLoggedIn = startCardList()
        assertEquals(app.getString(R.string.error_access_notloggedin), ShadowToast.getTextOfLatestToast())
        val profile = shadowOf(notLoggedIn).nextStartedActivity
        assertEquals(app.getString(R.string.url_profile), profile.getStringExtra(WebServiziSanitaActivity.EXTRA_URL))
        assertTrue(notLoggedIn.isFinishing)

        login("SESSIONE=anna")
        // Anna's session has no cards.
        assertTrue(startCardList().isFinishing)
        assertEquals(app.getString(R.string.error_access_no_cards), ShadowToast.getTextOfLatestToast())

        // With the server stopped, the request gets no answer and the generic error is shown.
        server.stop()
        assertTrue(startCardList().isFinishing)
        assertEquals(app.getString(R.string.error_access_unknownerror), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapOnACardOpensItsDetail() {
        login("SESSIONE=mario")
        val list = startCardList()
        // Child 1 is T1, because child 0 is the heading.
        list.findViewById<RecyclerView>(R.id.virtual_access_card_list).getChildAt(1).performClick()
        val detail = launch(VirtualAccessCardDetailActivity::class.java, shadowOf(list).nextStartedActivity)

        assertEquals("Palestra riabilitativa", detail.window.decorView.text(R.id.card_description))
        // The detail text starts with the holder's name from the server.
        assertTrue(detail.window.decorView.text(R.id.card_details).contains("Mario Rossi"))
    }
}
