/*
 * Reads a QR code from the camera preview. onCreate shows a SurfaceView and opens the camera once
 * CAMERA is granted. The preview needs both an open camera and a surface holder, so whichever
 * arrives second starts it. Every frame is fed to ZXing: the first one that decodes returns its
 * text with RESULT_OK, and frames without a code are dropped. A denied permission, a missing
 * camera or a failed preview setup all return RESULT_CANCELED.
 */
package com.normefen.ais.aismotp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Reads a QR code from the camera preview and returns its text in the extra "result".
 */
@SuppressWarnings("deprecation")
public class QRScanner extends Activity implements EasyPermissions.PermissionCallbacks, Camera.PreviewCallback, SurfaceHolder.Callback {
    Camera camera;
    private SurfaceHolder holder;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        openCamera();
    }

    @AfterPermissionGranted(1005)
    private void openCamera() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            EasyPermissions.requestPermissions(this, getString(R.string.requestcamerapermission), 1005, Manifest.permission.CAMERA);
            return;
        }
        if (camera != null) return;
        // Camera.open() opens the first back-facing camera and answers null when the device has
        // none; that case ends the screen as cancelled.
        camera = Camera.open();
        if (camera == null) {
            onBackPressed();
            return;
        }
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        try {
            // The surface may not exist yet when the camera opens first; surfaceCreated then calls
            // startPreview again to attach it.
            if (holder != null) camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            onBackPressed();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            // The full frame is read as planar luminance without a crop or mirroring; only the
            // leading width times height bytes, the Y plane of the default preview format, are
            // used.
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        } finally {
            // Runs after every frame, whether or not it decoded, so the reader starts each frame
            // without state from the last one.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            // The callback is removed before release, so no frame reaches onPreviewFrame with a
            // released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the @AfterPermissionGranted method and
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Refusing the camera ends the scan as cancelled, and the caller treats that like a back
        // press.
        onBackPressed();
    }
}
