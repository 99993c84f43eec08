// Stand-in for the android-pdf-viewer library: the real PDFView renders through native pdfium,
// which cannot load on a JVM. Only the members that the project calls are here.
package com.github.barteksc.pdfviewer.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
