// Stand-in for PanoramaGL's PLCamera: keeps rotation and field of view, draws nothing.
package com.android.panoramagl;

import com.android.panoramagl.structs.PLRange;
import com.android.panoramagl.structs.PLRotation;

public class PLCamera {

	private final PLRotation rotation = new PLRotation(0f, 0f, 0f);
	private PLRange fovRange = PLRange.PLRangeMake(-1f, 1f);
	private float fov = 0f;

	/** The camera's own rotation: changes to it move the camera. */
	public PLRotation getRotation() {
		return rotation;
	}

	/** Copies the values. */
	public void setRotation(PLRotation r) {
		rotation.pitch = r.pitch;
		rotation.yaw = r.yaw;
		rotation.roll = r.roll;
	}

	public PLRange getFovRange() {
		return fovRange;
	}

	public void setFovRange(PLRange range) {
		fovRange = PLRange.PLRangeMake(range.min, range.max);
		setFov(fov);
	}

	public float getFov() {
		return fov;
	}

	/** Kept within the fov range. */
	public void setFov(float value) {
		fov = Math.max(fovRange.min, Math.min(fovRange.max, value));
	}
}
