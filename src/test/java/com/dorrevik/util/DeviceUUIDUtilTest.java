/*
 * Tests DeviceUUIDUtil.getDeviceUUID. The id is the name-based UUID of ANDROID_ID in hex without
 * dashes, and a record of it is stored encrypted in a file under the app's external "dorrevik"
 * files folder. Clearing the static sDeviceUUID by reflection stands for a new process: the id
 * must then come back from the file even after ANDROID_ID has changed. A file that does not
 * decrypt, or whose uuid does not match its key, must be replaced by a record for the current
 * ANDROID_ID. An old device with neither a usable ANDROID_ID nor a MAC must still get a 32-hex id.
 */
package com.dorrevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.dorrevik.db.DatabaseUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;

/** The device id is kept encrypted and survives the process cache. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUUIDUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearCache() throws Exception {
        // The field is private and static, so reflection reads and writes it with a null target.
        // This runs before each test and again inside tests.
        Field cache = DeviceUUIDUtil.class.getDeclaredField("sDeviceUUID");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    private void setAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static String idOf(String key) {
        // nameUUIDFromBytes gives an MD5-based UUID whose 36-character text holds four dashes;
        // removing them leaves 32 hex digits.
        return UUID.nameUUIDFromBytes(key.getBytes()).toString().replace("-", "");
    }

    private File idFile() throws Exception {
        // Takes the first regular file anywhere under the folder, whatever its name, so the tests
        // expect exactly one file there.
        return Files.walk(app.getExternalFilesDir("dorrevik").toPath())
                .filter(Files::isRegularFile).findFirst().get().toFile();
    }

    @Test
    public void sameIdAfterCacheIsGone() throws Exception {
        setAndroidId("first-android-id");
        String id = DeviceUUIDUtil.getDeviceUUID(app);
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(idOf("first-android-id"), id);

        setAndroidId("second-android-id");
        clearCache();
        // ANDROID_ID has changed and the cache is empty, so an equal id can only have come from
        // the stored file.
        assertEquals(id, DeviceUUIDUtil.getDeviceUUID(app));
        // The decrypted record ends with '_' followed by the ANDROID_ID it was made from.
        assertTrue(DatabaseUtil.decryptBody(new String(Files.readAllBytes(idFile().toPath()), "UTF-8"))
                .endsWith("_first-android-id"));
    }

    @Test
    public void oldDeviceWithoutAndroidIdOrMacGetsAnId() {
        // This value, a null MAC and an SDK level forced down to LOLLIPOP_MR1 (22) together make
        // the case named by the test.
        setAndroidId("9774d56d682e549c");
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(noMac);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is final, so it is changed through reflection. The finally block restores it so
        // later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertTrue(DeviceUUIDUtil.getDeviceUUID(app).matches("[0-9a-f]{32}"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void tamperedFileIsIgnoredAndRewritten() throws Exception {
        setAndroidId("first-android-id");
        DeviceUUIDUtil.getDeviceUUID(app);
        File file = idFile();
        setAndroidId("second-android-id");

        // Content that is not encrypted must not be used, so a new id comes from the current key,
        // "second-android-id".
        Files.write(file.toPath(), "not a cipher text".getBytes("UTF-8"));
        clearCache();
        assertEquals(idOf("second-android-id"), DeviceUUIDUtil.getDeviceUUID(app));

        // a record whose uuid is not the one of its key
        String forged = UUID.randomUUID() + "_1_first-android-id";
        Files.write(file.toPath(), DatabaseUtil.encryptBody(forged).getBytes("UTF-8"));
        clearCache();
        // The key changes after the forged record is written, and the result must follow the
        // current key, not the forged uuid.
        setAndroidId("third-android-id");
        assertEquals(idOf("third-android-id"), DeviceUUIDUtil.getDeviceUUID(app));
        // The rewritten record starts with the dashed UUID text, while getDeviceUUID returns it
        // without dashes.
        assertTrue(DatabaseUtil.decryptBody(new String(Files.readAllBytes(file.toPath()), "UTF-8"))
                .startsWith(UUID.nameUUIDFromBytes("third-android-id".getBytes()).toString()));
    }
}
