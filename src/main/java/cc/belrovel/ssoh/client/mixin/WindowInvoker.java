/*
 * Mixin invoker interface; casting a Window to it lets callers run Window's
 * refreshFramebufferSize.
 */
package cc.belrovel.ssoh.client.mixin;

import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes Window's framebuffer-size refresh. */
@Mixin(Window.class)
public interface WindowInvoker {
    @Invoker("refreshFramebufferSize")
    void ssoh$refreshFramebufferSize();
}
