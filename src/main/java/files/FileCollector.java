package files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The APK files of a received split-APK folder: those named in its ".SAL_Store" listing ("base|"
 * line first, then the "child|" lines), or, without a listing, every .apk file in the folder.
 */
public class FileCollector {
    public final File dir;

    public FileCollector(String path) {
        dir = new File(path);
    }

    public List<File> listFiles() {
        List<File> base = new ArrayList<>();
        List<File> children = new ArrayList<>();
        File store = new File(dir, ".SAL_Store");
        if (store.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(store))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int bar = line.indexOf('|');
                    File file = new File(line.substring(bar + 1));
                    if (!file.isAbsolute()) {
                        file = new File(dir, file.getPath());
                    }
                    if (!file.isFile()) {
                        continue;
                    }
                    if (line.startsWith("base|")) {
                        base.add(file);
                    } else {
                        children.add(file);
                    }
                }
            } catch (IOException ignored) {
            }
        }
        if (base.isEmpty() && children.isEmpty()) {
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    if (file.isFile() && file.getName().toLowerCase().endsWith(".apk")) {
                        (file.getName().startsWith("base") ? base : children).add(file);
                    }
                }
            }
        }
        base.addAll(children);
        return base;
    }
}
