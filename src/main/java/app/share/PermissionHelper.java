/*
 * Adds prompts to a PermissionChecker. Type 7 is always queued, and type 8 only below Android 10.
 * Each type is added only if the checker does not already contain it, so repeated calls do not
 * create duplicates.
 */
package app.share;

import android.os.Build;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;

import app.util.PermissionChecker;

public class PermissionHelper {
    /**
     * 检查并添加动态权限
     */
    public static void requestPermissions(PermissionChecker checker) {
        // 存储权限
        if (!checker.containsType(7)) {
            checker.addItem(7,
                    XShareApp.app.getString(R.string.storage_prompt));
        }

        // 读取电话状态
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Reached only below Android 10; on Q and later, type 8 is never queued.
            if (!checker.containsType(8)) {
                checker.addItem(8,
                        XShareApp.app.getString(R.string.permission_phone_state_tips));
            }
        }
    }
}
