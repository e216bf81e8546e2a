/*
 * Describes an installed app package for transfer, looked up by package name through the
 * PackageManager on every call. An app with split APKs is packed into an archive holding a marker
 * entry, the base APK and each split APK. An app without splits becomes a single descriptor for
 * its base APK, titled with its label plus .apk. A package that is not found yields null from
 * buildTask and getInfo, and writeTo adds nothing for it.
 */
package app.transfer3;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import files.ArchiveWriter;
import app.proxy.StorageLock;
import app.share3.CacheDatabase;
import app.transfer2.TransferService;

public class InstalledAppItem extends SourceItem {

    public String packageName;

    public InstalledAppItem(String pkgName) {
        packageName = pkgName;
    }

    @Override
    public ItemDescriptor buildTask() {
        PackageManager pm = TransferService.getContext().getPackageManager();
        PackageInfo info;
        ApplicationInfo app;

        try {
            info = pm.getPackageInfo(packageName, 0);
            app = info.applicationInfo;

            // Without a base APK path there is nothing to send, so no task is built.
            if (app.sourceDir == null) {
                return null;
            }

            // An app installed as a base plus split APKs is sent as one archive that holds all of
            // them.
            if (app.splitSourceDirs != null && app.splitSourceDirs.length > 0) {
                // create archive
                String sessionId = CacheDatabase.newTempPath();

                ArchiveWriter writer = new ArchiveWriter(sessionId);
                if (!writer.open()) {
                    return null;
                }

                ItemDescriptor task = newTask();
                // The archive task uses the plain package URI with the version code, while the
                // entries below tell base and split parts apart.
                task.uri = StorageLock.packageUri(packageName, info.versionCode);

                // base.apk
                File baseApk = new File(app.sourceDir);
                writer.addMarker(File.separator + ".SAL_Store");
                writer.addEntry("base|", StorageLock.packageUri(packageName, info.versionCode), "/" + baseApk.getName(), baseApk.length());

                // split-*.apk
                for (String path : app.splitSourceDirs) {
                    File apk = new File(path);
                    // The base entry is tagged base| and shares the task's URI. Each split is
                    // tagged child| and gets a child URI that names its file.
                    writer.addEntry("child|", StorageLock.packageChildUri(packageName, info.versionCode, apk.getName()), "/" + apk.getName(), apk.length());
                }

                // finish is called before close here; the other archive builders in this package
                // only call close.
                writer.finish();
                writer.close();

                task.title = app.loadLabel(pm).toString();
                // Category 3 and kind 5 mark the split-APK archive. The plain APK branch uses kind
                // 5 with the default category of 0.
                task.category = 3;
                task.kind = 5;
                task.size = writer.getSize();
                task.version = writer.getVersion();

                task.sessionId = sessionId;

                return task;
            } else {
                File apk = new File(app.sourceDir);

                ItemDescriptor task = newTask();
                task.size = apk.length();
                task.kind = 5;
                // For example, a label of Notes gives the title Notes.apk.
                task.title = app.loadLabel(pm).toString() + ".apk";
                task.uri = StorageLock.packageUri(packageName, info.versionCode);

                return task;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    @Override
    public ItemInfo getInfo() {
        PackageManager pm = TransferService.getContext().getPackageManager();

        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);

            ItemInfo it = new ItemInfo();
            it.id = StorageLock.packageUri(packageName, info.versionCode);
            // Unlike buildTask and writeTo, getInfo does not check sourceDir.
            it.name = info.applicationInfo.loadLabel(pm).toString() + ".apk";
            return it;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void writeTo(ArchiveWriter writer) {
        PackageManager pm = TransferService.getContext().getPackageManager();
        PackageInfo info;
        ApplicationInfo app;

        try {
            info = pm.getPackageInfo(packageName, 0);
            app = info.applicationInfo;

            if (app.sourceDir == null) {
                return;
            }

            // Only the base APK is added, even for split installs, under the label-based .apk
            // name.
            File apk = new File(app.sourceDir);
            String name = app.loadLabel(pm).toString() + ".apk";
            writer.addFile(StorageLock.packageUri(packageName, info.versionCode), File.separator + name, apk.length());

        } catch (PackageManager.NameNotFoundException ignored) {

        }
    }
}
