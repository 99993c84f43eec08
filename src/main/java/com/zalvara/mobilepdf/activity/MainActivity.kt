package com.zalvara.mobilepdf.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's single screen. React Native draws into it, and PDFEditorModule puts the editor
 * fragment over its content.
 */
class MainActivity : AppCompatActivity()
