// Stand-in for the game's LocalPlayer (not the game's code): a position and rotation.
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class LocalPlayer {
    /**
     * Fixed start position in this stub; the game's player takes its position from the world.
     */
    public double x = 100.5, y = 64, z = -200.5;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }
}
