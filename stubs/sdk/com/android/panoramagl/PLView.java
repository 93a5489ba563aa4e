// Stand-in for PanoramaGL's PLView (the panorama renderer activity): no OpenGL.
// The renderer is a plain View that draws nothing; the camera state, the
// settings and the textures are kept so callers can read them back. A drag
// (ACTION_DOWN then ACTION_MOVE) turns the camera through drawViewInternally.
// onGLContextCreated(null) is called once, on the first onResume.
package com.android.panoramagl;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.android.panoramagl.enumeration.PLViewType;
import com.android.panoramagl.structs.CGPoint;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class PLView extends Activity {

	/** Degrees the camera turns per pixel dragged. */
	private static final float DRAG_DEGREES_PER_PIXEL = 0.2f;

	protected View renderer;
	protected PLScene scene = new PLScene();
	protected CGPoint startPoint = new CGPoint(0f, 0f);
	protected CGPoint endPoint = new CGPoint(0f, 0f);

	private final List<PLTexture> textures = new ArrayList<PLTexture>();
	private boolean glContextCreated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		renderer = new View(this);
		setContentView(renderer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!glContextCreated) {
			glContextCreated = true;
			onGLContextCreated(null);
		}
	}

	/** Called once after onCreate; gl is always null here. */
	protected void onGLContextCreated(GL10 gl) {
	}

	public PLCamera getCamera() {
		return scene.getCurrentCamera();
	}

	public void setDeviceOrientationEnabled(boolean value) {
	}

	public void setAccelerometerEnabled(boolean value) {
	}

	public void setAccelerometerLeftRightEnabled(boolean value) {
	}

	public void setAccelerometerUpDownEnabled(boolean value) {
	}

	public void setScrollingEnabled(boolean value) {
	}

	public void setInertiaEnabled(boolean value) {
	}

	public void setType(PLViewType type) {
	}

	/** No render loop here: each drawView() call stands for one frame. */
	public void startAnimation() {
	}

	/**
	 * Applies the drag from startPoint to endPoint to the camera (x turns yaw,
	 * y turns pitch), then takes endPoint as the new start.
	 */
	protected void drawViewInternally() {
		float dx = endPoint.x - startPoint.x;
		float dy = endPoint.y - startPoint.y;
		if (dx != 0f || dy != 0f) {
			PLCamera camera = scene.getCurrentCamera();
			camera.getRotation().yaw += dx * DRAG_DEGREES_PER_PIXEL;
			camera.getRotation().pitch += dy * DRAG_DEGREES_PER_PIXEL;
		}
		startPoint.x = endPoint.x;
		startPoint.y = endPoint.y;
		if (renderer != null) {
			renderer.invalidate();
		}
	}

	public void drawView() {
		drawViewInternally();
	}

	/** Inertia is not simulated. */
	public void inertia() {
	}

	public void removeAllTextures() {
		textures.clear();
	}

	/** Keeps the texture; its bitmap is not recycled. */
	public void addTextureAndRelease(PLTexture texture) {
		if (texture != null) {
			textures.add(texture);
		}
	}

	public List<PLTexture> getTextures() {
		return new ArrayList<PLTexture>(textures);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startPoint.x = event.getX();
			startPoint.y = event.getY();
			endPoint.x = startPoint.x;
			endPoint.y = startPoint.y;
			return true;
		case MotionEvent.ACTION_MOVE:
			endPoint.x = event.getX();
			endPoint.y = event.getY();
			drawView();
			return true;
		default:
			return handled;
		}
	}
}
