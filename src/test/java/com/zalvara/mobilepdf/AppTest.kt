/*
 * Shared base for the Robolectric tests, standing in for the device and React Native. start() must
 * run first: it sets up the media provider, shared storage and the all-files access answer,
 * launches MainActivity and builds the package's modules on a context resumed with that activity,
 * filling the lateinit fields every other helper reads. pdf() writes fixture files into storage,
 * and pageText() and content() read results back from saved files. open(), touch(), drag() and
 * frame() drive the editor and let the main looper run, while fragment, view(), pdfView and tab()
 * reach into the editor only while it is showing.
 */
package com.zalvara.mobilepdf

import android.app.AppOpsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.android.providers.media.MediaProvider
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.tabs.TabLayout
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.zalvara.mobilepdf.activity.MainActivity
import com.zalvara.mobilepdf.connectorRN.PDFEditorModule
import com.zalvara.mobilepdf.connectorRN.PDFModule
import com.zalvara.mobilepdf.connectorRN.PDFPackage
import com.zalvara.mobilepdf.fragment.PDFFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The host's part: starts the app as the device and React Native do, and drives its screens. */
abstract class AppTest {
    /**
     * Set by start(); reading this or the next three fields before start() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: MainActivity
    lateinit var pdfModule: PDFModule
    lateinit var editorModule: PDFEditorModule
    lateinit var modules: Map<String, NativeModule>
    /**
     * Calls mkdirs on every read, so pdf() can write into storage even in a test that has created
     * nothing there yet.
     */
    val storage: File get() = Environment.getExternalStorageDirectory().apply { mkdirs() }

    fun start(allow: Boolean = true) {
        // Registers MediaProvider under the "media" authority, so MediaStore queries reach a
        // working provider.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // The device's shared storage, and the user's answer on the app's all-files access
        ShadowEnvironment.addExternalDir("emulated")
        val app = RuntimeEnvironment.getApplication()
        // Records the user's answer for all-files access in app-ops: MODE_ERRORED when allow is
        // false, which is how EditorTest makes the app see a denial.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, if (allow) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
        // setup() takes the activity through create, start and resume, so its window has a
        // laid-out size by the time frame() draws it.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reactContext = ReactApplicationContext(activity)
        // Makes this activity the context's current activity, as React Native does when the host
        // resumes.
        reactContext.onHostResume(activity)
        // Keys each module by its own name; if two modules reported the same name, only the last
        // would be kept.
        modules = PDFPackage().createNativeModules(reactContext).associateBy { it.name }
        // The cast fails here at start if the package stops supplying a module under this name.
        pdfModule = modules["PDFModule"] as PDFModule
        editorModule = modules["PDFEditorModule"] as PDFEditorModule
    }

    /**
     * Runs every task queued on the paused main looper that is already due, without moving the
     * clock; ToolsTest uses idleFor when time has to pass.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main thread and draws the window once, as a device's frame does; gives the frame. */
    fun frame(): Bitmap {
        // The first idle lets pending fragment transactions and layout finish before the window is
        // measured for the bitmap.
        idle()
        val window = activity.window.decorView
        // createBitmap throws on a zero width or height, so this needs the laid-out window that
        // setup() gave.
        val frame = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(frame))
        // Runs anything that drawing posted back to the main thread.
        idle()
        return frame
    }

    /**
     * Keeps only the latest resolve value and reject code, dropping the message; both stay null
     * until the module answers.
     */
    class Answer : Promise {
        var value: Any? = null
        var code: String? = null
        override fun resolve(value: Any?) {
            this.value = value
        }

        override fun reject(code: String, message: String?) {
            this.code = code
        }
    }

    /** A PDF with one page per line of text, each line at (72, 700) in 24 pt Helvetica. */
    fun pdf(name: String, vararg lines: String, box: PDRectangle = PDRectangle.LETTER, rotation: Int = 0): File {
        // Writes into shared storage under the given name, replacing any earlier fixture of the
        // same name.
        val file = File(storage, name)
        PDDocument().use { document ->
            for (line in lines) {
                val page = PDPage(box)
                page.rotation = rotation
                document.addPage(page)
                PDPageContentStream(document, page).use {
                    // An empty line gives a page with an empty content stream, so pdf("scan.pdf",
                    // "", "") has pages but no text.
                    if (line.isNotEmpty()) {
                        it.beginText()
                        it.setFont(PDType1Font.HELVETICA, 24f)
                        it.newLineAtOffset(72f, 700f)
                        it.showText(line)
                        it.endText()
                    }
                }
            }
            document.save(file)
        }
        return file
    }

    /**
     * page is zero-based and PDFTextStripper counts from 1, hence the +1; trim drops the line
     * separator the stripper adds.
     */
    fun pageText(file: File, page: Int): String = PDDocument.load(file).use { document ->
        PDFTextStripper().apply { startPage = page + 1; endPage = page + 1 }.getText(document).trim()
    }

    /** The page's content stream as text, to read the drawing operators. */
    fun content(file: File, page: Int): String = PDDocument.load(file).use { document ->
        document.getPage(page).contents.readBytes().decodeToString()
    }

    /**
     * Null whenever the editor is not on screen, which is what the tests check after closing or a
     * refusal.
     */
    val fragment get() = activity.supportFragmentManager.findFragmentByTag("PDFFragment") as PDFFragment?
    fun <T : View> view(id: Int): T = fragment!!.requireView().findViewById<T>(id)!!
    /**
     * The PDF view is taken to be the first child of the editor's frame layout; tool overlays such
     * as the text box come after it.
     */
    val pdfView get() = view<FrameLayout>(R.id.frameLayout).getChildAt(0) as PDFView
    /**
     * Each tab's custom view; its enabled state and icon tint are what EditorTest reads.
     */
    fun tab(index: Int): View = view<TabLayout>(R.id.tabLayout).getTabAt(index)!!.customView!!

    fun open(file: File) {
        // The same call the bridge makes from JavaScript; the frame lets the fragment transaction
        // commit and the pages lay out.
        editorModule.openPDFFragment(file.path)
        frame()
    }

    fun touch(target: View, action: Int, x: Float, y: Float) {
        // Down time and event time are the same, and meta state is 0; x and y are in the target
        // view's own coordinates.
        val time = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    /**
     * A single move from start to end with no points in between, then a frame, so anything drawn
     * or scrolled is settled before the test reads it.
     */
    fun drag(target: View, x1: Float, y1: Float, x2: Float, y2: Float) {
        touch(target, MotionEvent.ACTION_DOWN, x1, y1)
        touch(target, MotionEvent.ACTION_MOVE, x2, y2)
        touch(target, MotionEvent.ACTION_UP, x2, y2)
        frame()
    }
}
