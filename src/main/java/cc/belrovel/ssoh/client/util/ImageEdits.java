/*
 * Draws annotations straight into a BufferedImage and applies local obscuring effects in place.
 * Each drawing method opens its own antialiased Graphics2D through graphics(), sets an ARGB colour
 * and stroke, draws one shape and disposes the context, so calls share no state and can run in any
 * order. The blur copies a padded neighbourhood into per-channel float arrays, runs three box-blur
 * passes over them and writes back only the clipped target rectangle. mosaic averages fixed-size
 * blocks and can shuffle and jitter them using the caller's Random; redactText turns a strength
 * value into mosaic settings.
 */
package cc.belrovel.ssoh.client.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

/**
 * Immediate pixel-drawing primitives. Shapes are drawn with Java2D (antialiased) and baked
 * straight into the image. Coordinates are image pixels.
 */
public final class ImageEdits {

    private ImageEdits() {
    }

    /**
     * Every call builds a fresh context, which the caller must dispose; STROKE_PURE keeps stroke
     * geometry unnormalised, so thin shapes sit on their exact coordinates.
     */
    private static Graphics2D graphics(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g;
    }

    /**
     * Passing true keeps the top byte as alpha, so 0x80FF0000 becomes half-transparent red instead
     * of opaque red.
     */
    private static Color toColor(int argb) {
        return new Color(argb, true);
    }

    public static void drawDot(BufferedImage image, int x, int y, int thickness, int argbColor) {
        Graphics2D g = graphics(image);
        g.setColor(toColor(argbColor));
        // Offsetting by half the thickness centres the circle on (x, y); thickness 5 fills a 5x5
        // circle whose box starts at x - 2.5.
        float r = thickness / 2f;
        g.fill(new Ellipse2D.Float(x - r, y - r, thickness, thickness));
        g.dispose();
    }

    public static void drawLine(BufferedImage image, int x0, int y0, int x1, int y1, int thickness, int argbColor) {
        Graphics2D g = graphics(image);
        g.setColor(toColor(argbColor));
        // Round caps extend each end by half the thickness, so the segment reaches slightly past
        // both endpoints.
        g.setStroke(new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(x0, y0, x1, y1);
        g.dispose();
    }

    public static void drawRect(BufferedImage image, int x0, int y0, int x1, int y1, int thickness, int argbColor) {
        Graphics2D g = graphics(image);
        g.setColor(toColor(argbColor));
        g.setStroke(new BasicStroke(thickness, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        // The corners may arrive in any order: (50,40) to (10,20) draws at (10,20) with size
        // 40x20, and equal coordinates collapse to a line.
        int x = Math.min(x0, x1), y = Math.min(y0, y1);
        int w = Math.abs(x1 - x0), h = Math.abs(y1 - y0);
        g.drawRect(x, y, w, h);
        g.dispose();
    }

    public static void drawEllipse(BufferedImage image, int x0, int y0, int x1, int y1, int thickness, int argbColor) {
        Graphics2D g = graphics(image);
        g.setColor(toColor(argbColor));
        g.setStroke(new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int x = Math.min(x0, x1), y = Math.min(y0, y1);
        int w = Math.abs(x1 - x0), h = Math.abs(y1 - y0);
        g.drawOval(x, y, w, h);
        g.dispose();
    }

    public static void drawArrow(BufferedImage image, int x0, int y0, int x1, int y1, int thickness, int argbColor) {
        Graphics2D g = graphics(image);
        g.setColor(toColor(argbColor));
        BasicStroke stroke = new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        // Direction from the start point to the tip, in radians, used to orient the head.
        double angle = Math.atan2(y1 - y0, x1 - x0);
        // Head length is at least 10 px and otherwise 3.2 px per unit of thickness, so thickness 5
        // gives 16.
        double headLength = Math.max(10, thickness * 3.2);
        double spread = Math.toRadians(28);
        // The two base corners of the head lie headLength back from the tip, rotated 28 degrees to
        // either side of the shaft; the int casts truncate toward zero.
        int hx1 = (int) (x1 - headLength * Math.cos(angle - spread));
        int hy1 = (int) (y1 - headLength * Math.sin(angle - spread));
        int hx2 = (int) (x1 - headLength * Math.cos(angle + spread));
        int hy2 = (int) (y1 - headLength * Math.sin(angle + spread));
        // The shaft outline and the head triangle are merged into one Area and filled once, so a
        // translucent colour does not blend twice where the two overlap.
        Area arrow = new Area(stroke.createStrokedShape(new Line2D.Float(x0, y0, x1, y1)));
        arrow.add(new Area(new Polygon(new int[]{x1, hx1, hx2}, new int[]{y1, hy1, hy2}, 3)));
        g.fill(arrow);
        g.dispose();
    }

    /**
     * Each int[] holds {x, y}; the points are joined in list order.
     */
    public static void drawPolyline(BufferedImage image, List<int[]> points, int thickness, int argbColor) {
        // An empty list returns before any Graphics2D is created.
        if (points.isEmpty()) return;
        Graphics2D g = graphics(image);
        g.setColor(toColor(argbColor));
        // A lone point is filled as a dot the width of the stroke, matching drawDot.
        if (points.size() == 1) {
            float r = thickness / 2f;
            g.fill(new Ellipse2D.Float(points.get(0)[0] - r, points.get(0)[1] - r, thickness, thickness));
        } else {
            Path2D.Float path = new Path2D.Float();
            path.moveTo(points.get(0)[0], points.get(0)[1]);
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(points.get(i)[0], points.get(i)[1]);
            }
            g.setStroke(new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(path);
        }
        g.dispose();
    }

    public static void drawText(BufferedImage image, String text, int x, int y, int size, int argbColor) {
        // Null or empty text returns before any Graphics2D is created.
        if (text == null || text.isEmpty()) return;
        Graphics2D g = graphics(image);
        g.setColor(toColor(argbColor));
        g.setFont(new Font("SansSerif", Font.BOLD, size));
        // y is the text baseline, so glyphs extend above it.
        g.drawString(text, x, y);
        g.dispose();
    }

    /** Smooth blur of the square region around (cx, cy). */
    public static void blurDot(BufferedImage image, int cx, int cy, int radius) {
        // The square has side 2*radius and is centred on (cx, cy); strength is radius/3 with a
        // floor of 3, so radius 30 gives strength 10 and a box radius of 5 in applyBlur.
        blurRegion(image, cx - radius, cy - radius, radius * 2, radius * 2, Math.max(3, radius / 3));
    }

    /** Smooth blur of a rectangular region (drag-to-censor). */
    public static void blurRegion(BufferedImage image, int x, int y, int w, int h, int strength) {
        applyBlur(image, x, y, w, h, strength);
    }

    private static void applyBlur(BufferedImage image, int x, int y, int w, int h, int strength) {
        int imgW = image.getWidth(), imgH = image.getHeight();
        // Clip the requested rectangle to the image bounds.
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(imgW, x + w), y1 = Math.min(imgH, y + h);
        // Regions that are one pixel or less on either side after clipping, including rectangles
        // entirely off the image, are left untouched.
        if (x1 - x0 <= 1 || y1 - y0 <= 1) return;

        // Strength 10 gives a box radius of 5; strengths below 4 all give radius 1.
        int radius = Math.max(1, strength / 2);
        // Three box passes reach 3*radius pixels, so padding by that much lets edge pixels of the
        // region mix with their real neighbours rather than clamped copies.
        int pad = radius * 3;
        int sx = Math.max(0, x0 - pad), sy = Math.max(0, y0 - pad);
        int sw = Math.min(imgW, x1 + pad) - sx, sh = Math.min(imgH, y1 + pad) - sy;
        int n = sw * sh;
        // The source window is the region grown by pad and clipped to the image, read as
        // default-model ARGB ints.
        int[] src = image.getRGB(sx, sy, sw, sh, null, 0, sw);
        float[] a = new float[n], r = new float[n], g = new float[n], b = new float[n];
        for (int i = 0; i < n; i++) {
            int c = src[i];
            // Channels are unpacked to floats so the repeated passes do not build up rounding
            // error.
            a[i] = (c >>> 24) & 0xFF;
            r[i] = (c >> 16) & 0xFF;
            g[i] = (c >> 8) & 0xFF;
            b[i] = c & 0xFF;
        }
        // One scratch buffer sized to the longer side is enough for both the row passes and the
        // column passes.
        float[] tmp = new float[Math.max(sw, sh)];
        // Three successive box blurs approximate a Gaussian, giving a smooth falloff instead of a
        // square-edged smear.
        for (int pass = 0; pass < 3; pass++) {
            // Alpha is blurred on its own like the colour channels, not premultiplied with them.
            for (float[] chan : new float[][]{a, r, g, b}) {
                boxBlur(chan, sw, sh, radius, tmp);
            }
        }
        // Only the clipped target area is written back; the padding was read only to provide
        // neighbours.
        int bw = x1 - x0, bh = y1 - y0;
        int[] out = new int[bw * bh];
        for (int yy = 0; yy < bh; yy++) {
            for (int xx = 0; xx < bw; xx++) {
                // Converts target coordinates into the window's row-major index by shifting by the
                // window origin (sx, sy).
                int i = (yy + y0 - sy) * sw + (xx + x0 - sx);
                out[yy * bw + xx] = (clampByte(a[i]) << 24)
                        | (clampByte(r[i]) << 16)
                        | (clampByte(g[i]) << 8)
                        | clampByte(b[i]);
            }
        }
        image.setRGB(x0, y0, bw, bh, out, 0, bw);
    }

    /**
     * Replaces each row, then each column, with the mean of 2*radius+1 samples; indices past an
     * edge are clamped, which repeats the edge value.
     */
    private static void boxBlur(float[] c, int w, int h, int radius, float[] tmp) {
        float div = radius * 2 + 1;
        for (int y = 0; y < h; y++) { // horizontal, clamped at edges
            int row = y * w;
            float sum = 0;
            // The opening window for x = 0 spans -radius..radius, and the clamp makes the left
            // pixel count radius+1 times.
            for (int i = -radius; i <= radius; i++) sum += c[row + Math.max(0, Math.min(w - 1, i))];
            for (int x = 0; x < w; x++) {
                tmp[x] = sum / div;
                // The window slides by adding the sample that enters and subtracting the one that
                // leaves, so each row costs O(w) whatever the radius. With radius 1, the sum
                // starts as c0+c0+c1 and becomes c0+c1+c2 for x = 1.
                sum += c[row + Math.min(w - 1, x + radius + 1)] - c[row + Math.max(0, x - radius)];
            }
            // Results are held in tmp until the row is done, so the sliding sum keeps reading
            // unblurred values.
            System.arraycopy(tmp, 0, c, row, w);
        }
        for (int x = 0; x < w; x++) { // vertical, clamped at edges
            float sum = 0;
            for (int i = -radius; i <= radius; i++) sum += c[Math.max(0, Math.min(h - 1, i)) * w + x];
            for (int y = 0; y < h; y++) {
                tmp[y] = sum / div;
                sum += c[Math.min(h - 1, y + radius + 1) * w + x] - c[Math.max(0, y - radius) * w + x];
            }
            // The column is written back only after it has been fully averaged, for the same
            // reason.
            for (int y = 0; y < h; y++) c[y * w + x] = tmp[y];
        }
    }

    /** Darkens the whole frame outside a rounded rect around (x, y, w, h), in place. */
    public static void spotlight(BufferedImage image, int x, int y, int w, int h) {
        Graphics2D g = graphics(image);
        // The corner radius is the smaller of one third of the box's shorter side and 1.2% of the
        // image's shorter side, with a floor of 8. A 1920x1080 image gives 12.96; a box 30 px tall
        // caps it at 10.
        float radius = Math.min(Math.min(w, h) / 3f, Math.max(8f, Math.min(image.getWidth(), image.getHeight()) * 0.012f));
        Area outside = new Area(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        // RoundRectangle2D takes arc diameters, hence radius*2; subtracting the box leaves only
        // the area around it to darken.
        outside.subtract(new Area(new RoundRectangle2D.Float(x, y, w, h, radius * 2, radius * 2)));
        // Black at alpha 150 of 255 covers the outside at about 59% opacity.
        g.setColor(new Color(0, 0, 0, 150));
        g.fill(outside);
        g.dispose();
    }

    /**
     * Pixelates a rect into {@code blockSize} blocks of their averaged colour. With a positive
     * {@code shuffleRadius} each block is also swapped with a random neighbour in the same row,
     * and every block's colour is lightly jittered.
     * @param shuffleRadius how many columns a block may be swapped across (0 = keep layout)
     */
    public static void mosaic(BufferedImage image, Rectangle area, int blockSize, int shuffleRadius, Random random) {
        // Clip the area to the image; an area lying entirely outside gives w or h of zero or less
        // and returns.
        int x0 = Math.max(0, area.x), y0 = Math.max(0, area.y);
        int x1 = Math.min(image.getWidth(), area.x + area.width);
        int y1 = Math.min(image.getHeight(), area.y + area.height);
        int w = x1 - x0, h = y1 - y0;
        if (w <= 0 || h <= 0) return;
        // Blocks are at least 2 px wide.
        blockSize = Math.max(2, blockSize);
        // Ceiling division keeps partial blocks at the right and bottom edges: w = 25 with
        // blockSize 10 gives 3 columns, the last one 5 px wide.
        int cols = (w + blockSize - 1) / blockSize, rows = (h + blockSize - 1) / blockSize;

        int[] px = image.getRGB(x0, y0, w, h, null, 0, w);

        int[] colors = new int[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Long sums rule out overflow; each block holds at least one pixel, so n is never
                // zero.
                long ca = 0, cr = 0, cg = 0, cb = 0;
                int n = 0;
                for (int y = r * blockSize; y < Math.min(h, (r + 1) * blockSize); y++) {
                    for (int xx = c * blockSize; xx < Math.min(w, (c + 1) * blockSize); xx++) {
                        int p = px[y * w + xx];
                        ca += (p >>> 24) & 0xFF;
                        cr += (p >> 16) & 0xFF;
                        cg += (p >> 8) & 0xFF;
                        cb += p & 0xFF;
                        n++;
                    }
                }
                // Each channel average truncates toward zero, and alpha is averaged along with the
                // colour channels.
                colors[r * cols + c] = (((int) (ca / n)) << 24) | (((int) (cr / n)) << 16)
                        | (((int) (cg / n)) << 8) | ((int) (cb / n));
            }
        }

        if (shuffleRadius > 0) {
            // Swap each block with a random nearby block in the same row
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Picks a column up to shuffleRadius away, clamped to the row's ends. Because
                    // swaps happen in place as c moves right, a block can be carried along more
                    // than once, and an offset of 0 leaves it in place.
                    int other = Math.max(0, Math.min(cols - 1, c + random.nextInt(shuffleRadius * 2 + 1) - shuffleRadius));
                    int tmp = colors[r * cols + c];
                    colors[r * cols + c] = colors[r * cols + other];
                    colors[r * cols + other] = tmp;
                }
            }
            // Light per-block colour jitter so blocks still read as pixelated
            for (int i = 0; i < colors.length; i++) {
                // The same offset, between -4 and 4, is added to R, G and B so the hue holds
                // steady; alpha is kept.
                int j = random.nextInt(9) - 4;
                int c = colors[i];
                colors[i] = (c & 0xFF000000) | (clampByte((c >> 16 & 0xFF) + j) << 16)
                        | (clampByte((c >> 8 & 0xFF) + j) << 8) | clampByte((c & 0xFF) + j);
            }
        }

        for (int y = 0; y < h; y++) {
            // y / blockSize selects the block row, and xx / blockSize selects the column within
            // it.
            int rowBase = (y / blockSize) * cols;
            for (int xx = 0; xx < w; xx++) {
                px[y * w + xx] = colors[rowBase + xx / blockSize];
            }
        }
        image.setRGB(x0, y0, w, h, px, 0, w);
    }

    /** Pixelate (mosaic) a detected text line for redaction. {@code strength} 2..40 (low keeps it guessable). */
    public static void redactText(BufferedImage image, Rectangle box, int strength, Random random) {
        // Maps strength 2..40 onto t in 0..1, clamping values outside that range.
        float t = Math.max(0f, Math.min(1f, (strength - 2) / 38f));
        // Extend the fill across the whole line plus a little around it (bridges letter gaps,
        // keeps the band contiguous).
        int pad = Math.max(1, Math.round(box.height * 0.15f));
        // The box grows by 15% of its height on each side, at least 1 px.
        Rectangle area = new Rectangle(box.x - pad, box.y - pad,
                box.width + pad * 2, box.height + pad * 2);
        // Low strength -> many rows (blobby); high -> few rows (a flat bar, illegible but visible)
        float rowsPerLine = 4f - 2.5f * t;
        // Block size is the padded height divided by 4 rows at t = 0 down to 1.5 rows at t = 1. A
        // 20 px box pads to 26, giving 7 px blocks at strength 2 and 17 px blocks at strength 40.
        int block = Math.max(2, Math.round(area.height / rowsPerLine));
        // A small jitter radius reveals nothing but stops each filled block looking like an exact square
        mosaic(image, area, block, 3, random);
    }

    /**
     * Rounds to the nearest integer and clamps to 0..255; int arguments widen to float.
     */
    private static int clampByte(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
