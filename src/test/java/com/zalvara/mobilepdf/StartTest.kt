/*
 * Starts the app and checks that MainActivity's theme resolves colorPrimary to the app's
 * primary_color and shows no support action bar. It also checks that the package's modules report
 * their names in order and that mergePDFs, found and invoked by reflection as the bridge does,
 * resolves with the merged file's path.
 */
package com.zalvara.mobilepdf

import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.zalvara.mobilepdf.connectorRN.PDFPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun mainActivityStartsWithTheAppTheme() {
        start()
        val colorPrimary = android.util.TypedValue()
        // Passing true resolves references, so colorPrimary.data holds the final colour value.
        activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, colorPrimary, true)
        assertEquals(ContextCompat.getColor(activity, R.color.primary_color), colorPrimary.data)
        assertNull(activity.supportActionBar)
    }

    @Test
    fun packageModulesAnswerToTheirNamesAndABridgeCallResolves() {
        start()
        // A fresh context that was never resumed with the activity; mergePDFs still resolves on
        // it.
        val modules = PDFPackage().createNativeModules(ReactApplicationContext(activity))
        assertEquals(listOf("PDFModule", "PDFEditorModule"), modules.map { it.name })
        // single() fails if no @ReactMethod mergePDFs exists or if there are several overloads.
        val method = modules[0].javaClass.methods.single {
            it.name == "mergePDFs" && it.isAnnotationPresent(ReactMethod::class.java)
        }
        val answer = Answer()
        method.invoke(modules[0], Arguments.fromList(listOf(pdf("a.pdf", "Alpha").path)), "one", answer)
        assertEquals(File(activity.filesDir, "PDFOutput/one.pdf").path, answer.value)
    }
}
