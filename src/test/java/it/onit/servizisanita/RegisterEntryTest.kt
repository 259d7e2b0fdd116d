/*
 * Runs entry registration end to end against a local HTTP server whose Mario has card T1, with 10
 * planned and 3 done entries, and card T2. cameraSees writes the PNG frame that the QR reader
 * decodes. scanFromDetail walks from the list to the detail, then to the reader and back, and
 * waits for the server's answer. Each test starts logged in as mario with T2's last entry cleared.
 */
package it.onit.servizisanita

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import it.onit.servizisanita.data.VirtualAccessSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class RegisterEntryTest : ServerTest() {
    private val mario get() = server.sessioni["SESSIONE=mario"]!!

    /** Puts a camera frame showing the given QR code (none for null) before the reader. */
    private fun cameraSees(text: String?) {
        // A null text leaves matrix null, so every pixel below is white: a frame with no code in
        // it.
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 200, 200) }
        val image = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        // A set module becomes a black pixel and every other pixel is white, in the same 200 by
        // 200 size as the encoding.
        for (x in 0 until 200) for (y in 0 until 200) image.setRGB(x, y, if (matrix?.get(x, y) == true) 0 else 0xFFFFFF)
        val file = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty("qreader.frame", file.path)
    }

    @Before
    fun noEntryYetToday() {
        login("SESSIONE=mario")
        // With T2's entry cleared, nothing counts as entered today, and the list shows two rows.
        mario.tessere[1].ultimoIngresso = null
    }

    @Test
    fun readerReturnsTheDecodedCode() {
        cameraSees(null)
        val blank = start(QRCodeReaderActivity::class.java)
        assertFalse(blank.get().isFinishing)
        blank.pause().stop().destroy() // left with no scan: the camera must be free again

        cameraSees("QR-MARIO-7F3A")
        val reader = shadowOf(launch(QRCodeReaderActivity::class.java))
        // By the time launch returns, finishRequests has idled the main looper, so the posted
        // decode has already set the result.
        assertEquals(Activity.RESULT_OK, reader.resultCode)
        assertEquals("QR-MARIO-7F3A", reader.resultIntent.getStringExtra(QRCodeReaderActivity.ACTION_RESULT_VALUE))
    }

    /** Opens the first card's detail from the list, scans the code and hands the result back. */
    private fun scanFromDetail(code: String, list: ActivityController<VirtualAccessCardListActivity>): Activity {
        val rows = list.get().findViewById<RecyclerView>(R.id.virtual_access_card_list)
        assertEquals(2, rows.childCount)
        rows.getChildAt(0).performClick()
        list.pause().stop()
        // nextStartedActivity is the intent that the row click started, and it carries the card
        // id.
        val detail = launch(VirtualAccessCardDetailActivity::class.java, shadowOf(list.get()).nextStartedActivity)
        detail.findViewById<View>(R.id.card_register_qr).performClick()
        val scan = shadowOf(detail).nextStartedActivityForResult
        cameraSees(code)
        val reader = shadowOf(launch(QRCodeReaderActivity::class.java, scan.intent))
        // receiveResult matches the pending request by its intent, so the detail's
        // onActivityResult runs with REQUEST_QR_CODE and the reader's result.
        shadowOf(detail).receiveResult(scan.intent, reader.resultCode, reader.resultIntent)
        // Waits for the registration request and runs its callback, which toasts and may finish
        // the detail.
        finishRequests()
        return detail
    }

    @Test
    fun scanFromTheDetailRegistersTheEntry() {
        val list = start(VirtualAccessCardListActivity::class.java)
        assertTrue(scanFromDetail("QR-MARIO-7F3A", list).isFinishing)
        assertEquals(app.getString(R.string.access_registered), ShadowToast.getTextOfLatestToast())
        // One entry more than the 3 that were done before.
        assertEquals(4, mario.tessere[0].ingressiEffettuati)
        assertTrue(DateUtils.isToday(mario.tessere[0].ultimoIngresso!!.time))

        val rows = list.restart().resume().get().findViewById<RecyclerView>(R.id.virtual_access_card_list)
        finishRequests()
        // Three rows now instead of two, because T1 was entered today.
        assertEquals(3, rows.childCount)
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById<View>(R.id.access_done_icon).visibility)
    }

    @Test
    fun scanOfAnotherCodeIsRefused() {
        // Anna's code sent with Mario's session gets error 103, so the detail stays open and
        // nothing is counted.
        assertFalse(scanFromDetail("QR-ANNA-11C0", start(VirtualAccessCardListActivity::class.java)).isFinishing)
        assertEquals("Codice non valido", ShadowToast.getTextOfLatestToast())
        assertEquals(3, mario.tessere[0].ingressiEffettuati)
    }

    @Test
    fun beaconRegistersTheEntry() {
        var registered = false
        var errorCode: Int? = null
        // codice, 1 and 7 match Mario, so this one is registered. The second call sends 8, Anna's
        // minor value, and gets error 103.
        VirtualAccessSingleton.registerAccessFromBeacon("T1", mario.codiceBeacon, 1, 7, app, { registered = true }, null)
        VirtualAccessSingleton.registerAccessFromBeacon("T1", mario.codiceBeacon, 1, 8, app, null) { code, _ -> errorCode = code }
        finishRequests()

        assertTrue(registered)
        assertEquals(103, errorCode)
        // Only the first beacon counted, giving 3 + 1.
        assertEquals(4, mario.tessere[0].ingressiEffettuati)
    }
}
