/*
 * Draws a centred countdown panel on the HUD each frame while CaptureModes reports seconds left on
 * the timer.
 */
package cc.belrovel.ssoh.client.capture;

import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;
import cc.belrovel.ssoh.client.settings.Settings;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Renders the "Screenshot in 3…2…1…" countdown. */
public final class TimerOverlay implements HudElement {
	public static final TimerOverlay INSTANCE = new TimerOverlay();

	private TimerOverlay() {
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker tracker) {
		int seconds = CaptureModes.timerSecondsLeft();
		// Nothing is drawn once the timer reaches zero or while Settings.oneConfigHud() is true.
		if (seconds <= 0 || Settings.oneConfigHud()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		Component text = Theme.bold("Screenshot in " + seconds + "…");
		// The extra 30 px gives 22 px left of the text for the dot and icon and 8 px right, so 60
		// px of text makes a 90 px panel.
		int w = mc.font.width(text) + 30;
		int x = (g.guiWidth() - w) / 2;
		int y = 10;
		Ui.panel(g, x, y, w, 20, 10, Theme.GLASS);
		// pulsing dot
		float pulse = 1f - (System.currentTimeMillis() % 1000) / 1000f;
		// Alpha falls from 255 toward 128 over each second, then snaps back.
		Ui.circle(g, x + 12, y + 10, 5, Theme.withAlpha(Theme.ACCENT, (int) (128 + 127 * pulse)));
		// The 8 px icon at (x+8, y+6) shares the dot's centre (x+12, y+10).
		Ui.icon(g, Icon.CAMERA_TIMER, x + 8, y + 6, 8, 0xFFFFFFFF);
		Ui.text(g, mc.font, text, x + 22, y + 6, Theme.TEXT);
	}
}
