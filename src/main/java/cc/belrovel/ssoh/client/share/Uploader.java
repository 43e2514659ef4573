package cc.belrovel.ssoh.client.share;

import java.util.function.Consumer;

/** PLACEHOLDER: being written. */
public final class Uploader {
    public enum Service { IMGUR, DISCORD, CUSTOM }

    public static void uploadAndCopy(byte[] bytes, String fileName, Consumer<String> onMessage) {
    }
}
