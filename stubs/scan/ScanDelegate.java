// Stand-in for the maker's QR scanner library (not served): the scan delegate of ZBarView.
// Holds the scan state and hands decoded text to the Callback while a scan runs.
package scan;

public class ScanDelegate {

    public interface Callback {
        void onCameraError();

        void onScanStateChanged(boolean open);

        void onScanResult(String result);
    }

    public Callback callback;
    public boolean scanning;
    public boolean paused;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setScanning(boolean scanning) {
        if (this.scanning != scanning) {
            this.scanning = scanning;
            if (callback != null) {
                callback.onScanStateChanged(scanning);
            }
        }
    }

    /** Delivers a decoded text; nothing reaches the callback unless a scan runs and isn't paused. */
    public boolean deliver(String text) {
        if (!scanning || paused || callback == null) {
            return false;
        }
        callback.onScanResult(text);
        return true;
    }
}
