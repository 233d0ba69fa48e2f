// Stand-in for the platform's config-store exception of the same name.
package com.vi.configstore.exceptions;

public class NoDocumentException extends Exception {
    public NoDocumentException(String message) {
        super(message);
    }
}
