/*
 * Hands React Native the app's two native modules, PDFModule and then PDFEditorModule, both built
 * on the one context it is given.
 */
package com.zalvara.mobilepdf.connectorRN

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the app's native modules with React Native.
 */
class PDFPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PDFModule(reactContext), PDFEditorModule(reactContext))
}
