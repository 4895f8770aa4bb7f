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
    @Test
    public void frontCameraPreviewsAtWidest4by3UpTo640AndIsReleased() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // the front camera's parameters, kept for its next open
        Camera device = Camera.open(1);
        Camera.Parameters parameters = device.getParameters();
        parameters.set("preview-size-values", "320x240,800x600,480x360,1280x720,640x480,704x480");
        device.release();

        final byte[][] frames = new byte[1][];
        kcamera camera = new kcamera(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                frames[0] = data;
            }
        });
        assertTrue(camera.setCameraInstance());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        Camera opened = ReflectionHelpers.getField(camera, "camera");
        assertTrue(shadowOf(opened).isPreviewing());
        shadowOf(opened).invokePreviewCallback(new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, frames[0]);

        camera.releaseCameraInstance();
        assertTrue(shadowOf(opened).isReleased());
        assertTrue(!shadowOf(opened).isPreviewing());
    }

    @Test
    public void frontCameraThatFailsToSetUpIsReleasedAndTheDefaultCameraPreviews() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // the front camera lists no preview sizes, so choosing one fails
        Camera device = Camera.open(1);
        device.getParameters().remove("preview-size-values");
        device.release();

        final byte[][] frames = new byte[1][];
        kcamera camera = new kcamera(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                frames[0] = data;
            }
        });
        assertTrue(camera.setCameraInstance());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera opened = ReflectionHelpers.getField(camera, "camera");
        assertTrue(shadowOf(opened).isPreviewing());
        shadowOf(opened).invokePreviewCallback(new byte[]{3});
        assertArrayEquals(new byte[]{3}, frames[0]);
    }
}
