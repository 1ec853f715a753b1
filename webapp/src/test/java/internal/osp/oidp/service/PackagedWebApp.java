package internal.osp.oidp.service;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ClassMatcher;

/** The packaged web application (target/osp) copied for a test and run in Jetty 12 ee10 on loopback, and a browser for it. */
final class PackagedWebApp {

    private static final Pattern FORM = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"");
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">");
    private static final Pattern SCRIPT = Pattern.compile("location.href='([^']+)'");

    private PackagedWebApp() {
    }

    /**
     * The socket closes before returning, so the server can bind the port, but it is free only at
     * the moment of asking.
     */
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
                // Reverse order deletes files before the folders that hold them.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(source)) {
            // The walk visits a folder before its content, so target folders exist before their
            // files are written.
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
        // The connector binds to loopback only.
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
        // This initializer is what lets the container compile and serve the application's JSP
        // pages.
        webApp.addServletContainerInitializer(new JettyJasperInitializer());
        server.setHandler(webApp);
        server.start();
        return server;
    }

    static HttpClient client() {
        // NORMAL follows redirects, except from https to http.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    /**
     * Gets the URL and goes on as a browser does: submits the pages that post themselves, follows
     * script redirects and fills the login form once with the name and password given.
     */
    static String browse(HttpClient client, String url, String user, String password) throws Exception {
        HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        // The loop stops after 20 steps and returns the last page, so a redirect loop cannot hang
        // a test.
        for (int step = 0; step < 20; step++) {
            String body = page.body();
            Matcher form = FORM.matcher(body);
            Matcher script = SCRIPT.matcher(body);
            StringBuilder fields = new StringBuilder();
            // && binds before ||. An onload form is always posted, and a login form only while
            // credentials remain.
            if (form.find() && (body.contains("onload=") || body.contains("Ecom_Password") && user != null)) {
                for (Matcher hidden = HIDDEN.matcher(body); hidden.find();) {
                    fields.append(hidden.group(1)).append('=')
                        .append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&").replace("&quot;", "\"")
                            .replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'"), StandardCharsets.UTF_8)).append('&');
                }
                if (body.contains("Ecom_Password")) {
                    fields.append("Ecom_User_ID=").append(user).append("&Ecom_Password=").append(password);
                    // Clearing the user stops a second login form, such as one after a wrong
                    // password, from being posted again; browse returns it instead.
                    user = null;
                }
                page = client.send(HttpRequest.newBuilder(URI.create(form.group(1).replace("&amp;", "&")))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build(), HttpResponse.BodyHandlers.ofString());
            } else if (!body.contains("<form") && script.find()) {
                page = client.send(HttpRequest.newBuilder(URI.create(script.group(1))).build(), HttpResponse.BodyHandlers.ofString());
            } else {
                return body;
            }
        }
        return page.body();
    }
}
