/*
 * Robolectric tests that drive MainActivity, OverlayService and InfoBottomView through their real
 * views. Start tests type a URL, press start and poll the main looper until a service intent or a
 * toast appears. Clock tests run a one-shot local HTTP server with a fixed Date header and then
 * read the overlay views added to the window manager. Info sheet tests replace the shared billing
 * object with a stub, then check which parts of the sheet are visible and which chooser intents
 * are started.
 */
package com.just.justserver

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Calendar
import java.util.TimeZone
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh, fully created
     * activity.
     */
    private val activity = Robolectric.setupActivity(MainActivity::class.java)

    /**
     * Runs queued main-looper work, such as the runOnUiThread block posted after the HEAD request.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(view: View, id: Int) = view.findViewById<View>(id).performClick()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * The overlay views that OverlayService has added, with the newest one last.
     */
    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views

    // Types the URL and presses start; returns the OverlayService intent, or null once a Toast shows.
    private fun start(url: String): Intent? {
        activity.findViewById<EditText>(R.id.url_text).setText(url)
        click(activity.window.decorView, R.id.start_button)
        // Polls for up to 250 × 20 ms, about 5 seconds, because the HEAD request runs on its own
        // thread.
        repeat(250) {
            Thread.sleep(20)
            idle()
            // Drains every queued service start and keeps the first one that names a component.
            generateSequence { shadowOf(activity).nextStartedService }.firstOrNull { it.component != null }?.let { return it }
            if (ShadowToast.shownToastCount() > 0) return null
        }
        return null
    }

    // Starts with a web server on this machine that answers with Date 08:05:07 UTC.
    private fun startWithServer(): Intent {
        ShadowSettings.setCanDrawOverlays(true)
        // Port 0 picks a free port, the backlog is 1, and the server listens on loopback only.
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            // Serves exactly one connection, then closes both the client and the listening socket.
            socket.use { it.accept().use { client ->
                client.getInputStream().read(ByteArray(4096))
                // A Date header with no body is enough for the HEAD request that measures the
                // offset.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nDate: Sun, 06 Nov 1994 08:05:07 GMT\r\n\r\n".toByteArray())
            } }
        }
        return start("http://127.0.0.1:${socket.localPort}/")!!
    }

    /**
     * Uses start ID 1; the clock test later calls onStartCommand with start ID 2.
     */
    private fun clock() = Robolectric.buildService(OverlayService::class.java, startWithServer()).create().startCommand(0, 1)

    @Test
    fun start() {
        for (id in listOf(R.id.url_text, R.id.start_button, R.id.info_button)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun clockShowsServerTime() {
        // The expected hour of 8 only holds when the default zone is UTC, matching the Date
        // header's GMT time.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val service = clock().get()
        Thread.sleep(100)
        idle()
        val view = views().last()
        assertTrue(text(view, R.id.popup_url).startsWith("http://127.0.0.1:"))
        assertEquals("8", text(view, R.id.popup_hour))
        assertEquals("05", text(view, R.id.popup_minute))
        // Only a few seconds pass after 08:05:07, so the seconds field still begins with 0.
        assertTrue(text(view, R.id.popup_second).startsWith("0"))

        // The test expects a restart with a null intent to return START_STICKY and then show the
        // local clock, which the next assertion checks.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
        Thread.sleep(100)
        idle()
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY).toString(), text(view, R.id.popup_hour))
    }

    @Test
    fun startErrors() {
        ShadowSettings.setCanDrawOverlays(true)
        // The socket is closed right after reading its port, so connecting to it fails and the
        // error toast is expected.
        val closed = ServerSocket(0).use { it.localPort }
        assertNull(start("http://127.0.0.1:$closed/"))
        assertEquals(activity.getString(R.string.url_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startWithoutPermissionOpensSettings() {
        // Overlay permission is not granted here, so neither a service nor a toast appears and
        // start returns null after the full polling time.
        assertNull(start("http://example.com"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:com.just.justserver", intent.dataString)
    }

    @Test
    fun dragMovesClock() {
        clock()
        val view = views().last()
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 300f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 260f, 340f, 0))
        val params = view.viewRootImpl.mWindowAttributes
        // The pointer moves 60 right and 40 down, and the test expects the window at x 60 and y
        // 140.
        assertEquals(60, params.x)
        assertEquals(140, params.y)
    }

    @Test
    fun xClosesClock() {
        val controller = clock()
        val view = views().last()
        click(view, R.id.popup_x)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // Destroying the service must remove its overlay view from the window manager.
        controller.destroy()
        assertFalse(view in views())
    }

    // Stands in for Play's billing service: answers owned or not, and records what is bought.
    class Billing(activity: Activity, private val owned: Boolean) : BillingProcessor(activity, "test", null) {
        var bought: String? = null
        override fun isPurchased(productId: String) = owned
        /**
         * Returns true and records the product, but never calls onProductPurchased; tests trigger
         * that themselves.
         */
        override fun purchase(activity: Activity?, productId: String) = true.also { bought = productId }
    }

    private fun sheet(billing: Billing? = null): InfoBottomView {
        click(activity.window.decorView, R.id.info_button)
        idle()
        // Looks up the sheet by the same "info" tag MainActivity uses, then swaps in the stub
        // billing object when one is given.
        return (activity.supportFragmentManager.findFragmentByTag("info") as InfoBottomView).apply { billing?.let { setBillingObject(it) } }
    }

    private fun shown(sheet: InfoBottomView, id: Int) = sheet.requireView().findViewById<View>(id).visibility == View.VISIBLE

    private fun assertThanks(sheet: InfoBottomView) = assertTrue(shown(sheet, R.id.thanksMessage) && !shown(sheet, R.id.info_wrapper))

    @Test
    fun infoSheetOpensAndCloses() {
        val sheet = sheet()
        assertTrue(sheet.dialog!!.isShowing && shown(sheet, R.id.info_wrapper))
        click(sheet.requireView(), R.id.ok_button)
        idle()
        assertFalse(sheet.isAdded)
    }

    @Test
    fun removeAdsBuysThenThanks() {
        val billing = Billing(activity, false)
        val sheet = sheet(billing)
        click(sheet.requireView(), R.id.info_button_1)
        assertEquals(MainActivity.purchasedID, billing.bought)
        // The sheet switches only when the purchase callback arrives, not when purchase is called.
        assertTrue(shown(sheet, R.id.info_wrapper))
        // Simulates the billing callback through the activity, which forwards it to the sheet's
        // moveToPayComplete.
        activity.onProductPurchased(MainActivity.purchasedID, null)
        assertThanks(sheet)
    }

    @Test
    fun removeAdsWhenOwnedShowsThanks() {
        val sheet = sheet(Billing(activity, true))
        val view = sheet.requireView()
        click(view, R.id.info_button_1)
        assertThanks(sheet)
        assertEquals(activity.getString(R.string.bottom_view_remove_ad_title), text(view, R.id.thanksMessageTitle))
        assertEquals(activity.getString(R.string.bottom_view_remove_ad_content), text(view, R.id.thanksMessageContent))
    }

    @Test
    fun linksOpenInChooser() {
        val view = sheet().requireView()
        // Each button must start a chooser that wraps an intent with exactly this data URI.
        for ((id, url) in mapOf(
            R.id.info_button_2 to "market://details?id=com.just.justserver",
            R.id.info_button_3 to "https://play.google.com/store/apps/developer?id=ExampleDeveloper&hl=en_US",
            R.id.q_button to "https://feedback.example/form")) {
            click(view, id)
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(url, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        }
    }
}
