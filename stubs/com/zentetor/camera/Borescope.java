package com.zentetor.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentetor.engine.Palettes;
import com.zentetor.engine.Render;
import com.zentetor.engine.RadiometricJpeg;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Wi-Fi borescope (a device): a small HTTP server on 127.0.0.1 port 80, the
 * port BorescopeCamera and CameraLocatingTask use. It answers the three requests they make: its
 * web page (title "Wifi Camera"), its parameter list (the product name) and the live MJPEG
 * stream (multipart/x-mixed-replace, QVGA JPEG frames of the shared Scene, five a second).
 */
public class Borescope {

    private static final String BOUNDARY = "frame";
    private static final int WIDTH = 320, HEIGHT = 240;

    private static HttpServer sServer;

    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        sServer.createContext("/", exchange -> answer(exchange, "text/html",
                "<html><head><title>Wifi Camera</title></head><body></body></html>\n"));
        sServer.createContext("/param.cgi", exchange -> answer(exchange, "text/plain",
                "Root.Brand.ProdFullName=2.4G WiFi Video Sender\n"));
        sServer.createContext("/media.live", Borescope::stream);
        // a thread for each exchange: the stream never ends while it is watched
        sServer.setExecutor(Executors.newCachedThreadPool());
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sends frames until the client goes away. */
    private static void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                float[] k = Scene.kelvin(WIDTH, HEIGHT, System.currentTimeMillis());
                float[] mm = Render.minMax(k);
                byte[] jpeg = RadiometricJpeg.encodeJpeg(Render.thermal(k, mm[0], mm[1], Palettes.gray(), false), WIDTH, HEIGHT);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the stream
        }
    }
}
