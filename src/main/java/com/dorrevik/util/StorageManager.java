/*
 * Finds writable storage volume paths and caches the list under LOCK until onStroageChanged clears
 * it. getSDVolumns picks a source by API level: the system StorageManager's getVolumePaths called
 * by reflection, with environment-variable paths as a fallback from API 17, or on the oldest
 * devices the mount points in /proc/mounts that also appear in the vold config. Each source keeps
 * only existing directories that are writable, and canWrite checks this by writing a temporary
 * file. getExternalStorageDirectory uses these volumes when primary external storage is not
 * writable. Two further helpers report total and available memory.
 */
package com.dorrevik.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

public class StorageManager
{
    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");
    /**
     * Captured once when the class loads; later changes to the primary path are not seen.
     */
    private static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();

    /**
     * Null means not computed yet; it is read and written only while holding LOCK.
     */
    private static List<String> sSDVolums = null;
    private static final Object LOCK = new Object();

    public static List<String> getSDVolumns(Context context)
    {
        synchronized (LOCK)
        {
            // The cached list instance itself is returned, so every caller shares it.
            if (sSDVolums == null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    sSDVolums = getVolumeList(context);
                    // getVolumeList never returns null and falls back to the primary path, so an
                    // empty result here means no candidate passed the writable filter.
                    if (sSDVolums == null || sSDVolums.isEmpty())
                    {
                        sSDVolums = getStorageDirectories();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                {
                    sSDVolums = getVolumeList(context);
                } else
                {
                    sSDVolums = compareMountsWithVold(readMountsFile(), readVoldFile());
                }
            }
            return sSDVolums;
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static List<String> getVolumeList(Context context)
    {
        List<String> list = null;
        try
        {
            android.os.storage.StorageManager sm = (android.os.storage.StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // Called by reflection; any failure is printed and leaves list null, which falls
            // through to the primary path below.
            String[] paths = (String[]) sm.getClass().getMethod("getVolumePaths").invoke(sm);
            list = Arrays.asList(paths);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        if (list == null || list.isEmpty())
        {
            list = new ArrayList<String>();
            list.add(EXTERNAL_STORAGE_PATH);
        }

        LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
        for (String path : list)
        {
            File file = new File(path);
            if (file.exists() && file.isDirectory() && canWrite(path))
            {
                // Volumes reporting the same total and usable space are treated as one mount and
                // share a key. Example: "/sdcard" and "/storage/emulated/0" give the same key, and
                // the shorter "/sdcard" is kept whichever comes first; at equal lengths the later
                // path wins.
                int code = (file.getTotalSpace() + "-" + file.getUsableSpace()).hashCode();
                String oldPath = map.get(code);
                if (!TextUtils.isEmpty(oldPath))
                {
                    if (oldPath.length() < path.length())
                    {
                        continue;
                    }
                }
                map.put(code, path);
            }
        }

        // LinkedHashMap keeps the order in which each key first appeared, even when its path is
        // replaced.
        List<String> result = new ArrayList<String>();
        for (Integer keyCode : map.keySet())
        {
            result.add(map.get(keyCode));
        }
        return result;
    }

    /**
     * Returns true at once when File.canWrite agrees; otherwise it deletes any existing "tw.txt"
     * in dir, creates it, writes one character and deletes it again in the finally block. Any
     * exception along the way makes the result false.
     */
    public static boolean canWrite(String dir)
    {
        if (new File(dir).canWrite())
        {
            return true;
        }
        File tmpFile = null;
        try
        {
            tmpFile = new File(dir, "tw.txt");
            if (tmpFile.exists())
            {
                tmpFile.delete();
            }
            tmpFile.createNewFile();
            FileWriter writer = new FileWriter(tmpFile);
            try
            {
                writer.write(1);
            } finally
            {
                writer.close();
            }
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (tmpFile != null && tmpFile.exists())
                {
                    tmpFile.delete();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static List<String> getStorageDirectories()
    {
        List<String> rv = new ArrayList<>();
        final String rawEmulatedStorageTarget = System.getenv("EXTERNAL_STORAGE");
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        final String rawEmulatedStorageTarget2 = System.getenv("EMULATED_STORAGE_TARGET");

        // Primary storage
        if (TextUtils.isEmpty(rawEmulatedStorageTarget2))
        {
            if (TextUtils.isEmpty(rawEmulatedStorageTarget))
            {
                rv.add("/storage/sdcard0");
            } else
            {
                rv.add(rawEmulatedStorageTarget);
            }
        } else
        {
            String path = "";
            // Example: on API 17+ with external storage at "/storage/emulated/0", the last segment
            // "0" is all digits, so EMULATED_STORAGE_TARGET + "/0" is added; a non-numeric last
            // segment adds EXTERNAL_STORAGE instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = DIR_SEPORATOR.split(path);
                String lastFolder = folders[folders.length - 1];
                if (!TextUtils.isEmpty(lastFolder) && TextUtils.isDigitsOnly(lastFolder))
                {
                    path = lastFolder;
                } else
                {
                    path = "";
                }
            }
            if (TextUtils.isEmpty(path))
            {
                rv.add(rawEmulatedStorageTarget);
            } else
            {
                rv.add(rawEmulatedStorageTarget2 + File.separator + path);
            }
        }

        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr))
        {
            // Splits on File.pathSeparator, which is ":" on Android.
            String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(rv, rawSecondaryStorages);
        }

        // Walks backwards so that removing an entry does not shift entries not yet visited.
        for (int index = rv.size() - 1; index >= 0; index--)
        {
            String path = rv.get(index);
            File file = new File(path);
            if (!(file.exists() && file.isDirectory() && canWrite(path)))
            {
                rv.remove(index);
            }
        }
        return rv;
    }

    /**
     * Returns the primary directory when it is writable; otherwise it returns the first volume
     * whose path is not a suffix of the primary path. Example: primary "/storage/emulated/0" and
     * volume "/storage/sdcard1" give "/storage/sdcard1". With no such volume, the unwritable
     * primary is returned.
     */
    public static File getExternalStorageDirectory(Context context)
    {
        File file = Environment.getExternalStorageDirectory();
        if (file.canWrite())
        {
            return file;
        }
        List<String> volumes = getSDVolumns(context);
        if (volumes != null)
        {
            for (String path : volumes)
            {
                if (!file.getAbsolutePath().endsWith(path))
                {
                    return new File(path);
                }
            }
        }
        return file;
    }

    /**
     * Only clears the cache; the next getSDVolumns call scans again.
     */
    public static void onStroageChanged()
    {
        synchronized (LOCK)
        {
            sSDVolums = null;
        }
    }

    private static List<String> readMountsFile()
    {
        List<String> mounts = new ArrayList<String>();
        // The primary path goes first here and in readVoldFile, so it passes compareMountsWithVold
        // whenever it is writable.
        mounts.add(EXTERNAL_STORAGE_PATH);

        try
        {
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext())
            {
                String line = scanner.nextLine();
                // Only lines for vold block devices are used; field 1 of a mounts line is the
                // mount point. An exception stops the scan and keeps the paths collected so far.
                if (line.startsWith("/dev/block/vold/") || line.startsWith("/dev/block//vold/"))
                {
                    String[] fields = line.split(" ");
                    String mountPoint = fields[1];
                    if (!mountPoint.equals(EXTERNAL_STORAGE_PATH))
                    {
                        mounts.add(mountPoint);
                    }
                }
            }
            scanner.close();
        } catch (Exception e)
        {
        }
        return mounts;
    }

    private static List<String> readVoldFile()
    {
        Scanner scanner = null;
        List<String> paths = null;

        try
        {
            try
            {
                // vold.fstab is tried first and vold.conf second; if neither opens, paths is never
                // assigned and null is returned.
                scanner = new Scanner(new File("/system/etc/vold.fstab"));
            } catch (FileNotFoundException e)
            {
                scanner = new Scanner(new File("/system/etc/vold.conf"));
            }

            paths = new ArrayList<String>();
            paths.add(EXTERNAL_STORAGE_PATH);
            while (scanner.hasNext())
            {
                String line = scanner.nextLine();
                if (TextUtils.isEmpty(line))
                {
                    continue;
                }
                line = line.trim();
                if (line.startsWith("dev_mount"))
                {
                    // Example: "dev_mount sdcard /mnt/sdcard:auto ..." yields fields[2]
                    // "/mnt/sdcard:auto", cut at ":" to "/mnt/sdcard".
                    String[] fields = line.split(" ");
                    if (fields != null && fields.length >= 3)
                    {
                        String path = fields[2];
                        if (path.contains(":"))
                        {
                            path = path.substring(0, path.indexOf(":"));
                        }
                        if (!path.equals(EXTERNAL_STORAGE_PATH))
                        {
                            paths.add(path);
                        }
                    }
                } else if (line.startsWith("mount_point"))
                {
                    // Example: "mount_point /mnt/sdcard" gives "/mnt/sdcard".
                    String path = line.replaceAll("mount_point", "").trim();
                    if (!path.equals(EXTERNAL_STORAGE_PATH))
                    {
                        paths.add(path);
                    }
                }
            }
        } catch (Exception e)
        {

        } finally
        {
            if (scanner != null)
            {
                scanner.close();
            }
        }

        return paths;
    }

    private static List<String> compareMountsWithVold(List<String> mounts, List<String> vold)
    {
        for (int index = mounts.size() - 1; index >= 0; index--)
        {
            String path = mounts.get(index);
            File file = new File(path);
            // Keeps a mount only if it is a writable existing directory and, when vold was read,
            // also listed there; a null vold skips the membership test.
            if (!(file.exists() && file.isDirectory() && file.canWrite()) || (vold != null && !vold.contains(path)))
            {
                mounts.remove(index);
            }
        }

        if (vold != null)
        {
            // Empties the vold list in place after it has been used for filtering.
            vold.clear();
        }

        return mounts;
    }

    public static final long getTotalMemory()
    {
        long totalMemorySize = 0;

        try
        {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            String firstLine = bufferedReader.readLine();
            // Expects the first line to be "MemTotal: <n> kB". Example: "MemTotal: 3800000 kB"
            // splits into ["MemTotal:", "3800000", "kB"], giving 3800000 × 1024 bytes. An
            // IOException leaves the result at 0.
            String[] array = firstLine.split("\\s+");

            // kB -> bytes
            totalMemorySize = Integer.parseInt(array[1]) * 1024L;

            bufferedReader.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return totalMemorySize;
    }

    public static final long getAvailMemory(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Available memory in bytes, as reported by ActivityManager.
        return mi.availMem;
    }
}
