// Stand-in for PanoramaGL's PLViewType: the panorama projections.
package com.android.panoramagl.enumeration;

public enum PLViewType {
	PLViewTypeUnknown, PLViewTypeCylindrical, PLViewTypeSpherical, PLViewTypeCubicPanorama
}
