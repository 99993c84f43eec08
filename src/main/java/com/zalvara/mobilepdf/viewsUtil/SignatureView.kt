/*
 * A drawing pad that records finger strokes as smoothed curves in one Path and tracks the bounding
 * box of the touched points. Each finger lift reports the bounds and view size to the listener and
 * schedules a switch to signed mode one second later. In signed mode, touches move the whole view
 * through its translation instead of drawing. clear resets the path, bounds and mode, and
 * getSignatureBitmap renders the view at its own size.
 */
package com.zalvara.mobilepdf.viewsUtil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

class SignatureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * onSigned receives the same signatureBounds instance every time, so a held reference keeps
     * changing with later strokes.
     */
    interface OnSignatureListener {
        fun onSigned(bounds: RectF, viewWidth: Float, viewHeight: Float)
    }

    private var listener: OnSignatureListener? = null
    fun setOnSignatureListener(listener: OnSignatureListener) {
        this.listener = listener
    }
    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 5f
        color = Color.BLACK
    }

    private val path = Path()
    private val signatureBounds = RectF()
    /**
     * The minimums start at the largest float, so the first touched point replaces them.
     */
    private var minX = Float.MAX_VALUE
    private var minY = Float.MAX_VALUE
    private var maxX = Float.MIN_VALUE
    private var maxY = Float.MIN_VALUE

    private var isSigned = false
    private var isDragging = false
    private var lastX = 0f
    private var lastY = 0f
    private var dragStartX = 0f
    private var dragStartY = 0f
    private val dragThreshold = 100f

    private var signDelayRunnable: Runnable? = null
    /**
     * Created without a looper argument, so the delayed switch runs on the looper of the thread
     * that builds the view.
     */
    private val handler = Handler()
    fun setChangeSignatureColor(color: Int) {
        paint.color = color
        invalidate()
    }
    fun setStrokeWidth(strokeWidth: Float) {
        paint.strokeWidth = strokeWidth
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isSigned) {
                    // The drag measures from here. Moving the view carries the finger's view
                    // coordinates with it, so they stay at this point while the drag follows.
                    lastX = x
                    lastY = y
                    // The delayed switch also sets isDragging. The first touch after signing
                    // therefore returns here, and its ACTION_UP clears the flag.
                    if (isDragging) {
                        return true
                    }
                    isDragging = false
                    // isSigned is set only by the posted runnable, so signDelayRunnable is
                    // non-null whenever this branch runs.
                    handler.removeCallbacks(signDelayRunnable!!)
                } else {
                    // A new stroke within the second keeps the pad in drawing mode
                    signDelayRunnable?.let { handler.removeCallbacks(it) }
                    // Starts a separate subpath, so a new stroke is not joined to the end of the
                    // previous one.
                    path.moveTo(x, y)
                    lastX = x
                    lastY = y
                    updateBounds(x, y)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (isSigned) {
                    isDragging = true
                    val deltaX = x - lastX
                    val deltaY = y - lastY
                    // Translation shifts the drawn path and the view's touch area together, and
                    // the path's own coordinates stay unchanged.
                    translationX += deltaX
                    translationY += deltaY
                } else {
                    // Uses the previous point as the control point and the midpoint as the end.
                    // From (10,10) to (20,30), the control is (10,10) and the end is (15,20),
                    // which rounds the corners between touch samples.
                    val midX = (x + lastX) / 2
                    val midY = (y + lastY) / 2
                    path.quadTo(lastX, lastY, midX, midY)
                    lastX = x
                    lastY = y
                    updateBounds(x, y)
                }
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                if (isSigned) {
                    isDragging = false
                } else {
                    val midX = (x + lastX) / 2
                    val midY = (y + lastY) / 2
                    path.quadTo(lastX, lastY, midX, midY)
                    lastX = x
                    lastY = y
                    updateBounds(x, y)
                    // Fires after every stroke. The bounds cover all strokes since the last clear,
                    // not just this one.
                    listener?.onSigned(signatureBounds, width.toFloat(), height.toFloat())
                    // After a short delay the finished signature switches to drag mode
                    signDelayRunnable = Runnable {
                        isDragging = true
                        isSigned = true
                    }
                    handler.postDelayed(signDelayRunnable!!, 1000)
                }
                invalidate()
            }

            else -> return false
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    private fun updateBounds(x: Float, y: Float) {
        minX = min(minX, x)
        minY = min(minY, y)
        maxX = max(maxX, x)
        maxY = max(maxY, y)
        signatureBounds.set(minX, minY, maxX, maxY)
    }

    fun clear() {
        path.reset()
        minX = Float.MAX_VALUE
        minY = Float.MAX_VALUE
        maxX = Float.MIN_VALUE
        maxY = Float.MIN_VALUE
        signatureBounds.setEmpty()
        isSigned = false
        isDragging = false
        // Cancels a pending switch, so a pad cleared within the second does not drop into signed
        // mode afterwards.
        signDelayRunnable?.let { handler.removeCallbacks(it) }
        invalidate()
    }

    fun getSignatureBitmap(): Bitmap? {
        // Returns null instead of a blank bitmap when nothing has been drawn.
        if (path.isEmpty) return null

        // The view must already be laid out, because createBitmap rejects a width or height of
        // zero.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // draw paints in the view's local coordinates without its translation, so the strokes line
        // up with signatureBounds.
        draw(canvas)
        return bitmap
    }
}
