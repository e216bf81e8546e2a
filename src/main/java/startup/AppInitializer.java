package startup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.jalnevo.xshare.R;

import com.jalnevo.xshare.http.bean.UpdateInfo;
import com.jalnevo.xshare.update.UpdateActivity;

import api.ApiClient;
import app.share2.WebServerSetup;
import app.transfer2.TransferService;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's start-up work that needs the storage permission asked for first (MainActivity runs it
 * once the permission request is over), and the update check the user asks for.
 */
public class AppInitializer {

    /**
     * Sets up the storage folders and the transfer service with the content it serves.
     */
    public static void init(Activity activity) {
        WebServerSetup.initWebHandlers();
        TransferService.getInstance().start();
    }

    /**
     * Asks the update server for the newest version; when it is newer than this one, UpdateActivity
     * offers it (as asked for by the user), else the user is told this one is the newest.
     */
    public static void checkUpdate(final Activity activity) {
        ApiClient.apiService.checkUpgrade()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    UpdateInfo info = response.getData();
                    if (info != null && info.getVersionCode() > versionCode(activity)) {
                        Intent intent = new Intent(activity, UpdateActivity.class);
                        intent.putExtra("info", info);
                        intent.putExtra("fromUser", true);
                        activity.startActivity(intent);
                    } else if (info != null) {
                        Toast.makeText(activity, R.string.update_latest, Toast.LENGTH_SHORT).show();
                    }
                }, error -> ApiClient.logMessage(String.valueOf(error)));
    }

    private static int versionCode(Activity activity) throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    }
}
