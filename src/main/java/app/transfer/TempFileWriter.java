/*
 * Writes a listing file through a ".tmp" sibling of its target, which commit renames into place
 * and discard deletes. When the target already exists, open creates no writer. writeLine then does
 * nothing, and commit only deletes the temporary file, so an existing listing is kept.
 */
package app.transfer;

import com.jalnevo.xshare.kp.TransferException;

import app.util.IoUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TempFileWriter {
    public File target;
    public File tempFile;
    public BufferedWriter writer;
    public String parentPrefix;

    public TempFileWriter(File file) {
        target = file;
        tempFile = new File(file.getAbsolutePath() + ".tmp");
        parentPrefix = file.getParent() + File.separator;
    }

    public void discard() {
        IoUtils.closeQuietly(writer);
        tempFile.delete();
    }

    public void open() throws TransferException {
        if (!target.exists()) {
            if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            try {
                tempFile.createNewFile();
                writer = new BufferedWriter(new FileWriter(tempFile));
            } catch (IOException e) {
                TransferException.throwError(tempFile.getAbsolutePath());
            }
        }
    }

    public void commit() {
        IoUtils.closeQuietly(writer);
        if (target.exists()) {
            tempFile.delete();
        } else {
            tempFile.renameTo(target);
        }
    }

    public void writeLine(String prefix, String line) throws TransferException {
        try {
            if (writer == null) {
                return;
            }
            if (prefix != null) {
                writer.write(prefix);
            }
            // Lines under the target's own folder are written relative to it: with target
            // /a/b/list, "/a/b/x.jpg" becomes "x.jpg" after any prefix.
            if (line.startsWith(parentPrefix)) {
                writer.write(line.substring(parentPrefix.length()));
            } else {
                writer.write(line);
            }
            writer.newLine();
        } catch (IOException e) {
            TransferException.throwError(tempFile.getAbsolutePath());
        }
    }

}
