package util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the APK files of a received app folder (base and split APKs), base.apk first.
 */
public class DirectoryLister {
    public final File dir;

    public DirectoryLister(String path) {
        this.dir = new File(path);
    }

    /**
     * Files whose names end in .apk (any case), base.apk first and the rest by name; empty when
     * the folder can't be read.
     */
    public List<File> listFiles() {
        List<File> apks = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return apks;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".apk")) {
                apks.add(file);
            }
        }
        Collections.sort(apks, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                boolean baseA = a.getName().equalsIgnoreCase("base.apk");
                boolean baseB = b.getName().equalsIgnoreCase("base.apk");
                if (baseA != baseB) {
                    return baseA ? -1 : 1;
                }
                return a.getName().compareTo(b.getName());
            }
        });
        return apks;
    }
}
