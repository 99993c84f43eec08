/*
 * Gives React Native JavaScript two calls, under the name "PDFEditorModule", that open and close a
 * PDFFragment over the current activity's content. Both calls hop to the UI thread before touching
 * the fragment manager. The tag "PDFFragment" ties them together: opening is skipped while a
 * fragment with that tag exists, and closing looks the fragment up by the same tag.
 */
package com.zalvara.mobilepdf.connectorRN

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.zalvara.mobilepdf.activity.MainActivity
import com.zalvara.mobilepdf.fragment.PDFFragment

class PDFEditorModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "PDFEditorModule"
    }

    @ReactMethod
    fun openPDFFragment(fileUriString: String) {
        UiThreadUtil.runOnUiThread {
            try {
                // Only a MainActivity host opens the viewer. Any other activity, or none at all,
                // returns without a message.
                val activity = reactContext.currentActivity as? MainActivity ?: return@runOnUiThread
                val fragmentManager = activity.supportFragmentManager
                val existingFragment = fragmentManager.findFragmentByTag("PDFFragment")
                if (existingFragment != null) return@runOnUiThread
                val pdfFragment = PDFFragment.newInstance(fileUriString)
                // The fragment receives the bridge context before the transaction commits.
                pdfFragment.setReactContext(reactContext)
                val transaction = fragmentManager.beginTransaction()
                // Covers the activity's root content view and records a back-stack entry, so the
                // system Back action also removes the fragment.
                transaction.replace(android.R.id.content, pdfFragment, "PDFFragment")
                transaction.addToBackStack(null)
                transaction.commit()
            } catch (e: Exception) {
                // Failures appear as a long toast instead of escaping the UI-thread task.
                Toast.makeText(reactContext, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }
        }
    }

    @ReactMethod
    fun closePDFFragment() {
        UiThreadUtil.runOnUiThread {
            // Closing accepts any FragmentActivity, a wider check than openPDFFragment uses.
            val activity = reactContext.currentActivity as? FragmentActivity ?: return@runOnUiThread
            val fragmentManager = activity.supportFragmentManager
            val pdfFragment = fragmentManager.findFragmentByTag("PDFFragment")
            pdfFragment?.let {
                fragmentManager.beginTransaction().remove(it).commit()
            }
            // Pops the entry pushed by openPDFFragment. This runs even when no tagged fragment was
            // found.
            fragmentManager.popBackStack()
        }
    }
}
