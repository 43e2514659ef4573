/*
 * Binds to the vanilla panorama's spin field, so code holding the panorama as PanoramaAccess can
 * set its angle directly. It also hooks three spots in its rendering. The speed hook rescales a
 * constant each time extractRenderState runs. Both texture hooks swap an identifier argument just
 * before its call and keep the vanilla one when no redirect is returned.
 */
package cc.belrovel.ssoh.client.mixin;

import cc.belrovel.ssoh.client.capture.Panoramas;
import cc.belrovel.ssoh.client.settings.Settings;
import cc.belrovel.ssoh.client.util.PanoramaAccess;

import net.minecraft.client.renderer.Panorama;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * The title panorama: its spin can be set, it turns at the chosen speed, and its cube map and
 * overlay lookups go through {@link Panoramas#redirectTitleTexture}.
 */
@Mixin(Panorama.class)
public abstract class PanoramaMixin implements PanoramaAccess {
    /**
     * Matched to the vanilla field by name, so writes here land on the real spin.
     */
    @Shadow
    private float spin;

    @Override
    public void ssoh$setSpin(float spin) {
        this.spin = spin;
    }

    /** Scales the per-frame advance by the "Title screen rotation speed" setting. */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(floatValue = 1.25f))
    private float ssoh$speed(float degreesPerSecond) {
        // With a setting of 2, the 1.25 constant becomes 2.5; a setting of 0 holds the panorama
        // still.
        return degreesPerSecond * Settings.panoramaSpeed();
    }

    @ModifyArg(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/texture/TextureManager;"
                            + "getTexture(Lnet/minecraft/resources/Identifier;)"
                            + "Lnet/minecraft/client/renderer/texture/AbstractTexture;"))
    private Identifier ssoh$cubeMap(Identifier id) {
        // Changes the identifier passed to getTexture during render; a null redirect keeps the
        // vanilla texture.
        Identifier redirect = Panoramas.redirectTitleTexture(id);
        return redirect != null ? redirect : id;
    }

    /**
     * Index 1 is blit's Identifier argument; index 0 is the pipeline.
     */
    @ModifyArg(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blit("
                            + "Lnet/minecraft/client/renderer/RenderPipelines$Pipeline;"
                            + "Lnet/minecraft/resources/Identifier;IIFFIIIIII)V"),
            index = 1)
    private Identifier ssoh$overlay(Identifier id) {
        Identifier redirect = Panoramas.redirectTitleTexture(id);
        return redirect != null ? redirect : id;
    }
}
