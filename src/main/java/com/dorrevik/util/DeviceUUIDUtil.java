/*
 * Produces a device identifier that stays the same across calls and, through a file in external
 * app storage, across restarts. getDeviceUUID derives a key from ANDROID_ID, else the Wi-Fi MAC
 * address, else the current time. Each UUIDFileInfo loads a UUID stored earlier and checks it
 * against the key saved beside it. A valid stored UUID wins; otherwise a name-based UUID is made
 * from the key and written to every file. The result is cached without hyphens in sDeviceUUID, so
 * later calls skip all file and device access.
 */
package com.dorrevik.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorrevik.db.DatabaseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

/**
 * 生成设备唯一id的工具
 */
public class DeviceUUIDUtil {
    /**
     * Assigned only inside the class lock; the empty check before the lock lets later calls return
     * without locking.
     */
    private static String sDeviceUUID;

    /**
     * One storage location for a UUID. The constructor resolves the file and loads it if it
     * exists, and setUuid writes a new value back.
     */
    private static class UUIDFileInfo {
        private File file;
        private String fileName;
        private String dir;
        /**
         * Millisecond time saved with the UUID; stays 0 when nothing was loaded.
         */
        private long createdTime;
        private String uuid;
        private final String uuid_key;

        public UUIDFileInfo(Context ctx, String dir, String key) {
            File baseFile = ctx.getExternalFilesDir("dorrevik");
            this.dir = dir;
            uuid_key = key;

            File resFile = new File(baseFile, dir);
            if (!resFile.exists() || !resFile.isDirectory()){
                resFile.mkdirs();
            }
            // The name depends only on the directory's last path component, passed through
            // getFileName.
            fileName = getFileName(resFile.getName());
            file = new File(resFile, fileName);
            if (file.exists()){
                initFromFile();
            }
        }

        private void initFromFile(){
            try{
                // readTextStream joins lines without separators, which is enough for the
                // single-line encrypted value saveFile writes.
                String data = readTextStream(new FileInputStream(file), "UTF-8");
                if (TextUtils.isEmpty(data)){
                    return;
                }
                data = DatabaseUtil.decryptBody(data);
                if (TextUtils.isEmpty(data)){
                    return;
                }
                // Stored form is uuid_time_key. For "U_1500_K", U is accepted only if it equals
                // the name-based UUID of K, so a file whose UUID does not match its key is
                // ignored.
                String[] fileInfo = data.split("_");
                if (fileInfo.length < 3){
                    return;
                }
                String uuid = UUID.nameUUIDFromBytes(fileInfo[2].getBytes("UTF-8")).toString();
                if (!uuid.equals(fileInfo[0])){
                    return;
                }

                this.uuid = fileInfo[0];
                // If this parse throws, uuid has already been set and createdTime stays 0.
                createdTime = Long.parseLong(fileInfo[1]);
            }catch(FileNotFoundException e){
                // Any failure leaves the entry empty, so the caller treats the file as holding no
                // UUID.
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        private void saveUUIDToFile(){
            if (TextUtils.isEmpty(uuid)){
                return;
            }
            // Writes the current time, not the loaded createdTime, and the current key.
            // initFromFile later hashes this key to validate the UUID, so it must be the key the
            // UUID was made from.
            String data = uuid + "_" + System.currentTimeMillis() + "_" + uuid_key;
            data = DatabaseUtil.encryptBody(data);
            saveFile(file, data, "UTF-8");
        }

        public String getUuid() {
            return uuid;
        }

        /**
         * Persists immediately; an empty value is kept in memory but not written.
         */
        public void setUuid(String uuid) {
            this.uuid = uuid;
            saveUUIDToFile();
        }

        public long getCreatedTime() {
            return createdTime;
        }

        private String getFileName(String key){
            return ThreeDESUtil.encrypt(key, key);
        }
    }

    private DeviceUUIDUtil() {
    }

    public static String getDeviceUUID(Context ctx){
        if (!TextUtils.isEmpty(sDeviceUUID)){
            return sDeviceUUID;
        }
        synchronized (DeviceUUIDUtil.class){
            if (!TextUtils.isEmpty(sDeviceUUID)){
                return sDeviceUUID;
            }
            // With the time fallback the key differs on every call, which is why the result is
            // cached once chosen.
            String key = getKey(ctx);
            // Holds a single location; the loops below work for any number of them.
            UUIDFileInfo[] uuidFiles = {new UUIDFileInfo(ctx, new String(new byte[]{0x2F, 0x2E, 0x64, 0x67, 0x61, 0x6D, 0x65, 0x73}), key)};
            long createdTime = 0;
            String uuid = "";
            for (UUIDFileInfo uuidFile : uuidFiles) {
                String fileUuid = uuidFile.getUuid();
                if (!TextUtils.isEmpty(fileUuid)){
                    if (TextUtils.isEmpty(uuid)){
                        uuid = fileUuid;
                        createdTime = uuidFile.getCreatedTime();
                    }else{
                        // When several files hold different UUIDs, the older one wins. Example:
                        // (u1, 500) then (u2, 300) gives u2.
                        if (!fileUuid.equals(uuid) && createdTime > uuidFile.getCreatedTime()){
                            uuid = fileUuid;
                            createdTime = uuidFile.getCreatedTime();
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(uuid)){
                try {
                    // nameUUIDFromBytes is deterministic, so the same key yields the same UUID
                    // even after the file is lost.
                    uuid = UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a required Java charset, so this branch is not expected; if
                    // reached, uuid would stay empty.
                    e.printStackTrace();
                }

                for (UUIDFileInfo uuidFile : uuidFiles) {
                    uuidFile.setUuid(uuid);
                }
            }else{
                for (UUIDFileInfo uuidFile : uuidFiles) {
                    // Files that are missing the chosen UUID, or hold a different one, are
                    // rewritten so that all agree next time.
                    if (!uuid.equals(uuidFile.getUuid())){
                        uuidFile.setUuid(uuid);
                    }
                }
            }

            // The 36-character UUID becomes 32 hex characters.
            sDeviceUUID = uuid.replace("-", "");
            return sDeviceUUID;
        }
    }
    /**
     * Closing the reader also closes the given stream.
     */
    private static String readTextStream(InputStream is, String charsetName) {
        BufferedReader reader = null;
        StringBuilder data = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is, charsetName));
            String line;
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }
        } catch (Exception e) {
            // 读取失败时返回已读到的内容
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        return data.toString();
    }
    /**
     * Overwrites the file instead of appending. Errors are only printed, so the caller cannot tell
     * whether the write succeeded.
     */
    private static void saveFile(File saveFile, String data, String charsetName){
        OutputStream os = null;
        try{
            os = new FileOutputStream(saveFile, false);
            os.write(data.getBytes(charsetName));
            os.flush();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null){
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static String getKey(Context ctx){
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Otherwise ANDROID_ID is skipped when it is empty or equals this excluded constant.
        if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)){
            return androidId;
        }
        String macAddress = getMacAddress(ctx);
        // getMacAddress returns this value, or none at all, when no address is found. The last
        // fallback, the current time, gives a different key on each call.
        if (!TextUtils.isEmpty(macAddress) && !"02:00:00:00:00:00".equals(macAddress)){
            return macAddress;
        }
        return String.valueOf(System.currentTimeMillis());
    }

    @SuppressLint("HardwareIds")
    private static String getMacAddress(Context context) {
        // From API 23 the address is read from the network interface instead of WifiManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getMacAddressM(context);
        }
        String macAddress = "02:00:00:00:00:00";
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                // May return null, which getKey treats as empty.
                macAddress = wi.getMacAddress();
            }
        }
        return macAddress;
    }

    /**
     * Returns the address of the first interface named wlan0, compared case-insensitively.
     */
    private static String getMacAddressM(Context context) {
        try {
            Iterator<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (networkInterfaces.hasNext()) {
                NetworkInterface ni = networkInterfaces.next();
                if (ni.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = ni.getHardwareAddress();
                    if (macBytes == null) {
                        return "02:00:00:00:00:00";
                    }

                    StringBuilder builder = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte is formatted as two hex digits. Example: 0x0A | 0x100 = 0x10a,
                        // giving "10a" and then "0a"; the byte -1 masks to 0xff, giving "1ff" and
                        // then "ff".
                        builder.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
                        builder.append(":");
                    }

                    // Drops the trailing colon. An empty hardware address yields "", which getKey
                    // treats as missing.
                    if (builder.length() > 0){
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    return builder.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no wlan0 interface exists or the lookup throws.
        return "02:00:00:00:00:00";
    }
}
