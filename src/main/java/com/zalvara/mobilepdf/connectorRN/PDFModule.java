/*
 * Exposes PDF operations to JavaScript through the React Native bridge: listing PDFs known to the
 * media store, merging, splitting by page, and adding or removing password protection with the
 * Android port of PDFBox. Each bridged method ends by resolving its Promise with data, an output
 * path or a message, or by rejecting it with an error code and the exception message. Merge and
 * split write new files into a PDFOutput folder in app-private storage, while encrypt and decrypt
 * overwrite the input file in place.
 */
package com.zalvara.mobilepdf.connectorRN;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PDFModule extends ReactContextBaseJavaModule {
    /**
     * Kept so the methods can reach the content resolver and the app's files directory.
     */
    private final ReactApplicationContext reactContext;

    public PDFModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // PDFBox on Android needs its resources initialized before documents are loaded, so this
        // runs as the module is created, ahead of any bridged call.
        PDFBoxResourceLoader.init(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules.
        return "PDFModule";
    }

    @ReactMethod
    public void detectPdfFiles(Promise promise) {
        Cursor cursor = null;
        try {
            Log.e("Im", "Idhar hun mai");
            // Queries the external files collection for rows whose MIME type is application/pdf,
            // bound to the ? placeholder; the null sort order leaves rows in the provider's
            // default order.
            cursor = reactContext.getContentResolver().query(
                    MediaStore.Files.getContentUri("external"),
                    new String[]{
                            MediaStore.Files.FileColumns.DATA,
                            MediaStore.Files.FileColumns.DATE_MODIFIED,
                            MediaStore.Files.FileColumns.SIZE
                    },
                    MediaStore.Files.FileColumns.MIME_TYPE + " = ?",
                    new String[]{"application/pdf"},
                    null
            );

            WritableArray pdfList = Arguments.createArray();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    @SuppressLint("Range") String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    // MediaStore stores DATE_MODIFIED in seconds since the epoch, not
                    // milliseconds.
                    @SuppressLint("Range") long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));
                    @SuppressLint("Range") long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                    String filename = new File(path).getName();

                    WritableMap pdfFile = Arguments.createMap();
                    pdfFile.putString("path", path);
                    // WritableMap has no long setter, so longs go out as doubles, which hold whole
                    // numbers exactly up to 2^53.
                    pdfFile.putDouble("lastModified", lastModified);
                    pdfFile.putDouble("size", fileSize);
                    pdfFile.putString("filename", filename);
                    pdfFile.putString("type", "file");

                    pdfList.pushMap(pdfFile);
                }

                cursor.close();
            }

            // Resolves with an empty array when nothing matches or the query returns no cursor.
            promise.resolve(pdfList);
        } catch (Exception e) {
            promise.reject("ERROR", "Error fetching PDF files: " + e.getMessage());
        } finally {
            // Also closes the cursor when reading a row throws; closeQuietly accepts null.
            IOUtils.closeQuietly(cursor);
        }
    }

    private String generateUniqueFileName(String prefix) {
        // Gives names such as merged_yyyyMMdd_HHmmss.pdf, so two calls in the same second produce
        // the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        return prefix + "_" + timestamp + ".pdf";
    }

    private File getOutputDirectory() {
        // Resolves to a PDFOutput folder under internal app storage, created on first use.
        File directory = new File(reactContext.getFilesDir(), "PDFOutput");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    @ReactMethod
    public void mergePDFs(ReadableArray pdfPaths, String outputFileName, Promise promise) {
        try {
            PDFMergerUtility pdfMerger = new PDFMergerUtility();

            // Sources are merged in array order, so the array order is the page order of the
            // result.
            for (int i = 0; i < pdfPaths.size(); i++) {
                String pdfPath = pdfPaths.getString(i);
                pdfMerger.addSource(new File(pdfPath));
            }

            // Timestamped name when none is given
            File outputDir = getOutputDirectory();
            // An empty name selects a timestamped name; otherwise .pdf is appended, so callers
            // pass the name without an extension.
            String fileName = outputFileName.isEmpty() ? generateUniqueFileName("merged") : outputFileName + ".pdf";
            File outputFile = new File(outputDir, fileName);

            pdfMerger.setDestinationFileName(outputFile.getAbsolutePath());
            pdfMerger.mergeDocuments(null);

            // The path is returned only if the merge actually produced a file.
            if (outputFile.exists()) {
                promise.resolve(outputFile.getAbsolutePath());  // Resolve with file path
            } else {
                promise.reject("ERROR", "Merged PDF file not found");
            }
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void splitPDF(String inputFilePath, ReadableArray pageNumbers, String outputFileName, Promise promise) {
        PDDocument sourceDocument = null;
        PDDocument splitDocument = null;
        try {
            File inputFile = new File(inputFilePath);
            sourceDocument = PDDocument.load(inputFile);
            splitDocument = new PDDocument();

            for (int i = 0; i < pageNumbers.size(); i++) {
                int pageNumber = pageNumbers.getInt(i);
                // Page numbers are 1-based; out-of-range entries are skipped and repeats are added
                // again. For a 5-page file, [3, 1, 9] yields pages 3 then 1.
                if (pageNumber > 0 && pageNumber <= sourceDocument.getNumberOfPages()) {
                    // The added page still belongs to sourceDocument, so the source must stay open
                    // until the split document is saved.
                    splitDocument.addPage(sourceDocument.getPage(pageNumber - 1)); // Pages are 0-indexed
                }
            }

            File outputDir = getOutputDirectory();
            String fileName = outputFileName.isEmpty() ? generateUniqueFileName("split") : outputFileName + ".pdf";
            File outputFile = new File(outputDir, fileName);

            splitDocument.save(outputFile);
            // Closed here on success; the finally block closes both documents when an exception
            // cut this path short.
            splitDocument.close();
            sourceDocument.close();
            if (outputFile.exists()) {
                promise.resolve(outputFile.getAbsolutePath());  // Resolve with file path
            } else {
                promise.reject("ERROR", "Split PDF file not found");
            }
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        } finally {
            IOUtils.closeQuietly(splitDocument);
            IOUtils.closeQuietly(sourceDocument);
        }
    }
    @ReactMethod
    public void encryptPdfFile(String filePath, String password, String ownerPassword, Promise promise) {
        PDDocument document = null;
        try {
            File pdfFile = new File(filePath);
            document = PDDocument.load(pdfFile); // Load the PDF document

            AccessPermission accessPermission = new AccessPermission();
            // The constructor takes the owner password first and the user password second; a fresh
            // AccessPermission grants every permission to someone opening with the user password.
            StandardProtectionPolicy spp = new StandardProtectionPolicy(ownerPassword, password, accessPermission);

            // Set encryption level
            spp.setEncryptionKeyLength(128);
            // Sets the same permission object already given to the constructor.
            spp.setPermissions(accessPermission);

            // Apply the protection policy to the document
            document.protect(spp);

            // Save the encrypted PDF, overwriting the original file
            document.save(filePath);
            document.close();

            promise.resolve("PDF encrypted successfully.");
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace goes to the log before the error message is handed to JavaScript.
            promise.reject("PDF_ENCRYPTION_ERROR", e.getMessage());
        } finally {
            // Closes the document when loading, protecting or saving throws.
            IOUtils.closeQuietly(document);
        }
    }

    @ReactMethod
    public void decryptPdfFile(String filePath, String password, Promise promise) {
        PDDocument document = null;
        try {
            File pdfFile = new File(filePath);
            // Opening needs the current password; a wrong one makes PDFBox throw an IOException,
            // which rejects the promise below.
            document = PDDocument.load(pdfFile, password);

            // Makes the following save write the document without any encryption.
            document.setAllSecurityToBeRemoved(true); // Remove all encryption

            // Save the decrypted PDF, overwriting the original file
            document.save(filePath);
            document.close();

            promise.resolve("PDF decrypted successfully.");

        } catch (IOException e) {
            e.printStackTrace();
            promise.reject("PDF_DECRYPTION_ERROR", e.getMessage());
        } finally {
            // Closes the document when loading or saving failed before the explicit close.
            IOUtils.closeQuietly(document);
        }
    }
}
