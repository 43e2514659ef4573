package cc.belrovel.ssoh.client.mixin;

import cc.belrovel.ssoh.client.capture.CaptureModes;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Sends the screenshot key through high-res mode when that option is on. */
@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {
    @WrapOperation(
            method = "keyPress",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Screenshot;grab(Ljava/io/File;"
                            + "Lcom/mojang/blaze3d/pipeline/RenderTarget;Ljava/util/function/Consumer;)V"))
    private void ssoh$highResScreenshot(
            File gameDirectory, RenderTarget target, Consumer<Component> callback, Operation<Void> original) {
        // The regular grab runs when high-res is off or not possible right now.
        if (!CaptureModes.tryHighResInsteadOfF2()) original.call(gameDirectory, target, callback);
    }
}
