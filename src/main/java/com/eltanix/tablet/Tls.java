package com.eltanix.tablet;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Confianza TLS para las conexiones HTTPS del app:
 *  1) Fuerza por código los protocolos habilitados en cada socket.
 *  2) Suma a la confianza del sistema el certificado ISRG Root X1 incluido en res/raw.
 *
 * Uso: aplicar(http, context) después de openConnection() y antes de conectar.
 * No cambia NADA si el http no es HTTPS (verifica antes de aplicar).
 */
public class Tls {

    static SSLContext contexto;

    /** SSLSocketFactory que fija los protocolos habilitados en cada Socket nuevo. */
    static class ForzarProtocolos extends SSLSocketFactory {
        final SSLSocketFactory base;
        ForzarProtocolos(SSLSocketFactory base) { this.base = base; }

        Socket forzar(Socket s) {
            try {
                if (s instanceof SSLSocket) {
                    ((SSLSocket) s).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                }
            } catch (Exception ignore) {}
            return s;
        }

        @Override public String[] getDefaultCipherSuites()   { return base.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return forzar(base.createSocket(s, host, port, autoClose));
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return forzar(base.createSocket(host, port));
        }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return forzar(base.createSocket(host, port, localHost, localPort));
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return forzar(base.createSocket(host, port));
        }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return forzar(base.createSocket(address, port, localAddress, localPort));
        }
    }

    /** Une la confianza del sistema (defaultTmf) con la del certificado ISRG Root X1 incluido. */
    static class Combinado implements X509TrustManager {
        final List<X509TrustManager> delegados;
        Combinado(List<X509TrustManager> d) { delegados = d; }

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("no usado");
        }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException ultimo = null;
            for (X509TrustManager tm : delegados) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return; // alguna confía -> ok
                } catch (CertificateException e) { ultimo = e; }
            }
            throw ultimo == null ? new CertificateException("sin TrustManager disponible") : ultimo;
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> todos = new ArrayList<>();
            for (X509TrustManager tm : delegados) todos.addAll(Arrays.asList(tm.getAcceptedIssuers()));
            return todos.toArray(new X509Certificate[0]);
        }
    }

    /** Aplica los protocolos forzados + confianza extra a un HttpURLConnection. Si algo falla o no es HTTPS, no hace nada. */
    static void aplicar(HttpURLConnection conn, Context ctx) {
        if (!(conn instanceof HttpsURLConnection)) return;
        SSLContext s = contexto(ctx);
        if (s != null) ((HttpsURLConnection) conn).setSSLSocketFactory(new ForzarProtocolos(s.getSocketFactory()));
    }

    static synchronized SSLContext contexto(Context ctx) {
        if (contexto != null) return contexto;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate isrgRoot;
            try (InputStream in = ctx.getResources().openRawResource(R.raw.isrg_root_x1)) {
                isrgRoot = cf.generateCertificate(in);
            }

            KeyStore confiamosIsrgRoot = KeyStore.getInstance(KeyStore.getDefaultType());
            confiamosIsrgRoot.load(null, null);
            confiamosIsrgRoot.setCertificateEntry("isrg-root-x1", isrgRoot);

            TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defaultTmf.init((KeyStore) null);

            TrustManagerFactory isrgTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            isrgTmf.init(confiamosIsrgRoot);

            List<X509TrustManager> lista = new ArrayList<>();
            for (TrustManager tm : defaultTmf.getTrustManagers())
                if (tm instanceof X509TrustManager) lista.add((X509TrustManager) tm);
            for (TrustManager tm : isrgTmf.getTrustManagers())
                if (tm instanceof X509TrustManager) lista.add((X509TrustManager) tm);

            SSLContext s = SSLContext.getInstance("TLS");
            s.init(null, new TrustManager[]{ new Combinado(lista) }, null);
            contexto = s;
            return contexto;
        } catch (Exception e) {
            return null;
        }
    }
}
