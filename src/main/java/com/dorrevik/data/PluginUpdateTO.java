/*
 * Answer object of the update check, with getters for all fields and setters only for force and
 * url, so callers can adjust those two after the answer is read.
 */
package com.dorrevik.data;

/**
 * 插件更新接口的返回：msgCode 2000为成功，update 1为有新插件，force 1为强制更新
 */
public class PluginUpdateTO {
    private int msgCode;
    private int update;
    private int force;
    private String url;
    private long fileSize;
    private String md5;
    private String signMd5;

    public int getMsgCode() {
        return msgCode;
    }

    public int getUpdate() {
        return update;
    }

    public int getForce() {
        return force;
    }

    public void setForce(int force) {
        this.force = force;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMd5() {
        return md5;
    }

    public String getSignMd5() {
        return signMd5;
    }
}
