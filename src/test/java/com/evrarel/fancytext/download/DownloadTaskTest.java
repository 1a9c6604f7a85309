/*
 * Checks that DownloadService calls onComplete only once the file on disk holds the whole body,
 * for a response that declares no length. A local MockWebServer sends a 64 KiB body that arrives
 * slowly. The callback records the file's length at the moment onComplete runs. The service is
 * built by hand from the intent that start sent, and the main looper is pumped until that length
 * is recorded.
 */
package com.evrarel.fancytext.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evrarel.fancytext.download.callback.DownloadCallback;
import com.evrarel.fancytext.download.model.DownloadData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Test
    public void withoutADeclaredLengthTheDownloadCompletesOnlyOnceTheWholeFileIsWritten() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] body = new byte[64 * 1024];
        new Random(1).nextBytes(body);
        MockWebServer server = new MockWebServer();
        // setChunkedBody sends the body with chunked transfer encoding, so there is no
        // Content-Length. The throttle lets out 8192 bytes per 100 ms, so the 65536 bytes take
        // about 800 ms, and a completion that came too early would see a shorter file.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(body), 8192).throttleBody(8192, 100, TimeUnit.MILLISECONDS));
        server.start();
        File dir = app.getFilesDir();
        List<Long> lengthAtFinish = new ArrayList<>();
        try {
            DownloadService.Companion.start(app, "t.zip", server.url("/t.zip").toString(), dir.getPath(), new DownloadCallback() {
                public void onStart(DownloadData data) { }
                public void onComplete(DownloadData data) { lengthAtFinish.add(new File(dir, "t.zip").length()); }
                public void onError(DownloadData data, Exception e) { }
                public void onPause(DownloadData data) { }
                public void onCancel(DownloadData data) { }
                public void onWait(DownloadData data) { }
            });
            // Robolectric records the start intent instead of running the service. Building the
            // service from that intent and calling startCommand hands it the same extras.
            Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Waits up to 2000 rounds of 5 ms, about 10 s, and runs the work posted to the main
            // looper in each round.
            for (int i = 0; i < 2000 && lengthAtFinish.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } finally {
            server.shutdown();
        }
        // get(0) throws if onComplete never ran within the wait.
        assertEquals(Long.valueOf(body.length), lengthAtFinish.get(0));
    }
}
