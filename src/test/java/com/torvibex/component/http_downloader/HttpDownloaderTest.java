/*
 * Tests the downloader against a plain HTTP server on loopback with two paths. /resumable answers
 * a Range header with 206 and the bytes from the asked offset onward. /whole always sends all 36
 * bytes with 200. The run helper adds one task, then idles the main looper until a listener hears
 * a STATE event for a job that is no longer running, so assertions see the job as listeners do.
 * The tests cover the mapping of response codes, resuming from a ".part" file, refusal when the
 * server ignores the range, a size mismatch and an unreachable server.
 */
package com.torvibex.component.http_downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    /**
     * 36 ASCII bytes. Any prefix of them works as a partial file.
     */
    private static final byte[] DATA = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    /**
     * Sends data from offset from to the end and declares exactly that many bytes. With from = 10
     * it declares and writes 26.
     */
    private static void send(HttpExchange exchange, int code, byte[] data, int from) throws IOException {
        exchange.sendResponseHeaders(code, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // goes on from the byte the request's range asks for
        server.createContext("/resumable", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                send(exchange, 200, DATA, 0);
            } else {
                // Every non-digit is dropped, so "bytes=10-" becomes 10, and the reply is 206 with
                // bytes 10 to 35.
                send(exchange, 206, DATA, Integer.parseInt(range.replaceAll("\\D", "")));
            }
        });
        // always sends the whole file
        server.createContext("/whole", exchange -> send(exchange, 200, DATA, 0));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * size is the length the downloader must reach. resumable lets it continue a leftover ".part"
     * file.
     */
    private DownloadTask task(String url, long size) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.directory = folder.getRoot();
        task.fileName = "base.dict";
        task.size = size;
        task.resumable = true;
        return task;
    }

    /** Runs the task to its end, as the listeners hear it on the main thread. */
    private static DownloadJob run(DownloadTask task) throws InterruptedException {
        HttpDownloader downloader = new HttpDownloader(RuntimeEnvironment.getApplication(), null);
        // A one-element array, so the listener lambda can hand the ended job back to this method.
        final DownloadJob[] ended = new DownloadJob[1];
        downloader.addListener((job, state) -> {
            // Only a STATE event for a job that has stopped counts as its end; progress events are
            // ignored.
            if (state == DownloadListener.DownloadState.STATE && !job.isRunning()) {
                ended[0] = job;
            }
        });
        downloader.addTask(task);
        // Up to 500 rounds of 10 ms, about 5 s. It returns null if no end was heard.
        for (int i = 0; i < 500 && ended[0] == null; i++) {
            Thread.sleep(10);
            // The listener runs on the main looper, which Robolectric advances only when idled
            // here.
            ShadowLooper.idleMainLooper();
        }
        return ended[0];
    }

    @Test
    public void responseCodesGiveTheirErrorStatuses() {
        // 500 and 503 have their own statuses, 302 falls in the redirect range, 404 in the 400 to
        // 600 range, and 204 in none of them.
        assertEquals(DownloadStatus.HTTP_CODE_500_INTERNAL_ERROR, HttpDownloader.statusOf(500));
        assertEquals(DownloadStatus.HTTP_CODE_503_UNAVAILABLE, HttpDownloader.statusOf(503));
        assertEquals(DownloadStatus.HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT, HttpDownloader.statusOf(302));
        assertEquals(DownloadStatus.HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER, HttpDownloader.statusOf(404));
        assertEquals(DownloadStatus.HTTP_CODE_all_UNHANDLED_OTHER, HttpDownloader.statusOf(204));
    }

    @Test
    public void aBrokenDownloadGoesOnFromItsPartialFileWhereTheServerCanResume() throws Exception {
        File part = new File(folder.getRoot(), "base.dict.part");
        // A 10-byte partial file, so the resumable server is asked for bytes from 10 and sends the
        // last 26.
        Files.write(part.toPath(), Arrays.copyOf(DATA, 10));

        DownloadJob job = run(task(url("/resumable"), DATA.length));
        assertEquals(DownloadStatus.SUCCESSFULL, job.status);
        // downloadedBytes counts the 10 bytes already on disk plus the 26 received, which makes
        // 36.
        assertEquals(DATA.length, job.downloadedBytes);
        assertTrue(Arrays.equals(DATA, Files.readAllBytes(new File(folder.getRoot(), "base.dict").toPath())));
        // After success only base.dict remains; the partial file is gone.
        assertFalse(part.exists());

        Files.write(part.toPath(), Arrays.copyOf(DATA, 10));
        // /whole answers a range request with 200 and the full body, so resuming is refused with
        // HTTP_CANNOT_RESUME.
        assertEquals(DownloadStatus.HTTP_CANNOT_RESUME, run(task(url("/whole"), DATA.length)).status);
        // the next try starts anew
        assertEquals(DownloadStatus.SUCCESSFULL, run(task(url("/whole"), DATA.length)).status);
    }

    @Test
    public void aFileOfTheWrongSizeOrNoServerFailTheJob() throws Exception {
        // The task expects 37 bytes but receives 36, so the job ends with HTTP_DATA_ERROR and
        // keeps no base.dict.
        DownloadJob job = run(task(url("/whole"), DATA.length + 1));
        assertEquals(DownloadStatus.HTTP_DATA_ERROR, job.status);
        // A failed job still asks to be notified.
        assertTrue(job.shouldNotify());
        assertFalse(new File(folder.getRoot(), "base.dict").exists());

        // The URL is taken while the server still has its port, because the address is not read
        // after stop.
        String gone = url("/whole");
        server.stop(0);
        // Nothing listens on that port any more, so the connection fails and the status is
        // NETWORK_UNAVAILABLE.
        assertEquals(DownloadStatus.NETWORK_UNAVAILABLE, run(task(gone, DATA.length)).status);
    }
}
