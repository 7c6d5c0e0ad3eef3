/*
 * Hosts a video view with a progress spinner and a message text, and lets the user pan, pinch-zoom
 * and tap the video. Touch events pass through a scale detector first, then a gesture detector
 * that changes the video view's translation and scale. While the layout is attached and has a
 * client, it subscribes to the client's frame-decoded and connection-error streams. These switch
 * the display between the video and a message. Binding happens on attach, or on setting the client
 * if already attached, and detaching drops the subscriptions.
 */
package com.belmerex.mbccommon.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.support.v4.view.GestureDetectorCompat
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.event.PlayerState
import com.belmerex.mbccommon.p2p.DP2PClient
import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class CameraLayout : FrameLayout {
    private lateinit var gestureDetector: GestureDetectorCompat
    private lateinit var scaleDetector: ScaleGestureDetector

    private var scrolling = false
    /**
     * Tracks window attachment so setDP2PClient knows whether it can bind right away.
     */
    private var attached = false

    /**
     * Replaced on every bind and cleared on detach, so only one set of stream handlers is live at
     * a time.
     */
    var subscriptions: CompositeSubscription? = null

    var dp2pclient: DP2PClient? = null

    var onSingleTapListener: OnSingleTapListener? = null

    /**
     * Read only when bind passes it to the video view, so a later change takes effect on the next
     * bind.
     */
    var quality: CameraView.ImageSize = CameraView.ImageSize.SIZE_VGA

    /**
     * Cumulative pinch zoom, clamped to 0.1..3.0 and reset to 1 when a gesture ends at or below 1.
     */
    var scaleFactor: Float = 1.0f
        private set

    private var gesturesEnabled: Boolean = true

    /**
     * Reused buffer for the visible rectangle on every scroll event.
     */
    internal var cameraLocalRect: Rect = Rect()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    /**
     * Inflates the children, applies cl_textColor (black by default) to the message text, and
     * builds both detectors.
     */
    private fun init(attrs: AttributeSet, defStyle: Int = 0) {
        inflate(context, R.layout.camera_layout, this)

        val a = context.obtainStyledAttributes(
                attrs, R.styleable.CameraLayout, defStyle, 0)

        val textColor = a.getColor(R.styleable.CameraLayout_cl_textColor, Color.BLACK)

        a.recycle()

        findViewById<TextView>(R.id.mCameraMessageTextView)!!.setTextColor(textColor)

        (findViewById(R.id.mCameraProgressBar) as ProgressBar?)!!.indeterminateDrawable = IndeterminateCircularProgressDrawable(context)

        gestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true here is what makes the detector deliver the rest of the gesture;
            // false ignores it.
            override fun onDown(e: MotionEvent): Boolean {
                return gesturesEnabled
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return super.onSingleTapUp(e)
            }

            // Fires only after the double-tap timeout passes without a second tap, so a double tap
            // never reaches the listener.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                performClick()
                onSingleTapListener?.onSingleTap()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                return false
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (!gesturesEnabled) {
                    return gesturesEnabled
                }
                scrolling = true
                val v = getCameraView() ?: return gesturesEnabled
                // Scaling is about the view centre, so half of this is how far the scaled top edge
                // moved. For example, height 400 at scale 2 gives -400, and with translationY 0
                // the top sits 200px above the view.
                val topPoint = v.height - v.height * v.scaleY

                val yPos = v.translationY + topPoint / 2

                val yPos2 = yPos - distanceY

                v.getLocalVisibleRect(cameraLocalRect)

                // Pan only while the scaled view still has content beyond the visible edge
                if ((cameraLocalRect.left > 0 || distanceX > 0) && (cameraLocalRect.right <= v.width * v.scaleX - 4 || distanceX < 0)) {
                    v.translationX = v.translationX - distanceX
                }

                // Vertical pan only while no gap opens at top or bottom. Continuing the example,
                // distanceY 50 moves the top to -250 and the bottom to 550, which is still at
                // least 400, so it is allowed.
                if (yPos - distanceY <= 0 && v.height * v.scaleY + yPos2 >= v.height) {
                    v.translationY = v.translationY - distanceY
                }

                return gesturesEnabled
            }
        })

        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                if (!gesturesEnabled) {
                    return gesturesEnabled
                }

                Timber.d("onScale")

                // The detector reports the change since the last event, so factors multiply. For
                // example, 1.5 then 2.5 gives 3.75, which clamps to 3.0.
                scaleFactor *= detector.scaleFactor
                scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 3.0f))

                getCameraView()?.scaleX = scaleFactor
                getCameraView()?.scaleY = scaleFactor

                return gesturesEnabled
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                return gesturesEnabled
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                if (!gesturesEnabled) {
                    return
                }
                val v = getCameraView() ?: return
                // At or below normal size, the view animates back to identity over 300ms.
                if (scaleFactor <= 1.0f) {
                    v.animate().scaleX(1.0f).translationX(0f).scaleY(1.0f).translationY(0f).setDuration(300)
                    scaleFactor = 1.0f
                } else {
                    // Left edge of the scaled view. Width 400 at scale 2 with translationX 250
                    // gives xPos 50. That leaves a gap, so translationX animates to 200 and the
                    // left edge lands at 0.
                    val cameraLeftPoint = v.width - v.width * v.scaleX
                    val xPos = v.translationX + cameraLeftPoint / 2

                    val cameraWidth = v.width * v.scaleX
                    val cameraRightPoint = xPos + cameraWidth

                    if (xPos > 0) {
                        v.animate().translationX(v.translationX - xPos).setDuration(300)
                    } else if (cameraRightPoint < (v.parent as View).right) {
                    }

                    val topPoint = v.height - v.height * v.scaleY
                    val yPos = v.translationY + topPoint / 2
                    val cameraHeight = v.height * v.scaleY
                    val cameraBottomPoint = yPos + cameraHeight

                    // A vertical gap at either edge is removed by recentring to translationY 0,
                    // rather than aligning the edge.
                    if (yPos > 0) {
                        v.animate().translationY(0f).setDuration(300)
                    } else if (cameraBottomPoint < v.height) {
                        v.animate().translationY(0f).setDuration(300)
                    }
                }
            }
        })
    }

    /**
     * If not yet attached, binding waits for onAttachedToWindow.
     */
    fun setDP2PClient(dP2PClient: DP2PClient) {
        dp2pclient = dP2PClient

        if (attached) {
            bind()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Switches to screen coordinates so gesture distances do not depend on this view's own
        // position.
        event?.setLocation(event.rawX, event.rawY)
        var handled = scaleDetector.onTouchEvent(event)
        // Other gestures are only handled while no scale gesture is in progress
        if (!scaleDetector.isInProgress) {
            handled = gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
        }

        return handled
    }

    /**
     * Skipped in the layout editor preview, where no client exists.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true

        if (!isInEditMode) {
            bind()
        }
    }

    /**
     * Does nothing without a client. Earlier subscriptions are dropped first, so repeated calls do
     * not stack handlers.
     */
    fun bind() {
        if (dp2pclient != null) {
            val view = findViewById(R.id.mCameraView) as CameraView?

            subscriptions?.unsubscribe()
            subscriptions = CompositeSubscription()

            // Each decoded frame, delivered on the main thread, hides the spinner and message and
            // shows the video.
            subscriptions?.add(dp2pclient!!.dp2pEvent.frameDecoded.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe(Action1<Int> {
                showCameraView()
            }))

            // On a connection error, the video is hidden and reset, and the error state's name is
            // shown as the message.
            subscriptions?.add(dp2pclient!!.dp2pEvent.connectionError.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe(Action1<PlayerState.Item> {
                (findViewById(R.id.mCameraView) as CameraView?)?.visibility = View.GONE
                (findViewById(R.id.mCameraView) as CameraView?)?.resetFirstFrame()
                showMessage(it.name)
            }))

            // The client connects only once its errors are watched: they are not replayed.
            view?.setClientAndImageSize(dp2pclient!!, quality)
        }
    }

    /**
     * Unsubscribing here stops stream callbacks from reaching a detached layout; the next attach
     * binds afresh.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false

        subscriptions?.unsubscribe()
        subscriptions = null
    }

    /**
     * Replaces the spinner with the message text.
     */
    fun showMessage(message: String?) {
        val progress = findViewById(R.id.mCameraProgressBar) as ProgressBar?
        progress?.visibility = View.GONE

        val textView = findViewById(R.id.mCameraMessageTextView) as TextView?
        textView?.visibility = View.VISIBLE

        textView?.text = message
    }

    /**
     * Hides both the spinner and the message and shows the video.
     */
    fun showCameraView() {
        val progress = findViewById(R.id.mCameraProgressBar) as ProgressBar?
        progress?.visibility = View.GONE

        val textView = findViewById(R.id.mCameraMessageTextView) as TextView?
        textView?.visibility = View.GONE

        val cameraView = findViewById(R.id.mCameraView) as CameraView?
        cameraView?.visibility = View.VISIBLE
    }

    /**
     * In landscape the video fills the width, and in portrait the height. The other dimension
     * wraps and the view stays centred.
     */
    fun applyOrientation(orientation: Int) {
        val params = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        } else {
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        }

        params.gravity = Gravity.CENTER

        getCameraView()?.layoutParams = params
    }

    /**
     * Null if the layout has no video view; isCameraVisible below throws in that case instead.
     */
    fun getCameraView() = findViewById(R.id.mCameraView) as CameraView?

    fun isCameraVisible() = findViewById<CameraView>(R.id.mCameraView)!!.visibility == View.VISIBLE

    /**
     * Called after performClick on each confirmed single tap.
     */
    interface OnSingleTapListener {
        fun onSingleTap()
    }
}
