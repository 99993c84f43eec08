// Stand-in for pdfium's SizeF, which comes with the android-pdf-viewer library whose native part
// cannot load on a JVM.
package com.shockwave.pdfium.util;

public class SizeF {
    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
