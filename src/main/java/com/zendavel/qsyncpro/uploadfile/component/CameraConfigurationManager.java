package com.zendavel.qsyncpro.uploadfile.component;

import android.hardware.Camera;

import com.lanmetro.debugtools.DebugLog;

/**
 * Which cameras the device has, so that the file lists offer taking a photo or a video only when
 * one is there.
 */
public class CameraConfigurationManager {
    private static final String TAG = "CameraConfigurationManager - ";

    /** True when the device has a camera facing the user. */
    public static boolean checkFrontFacingCameraExist() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** True when the device has a camera facing away from the user. */
    public static boolean checkBackFacingCameraExist() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static boolean hasCameraFacing(int facing) {
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == facing) {
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e);
        }
        return false;
    }
}
