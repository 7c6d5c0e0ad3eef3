/*
 * Shows one camera's image as a floating overlay window that the user can drag around the screen.
 * onStartCommand builds a CameraView for the uid extra, adds it to the WindowManager and attaches
 * a touch listener that moves the window. The touch fields are written on ACTION_DOWN and read by
 * ACTION_MOVE and ACTION_UP, so each gesture has to start with a DOWN. On release the vertical
 * position is clamped so that the window plus a handle stays on screen. onDestroy removes the
 * overlay.
 */
package com.ralvarel.plcbabymoov.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.view.CameraView

class PopoutWindowService : Service() {
    companion object {
        /** Starts the floating window for the camera [uid]. */
        fun createIntent(context: Context, uid: String) = Intent(context, PopoutWindowService::class.java).putExtra(PrefKeys.uidKey, uid)
    }

    private var windowManager: WindowManager? = null
    private var cameraView: CameraView? = null
    /* Touch co-ordinate at the start of the drag */
    private var touchX: Int = 0
    private var touchY: Int = 0
    /* Position of the view at the start of the drag */
    private var viewX: Int = 0
    private var viewY: Int = 0
    private val screenSize = Point()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
    }


    /**
     * Converts a 25 dp handle height to pixels and rounds up. For example, density 2.75 gives
     * 68.75, which becomes 69 px. Only the ACTION_UP clamp uses it.
     */
    private fun computeHandleHeight(): Int {
        val scale = applicationContext.resources.displayMetrics.density
        val h = 25
        return Math.ceil((h.toFloat() * scale).toDouble()).toInt()
    }


    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Screen size is read once here. It is the bottom limit for the clamp on release.
        windowManager!!.defaultDisplay.getSize(screenSize)
        val imageSize = CameraView.ImageSize.SIZE_VGA
        // The window shows the camera the service is started for.
        cameraView = CameraView(this, ClientRegistry.getClientOrCreate(this, intent.getStringExtra(PrefKeys.uidKey) ?: ""), imageSize)
        // The window is sized to the VGA image. From Android O onward it uses
        // TYPE_APPLICATION_OVERLAY, and TYPE_PHONE before that. FLAG_NOT_FOCUSABLE leaves key
        // input with whatever is behind the window. FLAG_LAYOUT_NO_LIMITS lets the window be
        // dragged past the screen edges.
        val params = WindowManager.LayoutParams(imageSize.width, imageSize.height,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT)
        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner, so the drag
        // code can add raw finger deltas to them directly.
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.x = 0
        params.y = 100

        windowManager!!.addView(cameraView, params)
        cameraView!!.setOnTouchListener(object : View.OnTouchListener {
            // A flag for Long Press / Hold Down
            var longPressed = false

            var downTime: Long = 0
            var upTime: Long = 0

            var dragging = false

            val handler = Handler()
            val longPressRunnable = Runnable {
                longPressed = true
            }

            override fun onTouch(v: View, event: MotionEvent): Boolean {

                // Raw coordinates are relative to the screen. Coordinates relative to the view
                // would shift as the window moves under the finger and distort the delta.
                val x = event.rawX.toInt()
                val y = event.rawY.toInt()

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downTime = System.currentTimeMillis()
                        // Sets longPressed after 600 ms unless ACTION_UP removes the callback
                        // first.
                        handler.postDelayed(longPressRunnable, 600)
                        touchX = x
                        touchY = y
                        // Saves the window position at the start of the drag. ACTION_MOVE adds the
                        // total finger delta to this starting point, not to the current position.
                        viewX = (cameraView!!.layoutParams as WindowManager.LayoutParams).x
                        viewY = (cameraView!!.layoutParams as WindowManager.LayoutParams).y
                    }
                    MotionEvent.ACTION_UP -> {
                        longPressed = false
                        handler.removeCallbacks(longPressRunnable)
                        val x1 = x - touchX
                        val y1 = y - touchY

                        if (x1 < 5 && y1 < 5) { // It's a tap
                            upTime = System.currentTimeMillis()
                            if (upTime - downTime < 300) { // and it's a short tap
                            }
                        }

                        // Only y is clamped and x stays where it was dragged. For example, with
                        // screen height 1920, view height 480 and h 69, the largest allowed y is
                        // 1920 - 549 = 1371, so a y2 of 1500 becomes 1371.
                        var y2 = viewY + y1
                        val h = computeHandleHeight()
                        if (y2 < 0) {
                            y2 = 0
                        } else if (y2 + h + cameraView!!.getHeight() > screenSize.y) {
                            y2 = screenSize.y - (h + cameraView!!.getHeight())
                        }
                        (cameraView!!.layoutParams as WindowManager.LayoutParams).y = y2
                        windowManager!!.updateViewLayout(cameraView, cameraView!!.layoutParams)
                        dragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val x1 = x - touchX
                        val y1 = y - touchY

                        // For example, DOWN at raw (300,400) with the window at (0,100), then a
                        // move to (350,420), puts the window at (50,120).
                        val newLeft = viewX + x1
                        val newTop = viewY + y1

                        (cameraView!!.layoutParams as WindowManager.LayoutParams).x = newLeft
                        (cameraView!!.layoutParams as WindowManager.LayoutParams).y = newTop
                        windowManager!!.updateViewLayout(cameraView, cameraView!!.getLayoutParams())
                    }
                }

                // Consuming every event keeps MOVE and UP arriving at this listener after DOWN.
                return true
            }
        })

        // With START_NOT_STICKY the system does not restart the service with a null intent, which
        // fits the non-null intent parameter.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()

        // The overlay exists only if onStartCommand ran, and that call sets windowManager together
        // with cameraView.
        if (cameraView != null) windowManager!!.removeView(cameraView)
    }
}
