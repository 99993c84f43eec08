/*
 * Collects the characters on a PDF page that fall inside a selection rectangle given in
 * page-relative 0–1 coordinates. PDFBox calls writeString for each run of text. Every glyph
 * position is divided by the crop box size, and glyphs inside rect are appended to extractedText
 * in the order PDFBox reports them.
 */
package com.zalvara.mobilepdf.fragment

import android.graphics.RectF
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition

class TextStripper(
    private val cropBox: PDRectangle,
    private val rect: RectF
) : PDFTextStripper() {
    val extractedText = StringBuilder()

    override fun writeString(text: String, textPositions: MutableList<TextPosition>) {
        for (position in textPositions) {
            val xText = position.x / cropBox.width
            // Flips the vertical axis. A glyph at y 200 on a crop box 800 high maps to 0.75, so
            // rect must use the same flipped axis.
            val yText =  1-(position.y / cropBox.height)
            if (isTextInSelection(xText, yText)) {
                extractedText.append(position.unicode)
            }
        }
    }
    private fun isTextInSelection(xText: Float, yText: Float): Boolean {
        return rect.contains(xText, yText)
    }
}
