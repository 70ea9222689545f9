/*
 * Follows a receipt from request to print. After a cash payment, the printReceipt button queues a
 * DownloadManager request. The test plays the system's part: it fetches the PDF from the
 * PosServer, serves the bytes for the download's uri and broadcasts completion, and the button
 * then returns to its label. PdfDocumentAdapter is checked on its own as well: it copies the
 * downloaded bytes into a print file and reports failure for an unknown download.
 */
package com.example.wasomipos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.widget.Button;

import com.example.wasomipos.helper.PdfDocumentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest extends PosTest {

    /** What the host does for a download: fetch it (through the stub) and report it complete. */
    private byte[] download(DownloadManager.Request request) throws Exception {
        // The request's URL is fetched through an explicit HTTP proxy at the test server, matching
        // the proxy properties PosTest sets for the app.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString())
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
        assertEquals("application/pdf", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            byte[] bytes = in.readAllBytes();
            // The request is marked successful only after its whole body has been read.
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            return bytes;
        }
    }

    /** Writes through the adapter into a file descriptor, as the print framework does; the error, or null. */
    private static String write(PdfDocumentAdapter adapter, File destination) throws Exception {
        // A one-element array lets the anonymous callback set the result.
        String[] failure = {null};
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(destination,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFailed(CharSequence error) {
                    failure[0] = String.valueOf(error);
                }
            });
        }
        // This is read after onWrite returns and the descriptor is closed, so only a failure
        // reported during the call is seen; onWriteFinished is not overridden.
        return failure[0];
    }

    @Test
    public void paidOrderReceiptIsDownloadedAndPrinted() throws Exception {
        loggedInVendor("3");
        ShopActivity shop = shopFor("Mary Guest", null).get();
        PaymentTest.complete(shop, PaymentTest.payFor(shop, "6001002", R.id.payment_cash, ""));
        Button printReceipt = shop.findViewById(R.id.printReceipt);
        printReceipt.performClick();
        // The button reads Wait... while the receipt is downloading.
        assertEquals("Wait...", printReceipt.getText().toString());

        DownloadManager dm = (DownloadManager) shop.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The shadow does not hand the request id to the test, so ids from 0 to 100 are tried
        // until the single request is found.
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null && id < 100) {
            id++;
        }
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("https://pos-server.example/pos/order_receipt/1001/3", shadowOf(request).getUri().toString());
        byte[] receipt = download(request);
        // The first five bytes must begin with the PDF signature; a body shorter than five bytes
        // would throw here.
        assertTrue(new String(receipt, 0, 5).startsWith("%PDF"));
        Uri fileUri = dm.getUriForDownloadedFile(id);
        // The content resolver is given the downloaded bytes for that uri, because no real
        // download stored them.
        shadowOf(shop.getContentResolver()).registerInputStreamSupplier(fileUri, () -> new ByteArrayInputStream(receipt));

        shop.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completion broadcast carries the id found above; the button reads RECEIPT again once
        // the print job is started.
        waitFor("the print job", () -> printReceipt.getText().toString().equals("RECEIPT"));

        File destination = File.createTempFile("print", ".pdf");
        assertNull(write(new PdfDocumentAdapter(shop, fileUri), destination));
        assertArrayEquals(receipt, Files.readAllBytes(destination.toPath()));
        // Download id 999 has no registered stream, so onWrite must report a failure.
        assertTrue(write(new PdfDocumentAdapter(shop, Uri.parse("content://downloads/all_downloads/999")), destination) != null);

        int dialogs = ShadowDialog.getShownDialogs().size();
        shop.findViewById(R.id.nextStudent).performClick();
        CardActivityTest.assertOpened(CardActivity.class, shop);
        // Leaving after the receipt is printed adds no dialog, unlike the confirmation PaymentTest
        // clicks after a cash payment.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
