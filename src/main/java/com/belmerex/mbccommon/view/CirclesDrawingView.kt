/*
 * Draws a hue-ring bitmap with a lamp icon in the middle. The user drags one handle around the
 * ring to pick a fully saturated, full-brightness color, and a tap on the middle toggles an on/off
 * state. Touch events move Circle handles, which are tracked per pointer id. onDraw turns each
 * handle position into a hue with pointToColor, snaps the handle back onto the ring with
 * colorToPoint, stores the hue in selectedColor and reports it as a hover. Releasing outside the
 * middle reports whatever the last draw stored. onDraw dereferences bounds, which only onMeasure
 * sets.
 */
package com.belmerex.mbccommon.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import com.belmerex.core.util.getColorCompat
import com.belmerex.mbccommon.R
import java.util.Random

/*
 * Multicolor lamp picker view
 */
class CirclesDrawingView : View {
    internal var bInitDraw = false

    private var paint: Paint? = null

    private var buttonRect: Rect? = null

    private var bounds: Rect? = null
    private var pickerBitmap: Bitmap? = null
    //GRIS
    private var greyBitmap: Bitmap? = null
    //VERT
    private var greenBitmap: Bitmap? = null
    private var buttonBitmap: Bitmap? = null
    private var listener: OnColorPickerListener? = null
    /**
     * centerActivated is the lasting on/off state of the middle lamp; centerPressed is only true
     * while a finger rests on it.
     */
    private var centerActivated = false
    private var centerPressed = false

    //Current selected color
    var selectedColor = 0
        private set
    /**
     * True while a touch that began in the middle has not moved outside it; ACTION_UP toggles the
     * lamp only when this is still set.
     */
    internal var centerClick = false
    // Array of circles (1 per finger?)
    private val pointers = SparseArray<Circle>(1)
    /**
     * pointers maps each active pointer id to the circle it drags, so several fingers can share
     * one handle; circles never holds more than one entry, because addCircle clears it before
     * adding a second.
     */
    private val circles = HashSet<Circle>(1)
    private val random = Random()

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun clearPointers() {
        pointers.clear()
    }

    //Get circle as specified pixel x and y
    private fun findCircle(x: Int, y: Int): Circle? {
        // Hit test on squared distances, with no square root: a circle at (100, 100) with radius
        // 40 contains (120, 130), since 400 + 900 = 1300 ≤ 1600.
        for (circle in circles) {
            if ((circle.centerX - x) * (circle.centerX - x) + (circle.centerY - y) * (circle.centerY - y) <= circle.radius * circle.radius) {
                return circle
            }
        }
        return null
    }

    private fun init(context: Context) {
        pickerBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.picker_circle_resgen)
        pickerBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.picker_circle_resgen)
        greyBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ampoule_grise_resgen)
        greenBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ampoule_verte_resgen)
        buttonBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.picker_circle_button_resgen)
        val buttonWidth = buttonBitmap!!.width
        val buttonHeight = buttonBitmap!!.height
        // Source rectangle covering the whole handle bitmap, which onDraw scales into a handleSize
        // square.
        buttonRect = Rect(0, 0, buttonWidth, buttonHeight)
        paint = Paint()

        //GRIS
        paint!!.color = context.getColorCompat(R.color.gris)
        paint!!.strokeWidth = 40f
        paint!!.style = Paint.Style.FILL
        bInitDraw = true
        // Lets get() return the rendered view as a bitmap.
        isDrawingCacheEnabled = true
    }

    /**
     * Moves the circle under (x, y) to that point, or replaces any existing circle with a new one
     * of radius handleSize; in both cases the result is non-null.
     */
    private fun addCircle(x: Int, y: Int): Circle? {
        var circle: Circle? = findCircle(x, y)
        if (circle == null) {
            circle = Circle(x, y, handleSize)
            if (circles.size == 1) {
                circles.clear()
            }
            circles.add(circle)
        } else {
            circle.centerX = x
            circle.centerY = y
        }
        return circle
    }


    //Get current drawing bitmap from view
    fun get(): Bitmap {
        return drawingCache
    }

    /**
     * Sends selectedColor, which is whatever the most recent onDraw computed.
     */
    fun notifyListener() {
        if (listener != null) {
            listener!!.onColorSelected(selectedColor)
        }
    }

    //Draw center circle, check if point is in center
    fun isInCenter(event: MotionEvent): Boolean {
        // The hit area is a circle of radius width/5 around the middle, tested against event.x/y,
        // which is the pointer at index 0. On a 500 px view, a touch at (300, 250) is 50 px from
        // the center, inside the 100 px radius.
        val centerX = width / 2
        val centerY = height / 2
        val radius = width / 5
        return (Math.pow((event.x - centerX).toDouble(), 2.0) + Math.pow((event.y - centerY).toDouble(), 2.0) < Math.pow(radius.toDouble(), 2.0))
    }

    override fun onDraw(canvas: Canvas) {
        //Draw picker circle
        canvas.drawBitmap(pickerBitmap!!, null as Rect?, bounds!!, null)
        // Green when exactly one of pressed or activated is true, so pressing an already active
        // lamp shows grey as press feedback.
        var centerDrawBitmap = greyBitmap
        if (centerPressed && !centerActivated) {
            centerDrawBitmap = greenBitmap
        }
        if (centerActivated && !centerPressed) {
            centerDrawBitmap = greenBitmap
        }
        canvas.drawBitmap(centerDrawBitmap!!, (width / 2 - greyBitmap!!.width / 2).toFloat(), (height / 2 - greyBitmap!!.height / 2).toFloat(), null)

        //Redraw each circle on canvas
        for (circle in circles) {
            // The finger may be anywhere; the color comes only from its angle, and colorToPoint
            // then puts the handle back on the ring of radius height/3.
            selectedColor = pointToColor(PointF(circle.centerX.toFloat(), circle.centerY.toFloat()))
            val point = colorToPoint(selectedColor)
            //Draw button handle on drag
            canvas.drawBitmap(buttonBitmap!!, buttonRect, RectF(point.x - handleSize / 2, point.y - handleSize / 2, point.x + handleSize / 2, point.y + handleSize / 2), null)
            // Fires on every redraw, not only when the handle moves.
            if (listener != null) {
                listener!!.onColorHover(selectedColor)
            }
        }
    }

    fun colorToPoint(color: Int): PointF {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Hue 0 sits at the top and hue grows counterclockwise on screen. Hue 270 gives an angle
        // of 0, so the point lies height/3 to the right of the center; hue 90 gives 180°, to the
        // left.
        val angle = Math.toRadians((360 - hsv[0]).toDouble() - 90.0)
        val c = height / 3f
        val x = Math.cos(angle) * c
        val y = Math.sin(angle) * c
        return PointF((x + width / 2).toFloat(), (y + height / 2).toFloat())
    }

    fun pointToColor(point: PointF): Int {
        val center = PointF((width / 2).toFloat(), (height / 2).toFloat())
        val s: Double = Math.sqrt(Math.pow((point.x - center.x).toDouble(), 2.0) +
                Math.pow((point.y - center.y).toDouble(), 2.0) + 0.0)
        // tau gives the height relative to the center and phi separates left from right. A point
        // straight above has tau = -90°, so rad = 0 (red). A point straight right has tau = 0 and
        // phi = 0 < π/2, so rad becomes 360 - 90 = 270.
        val tau = Math.asin((point.y - height / 2f) / s)
        var phi = Math.acos((point.x - width / 2f) / s)

        var rad = 90 + Math.toDegrees(tau)
        rad = if (phi < Math.PI / 2) 360 - rad else rad
        // Saturation and value are fixed at 1, so distance from the center never changes the
        // color.
        val hsv = floatArrayOf(rad.toFloat(), 1f, 1f)
        return Color.HSVToColor(hsv)
    }

    /**
     * Saturation and value of color are dropped; selectedColor changes only in the draw that
     * invalidate schedules.
     */
    fun setColor(color: Int) {
        val point = colorToPoint(color)
        addCircle(point.x.toInt(), point.y.toInt())
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val measuredWidth = measuredWidth
        val measuredHeight = measuredHeight
        // Forces a square using the larger side; e.g. 300x500 becomes 500x500 and handleSize 100.
        val dimens = Math.max(measuredWidth, measuredHeight)
        setMeasuredDimension(dimens, dimens)
        bounds = Rect(0, 0, dimens, dimens)
        // handleSize lives in the companion object, so all instances share the value from the
        // latest onMeasure.
        handleSize = dimens / 5
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!isInCenter(event)) {
                    if (parent != null) {
                        //Disable intercept event from any parent view group
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                    // Clears the pointer map so that ids from an earlier gesture cannot move the
                    // handle.
                    clearPointers()
                    //Get x and y based on tapping event
                    val x = event.getX(0).toInt()
                    val y = event.getY(0).toInt()
                    val circle = addCircle(x, y)
                    circle!!.centerX = x
                    circle.centerY = y
                    pointers.put(event.getPointerId(0), circle)
                    invalidate()
                } else {
                    // A press on the middle only arms the toggle; the state flips on ACTION_UP.
                    centerPressed = true
                    centerClick = true
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Tests the first pointer, not the new one, so a second finger is ignored while
                // the first rests on the middle.
                if (!isInCenter(event)) {
                    centerClick = false
                    centerPressed = false
                    //getActionIndex() returns newly added pointer index
                    //getPointerId(index) return id of created pointer
                    val newPointerId = event.getPointerId(index)
                    //Send x and y coordinate on pointer down
                    val x = event.getX(index).toInt()
                    val y = event.getY(index).toInt()
                    val alreadyExist = addCircle(x, y)
                    // A finger landing on the handle shares it; anywhere else, addCircle replaces
                    // the handle, so the last finger down takes over.
                    pointers.put(newPointerId, alreadyExist)
                    alreadyExist!!.centerX = x
                    alreadyExist.centerY = y
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isInCenter(event)) {
                    centerPressed = false
                    centerClick = false
                    //Moves are polled for the pointer with the DOWN
                    var i = 0
                    val numPointers = event.pointerCount
                    while (i < numPointers) {
                        //Never trust i as the key!
                        val y = event.getY(i).toInt()
                        // Unmapped pointers are skipped. When several pointers map to one handle,
                        // the one with the highest index sets its position for this event.
                        val existing = pointers.get(event.getPointerId(i))
                        if (existing != null) {
                            existing.centerX = event.getX(i).toInt()
                            existing.centerY = y
                        }
                        i++
                    }
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Ends the drag and reports the color computed by the last draw; the handle stays
                // where it is.
                if (!isInCenter(event)) {
                    clearPointers()
                    invalidate()
                    notifyListener()
                } else if (centerClick) {
                    centerActivated = !centerActivated
                    centerPressed = false
                    if (listener != null) {
                        listener!!.onCenterToggled(centerActivated)
                    }
                }
                return true
            }
            // Drops a pending center tap but keeps the handle and pointer map as they are.
            MotionEvent.ACTION_CANCEL -> {
                centerClick = false
                centerPressed = false
                invalidate()
                return true
            }
            MotionEvent.ACTION_OUTSIDE -> {
                centerClick = false
                centerPressed = false
                invalidate()
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (!isInCenter(event)) {
                    centerPressed = false
                    centerClick = false
                    val pointerId = event.getPointerId(index)
                    // The lifted finger no longer moves the handle; the circle itself stays.
                    pointers.remove(pointerId)
                    invalidate()
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    fun setOnColorPickerListener(onColorPickerListener: OnColorPickerListener) {
        listener = onColorPickerListener
    }

    fun isCenterActivated(): Boolean {
        return centerActivated
    }

    /**
     * Redraws the lamp without notifying the listener.
     */
    fun setCenterActivated(activated: Boolean) {
        centerActivated = activated
        invalidate()
    }

    /**
     * onColorSelected fires on release outside the middle, onColorHover on every draw of a handle,
     * and onCenterToggled after a tap on the middle.
     */
    interface OnColorPickerListener {
        fun onColorSelected(color: Int)
        fun onColorHover(color: Int)
        fun onCenterToggled(centerActivated: Boolean)
    }

    //Model for circles handles
    private class Circle
    /**
     * radius is fixed from handleSize when the circle is created and is used only for hit tests in
     * findCircle.
     */
    constructor(var centerX: Int, var centerY: Int, val radius: Int) {

        override fun toString(): String {
            return "Circle[$centerX, $centerY, $radius]"
        }
    }

    companion object {
        private val logTag = "CirclesDrawingView"
        private var handleSize = 0
    }
}
