/*
 * Runs a local HTTP server on a free port that answers with the request method, path with query,
 * and body. Each test checks what Util's POST and GET async tasks pass to their callback. The
 * callback writes into got and prefixes "off UI: " when it runs away from the main looper. await
 * runs the main looper until got is filled, then clears it. Requests to a port with nothing
 * listening must deliver empty text.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilHttpTest {
    private HttpServer server;
    private String url;
    private final String[] got = new String[1];
    /**
     * got is a one-element array so the lambda can assign it; the prefix makes any result
     * delivered off the main looper fail the equality checks.
     */
    private final Util.OnHTTPRequestExecuted onUi = r -> got[0] = (Looper.myLooper() == Looper.getMainLooper() ? "" : "off UI: ") + r;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into url after the server
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The \A delimiter makes next() return the whole body as one token; an empty body has
            // no token, hence the hasNext check.
            Scanner s = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + (s.hasNext() ? s.next() : "")).getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Idles the main looper and sleeps up to 400 times 25 ms, about 10 s, until the callback fills
     * got; it returns null on timeout and clears got so the next call waits for a fresh result.
     */
    private String await() throws InterruptedException {
        for (int i = 0; i < 400 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        String r = got[0];
        got[0] = null;
        return r;
    }

    @Test
    public void tasksDeliverTheResponseBodyOnTheUiThread() throws Exception {
        new Util.HttpPostAsyncTask(onUi).execute(url + "/a.php", "x=1&note=a b");
        // The POST body arrives exactly as given, space included; the GET answer ends in a space
        // because it has no body.
        assertEquals("POST /a.php x=1&note=a b", await());
        new Util.HttpGETAsyncTask(onUi).execute(url + "/b.php?id=2");
        assertEquals("GET /b.php?id=2 ", await());
    }

    @Test
    public void failedRequestsDeliverEmptyText() throws Exception {
        // Binding a socket and then closing it gives a port with nothing listening, so both tasks
        // fail to connect.
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + s.getLocalPort() + "/";
        s.close();
        new Util.HttpGETAsyncTask(onUi).execute(closed);
        assertEquals("", await());
        new Util.HttpPostAsyncTask(onUi).execute(closed, "x=1");
        assertEquals("", await());
    }
}
