/*
 * Tests StorageManager under Robolectric. Every listed SD volume must be writable, the external
 * storage folder must be a writable directory, and every storage path must be a directory. Total
 * memory must match the host's /proc/meminfo, and available memory must come from the
 * ActivityManager shadow.
 */
package com.dorrevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Storage volumes and memory figures. */
@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsWritableVolumesAndUsableDirectory() {
        StorageManager.onStroageChanged();
        List<String> volumes = StorageManager.getSDVolumns(app);
        assertFalse(volumes.isEmpty());
        for (String volume : volumes) {
            assertTrue(StorageManager.canWrite(volume));
        }
        File dir = StorageManager.getExternalStorageDirectory(app);
        assertTrue(dir.isDirectory() && dir.canWrite());
        for (String path : StorageManager.getStorageDirectories()) {
            assertTrue(new File(path).isDirectory());
        }
    }

    @Test
    public void readsMemoryFromHost() throws Exception {
        // The first line of /proc/meminfo reads like "MemTotal: 16384 kB". The second
        // whitespace-separated field is in kB, so 16384 is expected as 16777216 bytes. The test
        // relies on a Linux host.
        String memTotal = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0).split("\\s+")[1];
        assertEquals(Long.parseLong(memTotal) * 1024, StorageManager.getTotalMemory());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 123456789L;
        // The shadow returns this MemoryInfo, so getAvailMemory must pass availMem through
        // unchanged.
        shadowOf(am).setMemoryInfo(info);
        assertEquals(123456789L, StorageManager.getAvailMemory(app));
    }
}
