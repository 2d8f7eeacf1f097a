/*
 * Wraps the platform's default SSL socket factory. It passes cipher suites through and restricts
 * every socket it creates to the single protocol TLSv1.2.
 */
package com.normefen.ais.aismotp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default SSL socket factory with TLSv1.2 enabled on every socket it makes.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Every call is delegated to this default factory; only the protocol list of the sockets it
     * returns is changed.
     */
    private final SSLSocketFactory base = (SSLSocketFactory) SSLSocketFactory.getDefault();

    private Socket tls(Socket socket) {
        // Enabling only TLSv1.2 turns off every other protocol on the socket; SSLSocket throws
        // IllegalArgumentException where TLSv1.2 is not supported, and a socket that is not an
        // SSLSocket passes through unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return base.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return base.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        return tls(base.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tls(base.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tls(base.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tls(base.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tls(base.createSocket(address, port, localAddress, localPort));
    }
}
