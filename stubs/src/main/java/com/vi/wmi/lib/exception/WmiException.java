// Stand-in for the WMI library's exception: a message and the WMI/RPC/SMB status code as hex text, e.g. "0x8004100C".
package com.vi.wmi.lib.exception;

public class WmiException extends Exception {

    private final String statusCode;

    public WmiException(String message, String statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
