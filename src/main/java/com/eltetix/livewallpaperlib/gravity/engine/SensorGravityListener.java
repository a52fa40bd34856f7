/*
 * Tracks the device's gravity sensor and asks a GLSurfaceView to redraw when the x or y gravity
 * component moves by at least GRAVITY_SLOP. registerSensor and unregisterSensor subscribe and
 * unsubscribe only when selfGravity is true. A flag guards them, so repeated calls do nothing.
 * destroy unsubscribes and drops the view. The latest readings are kept in gravityX and gravityY
 * and handed out through obtainRotateInformation.
 */
package com.eltetix.livewallpaperlib.gravity.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;

public class SensorGravityListener implements SensorEventListener {
    /**
     * Minimum change on either axis that counts as new gravity; smaller jitter is dropped without
     * a redraw.
     */
    private static final float GRAVITY_SLOP = 0.01f;
    private float gravityX = 1.0F;
    private float gravityY = 1.0F;
    /**
     * Assigned once, so every obtainRotateInformation call returns this same instance.
     */
    private RotateInformation information = new RotateInformation();
    private boolean mSensorRegistered;
    private boolean selfGravity;

    private GLSurfaceView mRenderView;

    public SensorGravityListener(boolean selfGravity) {
        this.selfGravity = selfGravity;
    }

    public void unregisterSensor(Context context) {
        if (mSensorRegistered && selfGravity) {
            mSensorRegistered = false;
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            try {
                sensorManager.unregisterListener(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void registerSensor(Context context) {
        if (!mSensorRegistered && selfGravity) {
            mSensorRegistered = true;
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            try {
                // 8000 microseconds is about 125 samples per second.
                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                // sampling period in microseconds
                sensorManager.registerListener(this, sensor,
                        8000);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void destroy(Context context) {
        unregisterSensor(context);
        mRenderView = null;
    }

    public void setRenderView(GLSurfaceView renderView) {
        mRenderView = renderView;
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event == null) {
            return;
        }
        float sx = event.values[0];
        float sy = event.values[1];
        // Skips only when both axes are within the slop: with stored 1.0, 1.0, a reading of 1.005,
        // 0.3 still updates because y moved by 0.7.
        if (Math.abs(sx - gravityX) < GRAVITY_SLOP && Math.abs(sy - gravityY) < GRAVITY_SLOP) {
            return;
        }
        gravityY = sy;
        gravityX = sx;
        // A redraw is requested only when a view is set; without one, the new values wait until
        // obtainRotateInformation is called.
        if (mRenderView != null) {
            mRenderView.requestRender();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public RotateInformation obtainRotateInformation() {
        information.setGravityRotation(gravityX, gravityY);
        return information;
    }
}
