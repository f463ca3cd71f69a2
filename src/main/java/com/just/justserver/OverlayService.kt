/*
 * Shows a draggable floating clock over other apps, displaying the device time shifted by an
 * offset from the start intent. onCreate inflates the layout and adds it to the window manager.
 * onStartCommand reads the offset and a url string to display. A timer started at construction
 * posts a refresh to the main thread every 40 ms. Touch handling moves the window by editing the
 * shared layout params, and the close control stops the service, whose onDestroy cancels the timer
 * and removes the view.
 */
package com.just.justserver

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class OverlayService : Service(), View.OnTouchListener {

    private lateinit var windowManager : WindowManager

    private lateinit var params: WindowManager.LayoutParams

    private lateinit var layoutView: LinearLayout

    private lateinit var hourText: TextView
    private lateinit var minText: TextView
    private lateinit var secondText: TextView

    private var moving = false
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    var time : Long = 0
    var firstTouch = false

    /**
     * Milliseconds added to the current time before display. It is zero until a start intent
     * supplies one, and it is reset to zero when the intent is null.
     */
    private var timeOffset : Long = 0

    private lateinit var urlTextView: TextView

    private var urlText : String? = null

    /**
     * Non-daemon timer whose thread keeps running until onDestroy cancels it.
     */
    private var timeTimer = Timer(false)


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        val layoutType : Int = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }else{
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }

        // Not focusable, so key input keeps going to the app underneath the clock.
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // Top-left gravity makes x and y offsets from the screen's top-left corner, which the drag
        // arithmetic in onTouch relies on.
        params.gravity = Gravity.START or Gravity.TOP
        params.x = 0
        params.y = 100

        layoutView = inflater.inflate(R.layout.popup_layout, null) as LinearLayout

        layoutView.setOnTouchListener(this)

        windowManager.addView(layoutView, params)

        hourText = layoutView.findViewById(R.id.popup_hour)
        minText = layoutView.findViewById(R.id.popup_minute)
        secondText = layoutView.findViewById(R.id.popup_second)


        urlTextView = layoutView.findViewById(R.id.popup_url)

        val closeButton : LinearLayout = layoutView.findViewById(R.id.popup_x)

        closeButton.setOnClickListener {
            stopSelf()
        }


    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android passes a null intent when it restarts a sticky service. Here only the offset is
        // reset, and the url text keeps its current value.
        intent ?: run{

            timeOffset = 0

            return START_STICKY
        }

        // Missing extras give an offset of 0 and a null url.
        timeOffset = intent.getLongExtra("offset", 0)

        urlText = intent.getStringExtra("url")

        urlTextView.text = urlText

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        timeTimer.cancel()
        windowManager.removeView(layoutView)
    }

    fun setTimeText(date: Long){

        val cal : Calendar = Calendar.getInstance()

        cal.time = Date(date)

        hourText.text = cal.get(Calendar.HOUR_OF_DAY).toString()
        // Minutes and seconds are zero-padded to two digits but the hour is not, so 9:05:03 shows
        // as 9, 05, 03.
        minText.text = if(cal.get(Calendar.MINUTE) < 10){
            "0"+cal.get(Calendar.MINUTE).toString()
        } else {
            cal.get(Calendar.MINUTE).toString()
        }
        secondText.text = if(cal.get(Calendar.SECOND) < 10){
            "0"+cal.get(Calendar.SECOND).toString()
        } else {
            cal.get(Calendar.SECOND).toString()
        }
    }

    init {

        // Refresh the clock on the main thread every 40 ms
        timeTimer.schedule(object : TimerTask() {
            override fun run() {
                // The TimerTask runs on the timer thread, but views may only be changed on the
                // main thread, so the update is posted there.
                Handler(Looper.getMainLooper()).post {
                    setTimeText(System.currentTimeMillis() + timeOffset)
                }
            }
        }, 0, 40)

    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        v.performClick()

        when(event.action){
            MotionEvent.ACTION_DOWN -> {
                // Window and finger positions at touch-down are kept so that each move is measured
                // from them.
                initialX = params.x
                initialY = params.y
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                moving = true
                // A second touch within 300 ms counts as a double tap
                if(firstTouch && System.currentTimeMillis() - time <= 300){
                    firstTouch = false

                }
                else{
                    firstTouch = true
                    time = System.currentTimeMillis()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // The new position is the start position plus finger travel. For example, a window
                // at x 0, touched at rawX 200 and dragged to rawX 250, moves to x 50.
                params.x = initialX + (event.rawX - initialTouchX).toInt()
                params.y = initialY + (event.rawY - initialTouchY).toInt()

                windowManager.updateViewLayout(layoutView, params)
            }
            MotionEvent.ACTION_UP -> {
                moving = false
            }
        }

        // Returning true consumes the gesture, so the layout keeps receiving the move and up
        // events.
        return true
    }
}
