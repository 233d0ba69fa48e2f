// Stand-in for the platform's config-store exception of the same name.
package com.vi.configstore.exceptions;

public class DocumentConflictException extends Exception {
    public DocumentConflictException(String message) {
        super(message);
    }
}
