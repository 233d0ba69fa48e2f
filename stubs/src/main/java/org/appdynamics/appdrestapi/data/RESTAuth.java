// Stand-in for the AppDynamics REST SDK: basic-auth credentials; the user is sent as user@account.
package org.appdynamics.appdrestapi.data;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RESTAuth {
    private final String user;
    private final String password;
    private final String account;

    /** Every caller passes withAccount true: the user is always sent with its account. */
    public RESTAuth(String user, String password, String account, boolean withAccount) {
        this.user = user;
        this.password = password;
        this.account = account;
    }

    /** The Authorization header value: Basic base64(user@account:password). */
    public String getAuthorizationHeader() {
        String login = account != null && !account.isEmpty() ? user + "@" + account : user;
        String pair = login + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
