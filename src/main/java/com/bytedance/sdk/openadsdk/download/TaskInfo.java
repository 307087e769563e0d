/*
 * Describes a task: options holds the source type, and Header is one name/value pair. options is
 * created with the object, so it is non-null unless it is replaced.
 */
package com.bytedance.sdk.openadsdk.download;

/**
 * Describes a download task: its options and the headers it sends.
 */
public class TaskInfo {

    public volatile Options options = new Options();

    public static class Options {
        // 1: local (cache) source, 0: anything else
        public volatile int sourceType;
    }

    public static class Header {
        public String name;
        public String value;
    }
}
