package cc.belrovel.ssoh.client.edit;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * A registered texture plus layout rectangle for one annotation.
 *
 * <p>The annotation is rasterized with AWT at a caller-chosen scale and uploaded as a dynamic texture.</p>
 */
public final class AnnotationSprite implements AutoCloseable {
	private static int counter;

	private final Identifier id = Identifier.fromNamespaceAndPath(
			"screenshoting-overhaul", "annotation/" + counter++);
	private DynamicTexture texture;
	private int renderedVersion = -1;
	private float renderedScale = -1;

	/** Pixel dimensions of the rasterized texture. {@code bounds} stays in canvas units. */
	private int textureWidth;
	private int textureHeight;

	/** The exact annotation this sprite was rasterized from. */
	private TextAnnotation renderedFor;

	/** Canvas-space bounding box. */
	private Rectangle bounds = new Rectangle();

	public Identifier id() {
		return id;
	}

	public Rectangle bounds() {
		return bounds;
	}

	public int textureWidth() {
		return textureWidth;
	}

	public int textureHeight() {
		return textureHeight;
	}

	/**
	 * Rasterizes {@code annotation} at {@code scale} pixels per canvas unit, re-rendering only when the
	 * annotation, its version or the scale changed. {@code scale} is capped so the texture can't balloon.
	 */
	public void update(TextAnnotation annotation, float scale) {
		if (annotation == renderedFor && annotation.version() == renderedVersion
				&& scale == renderedScale && texture != null) {
			return;
		}
		renderedFor = annotation;
		renderedVersion = annotation.version();
		renderedScale = scale;
		Rectangle r = annotation.paintBounds();
		// Cap the longest side so extreme sizes can't request an absurd texture.
		scale = Math.min(scale, 4096f / Math.max(1, Math.max(r.width, r.height)));
		int w = Math.max(1, (int) Math.ceil(r.width * scale));
		int h = Math.max(1, (int) Math.ceil(r.height * scale));

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.scale(scale, scale);
		g.translate(-r.x, -r.y);
		annotation.paint(g);
		g.dispose();

		NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
		for (int py = 0; py < image.getHeight(); py++) {
			for (int px = 0; px < image.getWidth(); px++) {
				pixels.setPixel(px, py, image.getRGB(px, py));
			}
		}
		if (texture == null || textureWidth != w || textureHeight != h) {
			// DynamicTexture allocates at construction, so the size has to be known up front.
			texture = new DynamicTexture(() -> "ssoh_annotation", pixels);
			Minecraft.getInstance().getTextureManager().register(id, texture);
		} else {
			texture.setPixels(pixels);
			texture.upload();
		}
		bounds = r;
		textureWidth = w;
		textureHeight = h;
	}

	@Override
	public void close() {
		if (texture != null) {
			Minecraft.getInstance().getTextureManager().release(id);
			texture = null;
		}
	}
}
