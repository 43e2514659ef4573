/*
 * Runs Uploader.uploadAndCopy against a local UploadHost server for each service chosen by
 * SsohOneConfig.uploadService: 0 for Imgur, 1 for a Discord webhook and 2 for a custom host. The
 * upload helper runs the game's tasks until the single status message arrives, and assertLinked
 * checks that the message, the clipboard and the served file agree. The server, its base URL and
 * the Imgur endpoint property are set once for the class and removed after it.
 */
package cc.belrovel.ssoh.client.share;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.belrovel.ssoh.TestGame;
import cc.belrovel.ssoh.client.settings.SsohOneConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.UploadHost;

/** Each service against the local upload host, through the call the mod makes. */
class UploaderTest {
    /**
     * Small payload that starts with the PNG file signature; the download is compared with it byte
     * for byte.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 1, 2, '-', '-'};

    @TempDir
    static File dir;
    private static Minecraft mc;
    private static HttpServer host;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        mc = TestGame.MC;
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        host = UploadHost.start(0, new File(dir, "uploads"));
        base = "http://127.0.0.1:" + host.getAddress().getPort();
        // Sends Imgur uploads to the local server's /3/image path instead of the public endpoint.
        System.setProperty(Uploader.IMGUR_ENDPOINT_PROPERTY, base + "/3/image");
    }

    /** The game is shared with later test classes, so the page's defaults go back. */
    @AfterAll
    static void stop() {
        host.stop(0);
        System.clearProperty(Uploader.IMGUR_ENDPOINT_PROPERTY);
        SsohOneConfig.uploadService = 0;
        SsohOneConfig.imgurClientId = "";
        SsohOneConfig.discordWebhook = "";
        SsohOneConfig.customUploadUrl = "";
        SsohOneConfig.customUploadField = "file";
        SsohOneConfig.customUploadHeader = "";
        SsohOneConfig.customUploadResponse = "";
    }

    /** Uploads, runs the game thread until the one message arrives, and returns it. */
    private static String upload() throws InterruptedException {
        List<String> messages = new ArrayList<>();
        Uploader.uploadAndCopy(IMAGE, "shot 1.png", messages::add);
        // Waits up to about 10 seconds, 1000 tries of 10 ms, and runs the queued game-thread tasks
        // on each try because the message is delivered there.
        for (int i = 0; i < 1000 && messages.isEmpty(); i++) {
            Thread.sleep(10);
            mc.runTasks();
        }
        // Exactly one message is expected; the failure text lists whatever did arrive.
        assertEquals(1, messages.size(), messages.toString());
        return messages.get(0);
    }

    /** The link is on the clipboard, reported, and serves back the uploaded bytes. */
    private static void assertLinked(String message) throws Exception {
        // The link is read from the clipboard and used to build the expected message, so both must
        // name the same link.
        String link = mc.keyboardHandler.lastClipboard();
        assertEquals("Link copied: " + link, message);
        assertTrue(link.startsWith(base + "/files/"), link);
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(IMAGE, in.readAllBytes());
        }
    }

    @Test
    void imgur() throws Exception {
        SsohOneConfig.uploadService = 0;
        SsohOneConfig.imgurClientId = "abc123";
        assertLinked(upload());
    }

    @Test
    void discordWebhookWithQuery() throws Exception {
        SsohOneConfig.uploadService = 1;
        // The query string must survive the upload, so the webhook URL carries thread_id.
        SsohOneConfig.discordWebhook = base + "/api/webhooks/1/token?thread_id=7";
        assertLinked(upload());
    }

    @Test
    void customHost() throws Exception {
        SsohOneConfig.uploadService = 2;
        SsohOneConfig.customUploadUrl = base + "/upload";
        SsohOneConfig.customUploadField = "";
        SsohOneConfig.customUploadHeader = "Authorization: Bearer xyz";
        // files.0.url names where the link sits in the host's JSON reply.
        SsohOneConfig.customUploadResponse = "files.0.url";
        assertLinked(upload());
    }

    @Test
    void notSetUpOrRefused() throws Exception {
        // Seeded so the test can show that neither failure overwrites the clipboard.
        mc.keyboardHandler.setClipboard("before");
        SsohOneConfig.uploadService = 0;
        SsohOneConfig.imgurClientId = "";
        String message = upload();
        // Without a client ID the message points to OneConfig instead of reporting a failed
        // upload.
        assertTrue(message.contains("OneConfig") && !message.startsWith("Upload failed"), message);

        // Imgur's endpoint refuses a request without its Client-ID header.
        SsohOneConfig.uploadService = 2;
        // The custom service is sent to the Imgur path with no header, so the refusal must come
        // back as an Upload failed message.
        SsohOneConfig.customUploadUrl = base + "/3/image";
        SsohOneConfig.customUploadHeader = "";
        SsohOneConfig.customUploadResponse = "data.link";
        message = upload();
        assertTrue(message.startsWith("Upload failed"), message);
        assertFalse(message.contains("OneConfig"), message);
        assertEquals("before", mc.keyboardHandler.lastClipboard());
    }
}
