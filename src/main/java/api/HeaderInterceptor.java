/*
 * Rewrites each outgoing request so it carries fixed version and product headers, the app's
 * channel and the current locale.
 */
package api;

import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.walle.ChannelUtil;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Header interceptor to add custom headers to HTTP requests.
 */
public class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        //add common headers.
        Request.Builder builder = chain.request().newBuilder();
        builder.addHeader("X-VC", String.valueOf(200));
        builder.addHeader("X-VN", "2.0");
        builder.addHeader("X-PID", String.valueOf(0));
        // The channel is looked up again on every request from the application instance.
        builder.addHeader("X-CHN", ChannelUtil.getChannel(XShareApp.getInstance()));
        Locale curLocale = Locale.getDefault();
        if (curLocale != null) {
            // header() replaces any existing X-LAN value, unlike addHeader; a US English locale
            // gives en_US, and an empty country leaves a trailing underscore.
            builder.header("X-LAN", curLocale.getLanguage() + "_" + curLocale.getCountry());
        }
        return chain.proceed(builder.build());
    }
}
