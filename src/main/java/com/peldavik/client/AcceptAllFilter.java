package com.peldavik.client;

import com.google.common.base.Predicate;

/**
 * Listing filter that keeps every entry.
 */
class AcceptAllFilter implements Predicate<FileStatus> {

    @Override
    public boolean apply(FileStatus input) {
        return true;
    }
}
