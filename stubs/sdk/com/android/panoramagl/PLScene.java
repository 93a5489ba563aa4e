// Stand-in for PanoramaGL's PLScene: holds the one camera.
package com.android.panoramagl;

public class PLScene {

	private final PLCamera camera = new PLCamera();

	public PLCamera getCurrentCamera() {
		return camera;
	}
}
