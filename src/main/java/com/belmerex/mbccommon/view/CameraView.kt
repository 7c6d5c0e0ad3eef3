/*
 * Shows the frames of a DP2PClient by drawing the client's current bitmap in a 4:3 box.
 * setClientAndImageSize binds a client, pushes the image size and connects; subscribe then listens
 * to the client's frame events on the main thread. Each decoded frame calls invalidate, and onDraw
 * scales client.bitmap into bounds. Attaching to and detaching from the window call start and
 * stop, which start streams and subscribe or unsubscribe. Draw and invalidate counts are zipped
 * into a per-second log line, and the snapshot methods copy the current bitmap.
 */
package com.belmerex.mbccommon.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.belmerex.mbccommon.p2p.DP2PClient
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func2
import rx.subjects.BehaviorSubject
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Draw camera's bitmap on Canvas
 */
class CameraView : View {

    /**
     * Source of frames and of the bitmap to draw; null until setClientAndImageSize, so start,
     * onDraw and the snapshot methods check it first.
     */
    private var client: DP2PClient? = null

    /**
     * Set to true by start once streams are requested, and to false by stop.
     */
    var started = false

    protected var subscriptions: CompositeSubscription? = null
    /**
     * Both counters are recreated by each subscribe and completed by unsubscribe; onDraw and the
     * frameDecoded handler feed them.
     */
    protected var counterInvalidate: BehaviorSubject<Void>? = null
    protected var counterDraw: BehaviorSubject<Void>? = null
    /**
     * Built lazily on the first received frame and never reset to null here.
     */
    protected var subscriptionsLog: Subscription? = null

    /**
     * Reused by every onDraw call; only right and bottom are written, so left and top stay 0.
     */
    private val bounds: Rect = Rect()

    private var imageSize: ImageSize = ImageSize.SIZE_VGA

    /**
     * Runs before any constructor body, so the layer type is set before a client is bound.
     */
    init {
        updateLayerType()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun updateLayerType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    /**
     * Binds the client at construction, which also subscribes and connects it.
     */
    constructor(context: Context, dp2PClient: DP2PClient, imageSize: ImageSize = ImageSize.SIZE_VGA) : super(context) {
        setClientAndImageSize(dp2PClient, imageSize)
    }

    /**
     * Swaps to a new client by dropping the old subscriptions first. It always pushes the image
     * size, even when unchanged, and connects if the client is not connected.
     */
    fun setClientAndImageSize(dp2PClient: DP2PClient, imageSize: ImageSize) {

        Timber.d("setClientAndImageSize ${dp2PClient.hashCode()}")

        if (this.client != dp2PClient) {
            if (this.subscriptions?.hasSubscriptions() == true) {
                unsubscribe()
            }

            this.client = dp2PClient

            subscribe()
        }

        if (this.imageSize != imageSize) {
            this.imageSize = imageSize
        }

        client!!.setImageSize(this.imageSize)

        if (!client!!.isConnected) {
            dp2PClient.connect()
        }
    }

    /**
     * Starts true, and the first decoded frame clears it.
     */
    internal var firstFrame: Boolean = true

    fun resetFirstFrame() {
        firstFrame = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    /**
     * The width mode picks a first width, but any nonzero height size replaces it with a 4:3 fit.
     * For example, a spec of 1080 by 600 gives 800 by 600 because 1080 exceeds 600 × 1.333. A spec
     * of 1080 by 2000 gives 1080 by 810.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val imageWidth = imageSize.width
        val imageHeight = imageSize.height
        val imageWidthDpi = imageWidth * resources.displayMetrics.density.toInt()
        val imageHeightDpi = imageHeight * resources.displayMetrics.density.toInt()
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        var heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        var width = 0
        var height = 0

        when (widthMode) {
            View.MeasureSpec.EXACTLY -> {
                // Must be this size
                width = widthSize
            }
            View.MeasureSpec.AT_MOST -> {
                // Can't be bigger than...
                width = imageSize.width
            }
            else -> {
                // no limit
                width = 0
            }
        }

        when (heightSize) {
            0 -> {
                // With no height, the height is derived from the width, so an unspecified width
                // yields 0 by 0.
                height = (width / 1.3333334f).toInt()
            }
            else -> {
                if (widthSize > heightSize * 1.3333334f) {
                    width = (heightSize * 1.3333334f).toInt()
                    height = heightSize
                } else {
                    width = widthSize
                    height = (widthSize / 1.3333334f).toInt()
                }
            }
        }

        Timber.d("onMeasure width $width height $height")
        setMeasuredDimension(width, height)
    }

    /**
     * Does nothing until a connected client exists. It resubscribes only when the composite exists
     * and is empty, as it is after unsubscribe; a null composite is skipped.
     */
    fun start() {
        if (client == null || !client!!.isConnected) {
            Timber.w("onStart dp2pclient null")
            return
        }

        Timber.d("onStart ${client!!.uid} ${client!!.status}")

        if (client!!.status != DP2PClient.ConnectionStatus.STATUS_STREAMING) {
            client!!.startStreams()
        }

        started = true

        if (subscriptions?.hasSubscriptions() == false) {
            subscribe()
        }
    }

    fun stop() {
        unsubscribe()
        started = false
    }

    /**
     * Returning false leaves every touch to parent or sibling views.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    /**
     * Requires a bound client, because of the !! on client; fresh subjects are needed since
     * unsubscribe completes the old ones.
     */
    fun subscribe() {
        client!!.registerWatcher()

        counterInvalidate = BehaviorSubject.create<Void>()
        counterDraw = BehaviorSubject.create<Void>()

        subscriptions = CompositeSubscription()

        subscriptions?.add(client!!.dp2pEvent.frameReceived.asFlowable()
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (subscriptionsLog == null) {
                        // Each side collects one-second buffers; zip pairs them, and the list
                        // sizes give the counts. For example, 30 draws and 30 invalidates in one
                        // second log "30 draw per second, 30 invalidate per second".
                        subscriptionsLog = Observable.zip(
                                counterDraw!!
                                        .map { 1 }
                                        .buffer(1, TimeUnit.SECONDS)
                                        .onBackpressureBuffer(),
                                counterInvalidate!!
                                        .map { 1 }
                                        .buffer(1, TimeUnit.SECONDS)
                                        .onBackpressureBuffer(),
                                Func2 { draws: List<Int>, invalidates: List<Int> ->
                                    "${draws.size} draw per second, ${invalidates.size} invalidate per second"
                                })
                                .onBackpressureBuffer()
                                .subscribe({
                                    Timber.v(it)
                                })
                    }
                }))

        subscriptions?.add(client!!.dp2pEvent.frameDecoded.asFlowable()
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Counts the request before scheduling the redraw that onDraw performs.
                    counterInvalidate!!.onNext(null)
                    invalidate()

                    // The first-frame signal (firstFrameDecoded, which shows the pinch hint) fires once per resetFirstFrame.
                    if (firstFrame) {
                        client!!.dp2pEvent.firstFrameDecoded.onNext(1)
                        firstFrame = false
                    }
                }, { e: Throwable -> Timber.e(e) }))
    }

    /**
     * Every step is null-guarded, so it can run before any subscribe. Completing the subjects ends
     * their buffers until subscribe creates new ones.
     */
    fun unsubscribe() {
        client?.unregisterWatcher()
        subscriptions?.unsubscribe()
        subscriptionsLog?.unsubscribe()
        counterInvalidate?.onCompleted()
        counterDraw?.onCompleted()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Counted on every draw, even when no bitmap is available.
        counterDraw?.onNext(null)

        if (client != null && client!!.bitmap != null && !client!!.bitmap!!.isRecycled) {
            val bitmap: Bitmap = client!!.bitmap!!
            bounds.right = canvas.width
            // Stretches the bitmap into a 4:3 box at the top-left; a 1080-wide canvas gives
            // 0,0,1080,810 regardless of the bitmap's own size.
            bounds.bottom = (canvas.width / 1.3333334f).toInt()
            canvas.drawBitmap(bitmap, null, bounds, null)
        } else {
            Timber.w("draw bitmap null or recycled $client")
        }
    }


    /**
     * Returns an immutable copy of the current bitmap, or null when there is no client or bitmap
     * or the bitmap is recycled.
     */
    fun getSnapshot(): Bitmap? {
        val bitmap = client?.run {
            bitmap
        }

        return bitmap?.run { if (!isRecycled) Bitmap.createBitmap(bitmap) else null }
    }

    /**
     * Unlike getSnapshot, this also requires a connected client. It scales the copy by density/2:
     * at density 3.0, VGA gives 1.5 × 640 by 1.5 × 480 = 960 by 720.
     */
    fun getSnapshotDPIRelated(): Bitmap? {
        val bitmap = client?.run {
            bitmap
        }

        var snapshot: Bitmap? = null

        if (client == null || bitmap == null || !client!!.isConnected) {
            return null
        } else {
            val ratio = (context.resources.displayMetrics.density) / 2

            val width = (imageSize.width * ratio).toInt()
            val height = (imageSize.height * ratio).toInt()

            if (!bitmap.isRecycled) {
                snapshot = bitmap.copy(bitmap.config!!, false)

                if (snapshot != null) {
                    snapshot = Bitmap.createScaledBitmap(snapshot, width, height, true)
                }
            }
        }

        return snapshot
    }


    /**
     * The width and height drive measuring and snapshot scaling; key is not read in this class.
     */
    enum class ImageSize(val width: Int, val height: Int, val key: String) {
        SIZE_QVGA(320, 240, "qvga"),
        SIZE_VGA(640, 480, "vga");

        override fun toString(): String {
            return "IMAGESIZE{width=$width, height=$height}"
        }
    }
}
