// Stand-in for the maker's QR scanner library (not served): the code types a scan looks for.
package com.jalnevo.qrcode.core;

public enum BarcodeType {
    ALL,
    ONLY_QR_CODE
}
