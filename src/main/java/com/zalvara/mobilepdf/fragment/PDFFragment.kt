/*
 * Runs a PDF editing screen. A PDFView shows a working copy of the chosen file, kept in the cache
 * directory, and a row of tabs picks one tool at a time: copy, add text, highlight, underline,
 * strike-through or signature. Touches on the view become page fractions. Each edit loads the
 * working copy with PdfBox, appends drawing to one page, saves over the same file and reloads the
 * view, so every edit builds on the one before. Save copies the working file over the original
 * Uri, and a snapshot taken when some tools are entered lets Clear roll back. setReactContext must
 * run before the view is created, and the document only loads once storage access is confirmed.
 */
package com.zalvara.mobilepdf.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.ReactApplicationContext
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnDrawListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.material.tabs.TabLayout
import com.zalvara.mobilepdf.adapter.ColorAdapter
import com.zalvara.mobilepdf.connectorRN.PDFEditorModule
import com.zalvara.mobilepdf.enum_.PDFEditor
import com.zalvara.mobilepdf.viewsUtil.MagnifierView
import com.zalvara.mobilepdf.viewsUtil.SignatureView
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import com.tom_roush.pdfbox.util.Matrix
import java.io.File
import kotlin.io.use
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * Implements the PDFView and SignatureView listener interfaces itself, so it can pass `this`
 * straight to the PDFView builder chains and to the signature view.
 */
class PDFFragment : Fragment(), OnPageScrollListener, OnPageChangeListener, OnDrawListener,
    OnLoadCompleteListener, View.OnClickListener, SignatureView.OnSignatureListener {
    private lateinit var frameLayout: FrameLayout
    private lateinit var pdfView: PDFView
    private lateinit var btnPrevPage: ImageView
    private lateinit var btnNextPage: ImageView
    private lateinit var tvPageNumber: TextView
    /**
     * Done button: it commits the pending copy, text or signature, depending on currentMode.
     */
    private lateinit var ivDONE: ImageView
    private lateinit var ivClear: ImageView
    private lateinit var lLTextChanges: LinearLayout
    private lateinit var ivSave: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var tabLayout: TabLayout
    private lateinit var reactContext: ReactApplicationContext
    /**
     * Zero-based index of the page every edit and coordinate conversion targets. It is kept in
     * step by the scroll and page-change callbacks and by the navigation buttons.
     */
    private var currentPage = 0
    /**
     * Filled by loadComplete; it bounds scrollToNextPage and appears in the page counter.
     */
    private var totalPages = 0
    /**
     * Set by updateOrientation from the current page's size. It switches the selection rectangle,
     * the coordinate maths and the drawing branches to their landscape forms.
     */
    private var isLandscape = false
    /**
     * True from ACTION_DOWN until ACTION_UP of a drag. onLayerDrawn only draws the blue selection
     * overlay while it is true.
     */
    private var isSelecting = false
    /**
     * Centring offset of the page inside the drawn area, computed in onLayerDrawn and subtracted
     * by convertCoordinates.
     */
    private var pdfOffsetX = 0f
    private var pdfOffsetY = 0f
    /**
     * Drawn page width and height as reported by onLayerDrawn. The portrait text placement in
     * addTextToPDF divides by them.
     */
    private var pdfViewWidth = 0f
    private var pdfViewHeight = 0f
    /**
     * Last tap or drag position of a text box, in view pixels.
     */
    private var textBoxX = 0f
    private var textBoxY = 0f
    /**
     * Gate for handleAddTextTouch. handleModeChange arms it for ADD_TEXT and finishAddingText
     * leaves it armed, while hideAddTextBox and the other modes clear it.
     */
    private var addTextMode = false

    // Data model for currently selected mode
    private var currentMode: PDFEditor = PDFEditor.NONE

    /**
     * Set only in loadPDFFromArgs, so saveEditedPDF relies on the storage permission flow having
     * loaded the file first.
     */
    private lateinit var pdfUri: Uri

    /**
     * Selection ends as page fractions with Y measured from the bottom, produced by
     * convertCoordinates.
     */
    private val startPoint = PointF()
    private val endPoint = PointF()
    private val underlines = ArrayList<RectF>()
    /**
     * View pixels per page unit at the current layout. onLayerDrawn keeps it updated and
     * convertCoordinates divides by it.
     */
    private var pdfScale = 1f

    /**
     * Set by each drawing path; the Save button refuses to write while it is still false.
     */
    private var isPDFEditted: Boolean = false
    /**
     * Blocks a second highlight, underline or cut from starting while one is being written.
     * applyPDFEdit clears it in its finally block.
     */
    private var isProcessing = false

    /**
     * Every EditText overlaid on the page in this session. Done writes all non-empty ones into the
     * PDF in one pass, then the list is emptied.
     */
    private val addedTextBoxes = mutableListOf<EditText>()
    private var selectedColor = Color.BLACK
    /**
     * Size chosen on the seek bar. Text boxes use it in sp and calculateFontSize scales it to page
     * units; the signature stroke width is a quarter of it.
     */
    private var currentTextSize = 24f
    private var selectedText = ""

    /**
     * Working copy of the document in the cache directory. loadPDF swaps in a fresh one each time,
     * and every edit rewrites it in place.
     */
    private lateinit var tempPdfFile: File
    /**
     * Copy of the working file taken by saveWorkToOldPDF when highlight, underline, cut or no tool
     * is chosen. Clear in those modes reloads it.
     */
    private lateinit var oldPDFFile: File

    companion object {
        private const val FILE_PATH = "pdf_file"
        private const val REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION = 2000
        /**
         * Stores the path in the arguments bundle, where onCreateView, loadPDFFromArgs and
         * setupToolBar read it back.
         */
        fun newInstance(filePath: String) = PDFFragment().apply {
            arguments = Bundle().apply {
                putString(FILE_PATH, filePath)
            }
        }
    }

    /**
     * Builds the screen in dependency order. Views are bound first because setupPDFView adds its
     * PDFView into frameLayout and reads reactContext. The magnifier needs that PDFView, and
     * permissions are requested last because approval leads to loadPDFFromArgs, which uses the tab
     * layout and the PDFView.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(com.zalvara.mobilepdf.R.layout.fragment_pdf, container, false)

        findAllViews(view)
        // Passing true makes setupPDFView load the file right away instead of installing the tool
        // touch listener.
        setupPDFView(true, File(arguments?.getString(FILE_PATH) ?: ""))

        // Add magnifier view
        magnifierView = MagnifierView(requireContext(), pdfView).apply {
            // The magnifier fills the root and starts hidden. Being added after the inflated
            // children, it is drawn above them; the drag handlers show it.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            visibility = View.GONE
        }
        (view as ViewGroup).addView(magnifierView)

        setupRecyclerView()
        // Loading and tab creation happen only through this call's callbacks, once storage access
        // is known.
        checkAndRequestPermissions()

        return view
    }

    /**
     * Binds every view and wires its listeners. setupPageNavigation and setupSizeControl only
     * attach listeners, so they are safe to call once their own views are assigned.
     */
    private fun findAllViews(view: View) {
        frameLayout = view.findViewById(com.zalvara.mobilepdf.R.id.frameLayout)
        ivDONE = view.findViewById(com.zalvara.mobilepdf.R.id.ivDONE)

        btnPrevPage = view.findViewById(com.zalvara.mobilepdf.R.id.btnPrevPage)
        btnNextPage = view.findViewById(com.zalvara.mobilepdf.R.id.btnNextPage)
        setupPageNavigation()
        tvPageNumber = view.findViewById(com.zalvara.mobilepdf.R.id.tvPageNumber)
        lLTextChanges = view.findViewById(com.zalvara.mobilepdf.R.id.lLTextChanges)
        recyclerView = view.findViewById(com.zalvara.mobilepdf.R.id.recyclerView)
        ivDONE.setOnClickListener(this)
        sizeControlLayout = view.findViewById(com.zalvara.mobilepdf.R.id.sizeControlLayout)
        sizeSeekBar = view.findViewById(com.zalvara.mobilepdf.R.id.sizeSeekBar)
        sizeValueText = view.findViewById(com.zalvara.mobilepdf.R.id.sizeValueText)
        ivClear = view.findViewById(com.zalvara.mobilepdf.R.id.ivClear)
        ivClear.setOnClickListener(this)
        ivSave = view.findViewById(com.zalvara.mobilepdf.R.id.ivSave)
        ivSave.setOnClickListener(this)
        signatureView = view.findViewById(com.zalvara.mobilepdf.R.id.signatureView)
        signatureView.setOnSignatureListener(this)

        tabLayout = view.findViewById(com.zalvara.mobilepdf.R.id.tabLayout)
        val toolbar = view.findViewById<Toolbar>(com.zalvara.mobilepdf.R.id.toolbar)
        setupToolBar(toolbar)
        setupSizeControl()
    }

    /**
     * Runs once storage access is confirmed. It records pdfUri for the later save, copies the file
     * into the working copy and builds the tool tabs. The tabs read that working copy, so the
     * order of the last two calls matters.
     */
    private fun loadPDFFromArgs() {
        arguments?.getString(FILE_PATH)?.let {
            pdfUri = Uri.fromFile(File(it))
            loadPDF(pdfUri)
            setupTabLayout(tabLayout)
        }
    }

    /**
     * Maps seek bar progress to a text size of progress / 2 + 12, so progress 24 gives 24 and
     * progress 0 gives 12. fromUser is ignored, so progress set from code, as in resetTextThings,
     * also resizes the text.
     */
    private fun setupSizeControl() {
        sizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                currentTextSize = progress / 2f + 12
                sizeValueText.text = currentTextSize.toInt().toString()
                updateTextSize()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private lateinit var magnifierView: MagnifierView
    /**
     * Touch points in view pixels, used only to draw the selection overlay; startPoint and
     * endPoint keep the same touches as page fractions.
     */
    private var rawStartPoint = PointF()
    private var rawEndPoint = PointF()

    /**
     * Installs the tool touch listener, which replaces the view's own scrolling for every mode but
     * SIGN. Returning true consumes the event. HIGHLIGHT, UNDERLINE, CUT and NONE all go to
     * handleDefaultTouch, so the page stops scrolling until viewsUnselected swaps in a fresh
     * PDFView.
     */
    private fun setupPDFView() {
        pdfView.setOnTouchListener { _, event ->
            when (currentMode) {
                PDFEditor.COPY -> handleCopyTouch(event)
                PDFEditor.HIGHLIGHT -> handleDefaultTouch(event)
                PDFEditor.UNDERLINE -> handleDefaultTouch(event)
                PDFEditor.CUT -> handleDefaultTouch(event)
                PDFEditor.ADD_TEXT -> handleAddTextTouch(event)
                PDFEditor.SIGN -> false // Let PDFView handle touch events for signature mode
                else -> handleDefaultTouch(event)
            }
        }
    }

    /**
     * Drag selection for the copy tool. DOWN starts the selection and shows the magnifier at
     * screen coordinates. MOVE extends it and invalidates the view so onLayerDrawn repaints the
     * overlay. UP closes it and hands it to handleTextSelection. MOVE is ignored unless a DOWN
     * came first, while UP always records the end point.
     */
    private fun handleCopyTouch(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Store both raw and converted coordinates
                rawStartPoint = PointF(event.x, event.y)
                startPoint.set(convertCoordinates(event.x, event.y))
                isSelecting = true
                updateMagnifier(event.rawX, event.rawY)
                magnifierView.visibility = View.VISIBLE

            }

            MotionEvent.ACTION_MOVE -> {
                if (isSelecting) {
                    rawEndPoint = PointF(event.x, event.y)
                    endPoint.set(convertCoordinates(event.x, event.y))
                    updateMagnifier(event.rawX, event.rawY)
                    pdfView.invalidate()
                }
            }

            MotionEvent.ACTION_UP -> {
                rawEndPoint = PointF(event.x, event.y)
                endPoint.set(convertCoordinates(event.x, event.y))
                isSelecting = false
                magnifierView.visibility = View.GONE
                handleTextSelection()
            }
        }
        return true
    }

    /**
     * Creates a text box only on a press while add-text is armed and no box is active or pending.
     * Every other event returns false, so the PDF still scrolls between taps. Because
     * showAddTextBox sets isAddingText, only one box can be placed until Done or a mode change
     * resets the flags.
     */
    private fun handleAddTextTouch(event: MotionEvent): Boolean {
        return if (event.action == MotionEvent.ACTION_DOWN && addTextMode && !isAddingText && activeEditText == null) {
            showAddTextBox(event.x, event.y)
            true
        } else {
            false
        }
    }

    /**
     * Same drag handling as handleCopyTouch, but the finished selection goes to handleSelection,
     * which applies the highlight, underline or cut for the current mode.
     */
    @SuppressLint("SetTextI18n")
    private fun handleDefaultTouch(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                rawStartPoint = PointF(event.x, event.y)
                startPoint.set(convertCoordinates(event.x, event.y))
                isSelecting = true
                updateMagnifier(event.rawX, event.rawY)
                magnifierView.visibility = View.VISIBLE
            }

            MotionEvent.ACTION_MOVE -> {
                if (isSelecting) {
                    rawEndPoint = PointF(event.x, event.y)
                    endPoint.set(convertCoordinates(event.x, event.y))
                    updateMagnifier(event.rawX, event.rawY)
                    pdfView.invalidate()
                }
            }

            MotionEvent.ACTION_UP -> {
                rawEndPoint = PointF(event.x, event.y)
                endPoint.set(convertCoordinates(event.x, event.y))
                isSelecting = false
                magnifierView.visibility = View.GONE
                handleSelection() // Handle the selection based on the mode
            }
        }
        return true
    }
    private fun updateMagnifier(x: Float, y: Float) {
        magnifierView.updateMagnifier(x, y)
    }

    /**
     * Creates a new PDFView 550 dp tall (1650 px at density 3) with zoom locked at 1, since
     * minimum, middle and maximum are equal. Index 0 puts it below frameLayout's other children.
     * With isScroll true it loads the file and keeps PDFView's own touch handling; with false it
     * only installs the tool touch listener.
     */
    private fun setupPDFView(isScroll: Boolean, tempPdfFile: File) {
        // Create PDFView programmatically
        pdfView = PDFView(requireContext(), null)

        // Set layout params
        val height = dpToPx(550f, reactContext)
        pdfView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        pdfView.maxZoom = 1f
        pdfView.midZoom = 1f
        pdfView.minZoom = 1f

        // Add PDFView to the frameLayout at position 0 (first child)
        frameLayout.addView(pdfView, 0)

        if (!isScroll) {
            setupPDFView()
        } else {
            loadPDF(Uri.fromFile(tempPdfFile))
        }
    }

    /**
     * Converts dp to pixels with the given context's density; 550 dp at density 3 gives 1650.
     */
    private fun dpToPx(dp: Float, context: Context): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Replaces the PDFView with a fresh one that loads the current working copy and has no tool
     * listener. The magnifier keeps its own reference, so it must be pointed at the new view.
     */
    private fun reinitializePDFView() {
        // Remove the existing PDFView
        frameLayout.removeView(pdfView)
        // Setup a new PDFView
        setupPDFView(true, tempPdfFile)
        magnifierView.pdfView = pdfView
    }

    /**
     * Applies the seek bar size to the active mode only. ADD_TEXT resizes every overlaid box, not
     * just the active one. SIGN sets the stroke to a quarter of the size, so 24 gives 6. Other
     * modes keep the value for later.
     */
    private fun updateTextSize() {
        when (currentMode) {
            PDFEditor.ADD_TEXT -> {
                activeEditText?.setTextSize(currentTextSize)
                // Also update any other text boxes that might be active
                addedTextBoxes.forEach { it.setTextSize(currentTextSize) }
            }
            PDFEditor.SIGN -> {
                // Update signature stroke width only
                signatureView.setStrokeWidth(currentTextSize / 4)
            }
            else -> {
                // Do nothing for other modes
            }
        }
    }

    /**
     * Closes the editor through the React Native bridge module. The host has to call this itself
     * when Back is pressed.
     */
    fun onBackPressed() {
        PDFEditorModule(reactContext).closePDFFragment()
    }

    /**
     * Makes the toolbar the action bar; the casts throw unless the host is an AppCompatActivity.
     * The title is the shortened file name, or a default when there is no path, and the
     * white-tinted Up arrow closes the editor.
     */
    private fun setupToolBar(toolbar: Toolbar) {
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        val fileName = arguments?.getString(FILE_PATH)?.let { File(it).name } ?: "Edit PDF"
        (activity as AppCompatActivity).supportActionBar?.title = truncateFileName(fileName)

        toolbar.navigationIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        toolbar.setNavigationOnClickListener {
            PDFEditorModule(reactContext).closePDFFragment()
        }
    }

    /**
     * Fills the horizontal palette with eleven colours. A pick is stored in selectedColor and
     * applied at once to the active text box or to the signature strokes. Inactive text boxes only
     * take the colour when setActiveEditText runs for them.
     */
    private fun setupRecyclerView() {
        val colors = listOf(
            Color.WHITE, Color.BLACK, Color.LTGRAY, Color.GRAY, Color.DKGRAY,
            Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA
        )
        colorAdapter = ColorAdapter(colors) { color ->
            selectedColor = color
            if (currentMode == PDFEditor.ADD_TEXT) {
                activeEditText?.setTextColor(color)
            } else if (currentMode == PDFEditor.SIGN) {
                signatureView.setChangeSignatureColor(color)
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(reactContext, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = colorAdapter
    }

    /**
     * resetTextThings writes black back into its selected colour.
     */
    private lateinit var colorAdapter: ColorAdapter  // Bind and save ColorAdapter

    /**
     * Index of the highlighted tool tab, or -1 when none is. Tapping the same index again
     * deselects the tool.
     */
    private var currentSelectedTabIndex = -1 // Track the currently selected tab index

    private lateinit var sizeControlLayout: LinearLayout
    private lateinit var sizeSeekBar: SeekBar
    private lateinit var sizeValueText: TextView
    private lateinit var signatureView: SignatureView

    /**
     * Last drawn signature box as fractions of the signature view's size, set by onSigned.
     */
    private var signatureBounds: RectF? = null

    /**
     * Called by SignatureView when a stroke is finished. The bounds are divided by the view size,
     * so a box from 100 to 300 px across a 400 px wide view becomes 0.25 to 0.75. Done and Clear
     * appear and Save is hidden until the signature is placed or cleared.
     */
    override fun onSigned(bounds: RectF, viewWidth: Float, viewHeight: Float) {
        Log.d("SignatureDebug", "Original bounds: $bounds")
        Log.d("SignatureDebug", "SignatureView dimensions: $viewWidth x $viewHeight")

        val pdfViewWidth = pdfView.width
        val pdfViewHeight = pdfView.height
        Log.d("SignatureDebug", "PDFView dimensions: $pdfViewWidth x $pdfViewHeight")

        signatureBounds = RectF(
            bounds.left / viewWidth,
            bounds.top / viewHeight,
            bounds.right / viewWidth,
            bounds.bottom / viewHeight
        )

        Log.d("SignatureDebug", "Normalized bounds: $signatureBounds")
        ivSave.visibility = View.GONE
        ivDONE.visibility = View.VISIBLE
        ivClear.visibility = View.VISIBLE


    }

    /**
     * Keeps the first and last maxLength / 2 characters around "...". A 26-character
     * "quarterly_report_final.pdf" with the default 15 becomes "quarter...nal.pdf". Names of
     * maxLength characters or fewer come back unchanged.
     */
    fun truncateFileName(fileName: String, maxLength: Int = 15): String {
        return if (fileName.length > maxLength) {
            fileName.substring(0, maxLength / 2) + "..." + fileName.substring(fileName.length - maxLength / 2)
        } else {
            fileName
        }
    }

    /**
     * Writes the working copy's bytes over the original Uri through the content resolver,
     * replacing the source document. Any failure, including a Uri that cannot be opened for
     * writing, only shows a toast.
     */
    private fun saveEditedPDF() {
        try {
            val context = requireContext()
            val contentResolver = context.contentResolver
            // The display name falls back to "document" when DocumentFile cannot resolve one.
            val fileName = DocumentFile.fromSingleUri(context, pdfUri)?.name ?: "document"

            // Overwrite the original document with the edited copy
            contentResolver.openOutputStream(pdfUri)?.use { outputStream ->
                tempPdfFile.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            Toast.makeText(context, "PDF saved as $fileName in Downloads folder", Toast.LENGTH_LONG).show()

            println("File saved: $pdfUri")
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Error saving PDF: ${e.message}", Toast.LENGTH_SHORT).show()
            println("Error saving PDF: ${e.message}")
        }
    }


    /**
     * Must be called before the fragment's view is created: dpToPx, the palette, the permission
     * checks and closing all use this context.
     */
    fun setReactContext(context: ReactApplicationContext){
        reactContext = context
    }

    /**
     * Builds the six tool tabs from the working copy's text. Line breaks are stripped before the
     * emptiness test, so a document whose only extracted text is line breaks counts as having no
     * text. Copy, highlight, underline and cut are then disabled, while add text and sign always
     * stay enabled.
     */
    private fun setupTabLayout(tabLayout: TabLayout) {
        val document = PDDocument.load(tempPdfFile)
        val documentText = PDFTextStripper().getText(document).replace("\n", "")

        // Tab Items & Icons
        val tabIcon = listOf(
            com.zalvara.mobilepdf.R.drawable.ic_copy_pdf,
            com.zalvara.mobilepdf.R.drawable.ic_add_text_pdf,
            com.zalvara.mobilepdf.R.drawable.ic_highlight_pdf,
            com.zalvara.mobilepdf.R.drawable.ic_underline_pdf,
            com.zalvara.mobilepdf.R.drawable.ic_cut_pdf,
            com.zalvara.mobilepdf.R.drawable.ic_sign_pdf
        )

        // Tab order here must match the index-to-mode mapping in the click handler: 0 copy, 1 add
        // text, 2 highlight, 3 underline, 4 cut, 5 sign.
        tabIcon.forEachIndexed { index, iconRes ->
            val tab = tabLayout.newTab()
            val tabItem = LayoutInflater.from(tabLayout.context).inflate(com.zalvara.mobilepdf.R.layout.tab_item, null)
            val tabIconImageView = tabItem.findViewById<ImageView>(com.zalvara.mobilepdf.R.id.tabIcon)
            tabIconImageView.setColorFilter(Color.LTGRAY)
            tabIconImageView.setImageResource(iconRes)

            // The click listener sits on the custom view, not on TabLayout, so a disabled tab view
            // does not react. Tab.select() from code also leaves currentMode alone.
            tabItem.setOnClickListener {
                // Handle tab selection/deselection
                if (currentSelectedTabIndex == index) {
                    // Deselect the tab if it's already selected
                    viewsUnselected()
                    // viewsUnselected runs first because it branches on the mode being left; only
                    // afterwards is the mode cleared.
                    currentMode = PDFEditor.NONE // Set to NONE mode
                    tabIconImageView.setColorFilter(Color.LTGRAY) // Reset color to gray
                } else {
                    // Select the new tab
                    currentMode = when (index) {
                        0 -> PDFEditor.COPY
                        1 -> PDFEditor.ADD_TEXT
                        2 -> PDFEditor.HIGHLIGHT
                        3 -> PDFEditor.UNDERLINE
                        4 -> PDFEditor.CUT
                        5 -> PDFEditor.SIGN
                        else -> PDFEditor.NONE
                    }

                    // Installs the tool touch listener before handleModeChange adjusts the buttons
                    // and panels for the new mode.
                    setupPDFView()
                    handleModeChange()

                    // Reset the previously selected tab's color
                    if (currentSelectedTabIndex != -1) {
                        // Greys the previously selected tab; the loop below then recolours every
                        // tab anyway.
                        tabLayout.getTabAt(currentSelectedTabIndex)?.customView?.findViewById<ImageView>(com.zalvara.mobilepdf.R.id.tabIcon)?.setColorFilter(Color.LTGRAY)
                    }

                    // Highlight the new selected tab
                    tabIconImageView.setColorFilter(ContextCompat.getColor(tabLayout.context, com.zalvara.mobilepdf.R.color.primary_color))
                    currentSelectedTabIndex = index // Update the selected tab index
                }

                // Update colors for all tabs
                for (i in 0 until tabLayout.tabCount) {
                    // Enabled tabs are white except the selected one, which uses the primary
                    // colour; disabled tabs stay light grey. After a deselect the index is -1, so
                    // every enabled tab turns white.
                    val tabChild = tabLayout.getTabAt(i)
                    val iconImageView = tabChild?.customView?.findViewById<ImageView>(com.zalvara.mobilepdf.R.id.tabIcon)
                    if (tabChild?.customView?.isEnabled == true) {
                        iconImageView?.setColorFilter(if (i == currentSelectedTabIndex) ContextCompat.getColor(tabLayout.context, com.zalvara.mobilepdf.R.color.primary_color) else Color.WHITE)
                    } else {
                        iconImageView?.setColorFilter(Color.LTGRAY)
                    }
                }
            }

            // Indices 1 and 5 are add text and sign, the tools that need no extractable text.
            tabItem.isEnabled = index == 1 || index == 5 || documentText.isNotEmpty()

            if (tabItem.isEnabled) {
                tabIconImageView?.setColorFilter(Color.WHITE)
            } else {
                tabIconImageView?.setColorFilter(Color.LTGRAY)
            }

            tab.customView = tabItem
            tabLayout.addTab(tab)
        }
        // Closed only after all tabs are built; an exception in the loop skips this close.
        document.close()
    }

    /**
     * Sets panel and button visibility for the new mode. Highlight, underline, cut and none fall
     * to the last branch, which first snapshots the working copy into oldPDFFile. Clear in those
     * modes reloads that snapshot, undoing every edit made since the tool was picked.
     */
    private fun handleModeChange() {
        when (currentMode) {
            PDFEditor.COPY -> {
                hideSignatureView()
                hideAddTextBox()
                lLTextChanges.visibility = GONE
                ivDONE.visibility = GONE
                ivSave.visibility = View.VISIBLE
                ivClear.visibility = GONE
            }

            // Arms box creation and clears any pending-box flag, so the next tap on the page
            // places a new box.
            PDFEditor.ADD_TEXT -> {
                lLTextChanges.visibility = View.VISIBLE
                addTextMode = true
                isAddingText = false
                ivDONE.visibility = GONE
                ivSave.visibility = View.VISIBLE
                ivClear.visibility = View.VISIBLE
                hideSignatureView()
            }

            PDFEditor.SIGN -> {
                // Show signature view and hide add text box
                showSignatureView()
                ivClear.visibility = View.VISIBLE
            }

            else -> {
                // Hide all modes and show save button for others
                saveWorkToOldPDF(Uri.fromFile(tempPdfFile))
                // The snapshot is taken before anything is hidden, from the working file as it
                // stands right now.
                hideSignatureView()
                hideAddTextBox()
                addTextMode = false
                ivClear.visibility = View.VISIBLE
                lLTextChanges.visibility = GONE
                ivDONE.visibility = GONE
                ivSave.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Box currently being typed in. While non-null, taps on the page create no new boxes;
     * finishAddingText clears it.
     */
    private var activeEditText: EditText? = null
    private var isAddingText = false

    /**
     * Places a new bordered, multi-line EditText at the tap point and registers it in
     * addedTextBoxes. The position is saved even when a box is already active, in which case the
     * method returns without adding anything. The box stays inactive until it is clicked.
     */
    private fun showAddTextBox(x: Float, y: Float) {
        textBoxX = x
        textBoxY = y

        if (activeEditText != null) return
        isAddingText = true

        val textBox = EditText(context).apply {
            hint = "Tap to edit"
            background = ContextCompat.getDrawable(context, com.zalvara.mobilepdf.R.drawable.edit_text_border)
            setPadding(8, 8, 8, 8)
            setTextSize(currentTextSize)
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = false
            isFocusableInTouchMode = true
        }

        // Margins put the box's top-left corner at the tap point, measured in pdfView's parent,
        // the frameLayout.
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = x.toInt()
            topMargin = y.toInt()
        }

        (pdfView.parent as ViewGroup).addView(textBox, layoutParams)
        // Recorded so addTextToPDF can render it and updateTextSize can resize it.
        addedTextBoxes.add(textBox)

        textBox.setOnClickListener {
            setActiveEditText(textBox)
        }

        setupTextBoxDragging(textBox)
    }

    /**
     * Makes the box the one being edited. It takes the current palette colour, gets its border
     * back, gains focus and opens the keyboard. Done replaces Save while typing.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setActiveEditText(editText: EditText) {
        activeEditText = editText
        editText.setTextColor(selectedColor)
        editText.background = ContextCompat.getDrawable(requireContext(), com.zalvara.mobilepdf.R.drawable.edit_text_border)
        editText.requestFocus()
        // Show keyboard
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        ivDONE.visibility = View.VISIBLE
        ivSave.visibility = View.GONE
    }

    /**
     * Ends the editing state and restores default colour, size and tab state. currentMode becomes
     * NONE while addTextMode stays true, and the keyboard is closed through the fragment view's
     * window token.
     */
    private fun finishAddingText() {
        activeEditText?.apply {
            background = null
            clearFocus()
        }
        activeEditText = null
        ivDONE.visibility = View.GONE
        ivSave.visibility = View.VISIBLE
        currentMode = PDFEditor.NONE
        addTextMode = true
        isAddingText = false
        resetTextThings()
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Restores the defaults shared by text and signature: black, size 24 and the first palette
     * entry. Progress 24 maps back to 24 through the seek bar formula. Selecting tab 0 only moves
     * TabLayout's selection, not currentMode.
     */
    private fun resetTextThings() {
        colorAdapter.selectedColor = Color.BLACK
        recyclerView.scrollToPosition(0)
        sizeSeekBar.progress = 24
        sizeValueText.text = "24"
        currentTextSize = 24f
        tabLayout.getTabAt(0)?.select()
        resetTabColors()
    }

    /**
     * Lets a box be dragged by keeping the offset between its position and the finger. A box at x
     * = 100 pressed at rawX = 300 stores dX = -200, so a finger at 350 moves it to 150. The
     * listener consumes every event, so the box is only activated through performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupTextBoxDragging(textBox: EditText) {
        var dX = 0f
        var dY = 0f
        var startClickTime = 0L

        textBox.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    dX = view.x - event.rawX
                    dY = view.y - event.rawY
                    startClickTime = System.currentTimeMillis()
                }

                MotionEvent.ACTION_MOVE -> {
                    val newX = event.rawX + dX
                    val newY = event.rawY + dY
                    view.animate().x(newX).y(newY).setDuration(0L).start()
                    textBoxX = newX
                    textBoxY = newY
                }

                MotionEvent.ACTION_UP -> {
                    // A short touch counts as a click
                    if (System.currentTimeMillis() - startClickTime < 200) {
                        // Only a release within 200 ms of the press counts as a click, which then
                        // activates the box through setActiveEditText. A longer hold or drag never
                        // activates it.
                        view.performClick()
                    }
                }
            }
            true
        }
    }

    /**
     * Hides every overlaid box but keeps them in addedTextBoxes, and disarms box creation.
     */
    private fun hideAddTextBox() {
        lLTextChanges.visibility = View.GONE
        addedTextBoxes.forEach { it.visibility = View.GONE }
        addTextMode = false
    }

    /**
     * Draws every non-empty text box onto one page of the working copy in Helvetica with the box's
     * text colour, then saves and reloads. If a box holds characters that Helvetica's encoding
     * cannot show, showText throws before the save, so the file stays unchanged and only a toast
     * appears.
     */
    private fun addTextToPDF(pageIndex: Int, x: Float, y: Float) {
        var document: PDDocument? = null
        try {
            document = PDDocument.load(tempPdfFile)
            val page = document.getPage(pageIndex)
            val cropBox = page.cropBox
            val rotation = page.rotation

            // Appends to the page's content with compression and a reset context, so earlier page
            // content cannot move or restyle the new text.
            PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true).use { contentStream ->
                addedTextBoxes.forEach { editText ->
                    val text = editText.text.toString()
                    if (text.isNotEmpty()) {
                        val pdfWidth = cropBox.width
                        val pdfHeight = cropBox.height

                        // loadPDF only rejects documents by their first page, so these rotated and
                        // landscape branches serve later pages. They place text through
                        // convertViewCoordinatesToPdf and a rotation matrix.
                        if (isLandscape) {
                            val (pdfX, pdfY) = convertViewCoordinatesToPdf(
                                editText.x,
                                editText.y,
                                pdfWidth,
                                pdfHeight,
                                rotation
                            )
                            // Font size is in page units, scaled from the seek bar value by
                            // calculateFontSize.
                            val fontSize = calculateFontSize(pdfWidth, pdfHeight)

                            contentStream.beginText()
                            applyRotationTransform(contentStream, rotation, pdfX, pdfY, fontSize, pdfWidth, pdfHeight)

                            contentStream.setFont(PDType1Font.HELVETICA, fontSize)
                            contentStream.setNonStrokingColor(getPDColorFromAndroidColor(editText.currentTextColor))
                            contentStream.showText(text)
                            contentStream.endText()
                            isPDFEditted = true
                        } else {
                            // Portrait mode with a 9px left offset

                            // Calculate raw coordinates with left offset and inverted Y-axis
                            val pdfX = ((editText.x - pdfView.currentXOffset) * pdfWidth / pdfViewWidth) - 9f
                            // Example: a 612 x 792 page drawn at 1080 x 1398 px, not scrolled, with
                            // a box at (540, 699). pdfX = 540 * 612 / 1080 - 9 = 297 and pdfY = 792
                            // - 396 = 396, so the baseline lands at 396 - fontSize.
                            val pdfY = pdfHeight - ((editText.y - pageTop(pageIndex)) * pdfHeight / pdfViewHeight) // Invert Y-axis

                            // Calculate font size based on PDF dimensions
                            val fontSize = calculateFontSize(pdfWidth, pdfHeight)

                            // Begin text rendering
                            contentStream.beginText()
                            // Boxes that pass the empty check get isPDFEditted set only after they
                            // are drawn, so a Done with all boxes empty leaves the Save button
                            // refusing.
                            contentStream.setFont(PDType1Font.HELVETICA, fontSize)
                            contentStream.setNonStrokingColor(getPDColorFromAndroidColor(editText.currentTextColor))

                            // Adjust text position to account for text baseline
                            // The y-coordinate needs to be adjusted down by fontSize because
                            // PDFBox positions text by its baseline, while EditText by its top
                            contentStream.newLineAtOffset(pdfX, pdfY - fontSize)

                            contentStream.showText(text)
                            contentStream.endText()
                            isPDFEditted = true

                            // Debug logging
                            Log.d("PDFPosition", "PDF Coords - x: $pdfX, y: $pdfY, Width: $pdfWidth, Height: $pdfHeight, FontSize: $fontSize")
                        }
                    }
                }
            }

            // Saved over the working copy before the reload, so the view shows the new text. The
            // boxes are then hidden and forgotten.
            document.save(tempPdfFile)
            document.close()

            loadPDF(Uri.fromFile(tempPdfFile))
            hideAddTextBox()
            addedTextBoxes.clear()
            pdfView.invalidate()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Error adding text to PDF: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            document?.close()
        }
    }

    /**
     * Maps a view point to page units. It scales by page/view size, adds the scroll into the
     * current page (PDFView offsets are negative when scrolled), clamps to the page, then rotates;
     * the default case flips Y for the bottom-up origin. Example: view 1080 x 1100, page 612 x 792,
     * point (540, 275), no scroll gives adjusted (306, 198) and result (306, 594).
     */
    private fun convertViewCoordinatesToPdf(
        viewX: Float,
        viewY: Float,
        pdfWidth: Float,
        pdfHeight: Float,
        rotation: Int
    ): Pair<Float, Float> {
        // The scale uses the whole PDFView's size, not the drawn page size that the portrait path
        // in addTextToPDF uses.
        val viewWidth = pdfView.width.toFloat()
        val viewHeight = pdfView.height.toFloat()

        // currentXOffset is zero or negative when scrolled, so negating it gives a positive scroll
        // distance.
        val scrollX = -pdfView.currentXOffset // Horizontal scroll
        val scrollY = -pageTop(currentPage) // Vertical scroll within the current page

        Log.d("PDF_CONVERT", "Scroll: X=$scrollX, Y=$scrollY")
        Log.d("PDF_CONVERT", "View: Width=$viewWidth, Height=$viewHeight")
        Log.d("PDF_CONVERT", "PDF: Width=$pdfWidth, Height=$pdfHeight")

        // Adjust scale factors
        val scaleX = pdfWidth / viewWidth
        val scaleY = pdfHeight / viewHeight

        // Apply scroll offset to the coordinates
        val adjustedViewX = if (scrollX in 0f..500f)
            // A horizontal scroll from 0 to 500 px is left out; only larger scrolls are added to
            // the point.
            viewX * scaleX
        else
            scrollX * scaleX + viewX * scaleX
        val adjustedViewY = scrollY * scaleY + viewY * scaleY

        // Ensure adjusted coordinates are within bounds
        val constrainedX = adjustedViewX.coerceIn(0f, pdfWidth)
        // Clamping keeps points that fall off the page on its edge, so a point past the right side
        // lands at x = pdfWidth.
        val constrainedY = adjustedViewY.coerceIn(0f, pdfHeight)

        Log.d("PDF_CONVERT", "Input: X=$viewX, Y=$viewY")
        Log.d("PDF_CONVERT", "Adjusted: X=$constrainedX, Y=$constrainedY")

        // Normalize adjusted coordinates
        val normalizedX = constrainedX / pdfWidth
        // Fractions 0 to 1 across the page, which the rotation cases below map back to page units.
        val normalizedY = constrainedY / pdfHeight

        Log.d("PDF_CONVERT", "Normalized: X=$normalizedX, Y=$normalizedY")
        Log.d("PDF_CONVERT", "Scale: X=$scaleX, Y=$scaleY")

        // With fractions (0.5, 0.25) on a 612 x 792 page, 90 gives (198, 306), 180 gives (306,
        // 594) and 270 gives (594, 306).
        val result = when (rotation) {
            90 -> Pair(normalizedY * pdfHeight, normalizedX * pdfWidth)
            180 -> Pair((1 - normalizedX) * pdfWidth, (1 - normalizedY) * pdfHeight)
            270 -> Pair((1 - normalizedY) * pdfHeight, (1 - normalizedX) * pdfWidth)
            else -> Pair(normalizedX * pdfWidth, (1 - normalizedY) * pdfHeight)
        }

        Log.d("PDF_CONVERT", "Result: X=${result.first}, Y=${result.second}")

        return result
    }
    /**
     * Places the text origin for a rotated page. 90, 180 and 270 set a text matrix that rotates
     * around (pdfX, pdfY), then step by fontSize inside the rotated text space. Any other rotation
     * just moves to (pdfX, pdfY) with no baseline shift. Must be called between beginText and
     * showText.
     */
    private fun applyRotationTransform(
        contentStream: PDPageContentStream,
        rotation: Int,
        pdfX: Float,
        pdfY: Float,
        fontSize: Float,
        pdfWidth: Float,
        pdfHeight: Float
    ) {
        when (rotation) {
            90 -> {
                val transform = Matrix.getRotateInstance(Math.PI / 2, pdfX, pdfY)
                contentStream.setTextMatrix(transform)
                contentStream.newLineAtOffset(0f, fontSize)
            }
            180 -> {
                val transform = Matrix.getRotateInstance(Math.PI, pdfX, pdfY)
                contentStream.setTextMatrix(transform)
                contentStream.newLineAtOffset(-fontSize, 0f)
            }
            270 -> {
                val transform = Matrix.getRotateInstance(3 * Math.PI / 2, pdfX, pdfY)
                contentStream.setTextMatrix(transform)
                contentStream.newLineAtOffset(0f, -fontSize)
            }
            else -> {
                contentStream.newLineAtOffset(pdfX, pdfY)
            }
        }
    }

    /**
     * Scales the seek bar size to page units with a tiered factor, and by a further 0.8 on pages
     * more than 1.5 times wider than tall. Size 24 on a 612 x 792 page gives 24 * 1.4 = 33.6. On a
     * 1000 x 600 page it gives 26.88. Tier boundaries are exclusive, so 20 falls in the 1.4 tier.
     */
    private fun calculateFontSize(pdfWidth: Float, pdfHeight: Float): Float {
        // Base multiplier for better readability
        val baseMultiplier = when {
            currentTextSize < 20f -> 1.2f    // Small text
            currentTextSize < 35f -> 1.4f    // Medium text
            currentTextSize < 50f -> 1.6f    // Large text
            currentTextSize < 70f -> 1.8f    // Extra large text
            else -> 2.1f                     // Huge text
        }

        // Additional scaling factor based on PDF dimensions
        val aspectRatio = pdfWidth / pdfHeight
        // Only the width-to-height ratio matters here, not the absolute page size.
        val sizeAdjustment = when {
            aspectRatio > 1.5 -> 0.8f        // Wide format
            else -> 1.0f                     // Normal format
        }

        return currentTextSize * (baseMultiplier * sizeAdjustment)
    }

    /**
     * Turns a selection of page fractions into page units, then remaps it for the page rotation.
     * Rotations other than 90, 180 and 270 return the scaled rectangle unchanged.
     */
    private fun adjustCoordinatesForRotation(
        rect: RectF,
        cropBox: PDRectangle,
        rotation: Int
    ): RectF {
        val pdfWidth = cropBox.width
        val pdfHeight = cropBox.height
        val currentZoom = pdfView.zoom
        val scrollX = pdfView.currentXOffset

        val viewWidth = pdfView.width.toFloat()
        val viewHeight = pdfView.height.toFloat()

        // Initialize adjusted rect
        var adjustedRect = RectF(rect)

        // Convert normalized coordinates to PDF space
        val scaleFactor = pdfWidth / viewWidth
        // Horizontal fractions scale by page width and vertical ones by height: left 0.1 and top
        // 0.5 on a 612 x 792 page become 61.2 and 396.
        adjustedRect.left *= pdfWidth
        adjustedRect.right *= pdfWidth
        adjustedRect.top *= pdfHeight
        adjustedRect.bottom *= pdfHeight

        when (rotation) {
            90 -> {
                // Compensate for scrolling and zoom
                val scrollCompX = -scrollX / currentZoom * scaleFactor
                // At zoom 1, which setupPDFView fixes, this term is 0.
                val scaleCompX = (1 - currentZoom) * scaleFactor * 0.5f

                // Fixed offsets relative to the view size
                val xOffset = viewWidth / pdfWidth * 25f
                val yOffset = viewHeight / pdfHeight * 15f
                val marginX = 0.03f * pdfWidth

                // Create final adjusted rect
                adjustedRect = RectF(
                    adjustedRect.top + scrollCompX + scaleCompX - xOffset - marginX,
                    pdfWidth - adjustedRect.right + yOffset,
                    adjustedRect.bottom + scrollCompX + scaleCompX - xOffset - marginX,
                    pdfWidth - adjustedRect.left + yOffset
                )
            }
            // Mirrors both axes: left 61.2 and right 244.8 on a 612-wide page become left 367.2
            // and right 550.8.
            180 -> {
                adjustedRect = RectF(
                    pdfWidth - adjustedRect.right,
                    pdfHeight - adjustedRect.bottom,
                    pdfWidth - adjustedRect.left,
                    pdfHeight - adjustedRect.top
                )
            }
            // Swaps the axes: the new left and right come from the page height minus the old
            // bottom and top, while the new top and bottom take the old left and right.
            270 -> {
                adjustedRect = RectF(
                    pdfHeight - adjustedRect.bottom,
                    adjustedRect.left,
                    pdfHeight - adjustedRect.top,
                    adjustedRect.right
                )
            }
        }

        return adjustedRect
    }

    /**
     * Draws a thin black line for the selection. It is ignored while another edit is running, and
     * the flag is cleared by applyPDFEdit.
     */
    private fun underlineText(rect: RectF, pageIndex: Int) {
        if (isProcessing) return
        isProcessing = true

        applyPDFEdit(pageIndex) { page, contentStream, cropBox, rotation ->

            if (isLandscape) {
                // Landscape pages use rotation-specific formulas; portrait pages draw a plain
                // horizontal line below the selection.
                contentStream.setStrokingColor(0f, 0f, 0f)
                contentStream.setLineWidth(0.5f)
                val adjustedRect = adjustCoordinatesForRotation(rect, cropBox, rotation)

                when (rotation) {
                    // Rotation 90 uses fixed proportional offsets and scroll compensation, with a
                    // different formula depending on whether the view is scrolled vertically.
                    90 -> {
                        val zoom = pdfView.zoom
                        val scrollX = -pdfView.currentXOffset / zoom
                        val scrollY = -pdfView.currentYOffset / zoom

                        val isVerticalHighlight = rect.top > 0.5f

                        // currentYOffset is negative once scrolled, so scrollY is positive exactly
                        // when the page has moved up.
                        if (scrollY > 0) {
                            val scrollCompY = scrollY * (cropBox.height / pdfView.height)
                            val scrollCompX = scrollX * (cropBox.width / pdfView.width)

                            val xPos = rect.top * 0.65f * cropBox.height + scrollCompY + cropBox.height * 0.045f
                            val startY = (1 - rect.right) * cropBox.width * 0.1f + scrollCompX * 0.04f
                            val endY = startY + (rect.right - rect.left) * cropBox.width

                            // Draw the line
                            contentStream.moveTo(xPos, startY)
                            contentStream.lineTo(xPos, endY)
                        } else {
                            val scrollCompY = scrollY * (cropBox.height / pdfView.height)
                            val scrollCompX = scrollX * (cropBox.width / pdfView.width)
                            val baseOffsetY = if (isVerticalHighlight) cropBox.width * 0.1f else 0f

                            val xPos = rect.top * 0.65f * cropBox.height + scrollCompY + cropBox.height * 0.05f
                            val startY = (1 - rect.right) * cropBox.width * 0.1f + scrollCompX + baseOffsetY
                            val endY = startY + (rect.right - rect.left) * cropBox.width

                            // Draw the line
                            contentStream.moveTo(xPos, startY)
                            contentStream.lineTo(xPos, endY)
                        }
                    }

                    // Each remaining rotation draws along one edge of the remapped rectangle: the
                    // top edge for 180, the left edge for 270, and the bottom edge otherwise.
                    180 -> {
                        contentStream.moveTo(adjustedRect.left, adjustedRect.top)
                        contentStream.lineTo(adjustedRect.right, adjustedRect.top)
                    }

                    270 -> {
                        contentStream.moveTo(adjustedRect.left, adjustedRect.bottom)
                        contentStream.lineTo(adjustedRect.left, adjustedRect.top)
                    }

                    else -> {
                        contentStream.moveTo(adjustedRect.left, adjustedRect.bottom)
                        contentStream.lineTo(adjustedRect.right, adjustedRect.bottom)
                    }

                }
                contentStream.stroke()

            } else {
                // In the portrait rectangle, top holds the smaller bottom-up fraction, which is
                // the lower edge of the selection.
                underlines.add(rect)
                contentStream.setStrokingColor(0f, 0f, 0f)
                contentStream.setLineWidth(0.5f)

                // The line sits 2 units below the selection's lower edge. With top 0.5 on a
                // 792-high page it runs at y = 394, from left * width to right * width.
                val y = (rect.top * cropBox.height) - 2
                contentStream.moveTo(rect.left * cropBox.width, y)
                contentStream.lineTo(rect.right * cropBox.width, y)
                contentStream.stroke()
            }
        }
    }

    private fun cutText(rect: RectF, pageIndex: Int) {
        if (isProcessing) return
        isProcessing = true

        applyPDFEdit(pageIndex) { page, contentStream, cropBox, rotation ->
            contentStream.setStrokingColor(1f, 0f, 0f)
            // The remapped rectangle is used by the 180, 270 and default cases; rotation 90 works
            // from the raw fractions.
            contentStream.setLineWidth(1f)

            val adjustedRect = adjustCoordinatesForRotation(rect, cropBox, rotation)

            when (rotation) {
                90 -> {
                    val zoom = pdfView.zoom
                    val scrollX = -pdfView.currentXOffset / zoom
                    val scrollY = -pdfView.currentYOffset / zoom

                    val isVerticalHighlight = rect.top > 0.5f

                    if (scrollY > 0) {
                        val scrollCompY = scrollY * (cropBox.height / pdfView.height)
                        val scrollCompX = scrollX * (cropBox.width / pdfView.width)

                        // Same 90-degree placement as underlineText, shifted by 6 units.
                        val xPos = rect.top * 0.65f * cropBox.height + scrollCompY + cropBox.height * 0.045f - 6f
                        val startY = (1 - rect.right) * cropBox.width * 0.1f + scrollCompX * 0.04f
                        val endY = startY + (rect.right - rect.left) * cropBox.width

                        // Draw the line
                        contentStream.moveTo(xPos, startY)
                        contentStream.lineTo(xPos, endY)
                    } else {
                        val scrollCompY = scrollY * (cropBox.height / pdfView.height)
                        val scrollCompX = scrollX * (cropBox.width / pdfView.width)
                        val baseOffsetY = if (isVerticalHighlight) cropBox.width * 0.1f else 0f

                        val xPos = rect.top * 0.65f * cropBox.height + scrollCompY + cropBox.height * 0.05f - 6f
                        val startY = (1 - rect.right) * cropBox.width * 0.1f + scrollCompX + baseOffsetY
                        val endY = startY + (rect.right - rect.left) * cropBox.width

                        // Draw the line
                        contentStream.moveTo(xPos, startY)
                        contentStream.lineTo(xPos, endY)
                    }
                }

                // 180 and the default case draw horizontally through the rectangle's vertical
                // middle, while 270 draws vertically through its horizontal middle.
                180 -> {
                    val middleY = (adjustedRect.top + adjustedRect.bottom) / 2
                    contentStream.moveTo(adjustedRect.right, middleY)
                    contentStream.lineTo(adjustedRect.left, middleY)
                }

                270 -> {
                    val middleX = (adjustedRect.left + adjustedRect.right) / 2
                    contentStream.moveTo(middleX, adjustedRect.bottom)
                    contentStream.lineTo(middleX, adjustedRect.top)
                }

                else -> {
                    // Draw a line through the middle of the selection
                    val middleY = (adjustedRect.top + adjustedRect.bottom) / 2
                    // With remapped top 396 and bottom 435.6, the line runs at y = 415.8.
                    contentStream.moveTo(adjustedRect.left, middleY)
                    contentStream.lineTo(adjustedRect.right, middleY)
                }
            }
            contentStream.stroke()
        }
    }

    /**
     * Fills the selection with yellow at 30 percent opacity. The graphics state is saved and
     * restored around the fill so the transparency does not affect later drawing in the same
     * stream.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun highlightText(rect: RectF, pageIndex: Int) {
        // Ignored while another edit is writing; cleared again by applyPDFEdit and at the end of
        // the fill.
        if (isProcessing) return
        isProcessing = true

        applyPDFEdit(pageIndex) { page, contentStream, cropBox, rotation ->
            contentStream.setNonStrokingColor(1f, 1f, 0f) // Yellow color for highlighting
            // Create PDExtendedGraphicsState with transparency
            val extendedGraphicsState = PDExtendedGraphicsState()
            // The transparency is set through an extended graphics state, because a plain fill
            // colour carries no alpha.
            extendedGraphicsState.nonStrokingAlphaConstant = 0.3f
            extendedGraphicsState.setAlphaSourceFlag(true)
            // Must come before setGraphicsStateParameters so restoreGraphicsState undoes the
            // transparency.
            contentStream.saveGraphicsState()

            contentStream.setGraphicsStateParameters(extendedGraphicsState)


            val pdfWidth = cropBox.width
            val pdfHeight = cropBox.height
            // Scroll is divided by zoom to get unzoomed pixels; only the rotation 90 branch uses
            // these values.
            val zoomLevel = pdfView.zoom
            val scrollX = -pdfView.currentXOffset / zoomLevel
            val scrollY = -pdfView.currentYOffset / zoomLevel

            // For 90-degree pages the box is built from the raw fractions with fixed proportions.
            // A selection whose lower edge is above mid-page gets an extra shift of a tenth of the
            // page width.
            if (rotation == 90) {
                val isVerticalHighlight = rect.top > 0.5f

                if (scrollY > 0) {
                    val scrollCompensationY = scrollY * (pdfHeight / pdfView.height)
                    val scrollCompensationX = scrollX * (pdfWidth / pdfView.width)

                    val adjustedRect = RectF(
                        rect.top * 0.65f * pdfHeight + scrollCompensationY,
                        (1 - rect.right) * pdfWidth * 0.35f + (scrollCompensationX * 0.1f),
                        (rect.bottom - rect.top) * pdfHeight + scrollCompensationY,
                        (rect.right - rect.left) * pdfWidth + scrollCompensationX
                    )
                    // addRect takes x, y, width and height, so this RectF's right and bottom are
                    // passed as the width and height.
                    contentStream.addRect(
                        adjustedRect.left,
                        adjustedRect.top,
                        adjustedRect.right,
                        adjustedRect.bottom
                    )
                } else {
                    // Normal rotation compensation
                    val rawHighlightX = rect.top * 0.65f * pdfHeight
                    val rawHighlightY = (1 - rect.right) * pdfWidth * 0.35f
                    val rawHighlightWidth = (rect.bottom - rect.top) * pdfHeight
                    val rawHighlightHeight = (rect.right - rect.left) * pdfWidth
                    val scrollCompensationY = scrollY * (pdfHeight / pdfView.height)
                    val scrollCompensationX = scrollX * (pdfWidth / pdfView.width)

                    val highlightOffset = if (isVerticalHighlight) 0.10f * pdfWidth else 0f
                    val adjustedRect = RectF(
                        rawHighlightX + scrollCompensationY,
                        rawHighlightY + scrollCompensationX + highlightOffset,
                        rawHighlightWidth + scrollCompensationY,
                        rawHighlightHeight + scrollCompensationX + highlightOffset
                    )

                    contentStream.addRect(
                        adjustedRect.left,
                        adjustedRect.top,
                        adjustedRect.right,
                        adjustedRect.bottom
                    )
                }
            } else {
                // Here the rectangle's bottom is the upper edge. A negative height drawn from it
                // covers the band: left 61.2, right 244.8, top 396, bottom 435.6 fills x 61.2 to
                // 244.8 and y 396 to 435.6.
                val adjustedRect = adjustCoordinatesForRotation(rect, cropBox, rotation)
                contentStream.addRect(
                    adjustedRect.left,
                    adjustedRect.bottom,
                    adjustedRect.right - adjustedRect.left,
                    adjustedRect.top - adjustedRect.bottom
                )
            }

            // fill must come before restoreGraphicsState, or the yellow would be painted without
            // the transparency.
            contentStream.fill()
            contentStream.restoreGraphicsState()
            isProcessing = false

        }
    }

    /**
     * Shared pipeline for highlight, underline and cut. It loads the working copy, hands the page,
     * an append stream, the crop box and the rotation to the operation, and saves over the same
     * file. The view is then reloaded in place, without a new temp file or loadPDF's landscape
     * check. Any exception only shows a toast, and isProcessing is always cleared.
     */
    private fun applyPDFEdit(
        pageIndex: Int,
        operation: (PDPage, PDPageContentStream, PDRectangle, Int) -> Unit
    ) {
        var document: PDDocument? = null
        try {
            document = PDDocument.load(tempPdfFile)
            val page = document.getPage(pageIndex)

            // Crop box size and page rotation let every operation map page fractions to page
            // units.
            val cropBox = page.cropBox // Use cropBox instead of mediaBox
            val rotation = page.rotation

            // Set before drawing, so Save is allowed even if the operation then fails.
            isPDFEditted = true

            // The last two flags compress the new content and wrap the existing page content so
            // its graphics state cannot shift the new marks.
            PDPageContentStream(
                document,
                page,
                PDPageContentStream.AppendMode.APPEND,
                true,
                true
            ).use { contentStream ->
                operation(page, contentStream, cropBox, rotation)
            }

            // The stream is closed by use before this save, so the new marks are included. The
            // reload then reopens the view on the page the user was on.
            document.save(tempPdfFile)


            document.close()



            // Reload PDF
            pdfView.fromFile(tempPdfFile)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .onPageScroll(this)
              .onDraw(this)
              .onLoad(this)
                .enableDoubletap(false)
                .defaultPage(currentPage)
                .enableAnnotationRendering(true)
                .scrollHandle(DefaultScrollHandle(requireContext()))
                .onPageChange { page, pageCount ->
                    currentPage = page
                    updatePageDisplay()
                    updateOrientation()
                }
                .pageFitPolicy(FitPolicy.WIDTH)
                .pageSnap(true)
                .pageFling(true)
                .load()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Your previous action is in process, Please wait for a second and try again", Toast.LENGTH_SHORT).show()
        } finally {
            document?.close()
            // Cleared on success and on failure alike, so one failed edit does not block the next.
            isProcessing = false
        }
    }

    /**
     * The page's top edge in pdfView pixels: the scroll offset plus the drawn heights of the pages
     * above it.
     */
    private fun pageTop(pageIndex: Int): Float =
        pdfView.currentYOffset + (0 until pageIndex).sumOf { pdfView.getPageSize(it).height.toDouble() }.toFloat() * pdfView.zoom

    /**
     * Converts view pixels to page fractions with Y from the bottom: subtract the scroll and the
     * page offset, divide by scale, then divide by page size. Example: offset 0, scale 1, page
     * 1080 x 1398, no scroll, point (540, 349.5) gives (0.5, 0.75). With no page size yet, the raw
     * pixels come back unnormalized.
     */
    private fun convertCoordinates(x: Float, y: Float): PointF {
        // Returns the raw pixels when the page has no size yet, so callers get view pixels rather
        // than fractions in that case.
        val pageSize = pdfView.getPageSize(currentPage) ?: return PointF(x, y)

        val xOffset = (x - pdfOffsetX - pdfView.currentXOffset)
        // pageTop adds the heights of the pages above, so points on the current page are measured
        // from its own top edge.
        val yOffset = (y - pdfOffsetY - pageTop(currentPage))

        val scaledX = xOffset / pdfScale
        val scaledY = yOffset / pdfScale

        val normalizedX = scaledX / pageSize.width
        // The subtraction from 1 turns top-down view Y into bottom-up page Y, matching PdfBox
        // coordinates.
        val normalizedY = 1 - ( scaledY / pageSize.height) // Invert Y-coordinate for PDF

        return PointF(normalizedX, normalizedY)
    }

    /**
     * Orders the two selection ends with min and max, so the drag direction does not matter: (0.4,
     * 0.55) to (0.1, 0.5) gives (0.1, 0.5, 0.4, 0.55). Landscape swaps the axes, so left and right
     * hold Y fractions. The result goes to the current mode's edit.
     */
    private fun handleSelection() {
        val page = currentPage
        val rect = if (isLandscape) {
            RectF(
                min(startPoint.y, endPoint.y),
                min(startPoint.x, endPoint.x),
                max(startPoint.y, endPoint.y),
                max(startPoint.x, endPoint.x)
            )
        } else {
            RectF(
                min(startPoint.x, endPoint.x),
                min(startPoint.y, endPoint.y),
                max(startPoint.x, endPoint.x),
                max(startPoint.y, endPoint.y)
            )
        }

        when (currentMode) {
            PDFEditor.HIGHLIGHT -> highlightText(rect, page)
            PDFEditor.UNDERLINE -> underlineText(rect, page)
            PDFEditor.CUT -> cutText(rect, page)
            else -> {
                // No action needed
            }
        }
    }

    /**
     * Called by PDFView as it draws. It records the drawn page size, refreshes the scale and
     * centring offsets that convertCoordinates uses, and paints the live selection while a drag is
     * in progress.
     */
    override fun onLayerDrawn(canvas: Canvas?, pageWidth: Float, pageHeight: Float, displayedPage: Int) {
        pdfViewWidth = pageWidth
         pdfViewHeight = pageHeight

        // The size is looked up for currentPage, not displayedPage, so the scale follows whichever
        // page the edits target.
        val pageSize = pdfView.getPageSize(currentPage)
        if (pageSize != null) {
            // Landscape scale comes from the view's height and a fixed fraction of its width; the
            // offsets centre the scaled page in the whole view.
            if (isLandscape) {
                val viewWidth = pdfView.width.toFloat()
                val viewHeight = pdfView.height.toFloat()
                val scaleFactor = 0.7072136f
                val constantScale = viewWidth * scaleFactor
                pdfScale = viewHeight / constantScale
                pdfOffsetX = (viewWidth - (pageSize.width * pdfScale)) / 2
                pdfOffsetY = (viewHeight - (pageSize.height * pdfScale)) / 2
            } else {
                // Portrait scale is the smaller of the width and height ratios, so the page fits
                // both ways. The offsets split the leftover space evenly on both sides.
                pdfScale =
                    min(pdfViewWidth / pageSize.width, pdfViewHeight / pageSize.height)
                pdfOffsetX = (pdfViewWidth - (pageSize.width * pdfScale)) / 2
                pdfOffsetY = (pdfViewHeight - (pageSize.height * pdfScale)) / 2
            }
        }

        // Draw the current selection
        if (isSelecting && currentMode != PDFEditor.NONE) {
            // No overlay appears when no tool is active, even though the touch listener can still
            // be installed.
            val currentX = pdfView.currentXOffset
            val currentY = pdfView.currentYOffset

            // In landscape, a non-zero scroll offset is subtracted from the touch points. Offsets
            // are zero or negative, so the overlay moves down and right by the amount scrolled.
            if (isLandscape) {
                // Only apply scroll compensation if actually scrolling
                if (currentX == 0f && currentY == 0f) {
                    // Not scrolling, draw based on original coordinates
                    val rect = RectF(
                        min(rawStartPoint.x, rawEndPoint.x),
                        min(rawStartPoint.y, rawEndPoint.y),
                        max(rawStartPoint.x, rawEndPoint.x),
                        max(rawStartPoint.y, rawEndPoint.y)
                    )
                    // Each end gets a vertical tick CURSOR_SIZE long centred on it, from y - 10 to
                    // y + 10.
                    canvas?.drawRect(rect, selectionPaint)
                    canvas?.drawLine(
                        rawStartPoint.x,
                        rawStartPoint.y - CURSOR_SIZE / 2,
                        rawStartPoint.x,
                        rawStartPoint.y + CURSOR_SIZE / 2,
                        cursorPaint
                    )
                    canvas?.drawLine(
                        rawEndPoint.x,
                        rawEndPoint.y - CURSOR_SIZE / 2,
                        rawEndPoint.x,
                        rawEndPoint.y + CURSOR_SIZE / 2,
                        cursorPaint
                    )
                } else {
                    // Scrolling is active, adjust coordinates
                    val startX = rawStartPoint.x - currentX
                    val startY = rawStartPoint.y - currentY
                    val endX = rawEndPoint.x - currentX
                    val endY = rawEndPoint.y - currentY

                    val rect = RectF(
                        min(startX, endX),
                        min(startY, endY),
                        max(startX, endX),
                        max(startY, endY)
                    )
                    canvas?.drawRect(rect, selectionPaint)
                    canvas?.drawLine(
                        startX,
                        startY - CURSOR_SIZE / 2,
                        startX,
                        startY + CURSOR_SIZE / 2,
                        cursorPaint
                    )
                    canvas?.drawLine(
                        endX,
                        endY - CURSOR_SIZE / 2,
                        endX,
                        endY + CURSOR_SIZE / 2,
                        cursorPaint
                    )
                }
            } else {
                // Standard view - draw based on original coordinates
                val rect = RectF(
                    min(rawStartPoint.x, rawEndPoint.x),
                    min(rawStartPoint.y, rawEndPoint.y),
                    max(rawStartPoint.x, rawEndPoint.x),
                    max(rawStartPoint.y, rawEndPoint.y)
                )
                // Portrait draws straight from the raw touch pixels with no scroll adjustment.
                canvas?.drawRect(rect, selectionPaint)
                canvas?.drawLine(
                    rawStartPoint.x,
                    rawStartPoint.y - CURSOR_SIZE / 2,
                    rawStartPoint.x,
                    rawStartPoint.y + CURSOR_SIZE / 2,
                    cursorPaint
                )
                canvas?.drawLine(
                    rawEndPoint.x,
                    rawEndPoint.y - CURSOR_SIZE / 2,
                    rawEndPoint.x,
                    rawEndPoint.y + CURSOR_SIZE / 2,
                    cursorPaint
                )
            }
        }
    }

    /**
     * Blue fill at alpha 50 of 255, so the page stays readable under the selection.
     */
    private val selectionPaint = Paint().apply {
        color = Color.BLUE
        alpha = 50  // Semi-transparent
    }

    private val cursorPaint = Paint().apply {
        color = Color.BLUE
        strokeWidth = 2f
    }

    /**
     * Length in pixels of the vertical tick drawn at each selection end.
     */
    private val CURSOR_SIZE = 20f

    /**
     * Keeps currentPage in step while scrolling, since edits always target it.
     */
    override fun onPageScrolled(page: Int, positionOffset: Float) {
        currentPage = page
        updatePageDisplay()
    }

    override fun loadComplete(nbPages: Int) {
        totalPages = nbPages
        updatePageDisplay()
    }

    /**
     * Dispatches the three action buttons by the current mode. Done commits and then leaves the
     * tool. Clear resets the pending work. Save writes the working copy over the original only
     * after some edit.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.zalvara.mobilepdf.R.id.ivDONE -> {
                when (currentMode) {
                    PDFEditor.COPY -> {
                        // Copies before viewsUnselected, because resetSelection clears
                        // selectedText.
                        copySelectedText()
                        viewsUnselected()
                    }

                    PDFEditor.ADD_TEXT -> {
                        // The tap position arguments are passed along, but box positions are read
                        // from each EditText.
                        addTextToPDF(currentPage, textBoxX, textBoxY)
                        viewsUnselected()
                    }

                    PDFEditor.SIGN -> {
                        // The border background is cleared before the signature is captured and
                        // placed.
                        signatureView.background=null
                        // Uses the centre of the signature view in its parent's coordinates as the
                        // placement point.
                        addSignatureToPDF(
                            signatureView.x + signatureView.width / 2,
                            signatureView.y + signatureView.height / 2,
                            currentPage
                        )
                        viewsUnselected()
                    }

                    else -> {

                    }
                }
            }

            // Clear never touches text already written into the PDF for text and signature. For
            // the other modes it reloads the snapshot taken on entering the mode.
            com.zalvara.mobilepdf.R.id.ivClear -> {
                when (currentMode) {
                    PDFEditor.ADD_TEXT -> {
                        resetTextThings()
                        activeEditText?.setText("")
                    }

                    PDFEditor.SIGN -> {
                        signatureView.clear()
                        resetTextThings()
                    }

                    else -> {
                        // loadPDF copies the snapshot into a new working file, discarding edits
                        // made since the tool was picked.
                        loadPDF(Uri.fromFile(oldPDFFile))
                        resetTextThings()

                    }
                }
            }

            com.zalvara.mobilepdf.R.id.ivSave -> {
                // isPDFEditted is never reset after a save, so later saves also go through.
                if (isPDFEditted) {
                    saveEditedPDF()
                } else {
                    Toast.makeText(reactContext, "Please Edit PDF Before Saving Changes", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Tears down the current tool and returns to plain viewing. The per-mode cleanup reads
     * currentMode, so callers must not clear it beforehand. The tab index then resets and the
     * PDFView is rebuilt.
     */
    private fun viewsUnselected() {
        when (currentMode) {
            PDFEditor.COPY -> {
                resetSelection()
            }

            // finishAddingText already sets NONE, and the text panel and Clear button are hidden
            // here.
            PDFEditor.ADD_TEXT -> {
                finishAddingText()
                ivClear.visibility = GONE
                lLTextChanges.visibility = GONE
            }

            // hideSignatureView clears the drawn strokes, so a signature not yet placed is lost.
            PDFEditor.SIGN -> {
                resetTextThings()
                hideSignatureView()
                ivClear.visibility = GONE
                lLTextChanges.visibility = GONE
                currentMode = PDFEditor.NONE
            }
            else -> {}
        }
        currentSelectedTabIndex = -1
        // The tools' touch handler took the place of the view's own scrolling, so a fresh view
        // without it lets the page scroll again
        reinitializePDFView()
    }

    /**
     * Clears the selection in both coordinate sets and returns to no tool. The invalidate removes
     * the overlay from the screen.
     */
    private fun resetSelection() {
        isSelecting = false
        startPoint.set(0f, 0f)
        endPoint.set(0f, 0f)
        rawStartPoint.set(0f, 0f)
        rawEndPoint.set(0f, 0f)
        selectedText = ""
        ivDONE.visibility = GONE
        currentMode = PDFEditor.NONE
        // Moves TabLayout's selection only; colours are reset by hand just after.
        tabLayout.getTabAt(0)?.select()
        resetTabColors()
        pdfView.invalidate()
    }

    /**
     * Enabled tabs turn white and disabled ones light grey, with no selected colour.
     */
    private fun resetTabColors() {
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            val tabIconImageView = tab?.customView?.findViewById<ImageView>(com.zalvara.mobilepdf.R.id.tabIcon)
            if (tab?.customView?.isEnabled == true) {
                tabIconImageView?.setColorFilter(Color.WHITE)
            } else {
                tabIconImageView?.setColorFilter(Color.LTGRAY) // No colors set when disabled
            }
        }
    }

    /**
     * Builds the selection rectangle the same way as handleSelection, then extracts its text. Done
     * is shown even when nothing was found; copying then puts an empty string on the clipboard.
     */
    private fun handleTextSelection() {
        val page = currentPage
        val rect = if (isLandscape) {
            RectF(
                min(startPoint.y, endPoint.y),
                min(startPoint.x, endPoint.x),
                max(startPoint.y, endPoint.y),
                max(startPoint.x, endPoint.x)
            )
        } else {
            RectF(
                min(startPoint.x, endPoint.x),
                min(startPoint.y, endPoint.y),
                max(startPoint.x, endPoint.x),
                max(startPoint.y, endPoint.y)
            )
        }


        selectedText = extractTextFromPDF(page, rect)
        ivDONE.visibility = View.VISIBLE

        if (selectedText.isNotEmpty()) {
            Toast.makeText(context, "Text selected. Press Done icon to copy", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "No text selected", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns the characters of one page whose positions fall inside the selection, in the
     * stripper's output order. Any failure shows a toast and returns an empty string.
     */
    private fun extractTextFromPDF(pageNumber: Int, rect: RectF): String {
        try {
            val document = PDDocument.load(tempPdfFile)
            val page = document.getPage(pageNumber)

            val cropBox = page.cropBox
            // Subclassing the stripper lets writeString see each glyph's position and keep only
            // those inside the selection; the normal text output is discarded.
            val stripper = object : PDFTextStripper() {
                val extractedText = StringBuilder()

                override fun writeString(text: String?, textPositions: MutableList<TextPosition>?) {
                    textPositions?.forEach { position ->
                        // Text positions are top-down; the selection is normalized with a bottom-up Y axis
                        val x = position.xDirAdj / cropBox.width
                        // A glyph at x 306 and y 198 on a 612 x 792 page becomes (0.5, 0.75),
                        // inside a selection from (0.1, 0.5) to (0.6, 0.8).
                        val y = 1 - position.yDirAdj / cropBox.height
                        // The test is inclusive on every edge, so glyphs exactly on the border are
                        // kept.
                        if (x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom) {
                            extractedText.append(position.unicode)
                        }
                    }
                }
            }
            // Stripper pages are numbered from 1, hence the + 1 on the zero-based index; start and
            // end are equal to limit it to this page.
            stripper.startPage = pageNumber + 1
            stripper.endPage = pageNumber + 1
            // Sorting by position emits glyphs in reading order rather than content-stream order.
            stripper.sortByPosition = true
            // Called only for its writeString side effects; the returned text is ignored.
            stripper.getText(document)

            document.close()
            // trim drops leading and trailing whitespace from the collected characters.
            return stripper.extractedText.toString().trim()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Error extracting text: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        return ""
    }


    /**
     * Puts the selection on the primary clip under the label "PDF Text", then clears it and hides
     * Done.
     */
    private fun copySelectedText() {
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("PDF Text", selectedText))
        Toast.makeText(context, "Text copied to clipboard", Toast.LENGTH_SHORT).show()
        ivDONE.visibility = View.GONE
        selectedText = ""
    }

    /**
     * API 30 and up needs all-files access from the settings screen, since media permissions do
     * not cover PDF documents. Older versions ask for read and write external storage.
     */
    private fun checkAndRequestPermissions() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                if (Environment.isExternalStorageManager()) {
                    loadPDFFromArgs()
                } else {
                    // The settings screen opens for this package; its answer arrives in
                    // onActivityResult under REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION.
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.fromParts("package", reactContext.packageName, null)
                    startActivityForResult(intent, REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                }
            }

            else -> {
                // Below API 30 only the legacy pair is asked for; the helper skips ones already
                // granted.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
            }
        }
    }

    /**
     * Registered in a property initializer, because result launchers must be registered before the
     * fragment starts. Any branch that is not granted closes the editor with a toast.
     */
    private val storagePermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    if (permissions[Manifest.permission.READ_MEDIA_IMAGES] == true && permissions[Manifest.permission.READ_MEDIA_VIDEO] == true) {
                        loadPDFFromArgs()
                    } else {
                        PDFEditorModule(reactContext).closePDFFragment()
                        Toast.makeText(reactContext, "Permission Denied", Toast.LENGTH_SHORT).show()
                    }
                }

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    if (Environment.isExternalStorageManager()) {
                        loadPDFFromArgs()
                    } else {
                        PDFEditorModule(reactContext).closePDFFragment()
                        Toast.makeText(reactContext, "Permission Denied", Toast.LENGTH_SHORT).show()
                    }
                }

                else -> {
                    // Both legacy storage permissions must be in the result map and granted before
                    // the file loads.
                    if (permissions[Manifest.permission.READ_EXTERNAL_STORAGE] == true && permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true) {
                        loadPDFFromArgs()
                    } else {
                        PDFEditorModule(reactContext).closePDFFragment()
                        Toast.makeText( reactContext,"Permission Denied",Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

    /**
     * Asks only for permissions not yet granted. When all are granted, it loads at once without
     * showing a dialog.
     */
    private fun requestPermissions(permissions: Array<String>) {
        val permissionsToRequest =
            permissions.filter { ContextCompat.checkSelfPermission(reactContext, it) != PackageManager.PERMISSION_GRANTED }
        if (permissionsToRequest.isNotEmpty()) {
            storagePermissionLauncher.launch(permissionsToRequest.toTypedArray())
        } else {
            loadPDFFromArgs()
        }
    }

    /**
     * Handles the return from the all-files settings screen. It rechecks isExternalStorageManager
     * rather than the result code, and closes the editor when access is still missing.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                    loadPDFFromArgs()
                } else {
                    PDFEditorModule(reactContext).closePDFFragment()
                    Toast.makeText(reactContext, "Permission denied", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private var isSigning = false


    /**
     * Shows the bordered signature pad and the colour and size panel, and hides any text boxes.
     */
    private fun showSignatureView() {
        hideAddTextBox()
        signatureView.background=
            ContextCompat.getDrawable(reactContext, com.zalvara.mobilepdf.R.drawable.border_background)
        signatureView.visibility = View.VISIBLE
        lLTextChanges.visibility = View.VISIBLE
        isSigning = true
    }


    /**
     * Hides the pad and clears its strokes, so a later sign session starts blank. Save is shown
     * again in place of Done.
     */
    private fun hideSignatureView() {
        signatureView.visibility = View.GONE
        ivDONE.visibility = View.GONE
        ivSave.visibility = View.VISIBLE
        isSigning = false
        signatureView.clear()
    }

    /**
     * Stamps the drawn signature as a lossless image centred on (x, y), converted to page units,
     * then saves and reloads the working copy. A missing bitmap only logs and shows a toast. A
     * null image from LosslessFactory returns from the whole method without saving.
     */
    private fun addSignatureToPDF(x: Float, y: Float, pageIndex: Int) {
        val signatureBitmap: Bitmap? = signatureView.getSignatureBitmap()

        if (signatureBitmap != null) {
            try {
                val document = PDDocument.load(tempPdfFile)
                val page = document.getPage(pageIndex)
                val cropBox = page.cropBox // Use cropBox instead of mediaBox
                val rotation = page.rotation


                PDPageContentStream(
                    document,
                    page,
                    PDPageContentStream.AppendMode.APPEND,
                    true,
                    true
                ).use { contentStream ->

                    val image = LosslessFactory.createFromImage(document, signatureBitmap) ?: return
                    // The conversion works in crop box units, so the placement follows the visible
                    // page area.
                    val pdfWidth = cropBox.width
                    val pdfHeight = cropBox.height

                    val (pdfX, pdfY) = convertViewCoordinatesToPdf(
                        x, y,
                        pdfWidth, pdfHeight, rotation
                    )

                    // 55 x 25 dp in pixels at the device density, used directly as page units;
                    // density 2.75 gives 151.25 x 68.75.
                    val imgWidth = convertDpToFloat(55)  // Desired width in DP
                    val imgHeight = convertDpToFloat(25) // Desired height in DP

                    // Saved so the rotation transforms below do not leak past this drawing.
                    contentStream.saveGraphicsState()

                    when (rotation) {
                        // Scrolled right past 70 percent of the view width, for example beyond
                        // -756 px on a 1080 px view, the image moves right by 30 percent of its
                        // width. Width and height are swapped for the rotated page.
                        90 -> {
                            // Add horizontal compensation for clicking
                            val scrollX = pdfView.currentXOffset
                            val isRightAligned = scrollX < -(pdfView.width * 0.7f)
                            val horizontalClickOffset = if (isRightAligned) -imgWidth * 0.3f else 0f

                            // The rotation is centred on the target point, so the image is drawn
                            // around the new origin using negative half sizes.
                            val transform = Matrix.getRotateInstance(Math.PI / 2, pdfX, pdfY)
                            contentStream.transform(transform)
                            contentStream.drawImage(
                                image,
                                -imgWidth / 2 - horizontalClickOffset,  // Compensate for click position
                                -imgHeight / 2,
                                imgHeight,
                                imgWidth
                            )
                        }
                        // 180 keeps the width and height, while 270, like 90, swaps them.
                        180 -> {
                            val transform = Matrix.getRotateInstance(Math.PI, pdfX, pdfY)
                            contentStream.transform(transform)
                            contentStream.drawImage(
                                image,
                                -imgWidth / 2,
                                -imgHeight / 2,
                                imgWidth,
                                imgHeight
                            )
                        }
                        270 -> {
                            val transform = Matrix.getRotateInstance(3 * Math.PI / 2, pdfX, pdfY)
                            contentStream.transform(transform)
                            contentStream.drawImage(
                                image,
                                -imgHeight / 2,
                                -imgWidth / 2,
                                imgHeight,
                                imgWidth
                            )
                        }
                        else -> {
                            // An unrotated page needs no transform: the image is centred by
                            // subtracting half its size from the point.
                            contentStream.drawImage(
                                image,
                                pdfX - (imgWidth / 2),
                                pdfY - (imgHeight / 2),
                                imgWidth,
                                imgHeight
                            )
                        }
                    }

                    contentStream.restoreGraphicsState()
                }

                // Save the document and refresh the UI
                document.save(tempPdfFile)
                // The document is closed before the reload; isPDFEditted is set only after a
                // successful save.
                document.close()

                loadPDF(Uri.fromFile(tempPdfFile))

                isPDFEditted = true

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "Error adding signature to PDF: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Log or handle the case when the signatureBitmap is null
            Log.e("Signature", "Signature bitmap is null")
            Toast.makeText(context, "Failed to get signature bitmap", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Uses the system display density, so 55 dp at density 3 gives 165.
     */
    private fun convertDpToFloat(dp: Int): Float {
        val scale = Resources.getSystem().displayMetrics.density
        return dp * scale
    }

    /**
     * Drops the alpha channel and scales each channel to 0 to 1 in device RGB: Color.RED gives (1,
     * 0, 0) and Color.GRAY about 0.533 each.
     */
    private fun getPDColorFromAndroidColor(color: Int): PDColor {
        val red = Color.red(color) / 255f
        val green = Color.green(color) / 255f
        val blue = Color.blue(color) / 255f
        return PDColor(floatArrayOf(red, green, blue), PDDeviceRGB.INSTANCE)
    }

    private fun convertFloatToDp(px: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (px / scale).toInt()
    }

    /**
     * Copies the Uri's content into a new working file and loads it into the current PDFView on
     * the page the user was on. Documents whose first page is wider than tall, or rotated at all,
     * close the editor instead. Errors only show a toast.
     */
    @SuppressLint("NewApi")
    private fun loadPDF(uri: Uri) {
        try {
            // Kept so the old working file can be deleted once the new copy exists.
            val previousPdfFile = if (::tempPdfFile.isInitialized) tempPdfFile else null
            // With a null cache directory, createTempFile falls back to the system temp directory.
            tempPdfFile = File.createTempFile("temp", ".pdf", context?.cacheDir)
            // If the Uri cannot be opened, nothing is copied and the new working file stays empty;
            // PdfBox then throws and the catch shows the toast.
            context?.contentResolver?.openInputStream(uri)?.use { input ->
                tempPdfFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // The new copy replaces the previous working file, which nothing reads any more
            previousPdfFile?.delete()

            // Check PDF dimensions
            val document = PDDocument.load(tempPdfFile)
            // Only the first page is checked; the rejection happens after the working copy has
            // already been replaced.
            val page = document.getPage(0) // Check first page
            val mediaBox = page.mediaBox

            val width = mediaBox.width
            val height = mediaBox.height
            val rotation = page.rotation

            document.close()

            // Check if PDF is landscape
            if (width > height || rotation != 0 ) {
                // Rejection closes the editor through the bridge module and skips loading.
                Toast.makeText(context, "Landscape PDFs are not supported", Toast.LENGTH_SHORT).show()
                PDFEditorModule(reactContext).closePDFFragment()
                return
            }

            // Continue with PDF loading if not landscape
            pdfView.fromFile(tempPdfFile)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .onPageScroll(this)
                .onDraw(this)
                .onLoad(this)
                .enableDoubletap(false)
                .pageFitPolicy(FitPolicy.WIDTH)
                .pageSnap(true)
                .pageFling(true)
                .defaultPage(currentPage)
                .onLoad { loadComplete(it) }
                .onPageChange { page, pageCount ->
                    currentPage = page
                    updatePageDisplay()
                    updateOrientation()
                }
                .onRender { _ ->
                    updateRotation()
                }
                .load()
            // Shows the counter right away; totalPages may still hold the previous document's
            // count until loadComplete fires.
            updatePageDisplay()
        } catch (e: Exception) {
            Toast.makeText(context, "Error loading PDF: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on every page render through onRender and keeps the view itself unrotated.
     */
    private fun updateRotation() {
        pdfView.rotation = 0f
    }

    /**
     * A page wider than tall counts as landscape; when the page has no size yet, the previous
     * value is kept.
     */
    private fun updateOrientation() {
        pdfView.getPageSize(currentPage)?.let { size ->
            isLandscape = size.width > size.height
        }
    }

    private fun setupPageNavigation() {
        btnNextPage.setOnClickListener { scrollToNextPage() }
        btnPrevPage.setOnClickListener { scrollToPreviousPage() }
    }

    /**
     * Shows a one-based position, so currentPage 0 of 5 reads "1 / 5".
     */
    private fun updatePageDisplay() {
        tvPageNumber.text = "${currentPage + 1} / $totalPages"
    }

    override fun onPageChanged(page: Int, pageCount: Int) {
        currentPage = page
        updatePageDisplay()
        updateOrientation()
    }

    /**
     * Does nothing on the last page, so with 5 pages and currentPage 4 it is a no-op. The
     * pre-increment moves currentPage before jumpTo uses it.
     */
    private fun scrollToNextPage() {
        if (currentPage < totalPages - 1) {
            pdfView.jumpTo(++currentPage)
            updatePageDisplay()
        }
    }

    /**
     * Does nothing on the first page; the pre-decrement updates currentPage before the jump.
     */
    private fun scrollToPreviousPage() {
        if (currentPage > 0) {
            pdfView.jumpTo(--currentPage)
            updatePageDisplay()
        }
    }

    /**
     * Snapshots the given Uri, normally the working copy, into a fresh cache file for Clear to
     * restore.
     */
    private fun saveWorkToOldPDF(uri: Uri) {
        try {
            // Only one snapshot is kept; each new one deletes the file from the previous tool
            // session first.
            if (::oldPDFFile.isInitialized) oldPDFFile.delete()
            oldPDFFile = File.createTempFile("temp", ".pdf", context?.cacheDir)
            context?.contentResolver?.openInputStream(uri)?.use { input ->
                oldPDFFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error loading PDF: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

}
