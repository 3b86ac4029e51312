/*
 * Hosts a camera preview inside a full-size frame. The first constructor adds a TextureView and
 * listens for its surface. Once the surface exists, the chosen front or back camera is opened, the
 * preview view is sized and rotated 90 degrees, the preview starts and the load listener is told.
 * The opened camera is kept in mCamera, freed when the surface is destroyed or through releaseAll
 * or manualRelease, and handed out by getCamera. The front flag is read only when the surface
 * becomes available, so it must be set before then.
 */
package com.jalrotra.vello.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.jalrotra.vello.util.L;

import java.io.IOException;

public class CameraView extends FrameLayout implements TextureView.SurfaceTextureListener {

	public interface CameraLoadListener {
		void OnCameraLoaded();
	}

	private Camera mCamera;
	private TextureView mTextureView;
	/**
	 * Index of the last camera found by either id lookup, -1 until a lookup finds one; getId
	 * returns it instead of the view id.
	 */
	private int id = -1;
	private boolean front;
	private CameraLoadListener delegate;

	public CameraView(Context ctx, boolean front, CameraLoadListener listener) {
		super(ctx);
		this.front = front;
		delegate = listener;
		setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT));
		mTextureView = new TextureView(ctx);
		mTextureView.setSurfaceTextureListener(this);
		this.addView(mTextureView);
	}

	/**
	 * The inflation constructors only call the parent: they add no TextureView and set no
	 * listener, so no preview is started through them.
	 */
	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {

		// The default camera is opened only to read the height of its first listed preview size,
		// then released at once so the chosen camera can be opened next.
		Camera baseCam = Camera.open();
		float h = baseCam.getParameters().getSupportedPreviewSizes().get(0).height;
		baseCam.release();

		mCamera = getCameraInstance(front);
		// No camera faces that way, or it is busy: nothing to preview or record with.
		if (mCamera == null)
			return;
		Camera.Size supportedSize = mCamera.getParameters().getPreviewSize();

		// The front preview is scaled to that height and keeps its aspect ratio: with h 720 and a
		// 640x480 preview size, scale is 1.5 and the view is 960x720. The back preview keeps its
		// native size and is centred.
		float scale = h/(float)supportedSize.height;
		float w = supportedSize.width * scale;

		LayoutParams layParam;
		if (front)
			layParam = new LayoutParams((int)w,(int) h, Gravity.CENTER_HORIZONTAL);
		else
			layParam = new LayoutParams(supportedSize.width, supportedSize.height, Gravity.CENTER);

		mTextureView.setLayoutParams(layParam);
		mTextureView.setRotation(90f);

		try {
			// The texture must be attached before startPreview, and the listener is called only
			// after the preview has started.
			mCamera.setPreviewTexture(surface);
		} catch (IOException t) {
		}
		mCamera.startPreview();
		delegate.OnCameraLoaded();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		L.d("Surface destroyed... camera preview stopped & released");
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
		}
		// Returning true tells the TextureView to release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		// Ignored, Camera does all the work for us
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	public void releaseAll() {
		mCamera.stopPreview();
		mCamera.lock();
		mCamera.release();
	}

	private Camera getCameraInstance(Boolean front){
		Camera c = null;
		try {
			// Any exception from Camera.open is logged and leaves c null, which the caller treats
			// as no camera.
			if (front)
				c = Camera.open(getFrontCameraId()); // attempt to get a Camera instance
			else
				c = Camera.open(getBackCameraId());
		}
		catch (Exception e){
			L.d("camera is in use or does not exist.");
		}
		return c; // returns null if camera is unavailable
	}

	private int getFrontCameraId() {
		Camera.CameraInfo ci = new Camera.CameraInfo();
		// Takes the first matching index in device order and refills the same CameraInfo on each
		// pass; getBackCameraId works the same way for the back.
		for (int i = 0 ; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, ci);
			if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				id = i;
				return i;
			}
		}
		return -1; // No front-facing camera found
	}

	private int getBackCameraId() {
		Camera.CameraInfo ci = new Camera.CameraInfo();
		for (int i = 0 ; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, ci);
			if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				id = i;
				return i;
			}
		}
		return -1; // No back-facing camera found
	}

	public void manualRelease() {
		if (mCamera != null)
			mCamera.release();
	}

	public boolean isFront() {
		return front;
	}

	public void setFront(boolean front) {
		this.front = front;
	}
	@Override
	public int getId() {
		return id;
	}

	public Camera getCamera() {
		return mCamera;
	}
}
