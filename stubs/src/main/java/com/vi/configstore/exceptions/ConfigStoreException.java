// Stand-in for the platform's config-store exception of the same name.
package com.vi.configstore.exceptions;

public class ConfigStoreException extends Exception {
    public ConfigStoreException(String message) {
        super(message);
    }

    public ConfigStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
