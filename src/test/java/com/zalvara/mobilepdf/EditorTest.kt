/*
 * Drives the editor screen through PDFEditorModule and its views: opening, the toolbar title and
 * page counter, which tool tabs are enabled, the permission and landscape refusals, closing, page
 * navigation, saving with nothing edited, and Clear. Each test calls start() and then open(),
 * which lets the main looper run, and checks the outcome through views, the latest toast, the
 * fragment back stack and the saved file's bytes or content stream. Tabs are read by index in the
 * order copy, add text, highlight, underline, cut and sign, as ToolsTest uses them.
 */
package com.zalvara.mobilepdf

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.zalvara.mobilepdf.viewsUtil.SignatureView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorTest : AppTest() {
    /**
     * The page counter as shown, one-based, as in "1 / 3".
     */
    private val counter get() = view<TextView>(R.id.tvPageNumber).text.toString()
    /**
     * PorterDuffColorFilter compares by colour and mode, so the tests can match the tint with a
     * fresh filter.
     */
    private fun icon(index: Int) = tab(index).findViewById<ImageView>(R.id.tabIcon)!!.colorFilter

    @Test
    fun openShowsTheShortenedNameTheCounterAndSixTabs() {
        start()
        // The name has 23 characters, and the title keeps its first 7, "annual_", then "...", then
        // its last 7, "nal.pdf".
        open(pdf("annual_report_final.pdf", "One", "Two", "Three"))
        assertEquals("annual_...nal.pdf", view<Toolbar>(R.id.toolbar).title)
        assertEquals("1 / 3", counter)
        // All six tools are enabled because the file has text; the copy tab's icon is tinted white
        // when enabled.
        assertEquals(6, view<TabLayout>(R.id.tabLayout).tabCount)
        assertTrue((0..5).all { tab(it).isEnabled })
        assertEquals(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), icon(0))
    }

    @Test
    fun textToolsAreDisabledForAPdfWithoutText() {
        start()
        // Two blank pages give a PDF with no text at all.
        open(pdf("scan.pdf", "", ""))
        // Copy, highlight, underline and cut (tabs 0, 2, 3, 4) need text, so only add text and
        // sign stay enabled; the disabled copy icon turns light grey.
        assertEquals(listOf(false, true, false, false, false, true), (0..5).map { tab(it).isEnabled })
        assertEquals(PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP), icon(0))
    }

    @Test
    fun aSecondOpenWhileShowingDoesNothing() {
        start()
        open(pdf("a.pdf", "One"))
        // The second open must neither replace this instance nor push another back-stack entry.
        val first = fragment
        open(pdf("b.pdf", "Two"))
        assertTrue(first === fragment)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun deniedStorageClosesTheEditor() {
        // With all-files access set to errored, the editor's check for it fails.
        start(allow = false)
        open(pdf("a.pdf", "One"))
        // Media permissions do not reach PDFs, so the editor asks for all-files access
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        // Answering the settings screen with RESULT_CANCELED is how the user backs out without
        // granting access.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        frame()
        assertNull(fragment)
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun landscapeOrRotatedPdfsCloseTheEditor() {
        start()
        // A 792 by 612 box is wider than tall, and a portrait page turned 90 degrees is shown as
        // landscape; both must be refused.
        for (file in listOf(pdf("wide.pdf", "Wide", box = PDRectangle(792f, 612f)), pdf("turned.pdf", "Turned", rotation = 90))) {
            open(file)
            assertNull(fragment)
            // Each refusal must leave the back stack empty, or the loop's second open would be
            // ignored like a second open while the editor is showing.
            assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
            assertEquals("Landscape PDFs are not supported", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun closeAndTheBackArrowRemoveTheEditor() {
        start()
        open(pdf("a.pdf", "One"))
        // The same close the bridge would call from JavaScript; the frame lets the pop run before
        // the checks.
        editorModule.closePDFFragment()
        frame()
        assertNull(fragment)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)

        open(pdf("a.pdf", "One"))
        val toolbar = view<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        frame()
        assertNull(fragment)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun nextAndPreviousMoveWithinThePages() {
        start()
        open(pdf("three.pdf", "One", "Two", "Three"))
        val next = view<ImageView>(R.id.btnNextPage)
        val previous = view<ImageView>(R.id.btnPrevPage)
        val seen = mutableListOf<String>()
        // Previous on page 1 stays put, three nexts stop at page 3, and three previouses stop at
        // page 1, so both ends clamp.
        for (button in listOf(previous, next, next, next, previous, previous, previous)) {
            button.performClick()
            frame()
            seen += "$counter@${pdfView.currentPage}"
        }
        // Each entry pairs the one-based counter with PDFView's zero-based currentPage, which must
        // always agree.
        assertEquals(listOf("1 / 3@0", "2 / 3@1", "3 / 3@2", "3 / 3@2", "2 / 3@1", "1 / 3@0", "1 / 3@0"), seen)
    }

    @Test
    fun saveWithoutAnEditAsksForOneAndLeavesTheFile() {
        start()
        val file = pdf("a.pdf", "Alpha one")
        open(file)
        // A byte snapshot taken before Save, so any rewrite of the file would show even if the
        // pages looked the same.
        val untouched = file.readBytes()
        view<ImageView>(R.id.ivSave).performClick()
        assertEquals("Please Edit PDF Before Saving Changes", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(untouched, file.readBytes())
    }

    @Test
    fun clearUndoesWhatTheCurrentToolDid() {
        start()
        val file = pdf("a.pdf", "Alpha one")
        open(file)
        // Tab 2 is highlight; its drag draws a rectangle, whose operator is " re" in the saved
        // stream.
        tab(2).performClick()
        drag(pdfView, 30f, 35f, 250f, 52f)
        view<ImageView>(R.id.ivClear).performClick()
        frame()
        view<ImageView>(R.id.ivSave).performClick()
        // Clear removed the highlight before Save, so no rectangle reached page 1.
        assertFalse(content(file, 0).contains(" re\n"))

        tab(1).performClick()
        // A touch with add text selected places an EditText over the page inside the frame layout.
        touch(pdfView, MotionEvent.ACTION_DOWN, 100f, 200f)
        val frameLayout = view<FrameLayout>(R.id.frameLayout)
        val box = (0 until frameLayout.childCount).map { frameLayout.getChildAt(it) }.filterIsInstance<EditText>().single()
        box.performClick()
        box.setText("Hello")
        // Moves the size away from its starting value, so the check after Clear shows it going
        // back to 24 on both the label and the bar.
        view<SeekBar>(R.id.sizeSeekBar).progress = 60
        view<ImageView>(R.id.ivClear).performClick()
        assertEquals("", box.text.toString())
        assertEquals("24", view<TextView>(R.id.sizeValueText).text.toString())
        assertEquals(24, view<SeekBar>(R.id.sizeSeekBar).progress)
        // Once Add Text is done, its Clear goes too
        view<ImageView>(R.id.ivDONE).performClick()
        assertEquals(View.GONE, view<ImageView>(R.id.ivClear).visibility)

        // Tab 5 is sign; Clear must empty the pad but keep it on screen for a new signature.
        tab(5).performClick()
        val pad = view<SignatureView>(R.id.signatureView)
        drag(pad, 20f, 60f, 200f, 80f)
        assertNotNull(pad.getSignatureBitmap())
        view<ImageView>(R.id.ivClear).performClick()
        assertNull(pad.getSignatureBitmap())
        assertEquals(View.VISIBLE, pad.visibility)
    }
}
