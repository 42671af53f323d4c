package com.peldavik.config;

/**
 * A boolean setting: the JVM system property of that name when it is set, else the default.
 */
public class BooleanOption {

    private final String name;
    private final boolean defaultValue;

    public BooleanOption(String name, boolean defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public boolean getValue() {
        final String value = System.getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
