package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalnevo.xshare.http.bean.Response;
import com.jalnevo.xshare.http.bean.UpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class UpgradeApiTest {
    /** The update check goes out with the app's headers and its JSON reply becomes an UpdateInfo. */
    @Test
    public void checkUpgradeSendsHeadersAndParsesReply() {
        Locale.setDefault(Locale.US);
        AtomicReference<Request> sent = new AtomicReference<>();
        String json = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"versionCode\":201,\"versionName\":\"2.1\","
                + "\"desc\":\"fixes\",\"force\":true,\"size\":3145728,\"url\":\"http://127.0.0.1/x.apk\"}}";
        // The app's client, ended by an interceptor that answers instead of the network.
        OkHttpClient client = ApiClient.httpClient.newBuilder().addInterceptor(chain -> {
            sent.set(chain.request());
            return new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK")
                    .body(ResponseBody.create(MediaType.get("application/json"), json)).build();
        }).build();
        UpgradeApi api = new Retrofit.Builder().client(client).baseUrl("http://127.0.0.1")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(UpgradeApi.class);

        Response<UpdateInfo> reply = api.checkUpgrade().blockingFirst();

        Request request = sent.get();
        assertEquals("/v1/common/upgrade", request.url().encodedPath());
        assertEquals("200", request.header("X-VC"));
        assertEquals("2.0", request.header("X-VN"));
        assertEquals("0", request.header("X-PID"));
        assertNotNull(request.header("X-CHN"));
        assertEquals("en_US", request.header("X-LAN"));
        UpdateInfo info = reply.getData();
        assertEquals(201, info.getVersionCode());
        assertEquals("2.1", info.getVersionName());
        assertTrue(info.isForce());
        assertEquals(3145728L, info.getSize());
    }
}
