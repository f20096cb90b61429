/*
 * Stand-in for a peer device's /dotcom/proliferate.jsp (the real device is not here).
 * Run: java stubs/PeerDevice.java PORT FOLDER
 * On 127.0.0.1:PORT it reads each multipart upload (cFile, cDate, cName, cScript, cParams), stores
 * cFile's bytes at FOLDER/cName, prints the script it was asked to run with its arguments, and
 * answers OK, or NEWER when its stored copy is newer than cDate (then it keeps its copy).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class PeerDevice {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/dotcom/proliferate.jsp", exchange -> {
            String answer;
            try {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> fields = parse(read(exchange.getRequestBody()), type.substring(type.indexOf("boundary=") + 9));
                answer = store(folder, fields);
            } catch (Exception e) {
                answer = "ERROR " + e;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("PeerDevice on 127.0.0.1:" + args[0] + " storing under " + folder);
    }

    static String store(File folder, Map<String, String> fields) throws Exception {
        String name = fields.get("cName"), file = fields.get("cFile"), date = fields.get("cDate");
        if (name == null || file == null) {
            return "ERROR no file";
        }
        File target = new File(folder, name);
        long sent = date == null ? System.currentTimeMillis() : new SimpleDateFormat("yyyyMMddHHmmss").parse(date).getTime();
        if (target.exists() && target.lastModified() > sent) {
            return "NEWER";
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), file.getBytes(StandardCharsets.ISO_8859_1));
        target.setLastModified(sent);
        System.out.println("stored " + target);
        if (fields.get("cScript") != null) {
            System.out.println("run " + fields.get("cScript") + " on " + target + " with arguments ["
                + fields.getOrDefault("cParams", "").replace("\n", "] [") + "]");
        }
        return "OK";
    }

    /** The parts of a multipart body, read byte for byte as ISO-8859-1; fields are turned back into UTF-8. */
    static Map<String, String> parse(String body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            int at = part.indexOf("name=\"");
            if (end < 0 || at < 0 || at > end) {
                continue;
            }
            String name = part.substring(at + 6, part.indexOf('"', at + 6));
            String value = part.substring(end + 4, part.length() - 2);
            fields.put(name, part.substring(0, end).contains("filename=") ? value
                : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }
}
