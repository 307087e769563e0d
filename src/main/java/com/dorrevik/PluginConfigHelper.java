/*
 * Loads a JSON list of named plugin configurations from the ngml_config.json asset and looks
 * entries up by name. getConfig asks getConfigList for the cached list, which is read through
 * readTextStream and parsed by Gson into PluginConfig objects, each a name plus a string-to-string
 * params map.
 */
package com.dorrevik;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

class PluginConfigHelper {

  /**
   * Filled on the first successful parse; while it is null, each lookup reads and parses the asset
   * again.
   */
  private static List<PluginConfig> sConfigs;

  public static PluginConfig getConfig(Context context, String name) {
    List<PluginConfig> configs = getConfigList(context);
    if (configs == null || configs.isEmpty()) {
      return null;
    }

    // A linear scan returns the first entry whose name matches, so later duplicates are never
    // reached. The name argument must be non-null.
    for (PluginConfig config : configs) {
      if (name.equals(config.getName())) {
        return config;
      }
    }

    return null;
  }

  private static List<PluginConfig> getConfigList(Context context) {
    if (sConfigs == null) {
      try {
        InputStream stream = context.getAssets().open("ngml_config.json");
        String jsonConfig = readTextStream(stream, "UTF-8");
        stream.close();
        if (!TextUtils.isEmpty(jsonConfig)) {
          Type listType = new TypeToken<List<PluginConfig>>() {}.getType();
          sConfigs = new Gson().fromJson(jsonConfig, listType);
        }
        if (sConfigs == null) {
          Log.e("pluginConfig", "read ngml_config_config.json failed");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return sConfigs;
  }

  private static String readTextStream(InputStream in, String encoding) {
    StringBuilder builder = new StringBuilder();

    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(in, encoding));

      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are joined without separators, which suits JSON; on a read error, whatever was
        // read so far is returned.
        builder.append(line);
      }
    } catch (Exception e) {
      // Ignored
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        // Ignored
      }
    }
    return builder.toString();
  }

  public static class PluginConfig {
    @SerializedName("name") private String name;

    @SerializedName("params") private Map<String, String> params;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public Map<String, String> getParams() {
      return params;
    }

    public void setParams(Map<String, String> params) {
      this.params = params;
    }
  }
}
