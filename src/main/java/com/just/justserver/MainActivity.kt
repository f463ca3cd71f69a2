/*
 * Lets the user enter a URL, measures how far that server's clock is from this device's clock, and
 * starts OverlayService with the URL and that offset. The start button first checks the overlay
 * permission. It then sends a HEAD request on a background thread and hands the result back to the
 * UI thread, which either starts the service or shows an error. A single BillingProcessor is
 * created in onCreate and shared with the info sheet. Purchase callbacks and activity results go
 * through that processor, and it is released in onDestroy.
 */
package com.just.justserver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    companion object {
        const val purchasedID = "remove_ads"
    }

    /**
     * Used by onActivityResult and onDestroy, so it must be set in onCreate before either of them
     * runs.
     */
    private lateinit var bp : BillingProcessor

    /**
     * Created once per activity, so onProductPurchased reaches the same sheet instance the info
     * button shows.
     */
    private val infoBottomView = InfoBottomView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bp = BillingProcessor(this, getString(R.string.license_key), this)
        infoBottomView.setBillingObject(bp)

        findViewById<Button>(R.id.info_button).setOnClickListener {
            infoBottomView.show(supportFragmentManager, "info")
        }

        findViewById<Button>(R.id.start_button).setOnClickListener {
            if (!Settings.canDrawOverlays(this)) {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                // The user must come back and press start again after granting the permission;
                // nothing retries automatically.
                return@setOnClickListener
            }
            val url = findViewById<EditText>(R.id.url_text).text.toString()
            // Network calls are not allowed on Android's main thread, so the request runs on a
            // plain thread.
            Thread {
                // Null means the URL was malformed or the request failed, and any exception is
                // treated the same way.
                val offset = try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "HEAD"
                    connection.connect()
                    // Server Date header minus local time, in milliseconds. For example, a server
                    // reporting 08:05:07 while the device reads 08:05:00 gives +7000.
                    connection.date - System.currentTimeMillis()
                } catch (e: Exception) {
                    null
                }
                // Toasts and startService must run on the UI thread, so the result is handed back
                // here.
                runOnUiThread {
                    if (offset == null) {
                        Toast.makeText(this, R.string.url_error, Toast.LENGTH_SHORT).show()
                    } else {
                        startService(Intent(this, OverlayService::class.java).putExtra("url", url).putExtra("offset", offset))
                    }
                }
            }.start()
        }
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        infoBottomView.moveToPayComplete()
    }

    override fun onPurchaseHistoryRestored() {}

    override fun onBillingError(errorCode: Int, error: Throwable?) {}

    override fun onBillingInitialized() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing library consumes its own purchase results; anything else goes to the normal
        // handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        bp.release()
        super.onDestroy()
    }
}
