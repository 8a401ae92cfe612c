package net.tellatra.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;

/**
 * Turns the map with the device's compass: while enabled, the orientation sensor's heading becomes
 * the camera bearing, so the top of the map faces the way the device faces.
 */
public class AMapEx implements SensorEventListener {

	private final SensorManager sensorManager;
	private final AMap aMap;
	private boolean rotateWithSensor = false;
	private float bearing = 0;

	public AMapEx(Context context, AMap aMap) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.aMap = aMap;
	}

	/**
	 * true registers for the orientation sensor, false unregisters.
	 */
	public void setRotateWithSensor(boolean rotate) {
		if (rotate == rotateWithSensor) {
			return;
		}
		rotateWithSensor = rotate;
		if (rotate) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_UI);
		} else {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the heading in degrees clockwise from north (0..360). Changes under one
		// degree leave the camera where it is.
		float heading = event.values[0];
		if (Math.abs(heading - bearing) < 1) {
			return;
		}
		bearing = heading;
		aMap.moveCamera(CameraUpdateFactory.changeBearing(heading));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
