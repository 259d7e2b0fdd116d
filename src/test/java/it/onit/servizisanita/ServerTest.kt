package it.onit.servizisanita

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import it.onit.servizisanita.server.ServerStandIn
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the server stand-in at the app's url_base for each test, and the app's screens on it. */
abstract class ServerTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var server: ServerStandIn
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun startServer() {
        server = ServerStandIn(URL(app.getString(R.string.url_base)).port)
        CookieManager.getInstance().removeAllCookies(null)
        // The emulated device clock starts in the past; "today" must be the server's today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    @After
    fun stopServer() {
        screens.forEach { it.close() }
        server.stop()
    }

    /** Sets the session cookie that a login in the web screen leaves. */
    protected fun login(session: String) = CookieManager.getInstance().setCookie(app.getString(R.string.url_base), session)

    /** Starts a screen as the system does and lets its requests to the server finish. */
    protected fun <T : Activity> start(screen: Class<T>, intent: Intent = Intent(app, screen)): ActivityController<T> {
        val controller = Robolectric.buildActivity(screen, intent).setup()
        screens.add(controller)
        finishRequests()
        return controller
    }

    protected fun <T : Activity> launch(screen: Class<T>, intent: Intent = Intent(app, screen)): T = start(screen, intent).get()

    /** Waits for the queued requests and delivers their responses on the main thread. */
    protected fun finishRequests() {
        val done = CountDownLatch(1)
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
