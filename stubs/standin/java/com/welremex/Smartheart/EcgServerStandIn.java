/*
 * Stands in for the maker's ECG server: an HTTPS server on 127.0.0.1 that takes what
 * HybridServerManager posts (form field XMLData to /ProcessPacket?Message=<id>) and answers each
 * message with a flat <HybridPacket> reply, ReturnCode 1 and the fields the app reads. Firmware
 * images are served as device packets (PACKET_TYPE_WRITE_EXT_FLASH frames of 128 image bytes).
 */
package com.welremex.Smartheart;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EcgServerStandIn implements AutoCloseable {

    private static final int CHUNK_PACKETS = 100;
    private static final int FIRMWARE_PACKET_BYTES = 128;

    private final HttpsServer server;
    private final ArrayDeque<String[]> commands = new ArrayDeque<>();
    private final Map<Integer, Integer> returnCodes = new HashMap<>();
    private final Map<Integer, List<String>> received = new HashMap<>();
    private final List<Integer> messages = new ArrayList<>();
    private Integer returnCodeForAll = null;
    private List<byte[]> firmware = new ArrayList<>();
    private String deviceConfig = "";
    private String appConfig = null;
    /**
     * Session ids are only this counter: each reply to message 10 or 34 with ReturnCode 1, or with
     * no ReturnCode, takes the next one. The first is 1001, whatever device or request it comes
     * from.
     */
    private int lastSessionId = 1000;

    public EcgServerStandIn() throws Exception {
        server = https(0);
        server.createContext("/ProcessPacket", this::handle);
        server.start();
    }

    /** An HTTPS server on 127.0.0.1 with the build's self-signed keystore (the one the tests trust). */
    static HttpsServer https(int port) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    public synchronized void queueCommand(int commandCode, String commandData) {
        commands.add(new String[] { Integer.toString(commandCode), commandData });
    }

    public synchronized void setFirmware(byte[] image) {
        int count = (image.length + FIRMWARE_PACKET_BYTES - 1) / FIRMWARE_PACKET_BYTES;
        firmware = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int from = i * FIRMWARE_PACKET_BYTES;
            byte[] data = java.util.Arrays.copyOfRange(image, from, Math.min(image.length, from + FIRMWARE_PACKET_BYTES));
            firmware.add(SmartheartDeviceStandIn.frame(HBController.PACKET_TYPE_WRITE_EXT_FLASH, i, count - 1 - i, data));
        }
    }

    public synchronized void setDeviceConfig(String xml) {
        deviceConfig = xml;
    }

    public synchronized void setAppConfig(String xml) {
        appConfig = xml;
    }

    // 1 ok, 2 or 3; 0: no reply at all (HTTP 500); below 0: the reply without a ReturnCode
    public synchronized void answer(int messageId, int returnCode) {
        returnCodes.put(messageId, returnCode);
    }

    public synchronized void answerAll(int returnCode) {
        returnCodeForAll = returnCode;
        returnCodes.clear();
    }

    public synchronized List<String> received(int messageId) {
        return new ArrayList<>(received.getOrDefault(messageId, new ArrayList<>()));
    }

    public synchronized List<Integer> messages() {
        return new ArrayList<>(messages);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String query = exchange.getRequestURI().getQuery();
            int id = Integer.parseInt(query.substring(query.indexOf("Message=") + "Message=".length()).split("&")[0]);
            String xml = "";
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("XMLData="))
                    xml = URLDecoder.decode(pair.substring("XMLData=".length()), "UTF-8");
            }

            String reply = reply(id, xml);
            if (reply == null) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /**
     * The posted XML is recorded but never checked or processed. The reply depends on the message
     * id and the answer settings, and reads from the XML only PacketsIndex for message 19 and
     * DeviceId for message 48.
     */
    private synchronized String reply(int id, String xml) {
        messages.add(id);
        received.computeIfAbsent(id, k -> new ArrayList<>()).add(xml);

        int code = returnCodes.containsKey(id) ? returnCodes.get(id) : returnCodeForAll != null ? returnCodeForAll : 1;
        if (code == 0)
            return null;

        StringBuilder sb = new StringBuilder("<HybridPacket>");
        if (code > 0)
            sb.append(element("ReturnCode", Integer.toString(code)));
        if (code == 1 || code < 0) {
            switch (id) {
            case 10:
            case 34:
                sb.append(element("SessionId", Integer.toString(++lastSessionId)));
                break;
            case 12:
                // Each queued command is handed out once, oldest first. With none queued, the
                // reply is CommandCode 0 with no CommandData.
                String[] command = commands.isEmpty() ? new String[] { "0", null } : commands.poll();
                sb.append(element("CommandCode", command[0]));
                if (command[1] != null)
                    sb.append(element("CommandData", command[1]));
                break;
            case 19:
                int from = Integer.parseInt(value(xml, "PacketsIndex"));
                sb.append(element("PacketsTotal", Integer.toString(firmware.size())));
                sb.append(element("PacketsIndex", Integer.toString(from)));
                for (int i = from; i < Math.min(firmware.size(), from + CHUNK_PACKETS); i++)
                    sb.append(element("FirmwarePacket", Base64.getEncoder().encodeToString(firmware.get(i))));
                break;
            case 45:
                sb.append(element("Data", deviceConfig));
                break;
            case 48:
                sb.append(element("Data", appConfig != null ? appConfig : defaultAppConfig(value(xml, "DeviceId"))));
                break;
            }
        }
        return sb.append("</HybridPacket>").toString();
    }

    /**
     * The content is fixed: only DeviceId comes from the request and ServerURL points back at this
     * server, while every other field is a constant.
     */
    private String defaultAppConfig(String deviceId) {
        StringBuilder sb = new StringBuilder(element("DeviceId", deviceId));
        sb.append(element("ServerURL", address())).append(element("Encryption", "1")).append(element("AppCultureInfo", "en-US"));
        for (int ch = 1; ch <= 8; ch++)
            sb.append(element("Ch" + ch + "SamplingTime", ch == 3 ? "14" : "5"));
        sb.append(element("SamplingRate", "500")).append(element("AppPollingTime", "2")).append(element("SoundOn", "1"));
        sb.append(element("UserManualLanguage", "en-US")).append(element("MonitorCenterPhoneNum", "0"));
        return sb.append(element("CustomerServicePhoneNum", "0")).append(element("MarketingPhoneNum", "0")).toString();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String value(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
