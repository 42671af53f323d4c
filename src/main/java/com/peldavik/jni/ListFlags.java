package com.peldavik.jni;

/**
 * How a stat or directory listing treats links, attributes, segments and volume mount points.
 */
public final class ListFlags {

    private static final ListFlags defaultInstance = newBuilder().build();

    private final boolean noFollowLinks;
    private final boolean noAttributes;
    private final boolean includeLinks;
    private final boolean includeSegments;
    private final boolean includeMountPoints;

    private ListFlags(Builder b) {
        noFollowLinks = b.noFollowLinks;
        noAttributes = b.noAttributes;
        includeLinks = b.includeLinks;
        includeSegments = b.includeSegments;
        includeMountPoints = b.includeMountPoints;
    }

    /** All flags false: follow links, fetch attributes, leave out links, segments and mount points. */
    public static ListFlags getDefaultInstance() {
        return defaultInstance;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean getNoFollowLinks() {
        return noFollowLinks;
    }

    public boolean getNoAttributes() {
        return noAttributes;
    }

    public boolean getIncludeLinks() {
        return includeLinks;
    }

    public boolean getIncludeSegments() {
        return includeSegments;
    }

    public boolean getIncludeMountPoints() {
        return includeMountPoints;
    }

    public static final class Builder {
        private boolean noFollowLinks;
        private boolean noAttributes;
        private boolean includeLinks;
        private boolean includeSegments;
        private boolean includeMountPoints;

        public Builder setNoFollowLinks(boolean value) {
            noFollowLinks = value;
            return this;
        }

        public Builder setNoAttributes(boolean value) {
            noAttributes = value;
            return this;
        }

        public Builder setIncludeLinks(boolean value) {
            includeLinks = value;
            return this;
        }

        public Builder setIncludeSegments(boolean value) {
            includeSegments = value;
            return this;
        }

        public Builder setIncludeMountPoints(boolean value) {
            includeMountPoints = value;
            return this;
        }

        public ListFlags build() {
            return new ListFlags(this);
        }
    }
}
