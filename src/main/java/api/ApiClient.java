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

    static {
        new com.google.gson.a_2();
        // Runs once, on first use of the class. An exception here leaves ApiClient unusable for
        // the rest of the process.
        OkHttpClient.Builder builder =
                new OkHttpClient.Builder().a(new HeaderInterceptor())
                        .d(10L, TimeUnit.SECONDS)
                        .j(30L, TimeUnit.SECONDS)
                        .m(30L, TimeUnit.SECONDS)
                        .k(true);
        // Body-level logging passes each line to logMessage.
        builder.a(new HttpLoggingInterceptor(ApiClient::logMessage).d(
                HttpLoggingInterceptor.Level.BODY));
        SSLSocketFactory sslSocketFactory = SslUtils.createSslSocketFactory();
        // A null factory means the TLS context could not be set up. In that case the builder keeps
        // its default socket settings.
        if (sslSocketFactory != null) {
            builder.sslSocketFactory(sslSocketFactory, SslUtils.createTrustManager());
        }
        httpClient = builder.build();
        apiService =
                new Retrofit.Builder().g(httpClient)
                        .baseUrl("https://api.service.example")
                        .b(z7.a_2.f())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.d())
                        .build()
                        .create(UpgradeApi.class);
    }

    public static void logMessage(String message) {
    }

}
