/*
 * Builds the lists of FileItem entries that the app shows for photos, videos, music, installed
 * apps, storage volumes and folders, grouped into BackupCategory sections inside a FileGroupList.
 * Media lists come from MediaStore queries run through PinyinTable. Each cursor row becomes a
 * FileItem whose time is normalised to milliseconds and whose ownerId is a folder relative to the
 * primary storage root. Folder lists come from java.io.File, or from StorageScope for other path
 * strings, and loadDirectory routes pseudo paths such as "inbox:", "vol:", "pri30:", "tree:",
 * "recent:" and "doc:" to the matching builder. Static state holds the lazily resolved storage
 * root, the last granted document tree and the recent document lists, and a status of 2 on a
 * result marks missing read-storage permission.
 */
package app.backup;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.jalnevo.xshare.R;

import app.link.LinkLog;
import app.storage.StoragePaths;
import app.storage.StorageVolumeInfo;
import app.util.AppNameComparator;
import app.util.AppStorage;
import app.util.DirectoryFirstComparator;
import app.util.FileActions;
import app.util.FileSizeFormatter;
import app.util.OsVersion;
import app.util.PinyinConverter;
import app.util.PinyinInitial;
import app.util.StorageScope;
import app.util.TimeFormatUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All members are static, and the state that callers share lives in the static fields below, which
 * every caller in the process sees.
 */
public class FileManager {

    /**
     * Primary storage path, filled on first use by ensureStorageRoot and only written there within
     * this class; getRelativeFolder and isInStorageRoot compare paths against it.
     */
    public static String storageRoot;
    /**
     * Document URI of the root of the last tree passed to rememberTreeUri, or null until that
     * happens; it is read through getTreeDocumentUri, which takes the same class lock.
     */
    public static String treeDocUri;
    /**
     * Folder names relative to the external storage directory; buildCameraPathHashes turns each
     * one into a bucket key, in this same order.
     */
    public static final String[] camera_folder = {Environment.DIRECTORY_DCIM + "/Camera", Environment.DIRECTORY_DCIM + "/100ANDRO", Environment.DIRECTORY_DCIM + "/100MEDIA",
            "我的照片", "相机/照片","相机"};

    /**
     * Holds every tree and document URI recorded by rememberTreeUri and addRecentDoc; the
     * LinkedHashSet drops repeats but keeps first-insertion order, and getRecentCount reports its
     * size for the "recent:" entry.
     */
    public static LinkedHashSet<String> rencentPaths = new LinkedHashSet<String>();
    /**
     * Holds only the documents passed to addRecentDoc, with repeats kept; clearRecentDocs empties
     * this list while rencentPaths keeps its entries.
     */
    public static List<String> recent_docs = new LinkedList<>();

    /**
     * Finds camera videos in up to three tries, and each try runs only when the previous query
     * gave no rows. It first uses the hashed camera_folder keys, then buckets whose display name
     * is one of three camera names, and finally every video over the size floor. The rows are
     * deduplicated, sorted newest first and returned as one titled group, or as no group when
     * nothing is found.
     */
    public static FileGroupList loadCameraVideos(Context context) {
        FileGroupList groupList = new FileGroupList();
        if (hasPermissionOfReadExternalStorage(context)) {
            ArrayList<BackupCategory> groups = new ArrayList<>();
            groupList.groups = groups;
            String[] pathkeys =  buildCameraPathHashes();
            PinyinTable.QueryResult qr = queryVideoBuckets(pathkeys, context);
            if(qr.isEmpty() || qr.getCount() == 0){
                ArrayList<String> reqkeys = new ArrayList<>();
                // Maps each video bucket id to its display name; only the ids whose name matches
                // one of the three camera names are kept for the second query.
                HashMap<String,String> buckets = queryVideoBucketNames(context);
                for(Map.Entry<String, String> k : buckets.entrySet()){
                    if (k.getValue() != null && (k.getValue().equals("相机") || k.getValue().equals("Camera")|| k.getValue().equals("照片"))) {
                        reqkeys.add(k.getKey());
                    }
                }
                if(reqkeys.size() >0){
                    // The earlier result is closed before it is replaced, so its cursor is not
                    // left open.
                    qr.close();
                    qr = queryVideoBuckets(reqkeys.toArray(new String[reqkeys.size()]), context);
                }
            }
            if(qr.isEmpty() || qr.getCount() == 0){
                qr.close();
                // A null key array drops the BUCKET_ID condition, so this last try lists all
                // videos larger than 102400 bytes.
                qr = queryVideoBuckets(null, context);
            }
            ArrayList<FileItem> items = readImageCursor(qr);
            qr.close();
            // Copying through a LinkedHashSet removes items that FileItem's equals treats as the
            // same, keeping the first occurrence and the original order.
            LinkedHashSet<FileItem> _hs = new LinkedHashSet<>(items);
            items = new ArrayList<FileItem>(_hs);
            // The sort works on the normalised fi.time, which readImageCursor may have taken from
            // DATE_MODIFIED, rather than on the raw DATE_TAKEN order of the query.
            Collections.sort(items, (t1, t2) -> compareByDateTaken(t1,t2));
            BackupCategory bc = new BackupCategory();
            bc.setItems(items);
            bc.setTitle(context.getString(R.string.video_camera));
            if(items.size() > 0){
                groups.add(bc);
            }
        } else {
            // The status is set while groups is left unassigned, so callers must check status
            // before reading groups.
            groupList.status = 2;
        }
        return groupList;
    }

    /**
     * Checks only READ_EXTERNAL_STORAGE; each load method here that returns media groups uses this
     * check as its gate and reports status 2 when it fails.
     */
    public static boolean hasPermissionOfReadExternalStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Flags 0 asks for no extra package data, so this call is a cheap probe of whether any package
     * is listed at all.
     */
    public static boolean hasInstalledApps(Context context) {
        List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(0);
        return apps != null && !apps.isEmpty();
    }

    /**
     * Orders newest first by swapping the arguments to Long.compare; for example, times 200 and
     * 100 give -1, so the item with time 200 comes first.
     */
    public static int compareByUpdateTime(FileItem l, FileItem r) {
        return Long.compare(r.time, l.time);
    }
    /**
     * Gives the same newest-first order as compareByUpdateTime, written as an explicit three-way
     * test; equal times return 0, so the stable sort keeps query order.
     */
    public static int compareByDateTaken(FileItem l, FileItem r) {
        return l.time > r.time ? -1 : (l.time == r.time)?0: 1;
    }


    /**
     * Appends a comma after each element and then deletes the last one, so {"1","2"} gives "1,2".
     * An empty array leaves nothing to delete and deleteCharAt(-1) throws, so both callers pass at
     * least one element.
     */
    public static String joinWithComma(String[] a){
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<a.length;i++){
            sb.append(a[i]).append(",");
        }
        sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }

    /**
     * Resolves each stored URI string through StorageScope.findItem and drops the ones that no
     * longer resolve. It sets owner folder and icon the same way as the final branch of
     * loadDirectory, then sorts folders before files.
     */
    public static ArrayList<FileItem> loadFileItems(Context context, List<String> recentPaths) {
        ArrayList<FileItem> items = new ArrayList<>();
        for (String recent : recentPaths) {
            FileItem item = StorageScope.findItem(recent, context);
            if (item != null) {
                item.ownerId = StorageScope.folderOf(item.uri);
                if (item.isDirectory()) {
                    item.iconRes = R.drawable.dr_file_folder;
                } else {
                    item.iconRes = getFileIconRes(item.name);
                }
                items.add(item);
            }
        }
        Collections.sort(items, new DirectoryFirstComparator(true));
        return items;
    }

    /**
     * Returns a one-element list for the remembered tree root, or an empty list when no tree has
     * been remembered or StorageScope cannot find it.
     */
    public static ArrayList<FileItem> loadTreeRoot(Context context) {
        ArrayList<FileItem> ret = new ArrayList<>();
        String dTreeUri = getTreeDocumentUri();
        if (dTreeUri != null) {
            FileItem item = StorageScope.findItem(dTreeUri, context);
            if (item != null) {
                item.ownerId = StorageScope.folderOf(item.uri);
                item.iconRes = R.drawable.dr_file_folder;
                ret.add(item);
            }
        }
        return ret;
    }

    /**
     * Builds an APK entry of type 5 for a package: the name gets ".apk" appended, the thumbnail is
     * "pkg:" plus the package name, and the path is the installed source APK. Any exception, such
     * as one from a missing applicationInfo, is logged and turned into null, which
     * loadInstalledApps filters out.
     */
    public static FileItem buildAppItem(PackageInfo pi, PackageManager pm) {
        try {
            FileItem fi = new FileItem(5);
            fi.type = 5;
            String name = pi.applicationInfo.loadLabel(pm).toString();
            fi.name = name +".apk";
            fi.title = name;
            fi.thumbnail = "pkg:" + pi.packageName;
            fi.path = pi.applicationInfo.sourceDir;
            fi.time = pi.lastUpdateTime;
            fi.initial = PinyinInitial.getInitial(name);
            fi.packageName = pi.packageName;
            return fi;
        }catch(Exception e){
            Log.e("fm","exception:"+e);
            return null;
        }
    }

    /**
     * Describes a local file or folder. Files get kind 0 and their byte length as size. Folders
     * get kind 1 and, as size, the number of entries whose names do not start with a dot, so a
     * folder holding a.jpg, b.txt and .nomedia gets 2.
     */
    public static FileItem buildFileItem(File file){
        FileItem fi = new FileItem(6);
        String name = file.getName();
        fi.name = name;
        fi.title = name;
        long t = 0;
        String path = file.getPath();
        t = file.lastModified();
        if(!file.isDirectory()){
            fi.setKind(0);
            fi.size = file.length();
        }else{
            String[] arr = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !filename.startsWith("."); // 跳过隐藏文件
                }
            });
            // list returns null when the folder cannot be read, and that case counts as 0 entries.
            int s = arr != null?arr.length:0;
            fi.size = s;
            fi.setKind(1);
        }
        fi.time = t;
        fi.path = path;
        fi.uri = Uri.fromFile(file);
        // ownerId is the folder relative to the storage root, or null for a path outside it.
        fi.ownerId = getRelativeFolder(file.getAbsolutePath());

        if(file.isFile()){
            // Type 12 files get an "apk:" thumbnail, types 2 and 3 use their own path as the
            // thumbnail, and all other types get a static icon; getFileIconRes maps these same
            // codes to the APK, video and picture icons.
            int ft = FileActions.typeOf(name);
            if(ft == 12){
                fi.thumbnail = "apk:"+path;
            }else if(ft == 3 || ft == 2){
                fi.thumbnail = path;
            }else{
                fi.iconRes = getFileIconRes(name);
            }
        }else {
            fi.iconRes = R.drawable.dr_file_folder;
        }

        return fi;
    }
    /**
     * Works like the folder branch of buildFileItem but skips the isDirectory test and leaves time
     * at 0. No icon is set here, so callers assign one.
     */
    public static FileItem buildFolderItem(File rf) {

        FileItem fi = new FileItem(6);
        String name = rf.getName();

        fi.name = fi.title = name;
        fi.setKind(1);


        long t = 0;
        String path = rf.getPath();


        String[] arr = rf.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !filename.startsWith("."); // 跳过隐藏文件
            }
        });
        int s = arr != null?arr.length:0;
        fi.size = s;

        fi.time = t;
        fi.path = path;
        fi.uri = Uri.fromFile(rf);
        fi.ownerId = getRelativeFolder(rf.getAbsolutePath());

        return fi;
    }
    /**
     * Builds one item per file and skips hidden files; on Unix-style file systems File.isHidden is
     * true for names that start with a dot.
     */
    public static ArrayList<FileItem> buildFileItems(List<File> files, String path){
        ArrayList<FileItem> items = new ArrayList<>();
        int c = files.size();
        for(int i=0;i<c;i++){
            File file = files.get(i);
            FileItem fi = buildFileItem(file);
            if(fi != null && !file.isHidden()){
                fi.title = fi.name = file.getName();
                items.add(fi);
            }
        }
        return items;
    }

    /**
     * Returns the six fixed folders from AppStorage in a fixed order. Each one is navigable and
     * has its title cleared in favour of a string resource in titleRes.
     */
    public static ArrayList<FileItem> buildInboxItems(Context context) {
        ArrayList<FileItem> items = new ArrayList<>();

        FileItem bc = buildFolderItem(AppStorage.appDir);
        bc.iconRes = R.drawable.ic_inbox_app;
        bc.title = null;
        bc.titleRes = R.string.app_title;
        bc.navigable = true;
        items.add(bc);

        bc = buildFolderItem(AppStorage.photoDir);
        bc.iconRes = R.drawable.ic_inbox_img;
        bc.title = null;
        bc.titleRes = R.string.gallery_title;
        bc.navigable = true;
        items.add(bc);

        bc = buildFolderItem(AppStorage.videoDir);
        bc.iconRes = R.drawable.ic_inbox_video;
        bc.titleRes = R.string.video_title;
        bc.title = null;
        bc.navigable = true;
        items.add(bc);

        bc = buildFolderItem(AppStorage.musicDir);
        bc.iconRes = R.drawable.ic_inbox_music;
        bc.titleRes = R.string.music_title;
        bc.title = null;
        bc.navigable = true;
        items.add(bc);

        bc = buildFolderItem(AppStorage.filesDir);
        bc.iconRes = R.drawable.ic_inbox_dir;
        bc.title = null;
        bc.titleRes = R.string.file_title;
        bc.navigable = true;
        items.add(bc);

        bc = buildFolderItem(AppStorage.miscDir);
        bc.iconRes = R.drawable.ic_inbox_misc;
        bc.title = null;
        bc.titleRes = R.string.misc_title;
        bc.navigable = true;
        items.add(bc);

        return items;
    }

    /**
     * Builds the three entries shown for "pri30:", each pointing to a pseudo path that
     * loadDirectory handles: "recent:", "tree:" and "doc:". Only the recent entry carries a size,
     * which is the count of rencentPaths at the moment this list is built.
     */
    public static ArrayList<FileItem> buildPrimaryCategoryItems(Context context) {
        ArrayList<FileItem> items = new ArrayList<>();
        FileItem bc = new FileItem();
        bc.titleRes = R.string.pri_recent;
        bc.iconRes = R.drawable.ic_pri_recent;
        bc.path = "recent:";
        bc.setKind(1);
        bc.navigable = true;
        bc.type = 6;
        bc.size = FileManager.getRecentCount();
        items.add(bc);
        bc = new FileItem();
        bc.titleRes = R.string.pri_folder;
        bc.subtitle = context.getString(R.string.pri_folder_sub);
        bc.iconRes = R.drawable.ic_pri_folder;
        bc.path = "tree:";
        bc.setKind(1);
        bc.navigable = true;
        bc.type = 6;
        items.add(bc);
        bc = new FileItem();
        bc.titleRes = R.string.pri_file;
        bc.subtitle = context.getString(R.string.pri_file_sub);
        bc.iconRes = R.drawable.ic_pri_file;
        bc.path = "doc:";
        bc.setKind(1);
        bc.navigable = true;
        bc.type = 6;
        items.add(bc);
        return items;
    }

    /**
     * Turns parsed links into items of type 7. A URI with the "file" scheme keeps only its path as
     * fi.path, while any other scheme keeps the whole URI string.
     */
    public static ArrayList<FileItem> buildUriItems(List<ApInfoParser> apk_urls) {
        ArrayList<FileItem> items = new ArrayList<>();
        for(ApInfoParser p: apk_urls){
            FileItem fi = new FileItem();
            fi.uri = Uri.parse(p.uri);
            fi.name = fi.title = p.name;
            fi.size = p.size;
            fi.type = 7;
            boolean isLocalFile = "file".equals(fi.uri.getScheme());
            fi.extra = p.extra;
            if(isLocalFile){
                fi.path = fi.uri.getPath();
            }else{
                fi.path = p.uri;
            }
            int ftype = FileActions.typeOf(fi.name);
            // APK thumbnails get an "apk:" prefix for local files and an "apkurl:" prefix for
            // remote ones; image and video types use the URI string itself.
            if(ftype == 12){
                if(isLocalFile){
                    fi.thumbnail = "apk:"+fi.path;
                }else{
                    fi.thumbnail = "apkurl:"+p.uri;
                }
            }else if(ftype == 3 || ftype == 2){
                fi.thumbnail = p.uri;
            }else{
                fi.iconRes = getFileIconRes(fi.name);
            }
            items.add(fi);
        }
        return items;
    }

    /**
     * Reads a video query result into FileItems of kind 1, each addressed by appending the row id
     * to the query's content URI. A row that throws while being read is logged and skipped, so one
     * bad row does not end the list. An empty result gives an empty list, and the cursor is left
     * for the caller to close.
     */
    public static ArrayList<FileItem> readImageCursor(PinyinTable.QueryResult qr){
        ArrayList<FileItem> mELikes = new ArrayList<FileItem>();
        if(qr.isEmpty()){
            return mELikes;
        }
        int colIdxId = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        int colIdxName = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        int colIdxTaken = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        int colIdxModified = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
        int colIdxSize = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
        // The DURATION and DATE_TAKEN lookups match the projection built by queryVideoBuckets,
        // which is the only source of results passed here in this file.
        int colIdxTtmb = qr.cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
        int colIdxTable = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
        int colIdxPath = qr.cursor.getColumnIndex(pathColumnName());
        while(qr.cursor.moveToNext()){
            String name = qr.cursor.getString(colIdxName);
            FileItem fi = new FileItem(1);
            try {
                long duration = qr.cursor.getLong(colIdxTtmb);
                String music_album = qr.cursor.getString(colIdxTable);
                fi.duration = duration;
                String album = music_album;
                // The title comes from the TITLE column and also serves as the name when
                // DISPLAY_NAME is null.
                fi.title = album;
                String musid = String.valueOf(qr.cursor.getLong(colIdxId));
                if (name != null) {
                    fi.name = name;
                } else {
                    fi.name = fi.title;
                }
                fi.ownerId = resolveMediaPath(qr.cursor.getString(colIdxPath));
                fi.size = qr.cursor.getLong(colIdxSize);
                fi.time = qr.cursor.getLong(colIdxTaken);
                // A taken time below 1000 is treated as missing, and DATE_MODIFIED is used
                // instead.
                if(fi.time < 1000){
                    fi.time = qr.cursor.getLong(colIdxModified);
                }
                // Values below 10^12 are taken to be seconds and scaled to milliseconds, so a
                // DATE_MODIFIED of 1700000000 becomes 1700000000000, while a value already in
                // milliseconds is left as it is.
                if(fi.time < 1000000000000L){
                    fi.time *= 1000;
                }
                fi.uri = Uri.withAppendedPath(qr.uri, musid);
                fi.path = fi.uri.toString();
                fi.thumbnail = fi.path;
                mELikes.add(fi);
            }catch (Exception e){
                Log.e("FileManager","exception:", e);
            }
        }
        return mELikes;
    }
    /**
     * Lists the storage volumes from StoragePaths as navigable items with an "available / total"
     * subtitle; the primary volume gets kind 2 and every other volume gets kind 3.
     */
    public static ArrayList<FileItem> buildVolumeItems(Context context) {
        ArrayList<FileItem> items = new ArrayList<>();
        List<StorageVolumeInfo> volumes = StoragePaths.listStorageVolumes();
        for(StorageVolumeInfo svi:volumes){
            FileItem bc = new FileItem();
            StorageVolumeInfo.StorageStats ss = svi.getStorageStats();
            if(svi.primary){
                bc.titleRes = R.string.internal_storage;
                bc.iconRes = R.drawable.ic_storage_phone;
                bc.setKind(2);
            }else{
                bc.titleRes = R.string.external_sdcard;
                bc.iconRes = R.drawable.ic_sdcard;
                bc.setKind(3);
            }
            // On devices that OsVersion reports as unsupported, the primary volume opens the
            // "pri30:" category page instead of its raw path.
            if(OsVersion.isUnsupportedDevice() && svi.primary) {
                bc.path = "pri30:";
            }else{
                bc.path = svi.path;
            }
            bc.navigable = true;
            bc.subtitle = String.format("%s / %s", FileSizeFormatter.format(context, ss.availableBytes), FileSizeFormatter.format(context, ss.totalBytes));
            items.add(bc);
        }
        return items;
    }
    /**
     * Returns true when path is the storage root itself or lies below it. The separator check
     * stops a sibling such as "/root2" from matching a root of "/root".
     */
    public static boolean isInStorageRoot(String path) {
        ensureStorageRoot();
        return path.startsWith(storageRoot) && (path.length() == storageRoot.length() || path.charAt(storageRoot.length()) == File.separatorChar);
    }
    /**
     * Queries images larger than 10240 bytes whose bucket id is in pathids, newest taken first.
     * pathids must be non-empty because joinWithComma needs at least one element.
     */
    public static PinyinTable.QueryResult queryBucketMedia(String[] pathids,  Context context) {
        String sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        // The ids are inserted straight into the IN list rather than bound as selection arguments,
        // so each one must be a plain integer string such as a value from toHashKey or a
        // BUCKET_ID.
        String whereClause = MediaStore.Images.ImageColumns.SIZE + " > 10240 AND " + MediaStore.Images.ImageColumns.BUCKET_ID+" IN ("+ FileManager.joinWithComma(pathids)+")";
        String[] selectionArgs = null;
        String[] projection = { MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.TITLE,
                pathColumnName(), MediaStore.Images.ImageColumns.DATE_TAKEN};
        PinyinTable.QueryResult qr = PinyinTable.query(context, PinyinTable.imageUri(),
                projection,	whereClause, selectionArgs, sortOrder, false);
        return qr;
    }
    /**
     * Works like queryBucketMedia but for videos, with a floor of 102400 bytes. A null or empty id
     * array drops the bucket filter entirely, which loadCameraVideos relies on for its last
     * fallback.
     */
    public static PinyinTable.QueryResult queryVideoBuckets(String[] pathids,  Context context) {
        String sortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC";
        String whereClause = MediaStore.Images.ImageColumns.SIZE + " > 102400";
        if (pathids != null && pathids.length > 0) {
            whereClause += " AND " + MediaStore.Images.ImageColumns.BUCKET_ID + " IN (" + FileManager.joinWithComma(pathids) + ")";
        }
        String[] selectionArgs = null;
        String[] projection = { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.TITLE,
                pathColumnName(), MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns.DURATION };
        PinyinTable.QueryResult qr = PinyinTable.query(context, PinyinTable.videoUri(),
                projection,	whereClause, selectionArgs, sortOrder, false);
        return qr;
    }
    /**
     * Builds the document URI of the tree's root from the tree URI and its tree document id. It
     * also records that URI as a recent path, so the tree appears under "recent:".
     */
    public static synchronized void rememberTreeUri(Uri tree) {
        treeDocUri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)).toString();
        rencentPaths.add(treeDocUri);
    }

    /**
     * Resolves the primary storage path on the first call only; both path helpers call this before
     * they compare against storageRoot.
     */
    public static void ensureStorageRoot(){
        if(storageRoot == null){
            storageRoot = StoragePaths.getPrimaryPath();
        }
    }

    /**
     * Tries to replace the placeholder artists "<unknown>" and "<Undefined>" with a name taken
     * from the file name by FileActions.matchName. A match is kept only if its lowercase form is
     * already in al. Three passes use the flag pairs (false,false), (true,false) and (true,true),
     * and each later pass only touches items that are still unresolved. The list is then sorted by
     * artist so that loadArtists sees each artist as one consecutive run.
     */
    public static void fixUnknownArtists(ArrayList<FileItem> items, ArrayList<String> al){
        if(items == null || items.size() ==0){
            return;
        }
        for(int k=0;k<items.size();k++){
            FileItem md = items.get(k);
            if ("<unknown>".equalsIgnoreCase(md.artist) || "<Undefined>".equalsIgnoreCase(md.artist)) {
                String name = FileActions.matchName(md.name, false, false);
                if ( name != null && al.contains(name.toLowerCase())){
                    md.artist = name;
                }
            }
        }
        for(int k=0;k<items.size();k++){
            FileItem md = items.get(k);
            if ("<unknown>".equalsIgnoreCase(md.artist) || "<Undefined>".equalsIgnoreCase(md.artist)) {
                String name = FileActions.matchName(md.name, true, false);
                if ( name != null && al.contains(name.toLowerCase())){
                    md.artist = name;
                }
            }
        }
        for(int k=0;k<items.size();k++){
            FileItem md = items.get(k);
            if ("<unknown>".equalsIgnoreCase(md.artist) || "<Undefined>".equalsIgnoreCase(md.artist)) {
                String name = FileActions.matchName(md.name, true, true);
                if ( name != null && al.contains(name.toLowerCase())){
                    md.artist = name;
                }
            }
        }
        // Under a zh default locale a Chinese Collator orders the artists; otherwise plain
        // String.compareTo is used, which puts uppercase letters before lowercase ones.
        boolean chinese = Locale.getDefault().getLanguage().equals("zh");
        Collections.sort(items, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem l, FileItem r) {
                if (chinese) {
                    return java.text.Collator.getInstance(Locale.CHINA).compare(l.artist, r.artist);
                }
                // artist is never null for items from queryMusic, because that method replaces a
                // null artist with an empty string.
                return l.artist.compareTo(r.artist);
            }
        });
    }
    /**
     * Creates a new encoder on each call; canEncode is true only when every character maps into
     * the charset.
     */
    public static boolean isGb2312Encodable(String s) {
        return java.nio.charset.Charset.forName("GB2312")
                .newEncoder()
                .canEncode(s);
    }
    public static boolean isLatin1Encodable(String s) {
        return java.nio.charset.Charset.forName("ISO-8859-1")
                .newEncoder()
                .canEncode(s);
    }

    /**
     * Reverses a common mis-decoding: each char is turned back into its Latin-1 byte and the bytes
     * are read as GB2312, so two Latin-1 chars that form a GB2312 pair become one Chinese
     * character. If a charset is unsupported, the input is returned unchanged.
     */
    public static String decodeGb2312(String s){
        try {
            return new String(s.getBytes("ISO-8859-1"), "gb2312");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Sets each item's initial to the first A–Z letter of its title's pinyin after trimming,
     * upper-casing and stripping punctuation, then sorts by initial. Items without such a letter
     * get "[", the character just after 'Z' in ASCII, so they sort after all lettered items. The
     * sort is stable, so items with equal initials keep their query order.
     */
    public static void sortByInitial(ArrayList<FileItem> al) {
        PinyinConverter converter = PinyinConverter.getInstance();
        for (FileItem mb : al) {
            if (!TextUtils.isEmpty(mb.name)) {
                Map<String,String> pinyin = converter.toPinyinMap(mb.title);
                if (pinyin != null) {
                    if (pinyin.size() > 0) {
                        // Only the first value that the map's iterator yields is used.
                        String sp = pinyin.values().iterator().next();
                        sp = sp.trim().toUpperCase();
                        sp = stripPunctuation(sp);
                        if (!TextUtils.isEmpty(sp)) {
                            char ch = sp.charAt(0);
                            if (ch >= 'A' && ch <= 'Z') {
                                mb.initial = String.valueOf(ch);
                            }
                        }
                    }
                }
            }
            // An initial that is already set and not replaced above is kept; only an empty initial
            // falls back to "[".
            if (TextUtils.isEmpty(mb.initial)) {
                mb.initial = "[";
            }
        }
        Collections.sort(al, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem m1, FileItem m2) {
                return m1.initial.compareTo(m2.initial);
            }
        });
    }
    /**
     * Adds the document both to the list that keeps repeats and to the deduplicated recent set,
     * under the class lock that rememberTreeUri also takes.
     */
    public static synchronized void addRecentDoc(String doc_uri) {
        recent_docs.add(doc_uri);
        rencentPaths.add(doc_uri);
    }
    /**
     * Clears only recent_docs; entries already in rencentPaths stay listed under "recent:".
     */
    public static synchronized void clearRecentDocs() {
        recent_docs.clear();
    }

    /**
     * Removes every character in the bracket class, which holds ASCII and full-width punctuation,
     * so "A-B。" becomes "AB".
     */
    public static String stripPunctuation(String str) {
        String pt = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&amp;*（）——+|{}《》【】‘；：”“’。，、？|-]";
        return str.replaceAll(pt, "");
    }
    /**
     * Groups images or videos by MediaStore bucket. A first query collects bucket ids with their
     * display names. Then each bucket is queried on its own with a size floor, and a group titled
     * "name(count)" is built from its rows. The camera bucket is sorted first and the remaining
     * buckets follow by item count, largest first.
     */
    public static FileGroupList loadMediaFolders(Context context, boolean _video) {
        FileGroupList groupList = new FileGroupList();

        if (!FileManager.hasPermissionOfReadExternalStorage(context)) {
            groupList.status = 2;
            return groupList;
        }
        ArrayList<BackupCategory> saved = new ArrayList<>();
        groupList.groups = saved;
        PinyinTable.QueryResult qr;
        PinyinTable.MediaUri uri;
        String m_SIZE;
        String[] projection;
        // Videos use a 102400-byte floor and a projection that adds DURATION; images use a
        // 10240-byte floor.
        if(_video){
            uri = PinyinTable.videoUri();
            m_SIZE = "102400";//如果图片尺寸小于最小尺寸，则不显示
            projection = new String[] { MediaStore.Video.VideoColumns._ID,MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.SIZE, MediaStore.Images.ImageColumns.TITLE,
                    pathColumnName(), MediaStore.Video.VideoColumns.DURATION };
        }else{
            uri = PinyinTable.imageUri();
            m_SIZE = "10240";//如果图片尺寸小于最小尺寸，则不显示
            projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.TITLE,
                    pathColumnName() };
        }

        String whereClause = null;
        String[] selectionArgs = null;
        qr = PinyinTable.query(
                context,
                uri,
                //The names of the columns to return.
                new String[] {MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,MediaStore.Images.ImageColumns.BUCKET_ID},
                //The conditions to filter with.
                whereClause,
                //Arguments for conditions (not used).
                selectionArgs,
                //Sort order (not used).
                null,
                true);
        // When this first query has no result, an empty group list is returned with the status
        // left unchanged.
        if(qr.isEmpty()){
            return groupList;
        }
        HashMap<String,String> buckets = new HashMap<>();
        String who = null;
        try{
            while (qr.cursor.moveToNext()){
                // The bucket named "Camera" or "相机" is remembered so the final sort can put it
                // first; if several buckets match, the last one read wins.
                if("Camera".equals(qr.cursor.getString(0)) || "相机".equals(qr.cursor.getString(0))){
                    who = qr.cursor.getString(1);
                }
                // The map is keyed by bucket id, so repeated rows for one bucket collapse into a
                // single entry.
                buckets.put(qr.cursor.getString(1),qr.cursor.getString(0));
            }
        }finally {
            qr.close();
        }
        for(String k : buckets.keySet()){
            // Buckets without an id are skipped.
            if(TextUtils.isEmpty(k)){
                continue;
            }
            String sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
            whereClause = MediaStore.Images.ImageColumns.SIZE + " > "+m_SIZE+" AND "+MediaStore.Images.ImageColumns.BUCKET_ID+"="+k;
            qr = PinyinTable.query(
                    context,
                    uri,
                    //The names of the columns to return.
                    projection,
                    //The conditions to filter with.
                    whereClause,
                    //Arguments for conditions (not used).
                    selectionArgs,
                    sortOrder,
                    false);
            if(qr.isEmpty()){
                continue;
            }
            // A result with zero rows is closed and the bucket is dropped.
            if(qr.getCount() ==0 ){
                qr.close();
                continue;
            }
            ArrayList<FileItem> items = new ArrayList<>();
            int colIdxId = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int colIdxName = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            int colIdxModified = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
            int colIdxSize = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
            int colIdxTtmb = -1;
            if(_video){
               colIdxTtmb = qr.cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
            }
            int colIdxPath = qr.cursor.getColumnIndex(pathColumnName());
            while(qr.cursor.moveToNext()){
                String name = qr.cursor.getString(colIdxName);
                // Kind 1 marks videos and kind 3 marks images, the same codes that readImageCursor
                // and loadPhotoDates use.
                FileItem fi = new FileItem(_video ? 1 : 3);
                try {
                    String musid = String.valueOf(qr.cursor.getLong(colIdxId));
                    if (name != null) {
                        fi.name = name;
                    } else {
                        fi.name = fi.title;
                    }
                    fi.title = fi.name;
                    if(_video){
                        fi.duration = qr.cursor.getLong(colIdxTtmb);
                    }
                    fi.ownerId = resolveMediaPath(qr.cursor.getString(colIdxPath));
                    fi.size = qr.cursor.getLong(colIdxSize);
                    // These groups use DATE_MODIFIED only, with no DATE_TAKEN lookup as in
                    // readImageCursor.
                    fi.time = qr.cursor.getLong(colIdxModified);
                    if(fi.time < 1000000000000L){
                        fi.time *= 1000;
                    }

                    fi.uri = Uri.withAppendedPath(qr.uri, musid);
                    fi.path = fi.uri.toString();
                    fi.thumbnail = fi.path;
                    items.add(fi);
                }catch (Exception e){
                    Log.e("FileManager","gl exception:", e);
                }
            }
            if (items.size() > 0) {
                BackupCategory bc = new BackupCategory();
                // description keeps the bucket id, and the sort below compares it with the camera
                // bucket id.
                bc.description = k;
                // For example, a bucket named Screenshots with 12 items gets the title
                // "Screenshots(12)".
                bc.setTitle(buckets.get(k)+"("+items.size()+")");
                bc.setEnabled(true);
                bc.setItems(items);
                saved.add(bc);
            }
            qr.close();
        }
        // Copied into an effectively final local so the anonymous comparator can capture it.
        String who1 = who;
        // For two buckets that are not the camera bucket, holding 5 and 12 items, compare returns
        // 12 - 5 = 7, so the larger bucket comes first.
        Collections.sort(saved, new Comparator<BackupCategory>() {
            @Override
            public int compare(BackupCategory t1, BackupCategory t2) {
                if(who1 != null && t1.description.equals(who1) ){
                    return -1;
                }
                if(who1 != null && t2.description.equals(who1) ){
                    return 1;
                }
                return t2.getItems().size() - t1.getItems().size();
            }
        });

        return groupList;
    }
    public static FileGroupList loadImageFolders(Context context) {
        return loadMediaFolders(context, false);
    }
    public static FileGroupList loadVideoFolders(Context context) {
        return loadMediaFolders(context, true);
    }
    /**
     * Produces the decimal String.hashCode of the lowercased path, which can carry a minus sign;
     * the result is used as a bucket id inside BUCKET_ID IN lists.
     */
    public static String toHashKey(String path){
       return String.valueOf(path.toLowerCase().hashCode());
    }
    /**
     * Maps each image BUCKET_ID to its BUCKET_DISPLAY_NAME. An empty query result gives an empty
     * map, and a repeated id keeps the last name read.
     */
    public static HashMap<String, String> queryBucketNames(Context context) {
        PinyinTable.QueryResult qr = PinyinTable.query(
                context,
                PinyinTable.imageUri(),
                //The names of the columns to return.
                new String[] {MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,MediaStore.Images.ImageColumns.BUCKET_ID},
                //The conditions to filter with.
                null,
                //Arguments for conditions (not used).
                null,
                //Sort order (not used).
                null,
                true);

        HashMap<String,String> buckets = new HashMap<>();
        if(qr.isEmpty()){
            return buckets;
        }
        try{
            while (qr.cursor.moveToNext()){
                buckets.put(qr.cursor.getString(1),qr.cursor.getString(0));
            }
        }finally {
            qr.close();
        }
        return buckets;
    }
    /**
     * Video version of queryBucketNames; loadCameraVideos uses it for its display-name fallback.
     */
    public static HashMap<String, String> queryVideoBucketNames(Context context) {
        PinyinTable.QueryResult qr = PinyinTable.query(
                context,
                PinyinTable.videoUri(),
                new String[] {MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,MediaStore.Video.VideoColumns.BUCKET_ID},
                null,
                null,
                null,
                true);

        HashMap<String,String> buckets = new HashMap<>();
        if(qr.isEmpty()){
            return buckets;
        }
        try{
            while (qr.cursor.moveToNext()){
                buckets.put(qr.cursor.getString(1),qr.cursor.getString(0));
            }
        }finally {
            qr.close();
        }
        return buckets;
    }
    /**
     * Joins each camera_folder entry to the external storage directory path and hashes it with
     * toHashKey, so the keys come out in the same order as camera_folder.
     */
    public static String[] buildCameraPathHashes() {
        String[] sha1s = new String[camera_folder.length];
        int k = 0 ;
        for(String f : camera_folder){
            sha1s[k] = toHashKey(Environment.getExternalStorageDirectory().getPath()+"/"+f);
            k++;
        }
        return sha1s;
    }
    /**
     * Groups camera photos by calendar day. It tries the hashed camera_folder keys first and then
     * buckets named after the camera, with no fallback to all images. Rows arrive newest taken
     * first, and a new group starts whenever a photo's start of day differs from the current
     * group's, so each group is one run of same-day photos titled yyyy-MM-dd.
     */
    public static FileGroupList loadPhotoDates(Context context) {
        FileGroupList groupList = new FileGroupList();
        if (!FileManager.hasPermissionOfReadExternalStorage(context)) {
            groupList.status = 2;
            return groupList;
        }
        String[] pathkeys =  buildCameraPathHashes();
        PinyinTable.QueryResult qr = queryBucketMedia(pathkeys, context);
        ArrayList<BackupCategory> byDays = new ArrayList<>();
        groupList.groups = byDays;
        if(qr.isEmpty() || qr.getCount() == 0){
            ArrayList<String> reqkeys = new ArrayList<>();
            HashMap<String,String> buckets = queryBucketNames(context);
            for(Map.Entry<String, String> k : buckets.entrySet()){
                if (k.getValue() != null && (k.getValue().equals("相机") || k.getValue().equals("Camera")|| k.getValue().equals("照片"))) {
                    reqkeys.add(k.getKey());
                }
            }
            if(reqkeys.size() >0){
                qr.close();
                qr = queryBucketMedia(reqkeys.toArray(new String[0]), context);
            }
        }
        // Unlike the zero-count case below, this path returns without calling close.
        if(qr.isEmpty()){
            LinkLog.logWarning("FileManager","No photo 2");
            return groupList;
        }
        if(qr.getCount() == 0){
            qr.close();
            return groupList;
        }
        BackupCategory anchor = null;
        long anchor_time = 0;
        int colIdxId = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        int colIdxName = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        int colIdxTaken = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        int colIdxModified = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
        int colIdxSize = qr.cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
        int colIdxPath = qr.cursor.getColumnIndex(pathColumnName());
        ArrayList<FileItem> items = null;
        // Formats in the default time zone and locale; the day boundary itself comes from
        // TimeFormatUtils.getStartOfDayMillis.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        while(qr.cursor.moveToNext()){
            String name = qr.cursor.getString(colIdxName);
            FileItem fi = new FileItem(3);
            try {
                String musid = String.valueOf(qr.cursor.getLong(colIdxId));
                if (name != null) {
                    fi.name = name;
                } else {
                    fi.name = fi.title;
                }
                fi.title = fi.name;
                fi.ownerId = resolveMediaPath(qr.cursor.getString(colIdxPath));
                fi.size = qr.cursor.getLong(colIdxSize);
                fi.time = qr.cursor.getLong(colIdxTaken);
                if(fi.time < 1000){
                    fi.time = qr.cursor.getLong(colIdxModified);
                }
                if(fi.time < 1000000000000L){
                    fi.time *= 1000;
                }
                fi.uri = Uri.withAppendedPath(qr.uri, musid);
                fi.path = fi.uri.toString();
                fi.thumbnail = fi.path;
                if(items == null){
                   items = new ArrayList<>();
                }
                // For example, photos taken at 21:00 and 09:00 on one day share a start of day and
                // land in one group, while the next row from the previous day opens a new group.
                if(anchor == null || anchor_time != TimeFormatUtils.getStartOfDayMillis(fi.time)){
                    anchor = new BackupCategory();
                    anchor.setEnabled(true);
                    anchor_time = anchor.lastChanged = TimeFormatUtils.getStartOfDayMillis(fi.time);
                    anchor.setTitle(fmt.format(new Date(anchor.lastChanged)));
                    items = new ArrayList<>();
                    anchor.setItems(items);
                    byDays.add(anchor);
                }
                items.add(fi);
            }catch (Exception e){
                Log.e("FileManager","gl exception:", e);
            }
        }
        qr.close();
        return groupList;
    }

    /**
     * Synchronized with rememberTreeUri, so a reader sees the value written by the latest
     * completed call.
     */
    public synchronized static String getTreeDocumentUri() {
        return treeDocUri;
    }

    /**
     * Returns a copy, so changes to the returned list leave recent_docs untouched.
     */
    public static List<String> getRecentDocs() {
        return new LinkedList<>(recent_docs);
    }

    /**
     * Resolves a navigation path into one untitled group. Pseudo paths pick fixed builders, a path
     * starting with the file separator is listed with java.io.File, and any other string goes to
     * StorageScope.listItems. path must be non-null, because a null value falls through to
     * startsWith.
     */
    public static FileGroupList loadDirectory(Context context, String path) {
        ArrayList<BackupCategory> groups = new ArrayList<>();
        BackupCategory bgroup = new BackupCategory();
        FileGroupList r = new FileGroupList();
        r.groups = groups;
        if(TextUtils.equals(path, "inbox:")){//收件箱
            bgroup.setItems(buildInboxItems(context));
            groups.add(bgroup);
            bgroup.setTitle("");
        }else if (TextUtils.equals("vol:",path)) {//sd卡
            bgroup.setItems(FileManager.buildVolumeItems(context));
            // pending is set only for the volume page and the category page.
            bgroup.pending = true;
            groups.add(bgroup);
            bgroup.setTitle("");
        }else if("pri30:".equals(path)){//文件分类导航
            bgroup.setItems(buildPrimaryCategoryItems(context));
            bgroup.pending = true;
            groups.add(bgroup);
            bgroup.setTitle("");
        }else if("tree:".equals(path)){
            bgroup.setItems(loadTreeRoot(context));
            groups.add(bgroup);
            bgroup.setTitle("");
        }else if("recent:".equals(path)){
            bgroup.setItems(loadFileItems(context, FileManager.getRecentPaths()));
            groups.add(bgroup);
            bgroup.setTitle("");
        }else if("doc:".equals(path)){
            bgroup.setItems(loadFileItems(context, FileManager.getRecentDocs()));
            groups.add(bgroup);
            bgroup.setTitle("");
        }else if(path.startsWith(File.separator)) {//文件路径
            // The permission check applies only to paths inside the primary storage root on
            // devices that are not reported unsupported; paths outside the root are listed without
            // it.
            if (!OsVersion.isUnsupportedDevice() && isInStorageRoot(path) && !FileManager.hasPermissionOfReadExternalStorage(context)) {
                r.status = 2;
                return r;
            }
            List<File> files = new ArrayList<>();
            File f = new File(path);
            File[] arf;
            // A missing or unreadable folder yields an empty file list instead of an error.
            if (f.exists() && (arf = f.listFiles()) != null) {
                files.addAll(Arrays.asList(arf));
            }
            ArrayList<FileItem> items = FileManager.buildFileItems(files, path);
            Collections.sort(items, new DirectoryFirstComparator(true));
            bgroup.setItems(items);
            bgroup.setTitle("");
            // Unlike the other branches, an empty listing adds no group, so r.groups stays empty.
            if(items.size() >0){
                groups.add(bgroup);
            }
        }else{
            ArrayList<FileItem> items = StorageScope.listItems(path, context);
            // Each listed item gets its owner folder from its URI and a folder or type icon, in
            // the same way as loadFileItems.
            for(int k=0;k<items.size();k++){
                FileItem fi = items.get(k);
                fi.ownerId = StorageScope.folderOf(fi.uri);
                if (fi.isDirectory()) {
                    fi.iconRes = R.drawable.dr_file_folder;
                } else {
                    fi.iconRes = getFileIconRes(fi.name);
                }
            }
            Collections.sort(items, new DirectoryFirstComparator(true));
            bgroup.setItems(items);
            groups.add(bgroup);
            bgroup.setTitle("");
        }
        return r;
    }

    /**
     * Splits installed packages into user apps and system apps, each sorted by name in its own
     * group. When installed is true, it also adds a leading group with up to 8 of the most
     * recently updated user apps. System apps are kept only if they can be launched, and packages
     * whose APK cannot be read are left out.
     */
    public static FileGroupList loadInstalledApps(Context context, boolean installed) {
        FileGroupList fileGroupList = new FileGroupList();
        ArrayList<BackupCategory> groups = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_META_DATA);

        if (apps == null || apps.isEmpty()) {
            // Status 1 is set only from Android 11 (R) on, where package visibility rules can
            // limit what getInstalledPackages returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fileGroupList.status = 1;
            }
            return fileGroupList;
        }

        ArrayList<FileItem> customApps = new ArrayList<>();
        ArrayList<FileItem> systemApps = new ArrayList<>();
        for (PackageInfo app : apps) {
            FileItem md = buildAppItem(app, pm);
            if(app.applicationInfo != null && app.applicationInfo.sourceDir != null && md != null) {
                // FLAG_UPDATED_SYSTEM_APP also counts an updated preinstalled app as a system app.
                boolean system_app = (app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (app.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                // System apps pass only when they have a launch intent; user apps always pass this
                // test.
                if (!system_app || pm.getLaunchIntentForPackage(app.applicationInfo.packageName) != null) {
                    File apk = new File(app.applicationInfo.sourceDir);
                    // An APK that cannot be read is skipped, so the package appears in neither
                    // list.
                    if (apk.canRead()) {
                        md.size = apk.length();
                    }else{
                        continue;
                    }
                    system_app = (app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (app.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                    if (system_app) {
                        systemApps.add(md);
                    } else {
                        // User apps whose package names start with these prefixes are filed with
                        // the system apps.
                        if(!app.applicationInfo.packageName.startsWith("com.vivo.")
                                && !app.applicationInfo.packageName.startsWith("com.oneplus.")
                                && !app.applicationInfo.packageName.startsWith("com.android.bbk.")
                                && !app.applicationInfo.packageName.startsWith("com.bbk.")
                                && !app.applicationInfo.packageName.startsWith("com.nearme.")
                                && !app.applicationInfo.packageName.startsWith("com.heytap.")) {
                            customApps.add(md);
                        }else{
                            systemApps.add(md);
                        }
                    }
                }
            }
        }
        Collections.sort(customApps, (t1,t2)->compareByUpdateTime(t1,t2));
        // The subList view is copied because the name sort below changes customApps, and ArrayList
        // invalidates its sublist views when it is sorted.
        ArrayList<FileItem> recent_upgrade = new ArrayList<>(customApps.subList(0,Math.min(customApps.size(), 8)));
        if (installed && recent_upgrade.size() >0) {
            BackupCategory all_apps = new BackupCategory();
            Collections.sort(recent_upgrade, new AppNameComparator(true));
            all_apps.setItems(recent_upgrade);
            // The title counts all user apps, even though the group holds at most 8 of them,
            // re-sorted by name.
            all_apps.setTitle(context.getString(R.string.app_update)+"("+customApps.size()+")");
            groups.add(all_apps);
        }

        BackupCategory bc = new BackupCategory();
        Collections.sort(customApps, new AppNameComparator(true));
        bc.setItems(customApps);
        // The path values "app" and "systemapp" tag the two full lists; the recent group has no
        // path.
        bc.path = "app";
        bc.setTitle(context.getString(R.string.all_apps)+"("+customApps.size()+")");
        // The all-apps group is added even when it holds no items.
        groups.add(bc);

        //系统应用
        if (systemApps.size() > 0) {
            bc = new BackupCategory();
            Collections.sort(systemApps, new AppNameComparator(true));
            bc.setItems(systemApps);
            bc.path = "systemapp";
            bc.setTitle(context.getString(R.string.app_system)+"("+systemApps.size()+")");
            groups.add(bc);
        }
        fileGroupList.groups = groups;
        return fileGroupList;
    }

    /**
     * From Android 10 the column from pathColumnName already holds a relative path and is returned
     * as it is. On older versions it holds an absolute file path, which is reduced by
     * getRelativeFolder, and a file outside the root gives null.
     */
    public static String resolveMediaPath(String tmp) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return tmp;
        }
        return getRelativeFolder(new File(tmp).getAbsolutePath());
    }

    /**
     * Selects RELATIVE_PATH above Android 9 (P) and the DATA column otherwise; resolveMediaPath
     * interprets the value according to the same version split.
     */
    public static String pathColumnName(){
        return Build.VERSION.SDK_INT>  Build.VERSION_CODES.P?MediaStore.Audio.AudioColumns.RELATIVE_PATH:MediaStore.Audio.AudioColumns.DATA;
    }

    /**
     * Lists audio files larger than 1024000 bytes as kind-2 items, repairing GB2312 text that was
     * mis-read as Latin-1. It then either resolves unknown artists and sorts by artist, or sorts
     * by title initial. The cursor is closed after reading; an empty query result returns an empty
     * list.
     */
    public static ArrayList<FileItem> queryMusic(Context context, boolean sort_by_artist) {
        // The artist order comes from the provider and is re-sorted later by fixUnknownArtists;
        // the TITLE_KEY order is replaced afterwards by sortByInitial.
        String sortOrder = sort_by_artist ? MediaStore.Audio.AudioColumns.ARTIST : MediaStore.Audio.AudioColumns.TITLE_KEY + " ASC";
        String whereClause = MediaStore.Audio.AudioColumns.SIZE + " > ?";
        String[] selectionArgs = { "1024000" };
        String[] projection = { MediaStore.Audio.AudioColumns._ID,MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.DATE_MODIFIED, MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATE_MODIFIED, pathColumnName(), MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.DURATION };
        PinyinTable.QueryResult qr = PinyinTable.query(context, PinyinTable.audioUri(),
                projection,	whereClause, selectionArgs, sortOrder, false);
        if(qr.isEmpty()){
            Log.e("FileManager", "found no music");
            return new ArrayList<>();
        }
        int colIdxId = qr.cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
        int colIdxName = qr.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
        int colIdxModified = qr.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_MODIFIED);
        int colIdxSize = qr.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
        int colIdxAlbum = qr.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        int colIdxAlbumId = qr.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
        int colIdxArtist = qr.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
        int colIdxDuration = qr.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
        int colIdxTable = qr.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
        int colIdxPath = qr.cursor.getColumnIndex(pathColumnName());
        ArrayList<FileItem> mELikes = new ArrayList<FileItem>();
        ArrayList<String> al = new ArrayList<>();
        while(qr.cursor.moveToNext()){
            String name = qr.cursor.getString(colIdxName);
            FileItem fi = new FileItem(2);
            try {
                String album = qr.cursor.getString(colIdxAlbum), artist = qr.cursor.getString(colIdxArtist), music_album = qr.cursor.getString(colIdxTable);
                long al_id = qr.cursor.getLong(colIdxAlbumId), duration = qr.cursor.getLong(colIdxDuration);
                // ASCII text passes both encodability tests and is left alone; only text that fits
                // Latin-1 but not GB2312 is re-decoded.
                if(album != null && isLatin1Encodable(album) && !isGb2312Encodable(album)){
                    album = decodeGb2312(album);
                }
                if(artist != null){
                    if(isLatin1Encodable(artist) && !isGb2312Encodable(artist)){
                        artist = decodeGb2312(artist);
                    }
                }else{
                    artist="";
                }
                fi.artist = artist;
                fi.duration = duration;
                // The TITLE column replaces the album value as the display title, and the same
                // repair is applied to it.
                album = music_album;
                if(isLatin1Encodable(album) && !isGb2312Encodable(album)){
                    album = decodeGb2312(album);
                }
                fi.title = album;
                // An artist that contains "??" is marked "<unknown>" so fixUnknownArtists can try
                // to recover a name from the file name.
                if(fi.artist.contains("??")){
                    fi.artist = "<unknown>";
                }
                String musid = String.valueOf(qr.cursor.getLong(colIdxId));
                if (name != null) {
                    fi.name = name;
                } else {
                    fi.name = fi.title;
                }
                fi.ownerId = resolveMediaPath(qr.cursor.getString(colIdxPath));
                fi.size = qr.cursor.getLong(colIdxSize);
                fi.time = qr.cursor.getLong(colIdxModified);
                if(fi.time < 1000000000000L){
                    fi.time *= 1000;
                }

                fi.uri = Uri.withAppendedPath(qr.uri, musid);
                fi.path = fi.uri.toString();
                fi.iconRes = R.drawable.ic_music;
                // al collects each distinct lowercased artist in first-seen order, and
                // fixUnknownArtists accepts only names from this list.
                if(sort_by_artist && !al.contains(fi.artist.toLowerCase())){
                    al.add(fi.artist.toLowerCase());
                }
                mELikes.add(fi);
            }catch (Exception e){
                Log.e("FileManager","exception:", e);
            }
        }
        qr.close();
        if(sort_by_artist){
            fixUnknownArtists(mELikes,al);
        }else {
            sortByInitial(mELikes);
        }
        return mELikes;

    }

    /**
     * Builds one group per artist from the artist-sorted music list and appends the "<unknown>"
     * group last, if there is one. Without permission it returns status 2; with no songs it
     * returns an empty group list.
     */
    public static FileGroupList loadArtists(Context ctx) {
        FileGroupList fileGroupList = new FileGroupList();
        if(!FileManager.hasPermissionOfReadExternalStorage(ctx)){
            fileGroupList.status = 2;
            return fileGroupList;
        }

        ArrayList<FileItem> mELikes = queryMusic(ctx, true);
        ArrayList<BackupCategory> groups = new ArrayList<>();
        if (mELikes.size() > 0) {
            BackupCategory unknown = null;
            ArrayList<FileItem> as = null;
            BackupCategory me = null;
            for(int k=0;k<mELikes.size();k++){
                FileItem md = mELikes.get(k);
                if (as == null) {
                    as = new ArrayList<>();
                }
                // A new group starts whenever the artist differs from the previous item's, which
                // depends on the sort done by fixUnknownArtists; labels are compared
                // case-sensitively.
                if (me == null || !TextUtils.equals(me.label, md.artist)) {
                    me = new BackupCategory();
                    me.setEnabled(true);
                    me.setTitle(md.artist);
                    me.label = md.artist;
                    as = new ArrayList<>();
                    me.setItems(as);
                    if (!TextUtils.equals(me.getTitle(), "<unknown>")) {
                        groups.add(me);
                    } else {
                        // The "<unknown>" group is held back here so it can be added after all
                        // named artists.
                        unknown = me;
                    }
                }
                as.add(md);
            }
            if (unknown != null) {
                groups.add(unknown);
            }
        }
        fileGroupList.groups = groups;
        return fileGroupList;
    }

    /**
     * Returns all songs above the size floor, ordered by title initial, in a single group, or
     * returns no group when none are found.
     */
    public static FileGroupList loadAllSongs(Context context) {
        FileGroupList fileGroupList = new FileGroupList();
        if (!hasPermissionOfReadExternalStorage(context)) {
            fileGroupList.status = 2;
            return fileGroupList;
        }

        ArrayList<FileItem> al = queryMusic(context, false);
        ArrayList<BackupCategory> groups = new ArrayList<>();
        if (al.size() > 0) {
            BackupCategory mk = new BackupCategory();
            mk.setItems(al);
            mk.setTitle(context.getString(R.string.all_song));
            groups.add(mk);
        }
        fileGroupList.groups = groups;
        return fileGroupList;
    }

    /**
     * Returns a copy in insertion order, so callers cannot change rencentPaths through it.
     */
    public static List<String> getRecentPaths() {
        return new LinkedList<>(rencentPaths);
    }

    public static int getRecentCount() {
        return rencentPaths.size();
    }

    /**
     * For a root of "/storage/emulated/0", the path "/storage/emulated/0/DCIM/Camera/a.jpg" gives
     * "DCIM/Camera" and "/storage/emulated/0/a.jpg" gives ".". The root itself, or any path
     * outside it, gives null.
     */
    public static String getRelativeFolder(String path) {
        ensureStorageRoot();
        if (path.length() > storageRoot.length() && path.startsWith(storageRoot) && path.charAt(storageRoot.length()) == File.separatorChar) {
            int r = path.lastIndexOf(File.separatorChar);
            // When the last separator sits right after the root, the file lies directly in the
            // root, and "." stands for that folder.
            if (r <= storageRoot.length()) {
                return ".";
            }
            return path.substring(storageRoot.length() + 1, r);
        }
        return null;
    }

    /**
     * Maps FileActions type codes to drawable icons; any code without a branch falls back to the
     * unknown-file icon.
     */
    public static int getFileIconRes(String filename) {
        int ftype = FileActions.typeOf(filename);
        if (ftype == 1) {
            return R.drawable.ic_music;
        } else if (ftype == 4) {
            return R.drawable.dr_file_compress;
        } else if (ftype == 8) {
            return R.drawable.dr_file_doc_excel;
        } else if (ftype == 7) {
            return R.drawable.dr_file_doc_ppt;
        } else if (ftype == 5) {
            return R.drawable.dr_file_doc_pdf;
        } else if (ftype == 10) {
            return R.drawable.dr_file_doc_word;
        } else if (ftype == 6) {
            return R.drawable.dr_file_doc;
        } else if (ftype == 12) {
            return R.drawable.exchange_ic_apk;
        } else if (ftype == 2) {
            return R.drawable.exchange_ic_video;
        } else if (ftype == 3) {
            return R.drawable.exchange_ic_pic;
        }
        return R.drawable.dr_file_unkown;
    }
}
