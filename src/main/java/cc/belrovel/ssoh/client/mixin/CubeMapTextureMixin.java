package cc.belrovel.ssoh.client.mixin;

import cc.belrovel.ssoh.client.capture.Panoramas;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.renderer.texture.CubeMapTexture;
import net.minecraft.client.renderer.texture.ReloadableTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Feeds the preview cube map and the title-screen panorama from saved captures: every cube map
 * face load funnels through here, and only those two cube maps are overridden.
 */
@Mixin(CubeMapTexture.class)
public abstract class CubeMapTextureMixin extends ReloadableTexture {
    private CubeMapTextureMixin(Identifier resourceId) {
        super(resourceId);
    }

    /**
     * Wraps only the TextureContents.load call inside loadContents, so each face load of every
     * cube map passes through here.
     */
    @WrapOperation(
            method = "loadContents",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/client/renderer/texture/TextureContents;"
                                    + "load(Lnet/minecraft/server/packs/resources/ResourceManager;"
                                    + "Lnet/minecraft/resources/Identifier;)"
                                    + "Lnet/minecraft/client/renderer/texture/TextureContents;"))
    private TextureContents ssoh$useCapturedPanorama(
            ResourceManager manager, Identifier face, Operation<TextureContents> original) throws IOException {
        // The preview cube map takes its faces from the panorama being previewed, when there is one.
        if (Panoramas.PREVIEW_CUBE_MAP.equals(resourceId())) {
            String path = face.getPath();
            // The digit just before ".png" is the face index, e.g. "…_3.png" gives 3.
            NativeImage preview = Panoramas.previewFace(path.charAt(path.length() - ".png".length() - 1) - '0');
            // A null preview face falls through to the title check and then to the vanilla load.
            if (preview != null) return new TextureContents(preview, null);
        }

        // Only the title panorama is replaced — any other cube map (or no active capture) falls back
        // to the vanilla resource untouched.
        File panorama = Panoramas.TITLE_PANORAMA.equals(resourceId()) ? Panoramas.active() : null;
        if (panorama != null) {
            String path = face.getPath();
            // the face index is the digit just before ".png"
            int index = path.charAt(path.length() - ".png".length() - 1) - '0';
            // Only digits 0–5 name a cube face. Any other name loads the vanilla resource.
            if (index >= 0 && index < 6) {
                // The stream is closed here. A missing or unreadable file throws IOException out
                // of the texture load rather than falling back.
                try (InputStream in = new FileInputStream(Panoramas.face(panorama, index))) {
                    return new TextureContents(NativeImage.read(in), null);
                }
            }
        }
        return original.call(manager, face);
    }
}
