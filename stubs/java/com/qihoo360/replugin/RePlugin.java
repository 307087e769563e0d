/*
 * Stand-in for RePlugin, the plugin framework that installs and runs plugin apks. It is not served
 * and hooks Android internals, so this plain stand-in only keeps what was installed and running.
 * The stand-in plugin's classes are compiled with the host, so they load from the host's loader.
 */
package com.qihoo360.replugin;

import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

public class RePlugin {
    private static final Map<String, PluginInfo> sInstalled = new HashMap<>();
    private static final Set<String> sRunning = new HashSet<>();

    /**
     * A PluginInfo named after the apk file, or null when the file is not a readable apk.
     */
    public static synchronized PluginInfo install(String path) {
        File apk = new File(path);
        try (ZipFile zip = new ZipFile(apk)) {
            if (zip.getEntry("AndroidManifest.xml") == null) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        PluginInfo info = new PluginInfo(apk.getName().replaceFirst("\\.apk$", ""), path);
        sInstalled.put(info.getName(), info);
        return info;
    }

    public static synchronized boolean preload(PluginInfo info) {
        return sInstalled.containsKey(info.getName()) && sRunning.add(info.getName());
    }

    public static synchronized boolean isPluginRunning(String name) {
        return sRunning.contains(name);
    }

    public static synchronized boolean uninstall(String name) {
        sRunning.remove(name);
        return sInstalled.remove(name) != null;
    }

    public static synchronized ClassLoader fetchClassLoader(String name) {
        return sInstalled.containsKey(name) ? RePlugin.class.getClassLoader() : null;
    }
}
