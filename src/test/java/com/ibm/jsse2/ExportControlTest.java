/*
 * Tests ExportControl.checkCipherSuites. The platform's default socket factory, server socket
 * factory and SSLEngine are each expected to be refused with a RuntimeException. A hand-made
 * server socket factory lets a test choose the suite list it offers.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest {

    /**
     * Only the suite lists are meaningful; every attempt to create a socket throws.
     */
    private static SSLServerSocketFactory factoryWith(String... suites) {
        return new SSLServerSocketFactory() {
            // The default and supported lists are the same array, so both report exactly the
            // suites given.
            public String[] getDefaultCipherSuites() { return suites; }
            public String[] getSupportedCipherSuites() { return suites; }
            public ServerSocket createServerSocket(int port) { throw new UnsupportedOperationException(); }
            public ServerSocket createServerSocket(int port, int backlog) { throw new UnsupportedOperationException(); }
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Test
    void refusesThePlatformFactoriesAndEngine() throws Exception {
        assertThrows(RuntimeException.class,
            () -> ExportControl.checkCipherSuites((SSLSocketFactory) SSLSocketFactory.getDefault()));
        assertThrows(RuntimeException.class,
            () -> ExportControl.checkCipherSuites((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()));
        SSLContext context = SSLContext.getDefault();
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.createSSLEngine()));
    }

    @Test
    void passesNoSuitesAndRefusesANamedSuiteAlsoFromItsCache() {
        // A factory with no suites must pass without any exception.
        ExportControl.checkCipherSuites(factoryWith());
        SSLServerSocketFactory named = factoryWith("TLS_RSA_WITH_AES_128_CBC_SHA");
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(named));
        // The same factory is checked a second time so that the refusal is also seen after the
        // first result could have been cached.
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(named));
    }
}
