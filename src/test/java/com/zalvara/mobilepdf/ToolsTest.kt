/*
 * Exercises each editor tool end to end: copy, add text, highlight, underline, cut and sign on
 * tabs 0 to 5, plus the colour swatches and TextStripper on its own. Each test opens a two-page
 * Letter PDF, touches the PDF view in view pixels, saves, and reads the drawing operators back
 * from the page's content stream with operands(). The expected numbers convert view pixels to page
 * units by 612/320, and turn a top-down y into PDF's bottom-up y as 792 minus the converted value.
 * For example, the drag from (30, 35) to (250, 52) px covers 57.375 to 478.125 units across and
 * 66.94 to 99.45 units down from the top.
 */
package com.zalvara.mobilepdf

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.zalvara.mobilepdf.adapter.ColorAdapter
import com.zalvara.mobilepdf.fragment.TextStripper
import com.zalvara.mobilepdf.viewsUtil.MagnifierView
import com.zalvara.mobilepdf.viewsUtil.SignatureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToolsTest : AppTest() {
    /**
     * Set by openEditor(); save() and the tests read back whatever PDF it last wrote.
     */
    private lateinit var file: File

    /** Opens a two-page PDF with "Alpha one" on page 1; the view is 320 px wide, so 1 px is 612/320 units. */
    private fun openEditor() {
        start()
        // Two pages so that cut and sign can be checked on the second page while the first is left
        // alone.
        file = pdf("a.pdf", "Alpha one", "Bravo two")
        open(file)
    }

    private fun done() {
        view<ImageView>(R.id.ivDONE).performClick()
        frame()
    }

    /**
     * Reads page 1 only (index 0); tests that edit page 2 read it with content(file, 1)
     * themselves.
     */
    private fun save(): String {
        view<ImageView>(R.id.ivSave).performClick()
        return content(file, 0)
    }

    /** Drags over "Alpha one" with the tool of that tab, saves, and gives page 1's content. */
    private fun dragWith(tool: Int): String {
        openEditor()
        tab(tool).performClick()
        drag(pdfView, 30f, 35f, 250f, 52f)
        return save()
    }

    /** The numbers before the last use of an operator, in the page's content. */
    private fun operands(content: String, operator: String): List<Float> =
        Regex("([-\\d. ]+) $operator\n").findAll(content).last().groupValues[1].trim().split(" ").map { it.toFloat() }

    /**
     * zip stops at the shorter list, so only as many numbers as both lists have are compared, each
     * within 0.01.
     */
    private fun assertNear(expected: List<Float>, actual: List<Float>) =
        expected.zip(actual).forEach { (e, a) -> assertEquals(e, a, 0.01f) }

    /**
     * findViewHolderForAdapterPosition needs the list laid out; !! fails the test otherwise.
     */
    private fun swatch(position: Int) =
        view<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun copySelectsTheDraggedTextWithTheMagnifierAndDonePutsItOnTheClipboard() {
        openEditor()
        tab(0).performClick()
        // The magnifier is taken to be the fragment root's last child.
        val magnifier = (fragment!!.requireView() as ViewGroup).let { it.getChildAt(it.childCount - 1) as MagnifierView }
        touch(pdfView, MotionEvent.ACTION_DOWN, 30f, 35f)
        touch(pdfView, MotionEvent.ACTION_MOVE, 250f, 52f)
        // The magnifier shows while the finger moves and hides on lift.
        assertEquals(View.VISIBLE, magnifier.visibility)
        frame()
        touch(pdfView, MotionEvent.ACTION_UP, 250f, 52f)
        assertEquals(View.GONE, magnifier.visibility)
        assertEquals("Text selected. Press Done icon to copy", ShadowToast.getTextOfLatestToast())
        done()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Alpha one", clipboard.primaryClip!!.getItemAt(0).text)

        tab(0).performClick()
        // A drag from 200 to 260 px down lies below the text line, so nothing is selected.
        drag(pdfView, 30f, 200f, 250f, 260f)
        assertEquals("No text selected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addTextWritesTheTypedTextInItsColourAndSizeWhereItWasDragged() {
        openEditor()
        // Scrolled 20 px down the page, so a point of the page sits 20 px higher in the view
        drag(pdfView, 100f, 300f, 100f, 280f)
        tab(1).performClick()
        touch(pdfView, MotionEvent.ACTION_DOWN, 100f, 180f)
        val frameLayout = view<FrameLayout>(R.id.frameLayout)
        val box = (0 until frameLayout.childCount).map { frameLayout.getChildAt(it) }.filterIsInstance<EditText>().single()
        // A tap inside the box, before typing into it.
        touch(box, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(box, MotionEvent.ACTION_UP, 5f, 5f)
        box.setText("Hello")
        frame()
        // Swatch 5 is red, as the text colour check and the "sc" operands 1 0 0 show.
        swatch(5).performClick()
        view<SeekBar>(R.id.sizeSeekBar).progress = 40
        // Dragging inside the box by (20, 40) px moves it.
        touch(box, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(box, MotionEvent.ACTION_MOVE, 25f, 45f)
        frame()
        touch(box, MotionEvent.ACTION_UP, 25f, 45f)
        assertEquals(Color.RED, box.currentTextColor)
        done()
        drag(pdfView, 100f, 300f, 100f, 250f)
        // With the tool done, this drag scrolls the page instead of moving the box, and the view's
        // y offset ends at −50.
        assertEquals(-50f, pdfView.currentYOffset)

        val page = save()
        assertEquals("Alpha one\nHello", pageText(file, 0))
        assertEquals(listOf(1f, 0f, 0f), operands(page, "sc"))
        // The font size written into the PDF is 32 × 1.4 = 44.8.
        assertEquals(32f * 1.4f, operands(page, "Tf").last(), 0.01f)
        // The box's top left at (120, 240) px; the baseline sits one font size below it
        val (x, y) = operands(page, "Td")
        // x = 120 × 612/320 − 9 = 229.5 − 9 = 220.5; y = 792 − 240 × 612/320 − 44.8 = 792 − 459 −
        // 44.8 = 288.2.
        assertEquals(120f * 612 / 320 - 9, x, 0.5f)
        assertEquals(792 - 240f * 612 / 320 - 44.8f, y, 0.5f)
    }

    @Test
    fun highlightFillsTheDraggedAreaInTranslucentYellow() {
        openEditor()
        // Scrolled 20 px down the page, the text sits 20 px higher in the view
        drag(pdfView, 100f, 300f, 100f, 280f)
        tab(2).performClick()
        // Dragged 20 px higher on screen than the text, which after the 20 px scroll lands on the
        // same page area as (30, 35) to (250, 52) px.
        drag(pdfView, 30f, 15f, 250f, 32f)
        val page = save()
        // Fill colour 1 1 0 is yellow.
        assertEquals(listOf(1f, 1f, 0f), operands(page, "rg"))
        val (x, y, width, height) = operands(page, "re")
        // The rectangle's y is its top edge, 792 − 66.94 = 725.06, and the height comes out
        // negative, so y + height is the bottom edge, 792 − 99.45 = 692.55.
        assertNear(listOf(30f, 35f, 250f, 52f).map { it * 612 / 320 }, listOf(x, 792 - y, x + width, 792 - y - height))
        PDDocument.load(file).use { document ->
            val resources = document.getPage(0).resources
            // The page has a single graphics state, and its fill alpha of 0.3 is what makes the
            // yellow translucent.
            assertEquals(0.3f, resources.getExtGState(resources.extGStateNames.single()).nonStrokingAlphaConstant, 0.001f)
        }
    }

    @Test
    fun underlineDrawsABlackLineUnderTheDraggedArea() {
        val page = dragWith(3)
        // Stroke colour 0 0 0 is black; the line starts at x 57.375 and y 792 − 99.45 − 2 =
        // 690.55, 2 units below the dragged area's bottom edge.
        assertEquals(listOf(0f, 0f, 0f), operands(page, "RG"))
        assertNear(listOf(30f * 612 / 320, 792 - 52f * 612 / 320 - 2), operands(page, "m"))
        // The line ends at x 250 × 612/320 = 478.125, the dragged area's right edge.
        assertEquals(250f * 612 / 320, operands(page, "l")[0], 0.01f)
    }

    @Test
    fun cutDrawsARedLineThroughTheMiddleOnTheCurrentPage() {
        openEditor()
        // Moves to page 2 first, so the cut must land on page index 1.
        view<ImageView>(R.id.btnNextPage).performClick()
        frame()
        tab(4).performClick()
        drag(pdfView, 30f, 35f, 250f, 52f)
        view<ImageView>(R.id.ivSave).performClick()
        val page = content(file, 1)
        assertEquals(listOf(1f, 0f, 0f), operands(page, "RG"))
        // Red stroke through the middle: (35 + 52) / 2 = 43.5 px, so y = 792 − 43.5 × 612/320 ≈
        // 708.8.
        assertNear(listOf(30f * 612 / 320, 792 - 43.5f * 612 / 320), operands(page, "m"))
        // Page 1 gets no line at all.
        assertFalse(content(file, 0).contains(" m\n"))
    }

    @Test
    fun signStampsTheDrawnSignatureInItsColourWhereThePadIs() {
        openEditor()
        tab(5).performClick()
        frame()
        val pad = view<SignatureView>(R.id.signatureView)
        // Done on an empty pad gives this toast instead of stamping anything.
        done()
        assertEquals("Failed to get signature bitmap", ShadowToast.getTextOfLatestToast())

        // On the second page, whose offset the scroll includes
        view<ImageView>(R.id.btnNextPage).performClick()
        tab(5).performClick()
        frame()
        // Swatch 6 inks green, as the pixel check below shows.
        swatch(6).performClick()
        view<SeekBar>(R.id.sizeSeekBar).progress = 40
        drag(pad, 20f, 60f, 200f, 80f)
        val centre = listOf(pad.x + pad.width / 2, pad.y + pad.height / 2)
        done()

        view<ImageView>(R.id.ivSave).performClick()
        val page = content(file, 1)
        // The image matrix's a and d are its width and height in page units, e and f its
        // lower-left corner.
        val matrix = operands(page, "cm")
        val (width, height, x, y) = listOf(matrix[0], matrix[3], matrix[4], matrix[5])
        assertEquals(listOf(55f, 25f), listOf(width, height))
        assertEquals(centre[0] * 612 / 320, x + width / 2, 0.5f)
        // The pad's centre maps across by 612/320 but down by 792 over the view's height, not by
        // 612/320.
        assertEquals(792 - centre[1] * 792 / pdfView.height, y + height / 2, 0.5f)
        PDDocument.load(file).use { document ->
            val resources = document.getPage(1).resources
            val image = (resources.getXObject(resources.xObjectNames.single()) as PDImageXObject).image
            val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
            // Inked pixels are the opaque ones that are neither white nor black.
            val inked = pixels.filter { Color.alpha(it) == 255 && it != Color.WHITE && it != Color.BLACK }
            assertTrue(inked.all { Color.green(it) > Color.red(it) && Color.green(it) > Color.blue(it) })
            // An 8 px pen (size 32 / 4) along a 181 px stroke; the default 6 px pen inks less
            assertTrue(inked.size > 181 * 6)
        }
    }

    @Test
    fun aFinishedSignatureDragsInsteadOfDrawingAfterASecond() {
        openEditor()
        tab(5).performClick()
        val pad = view<SignatureView>(R.id.signatureView)
        drag(pad, 20f, 60f, 200f, 80f)
        // A touch that starts 600 ms after the stroke still draws, even when the move comes
        // another 600 ms later, so the pad does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        touch(pad, MotionEvent.ACTION_DOWN, 20f, 100f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        touch(pad, MotionEvent.ACTION_MOVE, 200f, 120f)
        touch(pad, MotionEvent.ACTION_UP, 200f, 120f)
        assertEquals(listOf(0f, 0f), listOf(pad.translationX, pad.translationY))
        // Taken after the second stroke, to compare with the bitmap after the pad is moved.
        val drawn = pad.getSignatureBitmap()!!
        // A further second without touches; after it, the 40 px drag moves the pad by (40, 0) and
        // leaves its bitmap unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        drag(pad, 100f, 60f, 140f, 60f)
        assertEquals(listOf(40f, 0f), listOf(pad.translationX, pad.translationY))
        assertTrue(drawn.sameAs(pad.getSignatureBitmap()))
    }

    @Test
    fun aTappedSwatchIsRingedAndReportedOnce() {
        openEditor()
        tab(1).performClick()
        frame()
        val adapter = view<RecyclerView>(R.id.recyclerView).adapter as ColorAdapter
        swatch(5).performClick()
        // A second tap on the same swatch keeps it selected rather than clearing the choice.
        swatch(5).performClick()
        frame()
        assertEquals(Color.RED, adapter.selectedColor)
        // The selected swatch has an 8 px ring, and any other swatch has none.
        assertEquals(8, shadowOf(swatch(5).background as GradientDrawable).strokeWidth)
        assertEquals(0, shadowOf(swatch(1).background as GradientDrawable).strokeWidth)
    }

    @Test
    fun textStripperKeepsOnlyTheCharactersInsideItsRect() {
        start()
        val document = PDDocument.load(pdf("a.pdf", "Alpha one"))
        val box = document.getPage(0).cropBox
        // The rects are fractions of the crop box: 0.215 × 612 ≈ 131.6 units keeps "Alpha", which
        // starts at x 72, but drops " one"; the expected results put the line, at 700 of 792
        // units, in the 0.5 to 1 band and outside the 0 to 0.5 band.
        val kept = listOf(RectF(0f, 0f, 1f, 1f), RectF(0f, 0.5f, 0.215f, 1f), RectF(0f, 0f, 1f, 0.5f)).map { rect ->
            TextStripper(box, rect).also { it.getText(document) }.extractedText.toString()
        }
        document.close()
        assertEquals(listOf("Alpha one", "Alpha", ""), kept)
    }
}
