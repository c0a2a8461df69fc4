/*
 * Keeps one device's auth cookie value either in memory or in a properties file in the user's home
 * directory that all devices share. The file holds two keys per device: the device IP holds the
 * cookie value, and "<ip>.password" holds a hash of the password. Storing, removing and setPending
 * each load the whole file, change this device's keys and write all of it back. Before a value is
 * read, the file is discarded if it is older than ten days, and this device's entry is dropped if
 * the stored password hash no longer matches. An empty value marks a pending login, and
 * getAuthCookie polls for up to ten seconds until that value is set or removed.
 */
package com.alrarix.bbt.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class AuthCookieFile {
	/**
	 * A single file shared by every instance; each device adds its own pair of keys.
	 */
	static final File authFile = new File(new File(System.getProperty("user.home")), ".deployData");

	private final String deviceIP;
	private final String password;
	private boolean useMemoryStore = false;
	private Cookie memoryCookie = null;

	public AuthCookieFile(String deviceIP, String password) {
		this.deviceIP = deviceIP;
		this.password = password;
	}

	private String getPasswordPropery() {
		return getDeviceProperty() + ".password";
	}

	private String getDeviceProperty() {
		return deviceIP;
	}

	/**
	 * With no password this returns an empty string, so that hash is stored and later compared as
	 * "".
	 */
	private String getPasswordHash() {
		if (password == null) {
			return "";
		}
		try {
			return new String(PwCrypto.sha512(password.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			// Worst case this should be 32-bits of the hash, not really secure
			return String.valueOf(password.hashCode());
		}
	}

	public boolean isUseMemoryStore() {
		return useMemoryStore;
	}

	public void setUseMemoryStore(boolean useMemoryStore) {
		this.useMemoryStore = useMemoryStore;
	}

	void storeAuthCookie(Cookie cookie) {
		if (useMemoryStore) {
			memoryCookie = cookie;
		} else {
			Properties props = loadAuthCookieFile();
			// A null cookie is stored as an empty value, the same form setPending uses to mark a
			// pending login.
			props.setProperty(getDeviceProperty(), cookie == null ? "" : cookie.getValue());
			props.setProperty(getPasswordPropery(), getPasswordHash());
			storeAuthCookieFile(props);
		}
	}

	Cookie getAuthCookie() {
		if (useMemoryStore) {
			return memoryCookie;
		} else {
			// 10000 ms is the longest a caller waits for a pending value to resolve.
			return doGetAuthCookie(10000L);
		}
	}

	private Cookie doGetAuthCookie(long waitTimeout) {
		BasicClientCookie cookie = null;
		try {
			final String value = getCookieValue(waitTimeout);
			// Both null and the empty pending value give a null cookie; any exception on the way
			// also ends in null.
			if ((value != null) && (value.length() > 0)) {
				cookie = new BasicClientCookie("dtmauth", value);
				cookie.setDomain(deviceIP);
				cookie.setPath("/");
			}
		} catch (Exception e) {
		}
		return cookie;
	}

	private Properties loadAuthCookieFile() {
		Properties props = new Properties();
		if (authFile.exists()) {
			try {
				// TODO: Should be closed in a finally in the event of an error
				FileInputStream st = new FileInputStream(authFile);
				props.load(st);
				st.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	private void storeAuthCookieFile(Properties props) {
		try {
			// TODO: Should be closed in a finally in the event of an error
			FileOutputStream st = new FileOutputStream(authFile);
			props.store(st, null);
			st.close();
		} catch (Exception e) {
			// If writing fails, the file is deleted, which drops the saved entries of every
			// device, so a partly written file is not read later.
			authFile.delete();
		}
	}

	/**
	 * Returns true when the stored value must not be used. That happens when the file is missing,
	 * when it is older than ten days (1000*60*60*24*10 = 864,000,000 ms, computed as long) and is
	 * deleted, or when any check throws. A password hash mismatch removes this device's keys but
	 * still returns false, so the caller then reads a missing key and gets null.
	 */
	private boolean discardStaleAuthCookieFile() {
		try {
			if (!authFile.exists()) {
				return true;
			} else if (authFile.lastModified() + 1000l * 60 * 60 * 24 * 10 < System.currentTimeMillis()) {
				authFile.delete();
				return true;
			} else if (password != null) {
				final Properties props = loadAuthCookieFile();
				final String phash = props.getProperty(getPasswordPropery());
				if ((phash != null) && !phash.equals(getPasswordHash())) {
					removeAuthCookie();
				}
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Returns the value at once, without waiting; in file mode the staleness and password checks
	 * run first.
	 */
	String getCookieValue() {
		if (useMemoryStore) {
			return (memoryCookie == null) ? null : memoryCookie.getValue();
		} else if (!discardStaleAuthCookieFile()) {
			Properties props = loadAuthCookieFile();
			String value = props.getProperty(getDeviceProperty());
			return value;
		} else {
			return null;
		}
	}

	void removeAuthCookie() {
		if (useMemoryStore) {
			memoryCookie = null;
		} else {
			Properties props = loadAuthCookieFile();
			props.remove(getDeviceProperty());
			props.remove(getPasswordPropery());
			storeAuthCookieFile(props);
		}
	}

	/**
	 * Writes an empty value and leaves the password key alone, marking this device as pending for
	 * getAuthCookie to wait on.
	 */
	void setPending() {
		if (useMemoryStore) {
			memoryCookie = null;
		} else {

			Properties props = loadAuthCookieFile();
			props.setProperty(getDeviceProperty(), "");
			storeAuthCookieFile(props);
		}
	}

	/**
	 * Always reads the file, even in memory mode. This device's keys are removed only when its
	 * value is present and empty.
	 */
	void validateAuthCookie() {
		Properties props = loadAuthCookieFile();
		String cookie = props.getProperty(getDeviceProperty());
		if ((cookie != null) && (cookie.length() == 0)) {
			removeAuthCookie();
		}
	}

	/**
	 * Return the stored cookie value; while it is pending (empty), wait up to waitTimeout millis for it to be set
	 */
	private String getCookieValue(final long waitTimeout) {
		// A one-element array, so the polling thread can write the value and both threads can
		// synchronize on the same object.
		final String cookie[] = new String[1];
		cookie[0] = getCookieValue();
		// Only a pending (empty) value starts the wait; null, a real value or a negative timeout
		// returns right away.
		if ((waitTimeout >= 0) && (cookie[0] != null) && (cookie[0].length() == 0)) {
			Thread retryThread = new Thread("Auth Retry") {
				@Override
				public void run() {
					do {
						synchronized (cookie) {
							cookie[0] = getCookieValue();
							// Notifies once the value resolves, either removed (null) or set
							// (non-empty); otherwise it polls again after 500 ms.
							if ((cookie[0] == null) || (cookie[0].length() > 0))
								cookie.notify();
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							break;
						}
					} while (true);
				}
			};
			retryThread.start();
			synchronized (cookie) {
				try {
					// Returns when notified or when the timeout ends; cookie[0] then holds the
					// last polled value, which may still be empty.
					cookie.wait(waitTimeout);
				} catch (InterruptedException e) {
				}
			}
			// The interrupt breaks the poller out of its sleep and ends its loop.
			retryThread.interrupt();
		}
		return cookie[0];
	}
}
