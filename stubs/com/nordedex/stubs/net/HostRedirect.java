/* Part of the stand-ins (not a vendor class): the redirect a run or test installs so that the fixed
 * server URLs in the code (https://api.crosspromo.example, https://rewards.example) reach a stand-in
 * server on 127.0.0.1 while the code keeps them as written. One URLStreamHandlerFactory per JVM
 * (URL.setURLStreamHandlerFactory can be set only once); hosts are added to its map, which is kept in
 * the system properties so that a copy of this class loaded by another class loader (e.g. a second
 * Robolectric sandbox) shares it. An http or https URL whose host is mapped is opened as plain http
 * on the mapped address with the same path and query; any other URL is opened by the JDK's handler. */
package com.nordedex.stubs.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class HostRedirect implements URLStreamHandlerFactory {

    private static final String PREFIX = "standins.redirect.";
    private static HostRedirect sInstance;

    // Made before the factory is set, so they carry the JDK's handlers; a URL built against one of
    // them with the same protocol inherits its handler.
    private final URL jdkHttp;
    private final URL jdkHttps;

    private HostRedirect() throws IOException {
        jdkHttp = new URL("http://localhost/");
        jdkHttps = new URL("https://localhost/");
    }

    /** Sets the JVM's factory on first use (unless another class loader's copy did) and returns the redirect. */
    public static synchronized HostRedirect install() throws IOException {
        if (sInstance == null) {
            HostRedirect redirect = new HostRedirect();
            if (System.getProperty(PREFIX + "installed") == null) {
                URL.setURLStreamHandlerFactory(redirect);
                System.setProperty(PREFIX + "installed", "true");
            }
            sInstance = redirect;
        }
        return sInstance;
    }

    /** Sends http/https requests for host to the given address from now on. */
    public HostRedirect add(String host, InetSocketAddress to) {
        System.setProperty(PREFIX + host, to.getHostString() + ":" + to.getPort());
        return this;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            return null;
        }
        final URL jdk = "http".equals(protocol) ? jdkHttp : jdkHttps;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String to = System.getProperty(PREFIX + u.getHost());
                if (to == null) {
                    return new URL(jdk, u.toExternalForm()).openConnection();
                }
                return new URL(jdkHttp, "http://" + to + u.getFile()).openConnection();
            }
        };
    }
}
