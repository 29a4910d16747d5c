// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// where to connect (plain TCP, no TLS). The service name is the host until the server's stream
// header names it.
package org.jivesoftware.smack;

public class ConnectionConfiguration {
    private final String host;
    private final int port;
    private String serviceName;

    public ConnectionConfiguration(String host, int port) {
        this.host = host;
        this.port = port;
        this.serviceName = host;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
