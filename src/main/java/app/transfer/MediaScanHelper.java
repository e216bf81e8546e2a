/*
 * Hands newly written files to the Android media scanner through one lazily created
 * MediaScannerConnection bound to the TransferService context. scanFile goes through getInstance,
 * so the first call creates and connects the shared instance and later calls reuse it. The
 * connection's callbacks are empty, so no completion is reported back.
 */
package app.transfer;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import app.transfer2.TransferService;

import java.io.File;

public class MediaScanHelper {
    public static MediaScanHelper instance;
    public MediaScannerConnection connection;
    public Context context;

    public MediaScanHelper(Context context) {
        this.context = context;
        connection = new MediaScannerConnection(this.context,
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    public static MediaScanHelper getInstance() {
        if (instance == null) {
            synchronized (MediaScanHelper.class) {
                instance = new MediaScanHelper(TransferService.getContext());
                instance.connect();
            }
        }
        return instance;
    }

    public static void scanFile(String path) {
        MediaScanHelper.getInstance().scan(path);
    }

    public void scan(String path) {
        try {
            // The connection's scanFile throws when it is not yet connected; the catch then takes
            // a path that needs no connection.
            connection.scanFile(path, null);
        } catch (Exception e) {
            // ACTION_MEDIA_SCANNER_SCAN_FILE is deprecated from API 29, so the broadcast fallback
            // is used only below it. On newer versions the static scanFile is used instead.
            if (Build.VERSION.SDK_INT < 29) {
                context.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(path))));
            } else {
                MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
            }
        }
    }

    public void connect() {
        connection.connect();
    }

}
