// Stand-in for the platform's config-store document base: an id and a revision number.
package com.vi.configstore.document;

public class VIDocument {
    private String id;
    /** Revision of the stored copy this document was read from; 0 for a new or hand-written document. */
    private long revision;

    public VIDocument() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }
}
