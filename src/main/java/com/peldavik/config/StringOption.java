package com.peldavik.config;

/**
 * A string setting: the JVM system property of that name when it is set, else the default.
 */
public class StringOption {

    private final String name;
    private final String defaultValue;

    public StringOption(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return System.getProperty(name, defaultValue);
    }
}
