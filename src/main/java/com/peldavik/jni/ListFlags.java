package com.peldavik.jni;

/**
 * How a stat or directory listing treats links, attributes, segments and volume mount points.
 */
public final class ListFlags {

    private static final ListFlags defaultInstance = newBuilder().build();

    private final boolean noFollowLinks;
    private final boolean noAttributes;

    private ListFlags(Builder b) {
        noFollowLinks = b.noFollowLinks;
        noAttributes = b.noAttributes;
    }

    /** All flags false: follow links, fetch attributes, leave out links, segments and mount points. */
    public static ListFlags getDefaultInstance() {
        return defaultInstance;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean getNoAttributes() {
        return noAttributes;
    }

    /** Nothing asks for links, segments or mount points, so listings leave them out. */
    public boolean getIncludeLinks() {
        return false;
    }

    public boolean getIncludeSegments() {
        return false;
    }

    public boolean getIncludeMountPoints() {
        return false;
    }

    public static final class Builder {
        private boolean noFollowLinks;
        private boolean noAttributes;

        public Builder setNoFollowLinks(boolean value) {
            noFollowLinks = value;
            return this;
        }

        public Builder setNoAttributes(boolean value) {
            noAttributes = value;
            return this;
        }

        public ListFlags build() {
            return new ListFlags(this);
        }
    }
}
