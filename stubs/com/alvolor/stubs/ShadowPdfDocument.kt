package com.alvolor.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.OutputStream

/**
 * Stand-in for the device's PDF writer: Robolectric has no natives behind android.graphics.pdf.PdfDocument
 * (startPage fails with "document is closed!"). Pages draw onto a bitmap, and writeTo writes a PDF header and
 * trailer naming the finished page count. Tests that export a PDF use @Config(shadows = [ShadowPdfDocument::class]).
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var pages = 0

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)), pageInfo)

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) { pages++ }

    @Implementation
    protected fun writeTo(out: OutputStream) = out.write("%PDF-1.4\n% pages: $pages\n%%EOF\n".toByteArray())
}
