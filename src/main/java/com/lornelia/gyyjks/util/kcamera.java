/*
 * Opens a camera through the legacy android.hardware.Camera API and sends preview frames to a
 * supplied callback without any on-screen view, using an offscreen SurfaceTexture as the preview
 * target. setCameraInstance tries front-facing cameras first and sets up NV21 preview at the
 * widest 4:3 size up to 640 pixels wide. If no front camera opens, it falls back to camera 0 with
 * default parameters. setCameraInstance and releaseCameraInstance are meant to be called in pairs,
 * and the camera and cameraID fields record whether a camera is currently held.
 */
package com.lornelia.gyyjks.util;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class kcamera {
    private static final String LIB_TAG = "kcamera";



    /**
     * Preview sizes are preferred only when they match this 4:3 ratio exactly.
     */
    private final float ASPECT_RATIO_W = 4f;
    private final float ASPECT_RATIO_H = 3f;
    private final int PREVIEW_MAX_WIDTH = 640;
    private final int PICTURE_MAX_WIDTH = 640;

    /**
     * A non-null camera means a device is open. cameraID holds its index, or -1 when none is open.
     */
    private Camera camera = null;
    private int cameraID = -1;
    SurfaceTexture mst;
    private Camera.PreviewCallback mPreviewCb;

    public kcamera(Camera.PreviewCallback previewCallback) {
        // Camera needs a preview target before startPreview delivers frames. An offscreen
        // SurfaceTexture lets frames reach mPreviewCb with no visible view.
        mst=new SurfaceTexture(0);
        mPreviewCb=previewCallback;
    }

    /**
     * Camera
     * 功能： 获取Camera的实例
     * @return
     */
    public boolean setCameraInstance() {
        // Open the Camera if it has not been opened previously
        if( camera == null ) {
            // cameraID < 0 means nothing is held since the last release, so the search over front
            // cameras runs.
            if (cameraID < 0) {
                // try to open front-camera
                Camera.CameraInfo cInfo = new Camera.CameraInfo();

                for(int id = 0; id < Camera.getNumberOfCameras(); id++) {
                    Camera.getCameraInfo(id, cInfo);

                    // Only front-facing cameras are tried in this loop. The first one that opens
                    // and configures returns true immediately.
                    if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        try {
                            Log.d(LIB_TAG, "setCameraInstance(): trying to open camera #" + id);
                            camera = Camera.open(id);
                            cameraID = id;
                            camera.setPreviewCallback(mPreviewCb);
                            camera.setPreviewTexture(mst);

                            Camera.Parameters p = camera.getParameters();

                            // Pick the best preview size (i.e. maximum possible width)
                            List<Camera.Size> sizeList = p.getSupportedPreviewSizes();
                            // Frames delivered to mPreviewCb use this size and the NV21 format set
                            // next.
                            Camera.Size bestSize = getBestSize(sizeList, PREVIEW_MAX_WIDTH);
                            p.setPreviewSize(bestSize.width, bestSize.height);
                            p.setPreviewFormat(ImageFormat.NV21);
                            p.setPictureFormat(ImageFormat.JPEG);

                            // NoSuchMethodError is an Error, not an Exception, so the outer catch
                            // would not handle it; it is caught separately here.
                            try {
                                // 强制关闭闪光灯
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            } catch (NoSuchMethodError err) {
                                Log.e(LIB_TAG, "setCameraInstance(): this camera ignored some unsupported settings.", err);
                            }

                            camera.setParameters(p);

                            camera.startPreview();
                            return true;
                        } catch (Exception e) {//Camera.open(id)
                            Log.e(LIB_TAG, "setCameraInstance(): trying to open camera #" + id + " but it's locked", e);
                            if (camera != null) {
                                camera.release();
                                camera = null;
                                cameraID = -1;
                            }
                        }
                    }
                }    // end for
            }

            // This runs when no front camera exists or none could be opened. Camera 0 is then used
            // with its default preview size and format.
            if (camera == null) {
                try {
                    Log.d(LIB_TAG, "setCameraInstance(): trying to open camera");
                    camera = Camera.open(0);//打开默认摄像头
                    cameraID = 0;
                    camera.setPreviewCallback(mPreviewCb);
                    camera.setPreviewTexture(mst);
                    camera.startPreview();
                } catch (Exception e) {
                    Log.e(LIB_TAG, "setCameraInstance(): trying to open default camera but it's locked. The camera is not available for this app at the moment.", e);
                    if (camera != null) {
                        camera.release();
                        camera = null;
                        cameraID = -1;
                    }
                    return false;
                }
            }
        }
        else {
            Log.i(LIB_TAG, "setCameraInstance(): camera is already set, nothing to do");
            return true;
        }

        // Only the camera-0 fallback reaches this line; the front-camera path returns earlier.
        Log.i(LIB_TAG, "setCameraInstance(): successfully set camera #" + cameraID);
        return true;
    }	// end setCameraInstance method

    public void releaseCameraInstance() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
                Log.i(LIB_TAG, "releaseCameraInstance(): tried to stop a non-existent preview, this is not an error");
            }

            camera.setPreviewCallback(null); // If you don't, then after the camera has been released, the callback still receives its preview data.
            camera.release();
            // Resetting cameraID to -1 lets the next setCameraInstance search the front cameras
            // again.
            camera = null;
            cameraID = -1;
            Log.i(LIB_TAG, "releaseCameraInstance(): camera has been released.");
        }
    }

    /**
     * 获取最合适的Size
     * @param sizes
     * @param width
     * @return
     */
    private Camera.Size getBestSize(List<Camera.Size> sizes, int width) {
        Camera.Size bestSize = null;

        for (Camera.Size currentSize : sizes) {
            // width/4 and height/3 are compared as floats. 640x480 gives 160 and 160 and matches,
            // while 640x360 gives 160 and 120 and does not.
            boolean isDesiredRatio = (currentSize.width / ASPECT_RATIO_W) == (currentSize.height / ASPECT_RATIO_H);
            // Among matching sizes within the width cap, the widest wins. For example, 320x240 and
            // 640x480 end at 640x480, and 1280x960 is skipped as too wide.
            boolean isBetterSize = (bestSize == null || currentSize.width > bestSize.width);
            boolean isInBounds = currentSize.width <= width;

            if (isDesiredRatio && isInBounds && isBetterSize) {
                bestSize = currentSize;
            }
        }

        if( bestSize == null ) {
            // If no 4:3 size fits under the cap, the first supported size is used, whatever its
            // ratio or width.
            bestSize = sizes.get(0);
            Log.e(LIB_TAG, "getBestSize(): can't find a good size. Setting to the very first...");
        }

        Log.i(LIB_TAG, "getBestSize(): bestSize is " + bestSize.width + "x" + bestSize.height);
        return bestSize;
    }
}
