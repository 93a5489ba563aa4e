// Stand-in for PanoramaGL's CGPoint: a mutable screen point.
package com.android.panoramagl.structs;

public class CGPoint {

	public float x;
	public float y;

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
