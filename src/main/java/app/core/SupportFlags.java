/*
 * Plain holder of two support results, one for Wi-Fi and one for hotspot.
 */
package app.core;

public class SupportFlags {
    public boolean wifiOk;
    public boolean hotspotOk;
}
