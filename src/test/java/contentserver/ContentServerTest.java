package contentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The stand-in server fills in its address in its files and gives back what it was sent. */
public class ContentServerTest {

    @Test
    public void servesDataFilesAndReturnsWhatWasSent() throws IOException {
        ContentServer server = new ContentServer(new File("stubs/data"));
        server.start(0);
        try {
            String setup = send(server.base() + "/v3/setup/YOUR_APP_KEY", "GET", null);
            assertTrue(setup.contains("\"" + server.base() + "/v3/structure/YOUR_APP_KEY.xml\""));
            assertFalse(setup.contains("{{base}}"));

            String settings = server.base() + "/v3/settings/YOUR_APP_KEY";
            send(settings, "POST", "{\"items\":[1]}");
            assertEquals("{\"items\":[1]}", send(settings, "GET", null));
        } finally {
            server.stop();
        }
    }

    private static String send(String url, String method, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, conn.getResponseCode());
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
