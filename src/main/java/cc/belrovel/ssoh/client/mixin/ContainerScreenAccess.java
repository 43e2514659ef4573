/*
 * Mixin accessor interface applied to AbstractContainerScreen; casting a container screen to it
 * exposes leftPos, topPos, imageWidth and imageHeight as getters.
 */
package cc.belrovel.ssoh.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the container screen's laid-out position and size. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccess {
    @Accessor("leftPos")
    int ssoh$leftPos();

    @Accessor("topPos")
    int ssoh$topPos();

    @Accessor("imageWidth")
    int ssoh$imageWidth();

    @Accessor("imageHeight")
    int ssoh$imageHeight();
}
