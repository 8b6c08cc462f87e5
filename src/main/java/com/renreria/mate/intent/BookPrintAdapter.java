/*
 * Print adapter that sends an existing file on disk to the Android print framework. onLayout
 * reports the file path as the document name and the page count given at construction, and onWrite
 * streams the file's bytes, as they are, into the descriptor the framework provides. The adapter
 * renders no pages itself.
 */
package com.renreria.mate.intent;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("NewApi")
public class BookPrintAdapter extends PrintDocumentAdapter {

    private String printFile;
    /**
     * Supplied by the caller; onLayout fails for zero or below.
     */
    private int pageCount;

    public BookPrintAdapter(String printFile, int total_pages) {
        this.pageCount = total_pages;
        this.printFile = printFile;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
            PrintAttributes newAttributes,
            CancellationSignal cancellationSignal,
            LayoutResultCallback callback,
            Bundle metadata) {
        // Create a print document info object with the file
        // name and page count.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
        } else if (pageCount > 0) {
            // Uses the file path as the document name; passing true tells the framework the layout
            // changed, so it goes on to request a write.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(
                    printFile)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pageCount)
                    .build();
            callback.onLayoutFinished(info, true);
        } else {
            callback.onLayoutFailed("Failed to print document with zero pages");
        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal,
            WriteResultCallback callback) {
        InputStream input = null;
        OutputStream output = null;

        try {
            // The requested page ranges are not used: the whole file is copied and ALL_PAGES is
            // reported below.
            input = new FileInputStream(printFile);
            output = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[1024];
            int bytesRead;

            // read returns -1 at end of file, which ends the loop; each write uses only bytesRead
            // bytes, so a final partial buffer adds no stale bytes.
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }

            callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
        } catch (FileNotFoundException ee) {
            ee.printStackTrace();
            callback.onWriteFailed(ee.getMessage());
        } catch (IOException ee) {
            ee.printStackTrace();
            callback.onWriteFailed(ee.getMessage());
        } finally {
            // Each stream is closed in its own try, so a failure closing input still lets output
            // close; close errors are dropped.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ee) {
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ee) {
            }
        }
    }
}
