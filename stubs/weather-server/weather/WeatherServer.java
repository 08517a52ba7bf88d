// Stand-in for the OpenWeatherMap 3-hour forecast API that NotificationReceiver calls, which can't
// be reached from here. A small HTTP server on this machine, built on the JDK's own
// com.sun.net.httpserver. It answers GET /data/2.5/forecast?lat=..&lon=..&APPID=.. with
// {"list":[..]} in the shape the receiver reads, built from the blocks of the place in a forecast
// data file that is nearest to lat/lon. A request without lat and lon, or without APPID, gets 400.
// Run: java stubs/weather-server/weather/WeatherServer.java stubs/weather-server/forecast.csv [port]
package weather;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        start(Paths.get(args[0]), port);
        System.out.println("Forecast stand-in: http://localhost:" + port + "/data/2.5/forecast?");
    }

    /**
     * Serves the data file on localhost; port 0 takes a free port.
     * Each data line: place,lat,lon,dt_txt,temp_min,temp_max,wind,clouds,rain,snow,description
     * with temperatures in Kelvin and rain and snow left empty where there is none.
     */
    public static HttpServer start(Path data, int port) throws IOException {
        List<String[]> blocks = new ArrayList<>();
        for (String line : Files.readAllLines(data))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                blocks.add(line.split(","));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/data/2.5/forecast", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null)
                for (String pair : rawQuery.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
                }
            int status = 400;
            String body = "{\"cod\":\"400\",\"message\":\"lat, lon and APPID are required\"}";
            if (query.containsKey("lat") && query.containsKey("lon") && query.containsKey("APPID")) {
                status = 200;
                body = forecast(blocks, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String forecast(List<String[]> blocks, double lat, double lon) {
        String nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] block : blocks) {
            double dLat = Double.parseDouble(block[1]) - lat, dLon = Double.parseDouble(block[2]) - lon;
            double distance = dLat * dLat + dLon * dLon;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = block[0];
            }
        }
        StringBuilder json = new StringBuilder("{\"list\":[");
        for (String[] block : blocks) {
            if (!block[0].equals(nearest)) continue;
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"dt_txt\":\"").append(block[3])
                    .append("\",\"main\":{\"temp_min\":").append(block[4]).append(",\"temp_max\":").append(block[5])
                    .append("},\"wind\":{\"speed\":").append(block[6])
                    .append("},\"clouds\":{\"all\":").append(block[7]).append('}');
            if (!block[8].isEmpty()) json.append(",\"rain\":{\"3h\":").append(block[8]).append('}');
            if (!block[9].isEmpty()) json.append(",\"snow\":{\"3h\":").append(block[9]).append('}');
            json.append(",\"weather\":[{\"description\":\"").append(block[10]).append("\"}]}");
        }
        return json.append("]}").toString();
    }
}
