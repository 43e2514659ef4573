package cc.belrovel.ssoh.client.util;

/**
 * Implemented on panorama-capable objects so the view's spin can be set without an input event.
 */
public interface PanoramaAccess {
    /** Sets the panorama spin directly. */
    void ssoh$setSpin(float spin);
}
