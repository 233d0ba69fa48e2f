// Stand-in for the AppDynamics REST SDK: the controller's base URL, scheme://host[:port].
package org.appdynamics.appdrestapi.data;

public class RESTBaseURL {
    private final String controllerURL;

    /** A blank port leaves the scheme's default port. */
    public RESTBaseURL(String controller, String port, boolean useSSL) {
        String p = port == null ? "" : port.trim();
        this.controllerURL = (useSSL ? "https" : "http") + "://" + controller.trim() + (p.isEmpty() ? "" : ":" + p);
    }

    public String getControllerURL() {
        return controllerURL;
    }
}
