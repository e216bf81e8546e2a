/*
 * Connects the transfer service to storage and to a content source, then sends selected files to
 * devices as background jobs on the shared pool. initWebHandlers sets up the TransferService that
 * both send methods reach through getInstance. Each send method converts FileItem entries to
 * BaseItem, groups some of them into ItemSet objects by type number, and passes one ordered list
 * to TransferService for each target device.
 */
package app.share2;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;

import app.util.AppStorage;

import app.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import app.backup.FileItem;

import app.transfer2.ContentSource;
import app.transfer2.TransferService;

import app.transfer3.ItemSet;
import app.transfer3.BaseItem;

import com.bumptech.glide.Glide;

import device.ConnectedDevice;

import app.core.WifiService;

public class WebServerSetup {
    public static void initWebHandlers() {
        AppStorage.initDirs();

        // The service gets the application context before its callback and content source are set.
        TransferService.init(XShareApp.context);
        TransferService.setCallback(AppStorage.getPathProvider());
        TransferService.setContentSource(new ContentSource() {
            @Override
            public boolean writeTo(String uriStr, OutputStream oStream) {
                try {
                    // Glide loads the URI as a 150 by 150 bitmap and skips the memory cache; get()
                    // blocks until the image is ready, and a load failure or an interrupt returns
                    // false.
                    Bitmap bitmap = Glide.with(XShareApp.context).asBitmap().skipMemoryCache(true).load(uriStr).submit(150, 150).get();
                    // The bitmap is written as WEBP at quality 20 straight into the caller's
                    // stream, which is not closed here.
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 20, oStream);

                    return true;
                } catch (ExecutionException | InterruptedException e) {
                    return false;
                }
            }

            // Serves the bundled index.html as UTF-8 bytes, with its placeholders filled from
            // string resources and a fixed version, or returns null on an I/O error.
            @Override
            public byte[] getBytes() {
                InputStream iStream = null;
                AssetManager assetManager = XShareApp.context.getAssets();
                try{
                    // The buffer is sized by available() and filled by a single read; only
                    // bytesRead bytes are decoded.
                    iStream = assetManager.open("index.html");

                    //Get file length
                    int lengthOfFile = iStream.available();

                    //Create buffer
                    byte[] buffer = new byte[lengthOfFile];

                    //Read file to buffer
                    int bytesRead = iStream.read(buffer);

                    return new String(buffer, 0, bytesRead, StandardCharsets.UTF_8).replace("__$TITLE$__", XShareApp.context.getString(R.string.main_page_title)).replace("__$APP_NAME$__", XShareApp.context.getString(R.string.app_name)).replace("__$SLOGAN$__", XShareApp.context.getString(R.string.main_page_slogan)).replace("__$DOWNLOAD$__", XShareApp.context.getString(R.string.main_page_download)).replace("__$VERSION$__", "2.0").getBytes(StandardCharsets.UTF_8);
                }catch(IOException ex){
                    return null;
                }finally {
                    IoUtils.closeQuietly(iStream);
                }
            }
        });
    }

    public static void sendSortedItems(final List<FileItem> selectedItems) {
        TaskExecutor.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                List<BaseItem> allItems = new LinkedList<BaseItem>();
                // Items of type 5 go to the set made with 5, type 3 to the one made with 1, type 1
                // to 3, type 2 to 2, and any unlisted type to 0; only the type-5 set is filled
                // with a null owner.
                ItemSet videos = new ItemSet(null, 5);
                ItemSet audios = new ItemSet(null, 1);
                ItemSet pictures = new ItemSet(null, 2);
                ItemSet albums = new ItemSet(null, 3);
                ItemSet others = new ItemSet(null, 0);

                for (FileItem item : selectedItems) {

                    if (item.getType() == 5) {
                        videos.add(item.toItem(), null);
                    }else if (item.getType() == 3) {
                        audios.add(item.toItem(), item.ownerId);
                    }else if (item.getType() == 1) {
                        albums.add(item.toItem(), item.ownerId);
                    } else if (item.getType() == 2) {
                        pictures.add(item.toItem(), item.ownerId);
                    }else if (item.getType() == 10 || item.getType() == 9 || item.getType() == 8) {
                        // these types are sent one by one, not grouped into a set
                        allItems.add(item.toItem());
                    } else {
                        others.add(item.toItem(), item.ownerId);
                    }
                }

                // non-empty sets go in front of the single items, the rest set at the end
                if (pictures.size() > 0) {
                    // Each add at index 0 goes in front, so the order ends up videos, audios,
                    // albums, pictures, single items, others; one type-5, one type-2 and one
                    // type-8 item give [videos set, pictures set, item].
                    allItems.add(0, pictures);
                }
                if (albums.size() > 0) {
                    allItems.add(0, albums);
                }
                if (audios.size() > 0) {
                    allItems.add(0, audios);
                }
                if (videos.size() > 0) {
                    allItems.add(0, videos);
                }
                if (others.size() > 0) {
                    allItems.add(others);
                }

                // The device list is read when the task runs, and the same list goes to each
                // device with 1 as the last argument.
                for (ConnectedDevice device : WifiService.getInstance().getDevices()) {
                    TransferService.getInstance().sendItems(allItems, device.getDeviceId(), 1);
                }
            }
        });
    }

    public static void sendGroupedItems(final List<FileItem> selectedItems, final List<ConnectedDevice> devices) {
        TaskExecutor.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                List<BaseItem> others = new LinkedList<BaseItem>();
                List<BaseItem> photos = new LinkedList<BaseItem>();

                for (FileItem item : selectedItems) {
                    BaseItem rawItem = item.toItem();

                    // Type-3 items and every type except 2 take the FileItem's name; type-2 items
                    // keep the name that toItem gave them.
                    if (item.getType() == 3) {
                        rawItem.setName(item.getName());
                        photos.add(rawItem);
                    } else {
                        if (item.getType() != 2) {
                            rawItem.setName(item.getName());
                        }
                        others.add(rawItem);
                    }
                }

                // more than four photos are sent as one set named after the first photo
                if (photos.size() > 4) {
                    // The set is appended after the other items: seven type-3 items and two others
                    // give three entries, the two others and then one set of seven, while four
                    // type-3 items stay four separate entries.
                    ItemSet itemSet = new ItemSet(null, 1);
                    for (BaseItem photo : photos) {
                        if (itemSet.size() == 0) {
                            itemSet.setName(photo.getName());
                        }
                        itemSet.add(photo, null);
                    }
                    others.add(itemSet);
                } else {
                    others.addAll(photos);
                }

                for (ConnectedDevice device : devices) {
                    // Only the given devices receive the list, with 0 as the last argument.
                    TransferService.getInstance().sendItems(others, device.getDeviceId(), 0);
                }
            }
        });
    }
}
