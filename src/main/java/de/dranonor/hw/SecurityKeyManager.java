/*
 * Keeps process-wide SDK state in one lazily created instance: the Application and config stored
 * by init, the currently connected authenticator, and the listeners. connect and disconnect change
 * the key under the instance lock, then notify listeners after leaving it. Readers go through
 * getConnectedKey, which also clears a key whose link has dropped. getApplication and getConfig
 * return null until init runs, and a second init replaces both.
 */
package de.dranonor.hw;

import android.app.Application;

import de.dranonor.hw.fido2.internal.ctap2.Ctap2Authenticator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the SDK's configuration and the security key connected right now. Whoever opens a key's
 * link (USB or NFC) hands it over with {@link #connect}; whoever waits for a key registers a
 * {@link SecurityKeyListener}.
 */
public class SecurityKeyManager {
    private static SecurityKeyManager instance;

    /**
     * Copy-on-write, so listeners may be added or removed while a notification loop iterates over
     * its snapshot.
     */
    private final List<SecurityKeyListener> listeners = new CopyOnWriteArrayList<>();
    private Application application;
    private SecurityKeyManagerConfig config;
    private Ctap2Authenticator connectedKey;

    public interface SecurityKeyListener {
        void onSecurityKeyConnected(Ctap2Authenticator key);

        void onSecurityKeyDisconnected(Ctap2Authenticator key);
    }

    public static synchronized SecurityKeyManager getInstance() {
        if (instance == null) {
            instance = new SecurityKeyManager();
        }
        return instance;
    }

    public void init(Application application, SecurityKeyManagerConfig config) {
        this.application = application;
        this.config = config;
    }

    public Application getApplication() {
        return application;
    }

    public SecurityKeyManagerConfig getConfig() {
        return config;
    }

    public void connect(Ctap2Authenticator key) {
        synchronized (this) {
            connectedKey = key;
        }
        // Listeners run outside the lock, so other threads are not blocked while callbacks
        // execute.
        for (SecurityKeyListener listener : listeners) {
            listener.onSecurityKeyConnected(key);
        }
    }

    public void disconnect(Ctap2Authenticator key) {
        synchronized (this) {
            // Compared by reference: only the key held now is cleared and announced; any other key
            // is ignored.
            if (connectedKey != key) {
                return;
            }
            connectedKey = null;
        }
        for (SecurityKeyListener listener : listeners) {
            listener.onSecurityKeyDisconnected(key);
        }
    }

    /**
     * The key connected now, or null. A key whose link is gone counts as none.
     */
    public synchronized Ctap2Authenticator getConnectedKey() {
        // A dropped link is cleared here silently, and listeners get no onSecurityKeyDisconnected
        // for it.
        if (connectedKey != null && !connectedKey.isConnected()) {
            connectedKey = null;
        }
        return connectedKey;
    }

    /**
     * The listener is told at once when a key is connected already.
     */
    public void addListener(SecurityKeyListener listener) {
        listeners.add(listener);
        // The listener is added before this check, so a key connecting in between may be reported
        // to it twice.
        Ctap2Authenticator key = getConnectedKey();
        if (key != null) {
            listener.onSecurityKeyConnected(key);
        }
    }

    public void removeListener(SecurityKeyListener listener) {
        listeners.remove(listener);
    }
}
