/*
 * Stand-in for the image server images.example that the feeds point at (story thumbnails and heroes under /media/,
 * iReport enclosures, Twitter profile images, the live-video still): /media/<any path>/<name> answers the image
 * stubs/feeds/images/<name> (PNG or JPEG by its name); a name it does not hold is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class ImageServer implements HttpHandler {
    private ImageServer() {
    }

    public static void start() throws IOException {
        StubServers.register(new ImageServer(), "images.example");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File image = new File("stubs/feeds/images", path.substring(path.lastIndexOf('/') + 1));
        if (!path.startsWith("/media/") || !image.isFile()) {
            StubServers.send(exchange, 404, "text/plain", "not found: " + path);
        } else {
            String type = image.getName().endsWith(".png") ? "image/png" : "image/jpeg";
            StubServers.send(exchange, 200, type, Files.readAllBytes(image.toPath()));
        }
    }
}
