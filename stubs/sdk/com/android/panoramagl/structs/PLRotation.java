// Stand-in for PanoramaGL's PLRotation: a camera rotation in degrees.
package com.android.panoramagl.structs;

public class PLRotation {

	public float pitch;
	public float yaw;
	public float roll;

	public PLRotation(float pitch, float yaw, float roll) {
		this.pitch = pitch;
		this.yaw = yaw;
		this.roll = roll;
	}

	public static PLRotation PLRotationMake(float pitch, float yaw, float roll) {
		return new PLRotation(pitch, yaw, roll);
	}
}
