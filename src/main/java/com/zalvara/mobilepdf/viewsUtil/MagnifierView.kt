/*
 * Draws a round loupe that enlarges a PDFView twofold around a point and floats it above that
 * point. updateMagnifier stores the point and requests a redraw. onDraw then renders the whole
 * PDFView into a reused offscreen bitmap through a scale-and-translate matrix, masks it to a
 * circle and draws the result on this view's canvas. The point is offset by the PDFView's
 * on-screen location before mapping.
 */
package com.zalvara.mobilepdf.viewsUtil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import com.github.barteksc.pdfviewer.PDFView

class MagnifierView(context: Context, var pdfView: PDFView) : View(context) {
    private var magnifierX = 0f
    private var magnifierY = 0f
    private val magnifierRadius = 100f
    private val magnificationFactor = 2f

    private val magnifierPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val magnifierMatrix = Matrix()
    /**
     * Sized to the loupe's diameter, 200 by 200 pixels, and reused on every frame.
     */
    private val magnifierBitmap = Bitmap.createBitmap(
        (magnifierRadius * 2).toInt(),
        (magnifierRadius * 2).toInt(),
        Bitmap.Config.ARGB_8888
    )
    private val magnifierCanvas = Canvas(magnifierBitmap)

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    fun updateMagnifier(x: Float, y: Float) {
        magnifierX = x
        magnifierY = y
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Wipes the previous frame, since the bitmap is reused.
        magnifierCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val location = IntArray(2)
        pdfView.getLocationOnScreen(location)
        val pdfViewX = location[0].toFloat()
        val pdfViewY = location[1].toFloat()

        val pdfViewWidth = pdfView.width.toFloat()
        val pdfViewHeight = pdfView.height.toFloat()
        val pageWidth = pdfView.getPageSize(pdfView.currentPage)?.width ?: pdfViewWidth
        val pageHeight = pdfView.getPageSize(pdfView.currentPage)?.height ?: pdfViewHeight

        // Ratio of view size to page size, or 1 when no page size is known. For a view 1080 wide
        // and a page 540 wide, this gives 2, so the matrix scales by 4.
        val scaleX = pdfViewWidth / pageWidth
        val scaleY = pdfViewHeight / pageHeight

        magnifierMatrix.reset()
        magnifierMatrix.postScale(magnificationFactor * scaleX, magnificationFactor * scaleY)

        val centerX = magnifierX - pdfViewX
        val centerY = magnifierY - pdfViewY

        // Moves the touched point to the bitmap's center. With centerX 300 and a combined scale of
        // 2, the result is -600 + 100 = -500, so the point lands at x 100.
        val translateX = -centerX * magnificationFactor * scaleX + magnifierRadius
        val translateY = -centerY * magnificationFactor * scaleY + magnifierRadius
        magnifierMatrix.postTranslate(translateX, translateY)

        magnifierCanvas.save()
        magnifierCanvas.concat(magnifierMatrix)
        pdfView.draw(magnifierCanvas)
        magnifierCanvas.restore()

        val circlePaint = Paint().apply {
            isAntiAlias = true
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        // A white filled circle serves as the mask. DST_IN keeps the magnified pixels only where
        // the mask is opaque, which clears the square's corners. A fresh mask bitmap is allocated
        // on every draw.
        val maskBitmap = Bitmap.createBitmap(
            magnifierBitmap.width,
            magnifierBitmap.height,
            Bitmap.Config.ARGB_8888
        )
        val maskCanvas = Canvas(maskBitmap)
        maskCanvas.drawCircle(
            magnifierRadius,
            magnifierRadius,
            magnifierRadius,
            Paint().apply { color = Color.WHITE }
        )
        magnifierCanvas.drawBitmap(maskBitmap, 0f, 0f, circlePaint)

        val drawX = magnifierX - magnifierRadius
        // Puts the loupe's bottom edge 40 pixels above the point, so the finger does not cover it.
        // With radius 100, the top edge sits 240 pixels above the point.
        val drawY = magnifierY - (2 * magnifierRadius) - 40
        canvas.drawBitmap(magnifierBitmap, drawX, drawY, magnifierPaint)
    }
}
