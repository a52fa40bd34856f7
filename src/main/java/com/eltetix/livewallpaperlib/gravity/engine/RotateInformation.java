package com.eltetix.livewallpaperlib.gravity.engine;

/**
 * The latest gravity x/y, handed to the renderer by SensorGravityListener.
 */
public class RotateInformation {
    private float gravityX;
    private float gravityY;

    public void setGravityRotation(float x, float y) {
        gravityX = x;
        gravityY = y;
    }

    public float getGravityX() {
        return gravityX;
    }

    public float getGravityY() {
        return gravityY;
    }
}
