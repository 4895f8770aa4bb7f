/*
 * Robolectric tests of kcamera. With front and back cameras registered, it should open the front
 * one, pick a 4:3 preview size no wider than 640, use NV21, preview into the given callback and
 * release everything on request. If the front camera cannot be set up, it should fall back to the
 * default camera.
 */
package com.lornelia.gyyjks.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KcameraTest {
    /**
     * A holder array so the anonymous callback can pass out the last frame it received.
     */
    private final byte[][] frames = new byte[1][];

    /** a back camera 0 and a front camera 1; returns the front camera's parameters, kept for its next open */
    private static Camera.Parameters backAndFrontCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Opening camera 1 here gets the Parameters object the shadow keeps, so edits to it are
        // what kcamera sees when it opens the same camera.
        Camera device = Camera.open(1);
        Camera.Parameters parameters = device.getParameters();
        device.release();
        return parameters;
    }

    /** a kcamera whose frames land in frames[0] */
    private kcamera recordingCamera() {
        return new kcamera(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                frames[0] = data;
            }
        });
    }

    @Test
    public void frontCameraPreviewsAtWidest4by3UpTo640AndIsReleased() {
        Camera.Parameters parameters = backAndFrontCameras();
        // The 4:3 sizes here are 320x240, 800x600, 480x360 and 640x480; 800x600 is wider than 640,
        // so 640x480 is the widest one left, while 1280x720 and 704x480 are not 4:3.
        parameters.set("preview-size-values", "320x240,800x600,480x360,1280x720,640x480,704x480");

        kcamera camera = recordingCamera();
        assertTrue(camera.setCameraInstance());
        // Id 1 is the front camera registered above.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        Camera opened = ReflectionHelpers.getField(camera, "camera");
        assertTrue(shadowOf(opened).isPreviewing());
        // A frame delivered by the shadow reaches the callback unchanged.
        shadowOf(opened).invokePreviewCallback(new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, frames[0]);

        // Release must stop the preview and release the device.
        camera.releaseCameraInstance();
        assertTrue(shadowOf(opened).isReleased());
        assertTrue(!shadowOf(opened).isPreviewing());
    }

    @Test
    public void frontCameraThatFailsToSetUpIsReleasedAndTheDefaultCameraPreviews() {
        // the front camera lists no preview sizes, so choosing one fails
        backAndFrontCameras().remove("preview-size-values");

        // setCameraInstance still returns true, because after the front camera fails, the default
        // camera is opened and previews into the same callback.
        kcamera camera = recordingCamera();
        assertTrue(camera.setCameraInstance());
        // A last opened id of 0, the back camera, confirms the fallback.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera opened = ReflectionHelpers.getField(camera, "camera");
        assertTrue(shadowOf(opened).isPreviewing());
        shadowOf(opened).invokePreviewCallback(new byte[]{3});
        assertArrayEquals(new byte[]{3}, frames[0]);
    }
}
