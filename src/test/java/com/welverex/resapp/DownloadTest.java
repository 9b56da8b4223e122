/*
 * Tests downloading a paper end to end against StandInServer and a local HTTP server. The finder's
 * bridge starts ResDownloader, which unpacks a zip into a folder named after the path, makes a
 * thumbnail from a GIF, removes the zip and adds one database row. The tests also check three
 * failure paths. An unknown paper leaves no row. A second download of the same path only shows a
 * toast. A zip entry pointing outside the folder makes the task fail.
 */
package com.welverex.resapp;

import static com.welverex.resapp.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import app.core.RespapersDao;
import app.core.ResourceDownloadTask;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void setUp() throws Exception {
        startServer();
        // These statics outlive each test, so they are reset to an unlinked user with a known
        // registration id.
        MainActivity.username = "";
        MainActivity.regId = "reg-1";
    }

    private static ResDownloader download(String path) throws Exception {
        Intent intent = new Intent(context(), ResDownloader.class).putExtra("welverex_path", path)
                .putExtra("welverex_title", "A paper").putExtra("welverex_uploader", "bob");
        ResDownloader downloader = Robolectric.buildActivity(ResDownloader.class, intent).setup().get();
        // Returns only after the downloader finishes itself; the unknown-paper test relies on this
        // happening on failure as well.
        waitFor(downloader::isFinishing);
        return downloader;
    }

    private static int rows() {
        RespapersDao dao = new RespapersDao(context());
        dao.open();
        // Counts at most 10 rows, which is more than any test here stores.
        int count = dao.listRespapers(10, 0).size();
        dao.close();
        return count;
    }

    @Test
    public void finderDownloadUnpacksThePaperAndAddsItsRowOnce() throws Exception {
        ResFinder finder = Robolectric.buildActivity(ResFinder.class).create().get();
        WebBridge bridge = new WebBridge(finder);
        bridge.startDownload("/bob/chemistry-2020", "Chemistry Paper 1 (2020)", "bob");
        Intent intent = nextStarted(finder);
        assertEquals("/bob/chemistry-2020", intent.getStringExtra("welverex_path"));
        ResDownloader downloader = Robolectric.buildActivity(ResDownloader.class, intent).setup().get();
        // The title line is built from the title and uploader extras.
        assertEquals("Downloading \"Chemistry Paper 1 (2020)\" by bob",
                ((TextView) downloader.findViewById(R.id.title)).getText().toString());
        waitFor(downloader::isFinishing);
        File folder = new File(context().getFilesDir(), "bob.chemistry-2020");
        for (String name : new String[]{"data", "resdata", "page1.gif", "page2.gif", "thumb.png"}) {
            assertTrue(name, new File(folder, name).exists());
        }
        assertFalse(new File(context().getFilesDir(), "bob.chemistry-2020.zip").exists());
        Bitmap page1 = BitmapFactory.decodeFile(new File(folder, "page1.gif").getPath());
        // The thumbnail must match page1 scaled to 72 by 96 without filtering, pixel for pixel.
        assertTrue(Bitmap.createScaledBitmap(page1, 72, 96, false)
                .sameAs(BitmapFactory.decodeFile(new File(folder, "thumb.png").getPath())));
        RespapersDao dao = new RespapersDao(context());
        dao.open();
        assertEquals("Chemistry Paper 1 (2020)", dao.getWelverexByPath("/bob/chemistry-2020").title);
        dao.close();

        bridge.startDownload("/bob/chemistry-2020", "Chemistry Paper 1 (2020)", "bob");
        // A path already in the database gives a toast and starts nothing.
        assertEquals("File is already downloaded!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(finder));
    }

    @Test
    public void unknownPaperFailsWithoutARow() throws Exception {
        download("/nobody/none");
        assertEquals(0, rows());
    }

    private static byte[] gif(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes an all-black GIF of the given size; the tests only look at its size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "gif", out);
        return out.toByteArray();
    }

    /**
     * Arguments come in pairs of entry name and entry bytes, written in the order given.
     */
    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return out.toByteArray();
    }

    /**
     * The accented letters check that UTF-8 text survives from the archive's data entry to the
     * database.
     */
    private static final String TITLE = "Qu\u00edmica org\u00e1nica II: \u00e9teres y \u00e1cidos";

    @Test
    public void archiveThumbnailComesFromTheFirstGifAndEntriesMustStayInTheFolder() throws Exception {
        byte[] data = ("{\"Path\": \"/t/good\", \"Title\": \"" + TITLE + "\", \"splitter\": \"|\", \"numPages\": 2, \"numQs\": 0, "
                + "\"numRs\": 0, \"PageSizes\": \"\", \"Year\": 2020, \"Subject\": \"S\", \"Grade\": 1, \"WhatIsIt\": \"\", "
                + "\"FileId\": 1, \"lastModified\": 1}").getBytes(StandardCharsets.UTF_8);
        byte[] good = zip("data", data, "wide.gif", gif(80, 40), "tall.gif", gif(40, 80));
        byte[] evil = zip("data", data, "../evil.gif", gif(10, 10));
        // Port 0 picks a free port; any path other than /good gets the archive with the escaping
        // entry.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().equals("/good") ? good : evil;
            // The file name mirrors the request path, so /good gives "t.good.zip", which the task
            // unpacks into the folder t.good.
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=t" + ex.getRequestURI().getPath().replace('/', '.') + ".zip");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // The finished downloader only serves as the task's activity here.
            ResDownloader downloader = download("/nobody/none");
            // An empty string is the task's success result.
            assertEquals("", new ResourceDownloadTask(downloader).execute(url + "/good").get(10, TimeUnit.SECONDS));
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(context().getFilesDir(), "t.good/thumb.png").getPath(), size);
            assertEquals(192, size.outWidth);
            // The first GIF is 80 by 40, and at height 96 with the same 2:1 ratio it becomes 192
            // by 96. The 40 by 80 one would give 48 by 96, so these numbers show which GIF was
            // used.
            assertEquals(96, size.outHeight);
            assertEquals(1, rows());
            RespapersDao dao = new RespapersDao(context());
            dao.open();
            assertEquals(TITLE, dao.getWelverexByPath("/t/good").title);
            dao.close();

            // "../evil.gif" would land in the files dir itself; the task must return "fail", write
            // no file there and add no row.
            assertEquals("fail", new ResourceDownloadTask(downloader).execute(url + "/evil").get(10, TimeUnit.SECONDS));
            assertFalse(new File(context().getFilesDir(), "evil.gif").exists());
            assertEquals(1, rows());
        } finally {
            server.stop(0);
        }
    }
}
