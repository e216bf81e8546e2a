package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameUtilsTest {
    @Test
    public void separatorsAndReservedCharactersBecomeUnderscores() {
        assertEquals("content___media_ext_1_a=b_c.jpg", NameUtils.toSafeName("content://media/ext/1?a=b|c.jpg"));
        assertEquals("192.168.43.1_8080", NameUtils.toSafeName("192.168.43.1:8080"));
        assertEquals("照片 1.apk", NameUtils.toSafeName("照片 1.apk"));
    }
}
