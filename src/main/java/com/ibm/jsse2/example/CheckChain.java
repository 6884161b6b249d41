/*
 * A command-line run reads the trusted certificates and the chain from files with one X.509
 * CertificateFactory. It validates the chain and prints either the validated path or the refusal
 * reason. It then runs ExportControl's check on the default socket factory, the default server
 * socket factory and an SSLEngine, printing whether each was accepted. Refusals are printed rather
 * than thrown, so the export checks run even after a failed validation. Only file, factory or
 * context errors end the program with an exception.
 */
package com.ibm.jsse2.example;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import com.ibm.jsse2.ExportControl;
import com.ibm.jsse2.util.CertPathValidatorBase;
import com.ibm.jsse2.util.ChainValidationException;

/**
 * Example: validates a certificate chain over a file of trusted certificates, then runs the export
 * check on the platform's default SSL factories and on an SSL engine.
 * Arguments: the validator type, the file of trusted certificates, and the chain's certificate files,
 * end-entity certificate first (PEM or DER, as CertificateFactory reads them).
 */
public final class CheckChain {

    private CheckChain() {
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        // At least one chain file is required. Without the exit, a short argument list would fail
        // later with an index error.
        if (args.length < 3) {
            System.err.println("usage: CheckChain <validator type> <trusted certificates> <certificate>...");
            System.exit(2);
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> trusted = read(factory, args[1]);
        List<X509Certificate> chain = new ArrayList<>();
        // A file may hold several certificates, and all of them are appended in file order, so one
        // bundle file can supply the whole chain. The cast holds because an X.509 factory produces
        // X509Certificate objects.
        for (int i = 2; i < args.length; i++) {
            for (Certificate cert : read(factory, args[i]))
                chain.add((X509Certificate) cert);
        }

        // The type is passed through unchecked. The tests show an unsupported type failing at
        // validate with a plain CertificateException, not here.
        CertPathValidatorBase validator = CertPathValidatorBase.getInstance(args[0], trusted);
        try {
            X509Certificate[] validated = validator.validate(chain.toArray(new X509Certificate[0]));
            System.out.println("chain validated:");
            for (X509Certificate cert : validated)
                System.out.println("  " + cert.getSubjectX500Principal() + ", issued by " + cert.getIssuerX500Principal());
        } catch (ChainValidationException e) {
            // ChainValidationException must be caught before CertificateException, its superclass;
            // in the reverse order the compiler rejects the unreachable clause. getCertificate is
            // null when no certificate is to blame, as for NO_TRUSTED_CERT.
            System.out.println("chain refused, reason " + e.getReason() + " (" + e.getMessage() + ")"
                + (e.getCertificate() == null ? "" : " at " + e.getCertificate().getSubjectX500Principal()));
        } catch (CertificateException e) {
            System.out.println("chain refused: " + e);
        }

        // The context is fetched outside the lambdas because getDefault throws a checked
        // exception, which a Runnable cannot throw.
        SSLContext context = SSLContext.getDefault();
        // The casts pick the matching checkCipherSuites overload, because getDefault is declared
        // to return the plain socket factory types.
        exportCheck("default SSLSocketFactory",
            () -> ExportControl.checkCipherSuites((SSLSocketFactory) SSLSocketFactory.getDefault()));
        exportCheck("default SSLServerSocketFactory",
            () -> ExportControl.checkCipherSuites((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()));
        exportCheck("SSLEngine", () -> ExportControl.checkCipherSuites(context.createSSLEngine()));
    }

    private static Collection<? extends Certificate> read(CertificateFactory factory, String file)
        throws IOException, CertificateException
    {
        // try-with-resources closes the file even when parsing fails. generateCertificates has
        // read every certificate before returning.
        try (InputStream in = new FileInputStream(file)) {
            return factory.generateCertificates(in);
        }
    }

    /**
     * A refusal arrives as an unchecked exception, so only RuntimeException is caught. Errors
     * still propagate.
     */
    private static void exportCheck(String what, Runnable check) {
        try {
            check.run();
            System.out.println("export check of the " + what + ": accepted");
        } catch (RuntimeException e) {
            System.out.println("export check of the " + what + ": refused (" + e + ")");
        }
    }
}
