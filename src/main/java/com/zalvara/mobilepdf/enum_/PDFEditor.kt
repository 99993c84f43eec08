/*
 * Enumerates the editor's modes: six tools plus NONE.
 */
package com.zalvara.mobilepdf.enum_

enum class PDFEditor {
    NONE,
    COPY,
    ADD_TEXT,
    SIGN,
    HIGHLIGHT,
    CUT,
    UNDERLINE

}
