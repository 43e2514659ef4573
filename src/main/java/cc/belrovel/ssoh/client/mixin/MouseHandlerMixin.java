/*
 * Runs at the start of MouseHandler.onButton so that, with no screen open, a right-button press is
 * first offered to the screenshot toast manager; if the manager reports it handled, the rest of
 * onButton is cancelled and the game never sees the press.
 */
package cc.belrovel.ssoh.client.mixin;

import cc.belrovel.ssoh.client.gui.toast.ScreenshotToastManager;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the toast cards take right-clicks without the click reaching the game. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    /**
     * Shadowed cursor position in raw window coordinates, as MouseHandler itself tracks it.
     */
    @Shadow
    private double xpos;

    @Shadow
    private double ypos;

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void ssoh$onButton(long handle, MouseButtonInfo rawButtonInfo, int action, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // only a right-button press (action 1, button 1) while no screen is open
        if (action != 1
                || rawButtonInfo.button() != 1
                || client.gui.screen() != null) return;

        Window window = client.getWindow();
        // Converted to scaled GUI coordinates before hit testing.
        double x = MouseHandler.getScaledXPos(window, xpos);
        double y = MouseHandler.getScaledYPos(window, ypos);
        // Every other press, and any press the toasts decline, continue through vanilla handling
        // unchanged.
        if (ScreenshotToastManager.INSTANCE.mouseClicked(x, y)) ci.cancel();
    }
}
