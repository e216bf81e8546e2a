// Stand-in for the maker's QR scanner library (not served): the camera scan view.
// There is no camera here: preview frames are handed in through onPreviewFrame, decoded with
// ZXing, and a decoded text reaches the activity through the delegate's onScanResult.
package com.jalnevo.qrcode.zbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalnevo.qrcode.core.BarcodeType;
import com.jalnevo.qrcode.core.ScanBoxView;

import java.util.Map;

import scan.ScanDelegate;

public class ZBarView extends FrameLayout {
    public final ScanDelegate delegate = new ScanDelegate();
    public final ScanBoxView scanBoxView = new ScanBoxView();
    public BarcodeType barcodeType = BarcodeType.ALL;
    public Map<DecodeHintType, Object> hints;
    public boolean cameraOpen;

    public ZBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(ScanDelegate.Callback callback) {
        delegate.setCallback(callback);
    }

    @SuppressWarnings("unchecked")
    public void setBarcodeType(BarcodeType type, Map hintMap) {
        barcodeType = type;
        hints = hintMap;
    }

    public ScanBoxView getScanBoxView() {
        return scanBoxView;
    }

    public void startCamera() {
        cameraOpen = true;
    }

    public void stopCamera() {
        stopScan();
        cameraOpen = false;
    }

    public void startScan() {
        startCamera();
        delegate.paused = false;
        delegate.setScanning(true);
    }

    public void stopScan() {
        delegate.setScanning(false);
    }

    public void pauseScan() {
        delegate.paused = true;
    }

    public void resumeScan() {
        delegate.paused = false;
    }

    public void release() {
        stopCamera();
        delegate.setCallback(null);
    }

    /** A camera frame: decoded when a scan runs; true when a code was found and delivered. */
    public boolean onPreviewFrame(Bitmap frame) {
        if (!cameraOpen || !delegate.scanning || delegate.paused) {
            return false;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        try {
            Result result = barcodeType == BarcodeType.ONLY_QR_CODE
                    ? new QRCodeReader().decode(image, hints)
                    : new MultiFormatReader().decode(image, hints);
            return delegate.deliver(result.getText());
        } catch (Exception notFound) {
            return false;
        }
    }
}
