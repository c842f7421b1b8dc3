// Stands in for the Open-Meteo forecast server (https://api.open-meteo.com/v1/forecast): installed
// once per JVM as the https handler, it answers that host with a forecast computed from the
// request's latitude, longitude, forecast_days and the variables asked for (temperatures from
// latitude, season and hour; rain chance and wind from position and hour). Every other URL goes to
// the JDK's own handler.
package host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

final class ForecastServer extends URLStreamHandler implements URLStreamHandlerFactory {
    static final String HOST = "api.open-meteo.com";
    /** Made before the factory is set, so it keeps the JDK's https handler for other hosts. */
    private final URL jdkHttps;

    private ForecastServer(URL jdkHttps) {
        this.jdkHttps = jdkHttps;
    }

    /** URL takes one factory per JVM, and Robolectric's sandboxes share it: a JVM property marks it. */
    static synchronized void install() throws IOException {
        if (System.getProperty("host.forecastServer") == null) {
            URL.setURLStreamHandlerFactory(new ForecastServer(new URL("https://" + HOST + "/")));
            System.setProperty("host.forecastServer", "installed");
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equals(protocol) ? this : null;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, null);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        if (HOST.equalsIgnoreCase(url.getHost()) && "/v1/forecast".equals(url.getPath())) {
            return new Connection(url);
        }
        URL jdk = new URL(jdkHttps, url.toExternalForm());
        return proxy == null ? jdk.openConnection() : jdk.openConnection(proxy);
    }

    /** The forecast for one request: status 200 with the JSON body, or 400 with the reason (as the server). */
    static String[] answer(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        try {
            double latitude = Double.parseDouble(q.get("latitude"));
            double longitude = Double.parseDouble(q.get("longitude"));
            int days = q.containsKey("forecast_days") ? Integer.parseInt(q.get("forecast_days")) : 7;
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180 || days < 0 || days > 16) {
                throw new IllegalArgumentException("Latitude, longitude or forecast_days out of range");
            }
            // timezone=auto: the offset of the longitude's hour band.
            int offset = (int) Math.round(longitude / 15);
            // Any timezone parameter is ignored and the zone always follows the longitude, whereas
            // Open-Meteo uses the timezone asked for and defaults to GMT.
            ZoneOffset zone = ZoneOffset.ofHours(offset);
            LocalDateTime now = LocalDateTime.ofInstant(Instant.now(), zone);
            LocalDateTime midnight = now.truncatedTo(ChronoUnit.DAYS);
            JSONObject out = new JSONObject()
                .put("latitude", latitude).put("longitude", longitude)
                .put("timezone", offset == 0 ? "GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset));
            if (q.containsKey("current")) {
                // Current values are the hourly values of the current hour, even though the time
                // is floored to the quarter hour.
                LocalDateTime time = now.withMinute(now.getMinute() / 15 * 15).truncatedTo(ChronoUnit.MINUTES);
                JSONObject current = new JSONObject().put("time", time.toString()).put("interval", 900);
                for (String name : q.get("current").split(",")) {
                    current.put(name, hourly(name, latitude, longitude, now.truncatedTo(ChronoUnit.HOURS)));
                }
                out.put("current", current);
            }
            if (q.containsKey("hourly")) {
                JSONObject hourly = new JSONObject();
                JSONArray times = new JSONArray();
                for (int h = 0; h < days * 24; h++) {
                    times.put(midnight.plusHours(h).toString());
                }
                hourly.put("time", times);
                for (String name : q.get("hourly").split(",")) {
                    JSONArray values = new JSONArray();
                    for (int h = 0; h < days * 24; h++) {
                        values.put(hourly(name, latitude, longitude, midnight.plusHours(h)));
                    }
                    hourly.put(name, values);
                }
                out.put("hourly", hourly);
            }
            if (q.containsKey("daily")) {
                JSONObject daily = new JSONObject();
                JSONArray times = new JSONArray();
                for (int d = 0; d < days; d++) {
                    times.put(midnight.plusDays(d).toLocalDate().toString());
                }
                daily.put("time", times);
                for (String name : q.get("daily").split(",")) {
                    JSONArray values = new JSONArray();
                    for (int d = 0; d < days; d++) {
                        values.put(daily(name, latitude, longitude, midnight.plusDays(d)));
                    }
                    daily.put(name, values);
                }
                out.put("daily", daily);
            }
            return new String[] {"200", out.toString()};
        } catch (RuntimeException | org.json.JSONException e) {
            return new String[] {"400", "{\"error\":true,\"reason\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"};
        }
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    private static double temperature(double latitude, LocalDateTime t) {
        double season = 0.15 * latitude * StrictMath.cos(2 * Math.PI * (t.getDayOfYear() - 196) / 365.0);
        return round1(28 - 0.45 * Math.abs(latitude) + season + 5 * StrictMath.sin(2 * Math.PI * (t.getHour() - 9) / 24.0));
    }

    private static int rainChance(double latitude, double longitude, LocalDateTime t) {
        long hour = t.toEpochSecond(ZoneOffset.UTC) / 3600;
        return (int) Math.round(50 + 45 * StrictMath.sin(latitude * 0.7 + longitude * 0.3 + hour * 0.25));
    }

    private static int weatherCode(int chance, double temperature) {
        return chance < 25 ? 0 : chance < 45 ? 2 : chance < 65 ? 3 : temperature <= 0 ? 71 : 61;
    }

    private static Object hourly(String name, double latitude, double longitude, LocalDateTime t) {
        double wind = round1(8 + 6 * StrictMath.sin(longitude * 0.5 + t.toEpochSecond(ZoneOffset.UTC) / 3600 * 0.4));
        int chance = rainChance(latitude, longitude, t);
        switch (name) {
            case "temperature_2m":
                return temperature(latitude, t);
            case "apparent_temperature":
                return round1(temperature(latitude, t) - 0.2 * wind);
            case "precipitation":
                return chance >= 65 ? round1((chance - 60) / 10.0) : 0.0;
            case "precipitation_probability":
                return chance;
            case "weather_code":
                return weatherCode(chance, temperature(latitude, t));
            case "wind_speed_10m":
                return wind;
            default:
                throw new IllegalArgumentException("Cannot initialize WeatherVariable from invalid String value " + name);
        }
    }

    private static Object daily(String name, double latitude, double longitude, LocalDateTime midnight) {
        double max = -99;
        double min = 99;
        int chance = 0;
        for (int h = 0; h < 24; h++) {
            max = Math.max(max, temperature(latitude, midnight.plusHours(h)));
            min = Math.min(min, temperature(latitude, midnight.plusHours(h)));
            chance = Math.max(chance, rainChance(latitude, longitude, midnight.plusHours(h)));
        }
        switch (name) {
            case "temperature_2m_max":
                return max;
            case "temperature_2m_min":
                return min;
            case "precipitation_probability_max":
                return chance;
            case "weather_code":
                return weatherCode(chance, min);
            default:
                throw new IllegalArgumentException("Cannot initialize WeatherVariable from invalid String value " + name);
        }
    }

    /** One request to the stand-in; the body is computed when the code connects. */
    static final class Connection extends HttpsURLConnection {
        private String[] answer;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            if (answer == null) {
                answer = answer(url.getQuery());
                responseCode = Integer.parseInt(answer[0]);
                connected = true;
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            // The 400 reason never reaches the caller: getErrorStream and the header fields are
            // not overridden and return null, whereas the JDK's connection returns the error body
            // and the server's headers.
            if (responseCode != 200) {
                throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
            }
            return new ByteArrayInputStream(answer[1].getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Disconnect releases nothing because the body is held in memory, unlike the JDK's
         * connection, which may close its socket.
         */
        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        /**
         * The cipher suite is fixed and is returned even before connect, whereas the JDK throws
         * IllegalStateException until the connection is open.
         */
        @Override
        public String getCipherSuite() {
            return "TLS_AES_128_GCM_SHA256";
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        /**
         * An empty chain is returned, whereas the JDK returns the server's certificates or throws
         * when the peer is unverified or not yet connected.
         */
        @Override
        public Certificate[] getServerCertificates() {
            return new Certificate[0];
        }
    }
}
