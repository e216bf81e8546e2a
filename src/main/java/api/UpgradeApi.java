/*
 * One GET update check, delivered as an RxJava Observable of the wrapped UpdateInfo.
 */
package api;

import retrofit2.http.GET;

import com.jalnevo.xshare.http.bean.Response;
import com.jalnevo.xshare.http.bean.UpdateInfo;

/**
 * API for updates.
 */
public interface UpgradeApi {
    @GET("/v1/common/upgrade")
    io.reactivex.Observable<Response<UpdateInfo>> checkUpgrade();
}
