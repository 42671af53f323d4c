package com.peldavik.client;

import java.io.IOException;

/**
 * The named volume does not exist for the user's tenant.
 */
public class VolumeNotFoundException extends IOException {

    public VolumeNotFoundException(String name) {
        super("Volume not found: " + name);
    }
}
