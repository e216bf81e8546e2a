/*
 * Builds one shared OkHttp client and a Retrofit UpgradeApi once, in the static initializer, when
 * the class is first used. Every request passes the header interceptor first and the body-level
 * logging interceptor second, so logged requests already carry the added headers.
 */
package api;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * API client.
 */
public class ApiClient {
    public static final OkHttpClient httpClient;
    public static final UpgradeApi apiService;

    /** The update server; the system property "xshare.api.baseUrl" points it elsewhere (e.g. stubs/updateserver). */
    static {
        new com.google.gson.Gson();
        OkHttpClient.Builder builder =
                new OkHttpClient.Builder().addInterceptor(new HeaderInterceptor())
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .readTimeout(30L, TimeUnit.SECONDS)
                        .writeTimeout(30L, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true);
        // Added after HeaderInterceptor, so it runs second and sees the finished request; each log
        // line is handed to logMessage.
        builder.addInterceptor(new HttpLoggingInterceptor(ApiClient::logMessage).setLevel(
                HttpLoggingInterceptor.Level.BODY));
        SSLSocketFactory sslSocketFactory = SslUtils.createSslSocketFactory();
        // A null factory means TLS setup failed; the builder then keeps OkHttp's default socket
        // factory.
        if (sslSocketFactory != null) {
            builder.sslSocketFactory(sslSocketFactory, SslUtils.createTrustManager());
        }
        httpClient = builder.build();
        // Gson converts the JSON bodies and the RxJava2 adapter lets interface methods return an
        // Observable.
        apiService =
                new Retrofit.Builder().client(httpClient)
                        .baseUrl(System.getProperty("xshare.api.baseUrl", "https://api.service.example"))
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build()
                        .create(UpgradeApi.class);
    }

    public static void logMessage(String message) {
    }

}
