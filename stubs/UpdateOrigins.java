/*
 * Stand-in for the two update origins, https://updates.example and https://updates-mirror.example:
 * a small HTTPS file server on 127.0.0.1:443. A request for https://HOST/PATH gets the file
 * FOLDER/HOST/PATH, else a 302 to the address written in FOLDER/HOST/PATH.location, else a 404.
 * stubs/hosts points both names here, and the build's keytool certificate for both names
 * (javax.net.ssl.keyStore) is also the app's trust store.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateOrigins implements AutoCloseable {
    private final HttpsServer server;

    public UpdateOrigins(File folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // Under Robolectric this is Conscrypt; asking for the JDK's provider by name breaks the
        // app's own TLS in the same JVM.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Path file = folder.toPath().resolve(host + exchange.getRequestURI().getPath());
            Path location = Path.of(file + ".location");
            if (Files.exists(file) && !Files.isDirectory(file)) {
                // A size of 0 (an empty file or a pipe) sends the body chunked, as it is read.
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream output = exchange.getResponseBody()) { Files.copy(file, output); }
            } else if (Files.exists(location)) {
                exchange.getResponseHeaders().set("Location", Files.readString(location).trim());
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @Override public void close() { server.stop(0); }
}
