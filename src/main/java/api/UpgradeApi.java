package api;

import a8.f_2;

import com.jalnevo.xshare.http.bean.Response;
import com.jalnevo.xshare.http.bean.UpdateInfo;

/**
 * API for updates.
 */
public interface UpgradeApi {
    /**
     * Takes no parameters. The path is resolved against the base URL set in ApiClient.
     */
    @f_2("/v1/common/upgrade")
    n6.e_2<Response<UpdateInfo>> checkUpgrade();
}
