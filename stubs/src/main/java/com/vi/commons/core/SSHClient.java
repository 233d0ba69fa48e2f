// Stand-in for the platform's SSH client: one JSch session per instance, connected in the constructor.
package com.vi.commons.core;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Connects with a private key (PEM text, optionally with a passphrase) when one is given, and with
 * the password otherwise (both are offered when both are given).
 * <p>
 * Host keys are written "type base64", as in known_hosts. With no expected host key any server key
 * is accepted and reported by getHostKey(). With an expected key the server's key must have the same
 * base64 part, otherwise the constructor throws. Every SSHClientException raised after the server
 * showed its key carries that key.
 */
public class SSHClient {

	public enum ERROR_HANDLING {
		/** stderr of the command is appended to the same output as stdout, in arrival order */
		MERGE_WITH_STDOUT
	}

	/** null: stderr is dropped */
	private static volatile ERROR_HANDLING errorHandling;

	private final String host;
	private final Session session;
	private final KeyRecorder keys;

	public static void setErrorHandling(ERROR_HANDLING handling) {
		errorHandling = handling;
	}

	public SSHClient(String host, int port, String user, String privateKey, String password, String passphrase,
			int connectTimeoutMs, int socketTimeoutMs, String sshHostKey) throws SSHClientException {
		this.host = host;
		this.keys = new KeyRecorder(host, sshHostKey);
		try {
			JSch jsch = new JSch();
			if (privateKey != null && !privateKey.trim().isEmpty()) {
				jsch.addIdentity(user + "@" + host, privateKey.getBytes(StandardCharsets.UTF_8), null,
						passphrase == null || passphrase.isEmpty() ? null : passphrase.getBytes(StandardCharsets.UTF_8));
			}
			session = jsch.getSession(user, host, port);
			session.setHostKeyRepository(keys);
			// "yes": an unknown or changed key fails the connect; KeyRecorder decides which is which
			session.setConfig("StrictHostKeyChecking", "yes");
			if (password != null) {
				session.setPassword(password);
			}
			session.setTimeout(socketTimeoutMs);
			session.connect(connectTimeoutMs);
		} catch (JSchException e) {
			throw new SSHClientException("SSH connection to " + host + ":" + port + " failed: " + e.getMessage(), e,
					keys.seen);
		}
	}

	public String getHostKey() {
		return keys.seen;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Runs the command through the user's login shell on the server, waits until it ends and closes
	 * the connection. The exit status is not checked: the output is returned whatever it is.
	 */
	public String executeAndDisconnect(String cmd) throws SSHClientException {
		ChannelExec channel = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(cmd);
			channel.setInputStream(null);
			channel.setOutputStream(out);
			channel.setErrStream(errorHandling == ERROR_HANDLING.MERGE_WITH_STDOUT ? out : OutputStream.nullOutputStream());
			channel.connect();
			// the session thread fills the stream; the channel closes on EOF from the server or when
			// the session drops (for instance after the socket timeout)
			while (!channel.isClosed() && session.isConnected()) {
				Thread.sleep(20);
			}
			if (!channel.isClosed()) {
				throw new SSHClientException("SSH session to " + host + " dropped while running the command", null, keys.seen);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (JSchException e) {
			throw new SSHClientException("SSH command on " + host + " failed: " + e.getMessage(), e, keys.seen);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SSHClientException("SSH command on " + host + " interrupted", e, keys.seen);
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			session.disconnect();
		}
	}

	/**
	 * Records the key the server shows and checks it against the expected one, if any.
	 */
	private static class KeyRecorder implements HostKeyRepository {
		private final String host;
		private final String expected;
		private volatile String seen;

		KeyRecorder(String host, String expected) {
			this.host = host;
			this.expected = expected == null || expected.trim().isEmpty() ? null : expected.trim();
		}

		@Override
		public int check(String h, byte[] key) {
			try {
				HostKey hk = new HostKey(h, key);
				seen = hk.getType() + " " + hk.getKey();
			} catch (JSchException e) {
				seen = Base64.getEncoder().encodeToString(key);
			}
			if (expected == null) {
				return OK;
			}
			return base64Of(expected).equals(Base64.getEncoder().encodeToString(key)) ? OK : CHANGED;
		}

		private static String base64Of(String hostKey) {
			String[] parts = hostKey.split("\\s+");
			return parts.length > 1 ? parts[1] : parts[0];
		}

		/**
		 * Lets JSch prefer the expected key's algorithm, so the server shows the same kind of key
		 * it showed when the key was recorded.
		 */
		@Override
		public HostKey[] getHostKey(String h, String type) {
			if (expected == null) {
				return new HostKey[0];
			}
			try {
				HostKey hk = new HostKey(host, Base64.getDecoder().decode(base64Of(expected)));
				return type == null || type.equals(hk.getType()) ? new HostKey[] { hk } : new HostKey[0];
			} catch (Exception e) {
				return new HostKey[0];
			}
		}

		@Override
		public HostKey[] getHostKey() {
			return getHostKey(host, null);
		}

		@Override
		public void add(HostKey hostkey, UserInfo ui) {
		}

		@Override
		public void remove(String h, String type) {
		}

		@Override
		public void remove(String h, String type, byte[] key) {
		}

		@Override
		public String getKnownHostsRepositoryID() {
			return "recorded";
		}
	}
}
