package internal.osp.oidp.service;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ClassMatcher;

/** The packaged web application (target/osp) copied for a test and run in Jetty 12 ee10 on loopback. */
final class PackagedWebApp {

    private PackagedWebApp() {
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Copies target/osp to a fresh target/FOLDER/osp (what an earlier run wrote there is gone), each .xml
     * file changed by the edit (copied as it is if null).
     */
    static Path copy(String folder, UnaryOperator<String> xmlEdit) throws Exception {
        Path source = Path.of("target", "osp");
        Path copy = Path.of("target", folder, "osp");
        if (Files.exists(copy)) {
            try (Stream<Path> files = Files.walk(copy)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (xmlEdit != null && file.toString().endsWith(".xml")) {
                    Files.writeString(target, xmlEdit.apply(Files.readString(file)));
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return copy;
    }

    /** A server with a connector on localhost at the port. */
    static Server server(int port) {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        return server;
    }

    /** Starts the server with the web application folder at /osp. */
    static Server start(Server server, Path webAppFolder) throws Exception {
        WebAppContext webApp = new WebAppContext(webAppFolder.toString(), "/osp");
        // As src/main/jetty/jetty-context.xml: the container plug-in works with Jetty's own classes.
        webApp.addHiddenClassMatcher(new ClassMatcher("-org.eclipse.jetty."));
        webApp.addServletContainerInitializer(new JettyJasperInitializer());
        server.setHandler(webApp);
        server.start();
        return server;
    }
}
