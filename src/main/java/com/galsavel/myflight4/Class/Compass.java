/*
 * Turns an arrow so it points at a fixed bearing, using the accelerometer and the magnetometer.
 * Call start to register both sensors and stop to unregister them. Each reading stores the latest
 * gravity or field vector. Once both kinds have arrived, the heading comes from the rotation
 * matrix, and arrowView is rotated to angulo minus that heading.
 */
package com.galsavel.myflight4.Class;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;

/**
 * Sensor compass. angulo is the bearing to point at, from north; each reading turns arrowView
 * (which the caller may swap) to angulo minus the device heading.
 */
public class Compass implements SensorEventListener {

    public ImageView arrowView;
    /**
     * Target bearing in degrees clockwise from north. It is read on every sensor event, so a
     * change takes effect at the next reading.
     */
    public float angulo;

    private final SensorManager sensorManager;
    private final Sensor acelerometro;
    private final Sensor magnetometro;
    private final float[] gravedad = new float[3];
    private final float[] geomagnetico = new float[3];
    /**
     * Set by the first reading of each sensor and never cleared, so later events always use the
     * most recent stored values.
     */
    private boolean hayGravedad, hayGeomagnetico;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        acelerometro = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometro = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * A sensor the device lacks is skipped. In that case one flag never turns true, and the arrow
     * never moves.
     */
    public void start() {
        if (acelerometro != null)
            sensorManager.registerListener(this, acelerometro, SensorManager.SENSOR_DELAY_GAME);
        if (magnetometro != null)
            sensorManager.registerListener(this, magnetometro, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravedad, 0, 3);
            hayGravedad = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetico, 0, 3);
            hayGeomagnetico = true;
        }
        // A rotation matrix needs both vectors, so nothing is computed until each sensor has
        // reported once.
        if (!hayGravedad || !hayGeomagnetico) return;

        float[] rotacion = new float[9];
        // getRotationMatrix returns false when gravity is too weak or too close to the field
        // direction; the arrow then keeps its last rotation.
        if (SensorManager.getRotationMatrix(rotacion, null, gravedad, geomagnetico)) {
            float[] orientacion = new float[3];
            SensorManager.getOrientation(rotacion, orientacion);
            // The azimuth comes in radians from -π to π and is turned into degrees from 0 to 360.
            // For example, -90° becomes 270°; with angulo 90 the arrow is set to 90 - 270 = -180°.
            float heading = ((float) Math.toDegrees(orientacion[0]) + 360) % 360;
            if (arrowView != null) arrowView.setRotation(angulo - heading);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
