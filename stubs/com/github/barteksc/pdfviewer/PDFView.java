// Stand-in for the android-pdf-viewer library: the real PDFView renders through native pdfium,
// which cannot load on a JVM. Only the members that the project calls are here. It reads the page
// count and sizes with pdfbox-android, fits the pages to the view's width, stacked top to bottom,
// scrolls them on a drag and tells the listeners as the library does; it paints each page as a
// blank sheet.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.util.SizeF;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFView extends RelativeLayout {
    private float minZoom = 1f;
    private float midZoom = 1.75f;
    private float maxZoom = 3f;
    private float zoom = 1f;
    private int currentPage;
    private float currentYOffset;
    private float lastTouchY;
    /** Page sizes in PDF units, as shown (rotation applied); empty before a load. */
    private final List<SizeF> pageSizes = new ArrayList<>();
    private Configurator configurator;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setWillNotDraw(false);
        // The library scrolls through its own touch listener, so a listener that the app sets
        // takes its place. A drag moves the pages, kept between the first page's top and the last
        // page's bottom; the current page stays as it is.
        setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float length = pageOffset(pageSizes.size());
                float offset = currentYOffset + event.getY() - lastTouchY;
                currentYOffset = Math.max(Math.min(0f, getHeight() - length), Math.min(0f, offset));
                invalidate();
            }
            lastTouchY = event.getY();
            return true;
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getMidZoom() {
        return midZoom;
    }

    public void setMidZoom(float midZoom) {
        this.midZoom = midZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getZoom() {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public float getCurrentXOffset() {
        return 0f;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    /** The page's size fitted to the view's width, or null before a load. */
    public SizeF getPageSize(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageSizes.size()) {
            return null;
        }
        SizeF size = pageSizes.get(pageIndex);
        float scale = getWidth() / size.getWidth();
        return new SizeF(getWidth(), size.getHeight() * scale);
    }

    /** The drawn height of the pages stacked above the given one. */
    private float pageOffset(int page) {
        float offset = 0f;
        for (int i = 0; i < page; i++) {
            offset += getPageSize(i).getHeight();
        }
        return offset * getZoom();
    }

    /** Shows the page at its top, within the document's pages. */
    public void jumpTo(int page) {
        if (pageSizes.isEmpty()) {
            return;
        }
        currentPage = Math.max(0, Math.min(pageSizes.size() - 1, page));
        currentYOffset = -pageOffset(currentPage);
        if (configurator.onPageScrollListener != null) {
            float positionOffset = pageSizes.size() > 1 ? currentPage / (float) (pageSizes.size() - 1) : 0f;
            configurator.onPageScrollListener.onPageScrolled(currentPage, positionOffset);
        }
        if (configurator.onPageChangeListener != null) {
            configurator.onPageChangeListener.onPageChanged(currentPage, pageSizes.size());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        SizeF size = getPageSize(currentPage);
        if (size == null) {
            return;
        }
        float width = size.getWidth() * getZoom();
        float height = size.getHeight() * getZoom();
        canvas.save();
        canvas.clipRect(0f, 0f, width, height);
        canvas.drawColor(Color.WHITE);
        if (configurator.onDrawListener != null) {
            configurator.onDrawListener.onLayerDrawn(canvas, width, height, currentPage);
        }
        canvas.restore();
    }

    private void load(Configurator configurator) {
        this.configurator = configurator;
        pageSizes.clear();
        currentPage = 0;
        currentYOffset = 0f;
        try (PDDocument document = PDDocument.load(configurator.file)) {
            for (PDPage page : document.getPages()) {
                PDRectangle box = page.getCropBox();
                boolean turned = page.getRotation() % 180 != 0;
                pageSizes.add(turned ? new SizeF(box.getHeight(), box.getWidth())
                        : new SizeF(box.getWidth(), box.getHeight()));
            }
        } catch (IOException e) {
            Log.e("PDFView", "load pdf error", e);
            return;
        }
        // The library decodes in the background and answers on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (this.configurator != configurator) {
                return;
            }
            if (configurator.onLoadCompleteListener != null) {
                configurator.onLoadCompleteListener.loadComplete(pageSizes.size());
            }
            jumpTo(configurator.defaultPage);
            if (configurator.onRenderListener != null) {
                configurator.onRenderListener.onInitiallyRendered(pageSizes.size());
            }
        });
    }

    public class Configurator {
        private final File file;
        private OnDrawListener onDrawListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageScrollListener onPageScrollListener;
        private OnRenderListener onRenderListener;
        private int defaultPage = 0;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator onDraw(OnDrawListener onDrawListener) {
            this.onDrawListener = onDrawListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener onPageScrollListener) {
            this.onPageScrollListener = onPageScrollListener;
            return this;
        }

        public Configurator onRender(OnRenderListener onRenderListener) {
            this.onRenderListener = onRenderListener;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        // Gestures, annotations and the scroll handle are the renderer's; the stand-in keeps none.
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
