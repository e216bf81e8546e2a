package y5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.transfer2.TransferService;

/**
 * Where received thumbnails are kept: one file per thumbnail key (the sender's model string) in a
 * "thumb" folder under the base folder, so an offer can skip the thumbnails already here.
 */
public class FilePaths {

    /** Where the thumbnail for key is (or would be) kept under baseDir. */
    public static File resolveTarget(String baseDir, String key) {
        return new File(new File(baseDir, "thumb"), hash(key));
    }

    /** Writes the thumbnail bytes for key (sent by the peer) to its file and returns the file. */
    public static File resolveDownload(byte[] thumb, String peerKey, String key) {
        File file = resolveTarget(TransferService.getCallback().getBaseDir(), key);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(thumb);
        } catch (IOException e) {
            file.delete();
        }
        return file;
    }

    public static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(String.valueOf(key).hashCode());
        }
    }
}
