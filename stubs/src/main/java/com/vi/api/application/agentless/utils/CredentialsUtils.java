// Stand-in for the platform's credential helpers: encrypt or decrypt the secrets of hosts and credential sets in place (idempotent).
package com.vi.api.application.agentless.utils;

import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;
import com.vi.commons.security.CipherHelper;

/** Secrets: the host password; the credential set's password, passphrase and private key. null arguments are ignored. */
public class CredentialsUtils {
    private CredentialsUtils() {
    }

    public static void decryptHostPasswords(HostDetails host) {
        if (host != null && host.getPassword() != null) {
            host.setPassword(CipherHelper.init().decrypt(host.getPassword()));
        }
    }

    public static void encryptHostPasswords(HostDetails host) {
        if (host != null && host.getPassword() != null) {
            host.setPassword(CipherHelper.init().encrypt(host.getPassword()));
        }
    }

    public static void decryptCredentialSets(SSHWMICredential credential) {
        if (credential == null) {
            return;
        }
        CipherHelper cipher = CipherHelper.init();
        synchronized (credential) {
            if (credential.getPassword() != null) {
                credential.setPassword(cipher.decrypt(credential.getPassword()));
            }
            if (credential.getPassphrase() != null) {
                credential.setPassphrase(cipher.decrypt(credential.getPassphrase()));
            }
            if (credential.getPrivateKey() != null) {
                credential.setPrivateKey(cipher.decrypt(credential.getPrivateKey()));
            }
        }
    }

    public static void encryptCredentialSets(SSHWMICredential credential) {
        if (credential == null) {
            return;
        }
        CipherHelper cipher = CipherHelper.init();
        synchronized (credential) {
            if (credential.getPassword() != null) {
                credential.setPassword(cipher.encrypt(credential.getPassword()));
            }
            if (credential.getPassphrase() != null) {
                credential.setPassphrase(cipher.encrypt(credential.getPassphrase()));
            }
            if (credential.getPrivateKey() != null) {
                credential.setPrivateKey(cipher.encrypt(credential.getPrivateKey()));
            }
        }
    }
}
