package cc.belrovel.ssoh.client.edit;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * The closed shapes a box annotation can wear.
 *
 * <p>Polygons are described in normalized {@code [0,1]²} coordinates and scaled into the requested box.</p>
 */
public final class Shapes {
	private Shapes() {
	}

	/** Every box shape style. */
	public static final TextAnnotation.Style[] ALL = {
			TextAnnotation.Style.RECT, TextAnnotation.Style.ROUND_RECT, TextAnnotation.Style.ELLIPSE,
			TextAnnotation.Style.TRIANGLE, TextAnnotation.Style.DIAMOND, TextAnnotation.Style.PENTAGON,
			TextAnnotation.Style.HEXAGON, TextAnnotation.Style.STAR, TextAnnotation.Style.HEART,
			TextAnnotation.Style.PLUS
	};

	/** {@code true} for any style listed in {@link #ALL}. */
	public static boolean isBoxShape(TextAnnotation.Style style) {
		for (TextAnnotation.Style s : ALL) {
			if (s == style) {
				return true;
			}
		}
		return false;
	}

	public static String name(TextAnnotation.Style style) {
		return switch (style) {
			case RECT -> "Rectangle";
			case ROUND_RECT -> "Rounded rectangle";
			case ELLIPSE -> "Ellipse";
			case TRIANGLE -> "Triangle";
			case DIAMOND -> "Diamond";
			case PENTAGON -> "Pentagon";
			case HEXAGON -> "Hexagon";
			case STAR -> "Star";
			case HEART -> "Heart";
			case PLUS -> "Plus";
			default -> style.name();
		};
	}

	/**
	 * Builds {@code style} inside the box at ({@code x},{@code y}) sized {@code w}×{@code h}. Widths and heights
	 * below 1 are raised to 1.
	 */
	public static Shape path(TextAnnotation.Style style, float x, float y, float w, float h) {
		w = Math.max(1f, w);
		h = Math.max(1f, h);
		return switch (style) {
			case ROUND_RECT -> {
				float r = Math.min(w, h) * 0.45f;
				yield new RoundRectangle2D.Float(x, y, w, h, r, r);
			}
			case ELLIPSE -> new Ellipse2D.Float(x, y, w, h);
			case TRIANGLE -> polygon(x, y, w, h, 0.5, 0, 1, 1, 0, 1);
			case DIAMOND -> polygon(x, y, w, h, 0.5, 0, 1, 0.5, 0.5, 1, 0, 0.5);
			case PENTAGON -> regular(x, y, w, h, 5, 1.0);
			case HEXAGON -> polygon(x, y, w, h, 0.25, 0, 0.75, 0, 1, 0.5, 0.75, 1, 0.25, 1, 0, 0.5);
			case STAR -> regular(x, y, w, h, 5, 0.42);
			case HEART -> heart(x, y, w, h);
			case PLUS -> {
				double t = 1.0 / 3.0, u = 2.0 / 3.0;
				// Traces the outline of the cross, one arm after another.
				yield polygon(x, y, w, h, t, 0, u, 0, u, t, 1, t, 1, u, u, u, u, 1, t, 1, t, u, 0, u, 0, t, t, t);
			}
			default -> new Rectangle2D.Float(x, y, w, h);
		};
	}

	/** Scales fractional points into the box and joins them into a closed path. */
	private static Shape polygon(float x, float y, float w, float h, double... fractions) {
		Path2D.Float p = new Path2D.Float();
		for (int i = 0; i + 1 < fractions.length; i += 2) {
			double px = x + fractions[i] * w;
			double py = y + fractions[i + 1] * h;
			if (i == 0) {
				p.moveTo(px, py);
			} else {
				p.lineTo(px, py);
			}
		}
		p.closePath();
		return p;
	}

	/**
	 * A regular star or polygon, pointing up. {@code inner} is the inner-radius ratio: 1.0 gives a polygon,
	 * anything lower gives a star with alternating long and short points.
	 */
	private static Shape regular(float x, float y, float w, float h, int points, double inner) {
		int n = inner < 1.0 ? points * 2 : points;
		double[] px = new double[n];
		double[] py = new double[n];
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			double r = inner < 1.0 && i % 2 == 1 ? inner : 1.0;
			double angle = -Math.PI / 2 + i * 2 * Math.PI / n;
			px[i] = Math.cos(angle) * r;
			py[i] = Math.sin(angle) * r;
			minX = Math.min(minX, px[i]);
			maxX = Math.max(maxX, px[i]);
			minY = Math.min(minY, py[i]);
			maxY = Math.max(maxY, py[i]);
		}
		double[] fractions = new double[n * 2];
		for (int i = 0; i < n; i++) {
			fractions[i * 2] = (px[i] - minX) / (maxX - minX);
			fractions[i * 2 + 1] = (py[i] - minY) / (maxY - minY);
		}
		return polygon(x, y, w, h, fractions);
	}

	private static Shape heart(float x, float y, float w, float h) {
		Path2D.Float p = new Path2D.Float();
		p.moveTo(x + w * 0.5, y + h);
		// Up the left lobe from the bottom point, then down the right lobe back to it.
		p.curveTo(x + w * 0.10, y + h * 0.70, x, y + h * 0.45, x, y + h * 0.28);
		p.curveTo(x, y + h * 0.10, x + w * 0.14, y, x + w * 0.28, y);
		p.curveTo(x + w * 0.40, y, x + w * 0.48, y + h * 0.08, x + w * 0.5, y + h * 0.18);
		p.curveTo(x + w * 0.52, y + h * 0.08, x + w * 0.60, y, x + w * 0.72, y);
		p.curveTo(x + w * 0.86, y, x + w, y + h * 0.10, x + w, y + h * 0.28);
		p.curveTo(x + w, y + h * 0.45, x + w * 0.90, y + h * 0.70, x + w * 0.5, y + h);
		p.closePath();
		return p;
	}
}
