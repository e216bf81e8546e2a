// Stand-in for the maker's QR scanner library (not served): the scan frame drawn over the preview.
package com.jalnevo.qrcode.core;

public class ScanBoxView {
    public boolean showLocationPoint = true;

    public void setShowLocationPoint(boolean show) {
        this.showLocationPoint = show;
    }
}
