package cc.belrovel.ssoh.client.share;

import cc.belrovel.ssoh.client.settings.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Uploads an image to the host chosen in the settings and puts the returned link on the clipboard.
 * The request runs off the game thread; every message comes back on it.
 */
public final class Uploader {
    /**
     * In the order of the settings page's "Upload to" dropdown, which stores the ordinal, so
     * reordering these changes what saved settings mean.
     */
    public enum Service { IMGUR, DISCORD, CUSTOM }

    /** Imgur's endpoint is fixed, so this system property can point it elsewhere (a local host). */
    public static final String IMGUR_ENDPOINT_PROPERTY = "ssoh.imgurEndpoint";
    private static final String IMGUR_ENDPOINT = "https://api.imgur.com/3/image";

    // Created on the first upload, not when Settings touches Service.
    private static HttpClient client;

    private Uploader() {
    }

    /**
     * Called on the game thread. {@code onMessage} gets exactly one message: the link, a reason
     * starting with "Upload failed", or a note that the service isn't set up (which names
     * OneConfig). The editor colours its flash by those two rules.
     */
    public static void uploadAndCopy(byte[] bytes, String fileName, Consumer<String> onMessage) {
        Minecraft mc = Minecraft.getInstance();
        String url;
        String field = "file";
        String header = "";
        String linkPath;
        switch (Settings.uploadService()) {
            case IMGUR -> {
                String clientId = Settings.imgurClientId().trim();
                if (clientId.isEmpty()) {
                    mc.execute(() -> onMessage.accept("Imgur isn't set up: add a Client ID in OneConfig"));
                    return;
                }
                url = System.getProperty(IMGUR_ENDPOINT_PROPERTY, IMGUR_ENDPOINT);
                field = "image";
                header = "Authorization: Client-ID " + clientId;
                linkPath = "data.link";
            }
            case DISCORD -> {
                String webhook = Settings.discordWebhook().trim();
                if (webhook.isEmpty()) {
                    mc.execute(() -> onMessage.accept("Discord isn't set up: add a webhook URL in OneConfig"));
                    return;
                }
                // wait=true makes Discord answer with the message, which holds the attachment's link.
                String joiner = !webhook.contains("?") ? "?" : webhook.endsWith("?") || webhook.endsWith("&") ? "" : "&";
                url = webhook + joiner + "wait=true";
                field = "files[0]";
                linkPath = "attachments.0.url";
            }
            default -> {
                url = Settings.customUploadUrl().trim();
                if (url.isEmpty()) {
                    mc.execute(() -> onMessage.accept("Custom host isn't set up: add an upload URL in OneConfig"));
                    return;
                }
                if (!Settings.customUploadField().isBlank()) field = Settings.customUploadField().trim();
                header = Settings.customUploadHeader().trim();
                linkPath = Settings.customUploadResponse().trim();
            }
        }

        HttpRequest request;
        try {
            request = multipart(url, field, fileName, bytes, header);
        } catch (IllegalArgumentException e) {
            // The message is ours, never the URL itself: a webhook URL is a secret.
            mc.execute(() -> onMessage.accept("Upload failed: " + e.getMessage()));
            return;
        }
        httpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> link(response, linkPath))
                .whenComplete((link, error) -> mc.execute(() -> {
                    if (error != null) {
                        onMessage.accept("Upload failed: " + reason(error));
                    } else {
                        mc.keyboardHandler.setClipboard(link);
                        onMessage.accept("Link copied: " + link);
                    }
                }));
    }

    private static synchronized HttpClient httpClient() {
        if (client == null) client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
        return client;
    }

    /** A multipart/form-data POST holding one file part, plus the optional "Name: value" header. */
    private static HttpRequest multipart(String url, String field, String fileName, byte[] bytes, String header) {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("the upload URL isn't valid");
        }
        if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            throw new IllegalArgumentException("the upload URL must start with http:// or https://");
        }
        String boundary = "ssoh" + UUID.randomUUID().toString().replace("-", "");
        String type = URLConnection.guessContentTypeFromName(fileName);
        ByteArrayOutputStream body = new ByteArrayOutputStream(bytes.length + 512);
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + quoted(field)
                + "\"; filename=\"" + quoted(fileName) + "\"\r\nContent-Type: "
                + (type != null ? type : "image/png") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(bytes);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        if (!header.isEmpty()) {
            int colon = header.indexOf(':');
            if (colon <= 0) throw new IllegalArgumentException("the header must look like \"Name: value\"");
            try {
                request.header(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            } catch (IllegalArgumentException e) {
                // e.g. a restricted header such as Host, or a space inside the name
                throw new IllegalArgumentException("the header \"" + header.substring(0, colon).trim() + "\" can't be sent");
            }
        }
        return request.build();
    }

    // A quote or line break would end the header value early, so they are swapped out.
    private static String quoted(String s) {
        return s.replace("\"", "%22").replace("\r", "").replace("\n", " ");
    }

    /**
     * The link in a 2xx reply: at {@code path} (dotted; numeric parts index arrays, e.g.
     * files.0.url), or the whole trimmed body when the path is empty.
     */
    private static String link(HttpResponse<String> response, String path) {
        if (response.statusCode() / 100 != 2) throw new IllegalStateException("the host answered HTTP " + response.statusCode());
        String body = response.body() == null ? "" : response.body().trim();
        if (path.isEmpty()) {
            if (body.isEmpty()) throw new IllegalStateException("the host's reply was empty");
            return body;
        }
        JsonElement at;
        try {
            at = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            throw new IllegalStateException("the host's reply isn't JSON");
        }
        for (String part : path.split("\\.")) {
            if (at != null && at.isJsonArray() && part.matches("\\d+")) {
                int index = Integer.parseInt(part);
                at = index < at.getAsJsonArray().size() ? at.getAsJsonArray().get(index) : null;
            } else if (at != null && at.isJsonObject()) {
                at = at.getAsJsonObject().get(part);
            } else {
                at = null;
            }
        }
        if (at == null || !at.isJsonPrimitive() || at.getAsString().isBlank()) {
            throw new IllegalStateException("no link at " + path + " in the host's reply");
        }
        return at.getAsString();
    }

    // The async stages wrap the real error; its message can be null, so the type stands in.
    private static String reason(Throwable error) {
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        if (cause instanceof ConnectException) return "couldn't reach the host";
        if (cause instanceof HttpTimeoutException) return "the host didn't answer in time";
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
