package org.linphone.core;

/** Stand-in for Linphone's LinphoneProxyConfig: identity, proxy, realm and whether to register. */
public class LinphoneProxyConfig {

    LinphoneCore core;
    boolean registerEnabled;
    boolean registered;
    private String identity;
    private String proxy;
    private String realm;

    LinphoneProxyConfig() {
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    /** The identity as an address, or null while none is set. */
    LinphoneAddress identity() {
        return identity != null ? new LinphoneAddress(identity) : null;
    }

    public void setContactParameters(String parameters) {
        // No contact header is built here.
    }

    public void edit() {
        // Changes take effect on done().
    }

    /** Applies the changes: registers or unregisters on the core's next iterate(). */
    public void done() {
        if (core != null) core.registrationChanged(this);
    }
}
