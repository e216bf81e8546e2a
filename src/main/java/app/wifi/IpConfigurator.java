package app.wifi;

import android.net.wifi.WifiConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;

/**
 * Sets the hidden IP assignment ("STATIC" or "DHCP") and static address of a WifiConfiguration by
 * reflection.
 */
public class IpConfigurator {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void setIpAssignment(String assign, WifiConfiguration config, String ip, String gateway) throws Exception {
        Class enumClass = Class.forName("android.net.IpConfiguration$IpAssignment");
        Object value = Enum.valueOf(enumClass, assign);
        config.getClass().getMethod("setIpAssignment", enumClass).invoke(config, value);
        if (!"STATIC".equals(assign)) {
            return;
        }
        Class<?> linkClass = Class.forName("android.net.LinkAddress");
        Constructor<?> linkCtor = linkClass.getConstructor(InetAddress.class, int.class);
        Object linkAddress = linkCtor.newInstance(InetAddress.getByName(ip), 24);
        Class<?> staticClass = Class.forName("android.net.StaticIpConfiguration");
        Object staticConfig = staticClass.newInstance();
        Field ipField = staticClass.getField("ipAddress");
        ipField.set(staticConfig, linkAddress);
        Field gatewayField = staticClass.getField("gateway");
        gatewayField.set(staticConfig, InetAddress.getByName(gateway));
        config.getClass().getMethod("setStaticIpConfiguration", staticClass).invoke(config, staticConfig);
    }
}
