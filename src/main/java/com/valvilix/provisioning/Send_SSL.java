/*
 * Inherits all of Send_Tcp's sending and receiving and replaces only connect. The plain TCP socket
 * from the parent is wrapped in a TLS socket, and the handshake completes before it is returned,
 * so the parent's reads and writes go through TLS.
 */
package com.valvilix.provisioning;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Send_Tcp's three modes (provisioning, balance, BS) over TLS.
 */
public class Send_SSL extends Send_Tcp {

    /** The servers are addressed by IP with certificates of their own: each is taken as it comes. */
    private static final TrustManager[] ANY_SERVER = {new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    public Send_SSL(byte[] info, String ip, int port, boolean isBalance, boolean isBsRequest, boolean isDnReq) {
        super(info, ip, port, isBalance, isBsRequest, isDnReq);
    }

    @Override
    Socket connect(Socket socket) throws IOException {
        Socket plain = super.connect(socket);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is sent; a null SecureRandom uses the
            // default.
            context.init(null, ANY_SERVER, null);
            // autoClose true makes closing the TLS socket close the plain one too; ip and port
            // give the peer name for the session.
            SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, ip, port, true);
            // Forces the handshake here, so a TLS failure shows up as an IOException from connect
            // instead of at the first write.
            ssl.startHandshake();
            return ssl;
        } catch (GeneralSecurityException e) {
            // Closes the plain socket on setup failure; wrapping the error in IOException gives
            // callers a single exception type to catch.
            plain.close();
            throw new IOException(e);
        }
    }
}
