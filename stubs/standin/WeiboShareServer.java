/*
 * Checks no account and ignores function_code: the accountBound flag alone decides 401, and the
 * content is the decoded text after weibo_content=. Posts to any path under the given one get an
 * answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Weibo share server, which can't be had here: at WEIBO_SHARE_URL (127.0.0.1),
 * 401 while no Weibo account is bound, status "-1" for blank content, else it keeps the post.
 */
public class WeiboShareServer {

    public final List<String> posts = new CopyOnWriteArrayList<String>();
    public volatile boolean accountBound = true;
    private final HttpServer server;

    public WeiboShareServer(String url) throws IOException {
        URL address = new URL(url);
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath(), new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String form = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                String content = URLDecoder.decode(form.replaceFirst(".*weibo_content=", ""), "UTF-8");
                int status = 200;
                String answer = "{\"errno\":0,\"data\":{\"status\":\"1\"}}";
                if (!accountBound) {
                    status = 401;
                    answer = "{\"errno\":401,\"errmsg\":\"unbound\"}";
                } else if (content.trim().isEmpty()) {
                    answer = "{\"errno\":0,\"data\":{\"status\":\"-1\",\"statusmsg\":\"empty\"}}";
                } else {
                    posts.add(content);
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
