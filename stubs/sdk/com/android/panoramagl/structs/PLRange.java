// Stand-in for PanoramaGL's PLRange: a min..max pair.
package com.android.panoramagl.structs;

public class PLRange {

	public float min;
	public float max;

	public PLRange(float min, float max) {
		this.min = min;
		this.max = max;
	}

	public static PLRange PLRangeMake(float min, float max) {
		return new PLRange(min, max);
	}
}
