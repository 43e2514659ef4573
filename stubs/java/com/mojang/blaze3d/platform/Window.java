// Stand-in for the game's Window (not the game's code): its size in pixels and the GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private int framebufferWidth;
    private int framebufferHeight;
    private final int guiScale;
    private final long handle;

    public Window(int width, int height, int guiScale, long handle) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        this.handle = handle;
        refreshFramebufferSize();
    }

    /**
     * The framebuffer size is always copied from the window size, unlike the game, which reads it
     * from GLFW and can differ on scaled displays.
     */
    private void refreshFramebufferSize() {
        framebufferWidth = width;
        framebufferHeight = height;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return framebufferWidth;
    }

    public int getHeight() {
        return framebufferHeight;
    }

    public void setWidth(int width) {
        this.framebufferWidth = width;
    }

    public void setHeight(int height) {
        this.framebufferHeight = height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(framebufferWidth / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(framebufferHeight / (double) guiScale);
    }
}
