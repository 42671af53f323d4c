/*
 * Holds a metric's name and description; nothing in the class reads them back.
 */
package com.peldavik.monitoring.metrics;

/**
 * Describes a metric that reports certificates.
 */
public class CertificateOption {

    private final String name;
    private final String description;

    public CertificateOption(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
