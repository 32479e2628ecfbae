/*
 * 控制台服务的替身（stand-in）：控制台是另一个服务器，这里只应答本项目调用的权限接口
 * POST api/permission/canVisit（表单 userId=…&url=…），权限取自 permissions.properties。
 * 启动：java stubs/console/ConsoleStub.java [端口，默认 8081] [权限文件]
 */
package console;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConsoleStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String file = args.length > 1 ? args[1] : "stubs/console/permissions.properties";
        Properties permissions = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            permissions.load(in);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/permission/canVisit", exchange -> {
            String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
            Map<String, String> form = new HashMap<>();
            for (String pair : (body == null ? "" : body).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String urls = permissions.getProperty(String.valueOf(form.get("userId")), "");
            boolean canVisit = Arrays.asList(urls.split(",")).contains(form.get("url"));
            byte[] answer = ("{\"statusCode\":" + (canVisit ? 100 : 403) + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("控制台替身已启动：http://localhost:" + port + "/");
    }
}
