// Stand-in for the game's Camera (not the game's code).
package net.minecraft.client;

public class Camera {
    public boolean panoramicMode;

    public void enablePanoramicMode() {
        panoramicMode = true;
    }

    public void disablePanoramicMode() {
        panoramicMode = false;
    }
}
