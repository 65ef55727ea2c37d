/*
 * Stands in for the web app's servers, https://ecg-service.example/MobileAndroid/ and
 * https://updates.example/MobileAndroid/ (the build's hosts file points both at 127.0.0.1, port 443):
 * the offline web app's version checker and zip, the new version's APK and the ECG lead images.
 */
package com.welremex.Smartheart;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class WebAppServerStandIn implements AutoCloseable {

    private final HttpsServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final String version;
    private final String[] files;
    private volatile boolean answering = true;

    /** Serves the offline web app's current version, made of the files (name, content, name, content...). */
    public WebAppServerStandIn(String version, String... files) throws Exception {
        this.version = version;
        this.files = files;
        server = EcgServerStandIn.https(443);
        server.createContext("/MobileAndroid/", this::handle);
        server.start();
    }

    /** From now on every request is answered HTTP 500, without a body. */
    public void stopAnswering() {
        answering = false;
    }

    /** What was asked, after /MobileAndroid/ (with the query), in order. */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** A lead image: a PNG 20 pixels high and 10 + (the name's number) wide. */
    public static byte[] leadImage(String name) throws IOException {
        String number = name.replaceAll("\\D", "");
        // The image is left all black, so only its size differs. The digits of the whole file name
        // are joined and added to 10: "V5.png" gives 15 pixels wide, and a name without digits
        // gives 10.
        BufferedImage image = new BufferedImage(10 + (number.isEmpty() ? 0 : Integer.parseInt(number)), 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < files.length; i += 2) {
            zip.putNextEntry(new ZipEntry(files[i]));
            zip.write(files[i + 1].getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/MobileAndroid/".length());
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        byte[] body = null;

        if (!answering)
            body = null;
        else if (path.equals("VersionChecker.ashx") && "getAPK=1".equals(query))
            // the app's resources as aapt packs them: an APK that nobody signed
            body = Files.readAllBytes(new File(System.getProperty("javax.net.ssl.trustStore")).toPath().resolveSibling("resources.ap_"));
        else if (path.equals("VersionChecker.ashx") && query != null && query.startsWith("ver="))
            body = (query.substring(4).equals(version) ? ""
                    : "https://" + exchange.getRequestHeaders().getFirst("Host") + "/MobileAndroid/" + version + ".zip").getBytes("UTF-8");
        else if (path.equals(version + ".zip"))
            body = zip();
        else if (path.endsWith(".png"))
            body = leadImage(path.substring(path.lastIndexOf('/') + 1));

        // a generic type: the app reads every body as a stream (the JDK, unlike Android, would hand
        // URL.getContent() of an image/png an AWT image producer)
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(body == null ? 500 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
