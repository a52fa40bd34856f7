/*
 * Tests SensorGravityListener against Robolectric's shadow sensor manager. The first test checks
 * that it registers for the gravity sensor only when built with true, and that it unregisters
 * cleanly. The second checks that it keeps a reading and requests a render only when the change
 * passes a threshold. A shadow gravity sensor is added before each test so that registration has a
 * sensor to find.
 */
package com.eltetix.livewallpaperlib.gravity.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorGravityListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensorManager;
    private Sensor gravity;

    @Before
    public void setUp() {
        sensorManager = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        sensorManager.addSensor(gravity);
    }

    @Test
    public void registersOnlyWhenBuiltWithSelfGravityAndUnregisters() {
        // Built with false, registerSensor adds no listener at all, not even for other sensors.
        SensorGravityListener off = new SensorGravityListener(false);
        off.registerSensor(context);
        assertFalse(sensorManager.hasListener(off));

        SensorGravityListener on = new SensorGravityListener(true);
        on.registerSensor(context);
        assertTrue(sensorManager.hasListener(on, gravity));
        on.unregisterSensor(context);
        assertFalse(sensorManager.hasListener(on));
    }

    @Test
    public void keepsReadingsPastTheSlopAndDropsSmallerOnes() {
        // A one-element array lets the anonymous view count calls from inside its override.
        final int[] renders = {0};
        SensorGravityListener listener = new SensorGravityListener(true);
        // Overriding requestRender counts render requests without needing a renderer or a GL
        // thread.
        listener.setRenderView(new GLSurfaceView(context) {
            @Override
            public void requestRender() {
                renders[0]++;
            }
        });
        listener.registerSensor(context);

        // This small change triggers no render, and the getters report 1.0 rather than the values
        // that were sent.
        send(1.005f, 1.008f);
        assertEquals(0, renders[0]);
        assertEquals(1.0f, listener.obtainRotateInformation().getGravityX(), 0f);
        assertEquals(1.0f, listener.obtainRotateInformation().getGravityY(), 0f);

        // Y jumps by 2.5, past the slop, so exactly one render is requested and the new pair is
        // kept, with X still at 1.0.
        send(1.0f, 3.5f);
        assertEquals(1, renders[0]);
        assertEquals(1.0f, listener.obtainRotateInformation().getGravityX(), 0f);
        assertEquals(3.5f, listener.obtainRotateInformation().getGravityY(), 0f);
    }

    private void send(float x, float y) {
        // A z of 9.8 is passed as well, but only x and y are checked.
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gravity).setValues(new float[]{x, y, 9.8f}).build());
    }
}
