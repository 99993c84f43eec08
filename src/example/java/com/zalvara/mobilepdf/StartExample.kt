package com.zalvara.mobilepdf

import android.graphics.Bitmap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Plays React Native's part, and no more: starts MainActivity as the device would, registers the
 * app's package and makes the JavaScript calls given in the system property "calls", e.g.
 * [["PDFModule.mergePDFs", ["/tmp/a.pdf", "/tmp/b.pdf"], "both"]]. After each call it lets the
 * main thread run and draws one frame; "screen" names a PNG to save that frame to. At the end,
 * "output" names a folder to copy the app's files/PDFOutput (merged and split PDFs) into, as they
 * would stay on the phone while Robolectric removes the run's folder.
 * Run: mvn -q test -Dtest=StartExample -Dcalls='[...]' [-Dscreen=editor.png] [-Dmedia.root=DIR] [-Doutput=DIR]
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartExample : AppTest() {
    @Test
    fun runCalls() {
        // The device's MediaStore, the user's "Allow" on all-files access, the app's package
        start()

        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            val (moduleName, methodName) = call.getString(0).split(".")
            val module = modules.getValue(moduleName)
            val method = module.javaClass.methods.single {
                it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
            }
            val args = method.parameterTypes.mapIndexed { index, type ->
                if (type == Promise::class.java) printingPromise(call.getString(0))
                else convert(call.opt(index + 1), type)
            }
            method.invoke(module, *args.toTypedArray())
            // A device draws a frame after each change; nothing does here by itself
            val frame = frame()
            System.getProperty("screen")?.takeIf { it.isNotEmpty() }?.let { name ->
                File(name).outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        System.getProperty("output")?.takeIf { it.isNotEmpty() }?.let { folder ->
            File(activity.filesDir, "PDFOutput").takeIf { it.exists() }?.copyRecursively(File(folder), overwrite = true)
        }
    }

    private fun printingPromise(call: String) = object : Promise {
        override fun resolve(value: Any?) = println("$call resolved: $value")
        override fun reject(code: String, message: String?) = println("$call rejected: $code $message")
    }

    /** As the bridge does: arrays become ReadableArray. */
    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null || value == JSONObject.NULL -> null
        value is JSONArray -> Arguments.fromList((0 until value.length()).map { convert(value.get(it), Any::class.java) })
        type == String::class.java -> value.toString()
        else -> value
    }
}
