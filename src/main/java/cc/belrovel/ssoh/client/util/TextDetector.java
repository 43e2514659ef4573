package cc.belrovel.ssoh.client.util;

import cc.belrovel.ssoh.ScreenShotingOverhaul;

import javax.imageio.ImageIO;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Finds words in an image with on-device OCR: the {@code tesseract} command-line tool, if it is
 * installed. Nothing leaves the machine.
 */
public final class TextDetector {

    /** Words tesseract is less sure of than this (0–100) are treated as noise. */
    private static final float MIN_CONFIDENCE = 30;

    /**
     * @param boxes  the words found, in the image's pixels; empty if none or if OCR failed
     * @param engine the engine's name for the UI, saying so when it is missing or failed
     */
    public record Result(List<Rectangle> boxes, String engine) {
    }

    private TextDetector() {
    }

    /**
     * Scans {@code image} off the calling thread. The future always completes normally: failures
     * give an empty list, because callers wait on it to clear their busy state.
     */
    public static CompletableFuture<Result> detect(BufferedImage image) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return run(image);
            } catch (Throwable t) {
                ScreenShotingOverhaul.LOGGER.warn("Text detection failed", t);
                return new Result(List.of(), "OCR failed");
            }
        });
    }

    private static Result run(BufferedImage image) throws Exception {
        File png = File.createTempFile("ssoh-ocr", ".png");
        File tsv = File.createTempFile("ssoh-ocr", ".tsv");
        try {
            if (!ImageIO.write(image, "png", png)) {
                throw new IllegalArgumentException("Can't write image type " + image.getType() + " as PNG");
            }
            Process process;
            try {
                // "stdout" makes tesseract print the TSV, which goes straight to a file so a full
                // pipe can't stall it. Its progress messages on stderr are dropped.
                process = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "tsv")
                        .redirectOutput(tsv)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
            } catch (Exception e) {
                // Thrown when the command isn't on the PATH.
                ScreenShotingOverhaul.LOGGER.warn("Couldn't start tesseract for text detection: {}", e.toString());
                return new Result(List.of(), "tesseract not installed");
            }
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                // This kills the process if it is still running after a timeout.
                process.destroy();
                ScreenShotingOverhaul.LOGGER.warn("tesseract timed out or failed; no text detected");
                return new Result(List.of(), "tesseract failed");
            }
            return new Result(parse(Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)), "tesseract");
        } finally {
            Files.deleteIfExists(png.toPath());
            Files.deleteIfExists(tsv.toPath());
        }
    }

    /**
     * Columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
     * Level 5 rows are words; the header row and the rows for larger units are skipped.
     */
    private static List<Rectangle> parse(List<String> lines) {
        List<Rectangle> boxes = new ArrayList<>();
        for (String line : lines) {
            String[] cols = line.split("\t");
            if (cols.length < 12 || !cols[0].equals("5") || cols[11].isBlank()) {
                continue;
            }
            if (Float.parseFloat(cols[10]) > MIN_CONFIDENCE) {
                boxes.add(new Rectangle(Integer.parseInt(cols[6]), Integer.parseInt(cols[7]),
                        Integer.parseInt(cols[8]), Integer.parseInt(cols[9])));
            }
        }
        return boxes;
    }
}
