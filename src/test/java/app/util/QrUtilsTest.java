/*
 * Checks that createBitmap renders a link into a QR bitmap of exactly the requested width and
 * height, and that ZXing's reader decodes its pixels back to the same text. The link is already
 * percent-escaped, so it is plain ASCII.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrUtilsTest {
    @Test
    public void bitmapOfRequestedSizeDecodesBackToTheLink() throws Exception {
        String link = "ap?s=XS-%E4%B8%AD-1&p=pa%26ss&t=8080&i=43.1";
        Bitmap bitmap = QrUtils.createBitmap(link, 240, 240, null);
        assertEquals(240, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());

        // getPixels copies row by row with a stride of 240, and the ARGB pixels feed a luminance
        // source that the hybrid binarizer turns into black and white for the reader.
        int[] pixels = new int[240 * 240];
        bitmap.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
        assertEquals(link, new QRCodeReader().decode(image).getText());
    }
}
