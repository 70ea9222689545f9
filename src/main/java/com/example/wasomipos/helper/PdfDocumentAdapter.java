/*
 * Adapts an existing PDF, read through a content Uri, to Android's printing framework. onLayout
 * answers with one document named "receipt.pdf" whose page count is unknown. onWrite streams the
 * whole file into the descriptor the framework supplies and reports success for all pages. Both
 * methods check the cancellation signal and report cancellation instead of a result.
 */
package com.example.wasomipos.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints a PDF file that is already made (the downloaded receipt): the layout is one document,
 * and writing copies the file's bytes into the print destination.
 */
public class PdfDocumentAdapter extends PrintDocumentAdapter {

    private final Context context;
    private final Uri fileUri;

    public PdfDocumentAdapter(Context context, Uri fileUri) {
        this.context = context;
        this.fileUri = fileUri;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("receipt.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();
        // This is true only when the attributes changed. It tells the framework the earlier output
        // is stale and that onWrite must run again.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        try (InputStream in = context.getContentResolver().openInputStream(fileUri);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int read;
            // read() returns -1 at the end of the file. The loop also stops between chunks when
            // the job is cancelled, leaving a partial copy that is then reported as cancelled.
            while ((read = in.read(buffer)) >= 0 && !cancellationSignal.isCanceled()) {
                out.write(buffer, 0, read);
            }
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
            } else {
                // The file is copied whole, so all pages are reported whatever range was asked
                // for.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure, including one raised while opening the Uri, is reported
            // as failed with the exception text. Try-with-resources has already closed both
            // streams at this point.
            callback.onWriteFailed(e.toString());
        }
    }
}
