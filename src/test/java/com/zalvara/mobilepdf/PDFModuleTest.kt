/*
 * Calls PDFModule's bridge methods directly with an Answer as the promise and then reads the files
 * they write. Covered are finding PDFs under shared storage, merging, splitting, the default
 * timestamped names, missing sources, and encrypting and decrypting in place. setUp runs start()
 * before each test, so storage, the activity and pdfModule are ready; merged and split results
 * land in the app's files/PDFOutput folder.
 */
package com.zalvara.mobilepdf

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PDFModuleTest : AppTest() {
    @Before
    fun setUp() = start()

    /**
     * The document is loaded only to count its pages; pageText then reloads the file once for each
     * page.
     */
    private fun texts(path: Any?): List<String> = PDDocument.load(File(path as String)).use { document ->
        (0 until document.numberOfPages).map { pageText(File(path), it) }
    }

    @Test
    fun detectListsEachPdfUnderStorageAndNothingElse() {
        val top = pdf("a.pdf", "Alpha")
        // Written at the top of storage and then moved into docs, so the search must descend into
        // subfolders to find it.
        val nested = File(storage, "docs").apply { mkdirs() }.let { File(it, "b.pdf") }
        pdf("b.pdf", "Bravo", "Bravo two").renameTo(nested)
        // A non-PDF file in the same folder must not be listed.
        File(storage, "notes.txt").writeText("not a pdf")
        val answer = Answer()
        pdfModule.detectPdfFiles(answer)

        val found = answer.value as WritableArray
        // Sorted by file name, as the order the module lists files in is not what is being
        // checked.
        val entries = (0 until found.size()).map { found.getMap(it).toHashMap() }.sortedBy { it["filename"] as String }
        assertEquals(listOf("a.pdf", "b.pdf"), entries.map { it["filename"] })
        assertEquals(listOf(top.path, nested.path), entries.map { it["path"] })
        // lastModified in milliseconds, divided by 1000 into whole seconds; bridge maps give
        // numbers back as Double.
        assertEquals((nested.lastModified() / 1000).toDouble(), entries[1]["lastModified"])
        assertEquals(nested.length().toDouble(), entries[1]["size"])
        assertEquals(listOf("file", "file"), entries.map { it["type"] })
    }

    @Test
    fun mergeWritesAllPagesInOrderUnderPdfOutput() {
        val answer = Answer()
        // b.pdf before a.pdf: the merged pages follow the list's order, not the files' names,
        // giving Bravo one, Bravo two, Alpha.
        pdfModule.mergePDFs(Arguments.fromList(listOf(pdf("b.pdf", "Bravo one", "Bravo two").path, pdf("a.pdf", "Alpha").path)), "both", answer)
        assertEquals(File(activity.filesDir, "PDFOutput/both.pdf").path, answer.value)
        assertEquals(listOf("Bravo one", "Bravo two", "Alpha"), texts(answer.value))
    }

    @Test
    fun emptyNamesGetATimestampedNameAndMissingSourcesReject() {
        val merged = Answer()
        pdfModule.mergePDFs(Arguments.fromList(listOf(pdf("a.pdf", "Alpha").path)), "", merged)
        // An empty name gives "merged_", eight digits, an underscore, six digits and ".pdf"; a
        // split gets the same form with "split_".
        assertTrue(File(merged.value as String).name.matches(Regex("merged_\\d{8}_\\d{6}\\.pdf")))
        val split = Answer()
        pdfModule.splitPDF(pdf("a.pdf", "Alpha").path, Arguments.fromList(listOf(1)), "", split)
        assertTrue(File(split.value as String).name.matches(Regex("split_\\d{8}_\\d{6}\\.pdf")))

        val missingMerge = Answer()
        // A path that does not exist rejects with code "ERROR" in both merge and split, and
        // nothing resolves.
        pdfModule.mergePDFs(Arguments.fromList(listOf("/nowhere/x.pdf")), "x", missingMerge)
        val missingSplit = Answer()
        pdfModule.splitPDF("/nowhere/x.pdf", Arguments.fromList(listOf(1)), "x", missingSplit)
        assertEquals(listOf("ERROR", "ERROR"), listOf(missingMerge.code, missingSplit.code))
        assertNull(missingMerge.value ?: missingSplit.value)
    }

    @Test
    fun splitKeepsTheListedPagesInTheirOrderAndSkipsOutOfRange() {
        val answer = Answer()
        val source = pdf("abc.pdf", "Page A", "Page B", "Page C")
        // Pages are one-based: 3 and 1 give Page C then Page A in the listed order, while 0 and 4
        // fall outside the 3 pages and are skipped.
        pdfModule.splitPDF(source.path, Arguments.fromList(listOf(3, 0, 1, 4)), "picked", answer)
        assertEquals(File(activity.filesDir, "PDFOutput/picked.pdf").path, answer.value)
        assertEquals(listOf("Page C", "Page A"), texts(answer.value))
    }

    @Test
    fun encryptedFileOpensWithTheUserPasswordOnly() {
        val file = pdf("secret.pdf", "Hidden")
        val answer = Answer()
        // The file is encrypted in place with separate user and owner passwords.
        pdfModule.encryptPdfFile(file.path, "user", "owner", answer)
        assertEquals("PDF encrypted successfully.", answer.value)
        PDDocument.load(file, "user").use { assertTrue(it.isEncrypted) }
        // Opening without a password throws InvalidPasswordException, so the file cannot be read
        // without one.
        assertTrue(runCatching { PDDocument.load(file) }.exceptionOrNull() is InvalidPasswordException)
    }

    @Test
    fun decryptWithTheRightPasswordOnly() {
        val file = pdf("secret.pdf", "Hidden")
        pdfModule.encryptPdfFile(file.path, "user", "owner", Answer())
        val encrypted = file.readBytes()

        val wrong = Answer()
        // A wrong password rejects with PDF_DECRYPTION_ERROR and leaves the encrypted bytes as
        // they were.
        pdfModule.decryptPdfFile(file.path, "guess", wrong)
        assertEquals("PDF_DECRYPTION_ERROR", wrong.code)
        assertArrayEquals(encrypted, file.readBytes())

        val right = Answer()
        // With the user password the file is rewritten unencrypted, and its text reads back as
        // before.
        pdfModule.decryptPdfFile(file.path, "user", right)
        assertEquals("PDF decrypted successfully.", right.value)
        PDDocument.load(file).use { assertFalse(it.isEncrypted) }
        assertEquals("Hidden", pageText(file, 0))
    }
}
