package com.peldavik.config;

/**
 * An integer setting: the JVM system property of that name when it is set to a number, else the
 * default.
 */
public class ConfigEntry {

    private final String name;
    private final int defaultValue;

    public ConfigEntry(String name, int defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public int getValue() {
        return Integer.getInteger(name, defaultValue);
    }
}
