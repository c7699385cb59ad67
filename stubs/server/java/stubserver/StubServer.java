// Stand-in for the servers the app calls, answering from the files in stubs/server/data:
// api.tracking.example (ClienteID, ClienteRest), www.api-service.example (ClienteCommands,
// ClienteEventos, ClienteCheck), www.firmware-service.example (ClienteFirmware), the maps
// elevation API (ClienteRestMaps), downloads.example (Settings' update files) and the UDP
// position service of LiveMode's server mode. Plain HTTP and UDP on 127.0.0.1; the app reaches
// it through the preferences serverUrl, rtsip and rtsport.
// Usage: StubServer <httpPort> <udpPort> [dataDir]   (port 0 = any free port)
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    private final File dir;
    private final JsonArray usuarios, eventos, alturas;
    private final JsonObject posiciones;
    private final HttpServer http;
    private final DatagramSocket udp;
    /** Last command per tag (the "comando" element ClienteRest reads), until a clear. */
    private final Map<String, String> pendientes = new ConcurrentHashMap<>();
    /** Commands received, as "<tag>+<cmd>+<sleep>". */
    private final List<String> comandos = new CopyOnWriteArrayList<>();

    public static StubServer start(int httpPort, int udpPort, File dataDir) throws IOException {
        return new StubServer(httpPort, udpPort, dataDir);
    }

    private StubServer(int httpPort, int udpPort, File dataDir) throws IOException {
        dir = dataDir;
        usuarios = leer("usuarios.json").getAsJsonArray();
        posiciones = leer("posiciones.json").getAsJsonObject();
        eventos = leer("eventos.json").getAsJsonArray();
        alturas = leer("alturas.json").getAsJsonArray();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::atender);
        http.start();
        udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
        Thread t = new Thread(this::bucleUdp, "stub-udp");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    public List<String> getComandos() {
        return comandos;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                new File(args.length > 2 ? args[2] : "stubs/server/data"));
        System.out.println("StubServer: serverUrl=http://127.0.0.1:" + s.getHttpPort()
                + " rtsip=127.0.0.1 rtsport=" + s.getUdpPort());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void atender(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        String arg = path.substring(path.lastIndexOf('/') + 1);
        String[] a = arg.split("\\+", -1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String texto = null, tipo = "application/json; charset=utf-8";
        File f = null;
        if (path.startsWith("/v1/appId/")) texto = appId(a);
        else if (path.startsWith("/v1/aplicacion/")) texto = aplicacion(a);
        else if (path.startsWith("/v1/commands/")) texto = commands(a);
        else if (path.equals("/v1/appEvento")) texto = eventos(host);
        else if (path.startsWith("/v1/usercheck/")) texto = usercheck(a, host);
        else if (path.startsWith("/firmware")) texto = firmware(q, host);
        else if (path.equals("/maps/api/elevation/json")) texto = elevacion(q.get("locations"));
        else if (path.startsWith("/evento/")) {
            texto = paginaEvento(arg);
            tipo = "text/html; charset=utf-8";
        } else if (path.startsWith("/app/")) {
            f = new File(dir, "app/" + arg);
            tipo = "application/vnd.android.package-archive";
        } else if (path.startsWith("/files/")) {
            f = new File(dir, "files/" + arg);
            tipo = "text/plain; charset=utf-8";
        } else if (path.equals("/usercheck.html")) {
            f = new File(dir, "usercheck.html");
            tipo = "text/html; charset=utf-8";
        }
        byte[] cuerpo = texto != null ? texto.getBytes(StandardCharsets.UTF_8)
                : f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        int code = cuerpo == null ? 404 : 200;
        if (cuerpo == null) {
            cuerpo = "Not found".getBytes(StandardCharsets.UTF_8);
            tipo = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(code, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    /** /v1/appId/{org}+{user}+{pass} */
    private String appId(String[] a) {
        JsonObject u = a.length < 3 ? null : login(a[0], a[1], a[2], null);
        if (u == null) return error("-1");
        JsonArray tags = u.getAsJsonArray("tags");
        if (tags.size() == 0) return error("-14");
        StringBuilder sb = new StringBuilder("{\"id\":[");
        for (int i = 0; i < tags.size(); i++)
            sb.append(i > 0 ? "," : "").append(obj("id", tags.get(i).getAsString()));
        return sb.append("]}").toString();
    }

    /** /v1/aplicacion/{org}+{user}+{pass}+{rtsid}+{dias}+{tramas}: newest first. */
    private String aplicacion(String[] a) {
        JsonObject u = a.length < 6 ? null : login(a[0], a[1], a[2], null);
        if (u == null) return error("-1");
        if (!tieneTag(u, a[3])) return error("-2");
        List<JsonObject> r = reportes(a[3], entero(a[4]) * 1440L, entero(a[5]));
        if (r.isEmpty()) return error("-14");
        // ClienteRest splits each element's text on "," and reads items 1, 2... by position.
        StringBuilder sb = new StringBuilder("{\"coordenadas\":[");
        for (int i = 0; i < r.size(); i++)
            sb.append(i > 0 ? "," : "").append(obj("n", i, "latitud", txt(r.get(i), "lat"), "longitud", txt(r.get(i), "lng")));
        sb.append("]");
        String c = pendientes.get(a[3]);
        if (c != null) sb.append(",\"comando\":[").append(c).append("]");
        JsonObject d = r.get(0);
        // "fecha_hora:" is 11 characters, which the client cuts off the item.
        sb.append(",\"datos\":[").append(obj("id", a[3], "fecha_hora", fecha(d, "yyyy-MM-dd HH:mm:ss"),
                "altura", txt(d, "altura"), "velocidad", txt(d, "velocidad"), "direccion", txt(d, "direccion"),
                "bateria", txt(d, "bateria"), "satelites", "8", "celda", txt(d, "celda"), "modo", txt(d, "modo"),
                "firmware", txt(d, "firmware"))).append("]");
        return sb.append("}").toString();
    }

    /** /v1/commands/{org}+{user}+{pass}+{rtsid}+{cmd}+{sleep}+0+0 */
    private String commands(String[] a) {
        JsonObject u = a.length < 6 ? null : login(a[0], a[1], a[2], null);
        if (u == null) return error("-1");
        if (!tieneTag(u, a[3])) return error("-2");
        // Replies as ClienteCommands/ClienteRest map them: "SLEEP 2Min " = TRACK,
        // "SLEEP 1Min " + "APPSLEEP" = SAVE, "SLEEP 1Min " + other = SAVE+, else SLEEP.
        String c;
        switch (a[4]) {
            case "1": c = comando(a[3], "SLEEP " + a[5] + "Min ", "APPSLEEP"); break;
            case "2": c = comando(a[3], "SLEEP 1Min ", "APPSAVE+"); break;
            case "4": c = comando(a[3], "SLEEP 1Min ", "APPSLEEP"); break;
            case "5": c = comando(a[3], "SLEEP 2Min ", "APPTRACK"); break;
            case "3": c = null; break;
            default: return error("-100");
        }
        comandos.add(a[3] + "+" + a[4] + "+" + a[5]);
        if (c == null) {
            pendientes.remove(a[3]);
            return obj("resultado", "OK");
        }
        pendientes.put(a[3], c);
        return "{\"comando\":[" + c + "]}";
    }

    private String comando(String tag, String com0, String com1) {
        // The client takes items 1 and 2 by position; item 2 must not be the last one.
        return obj("id", tag, "comando", com0, "origen", com1, "fecha", fecha(null, "yyyy-MM-dd HH:mm:ss"));
    }

    /** /v1/appEvento */
    private String eventos(String host) {
        StringBuilder sb = new StringBuilder("{\"eventos\":[");
        for (int i = 0; i < eventos.size(); i++) {
            JsonObject e = eventos.get(i).getAsJsonObject();
            int id = e.get("id").getAsInt();
            sb.append(i > 0 ? "," : "").append(obj("id", id, "nombre", txt(e, "nombre"), "fecha", txt(e, "fecha"),
                    "urlinfo", host + "/evento/" + id));
        }
        return sb.append("]}").toString();
    }

    private String paginaEvento(String id) {
        for (JsonElement el : eventos) {
            JsonObject e = el.getAsJsonObject();
            if (txt(e, "id").equals(id))
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + txt(e, "nombre")
                        + "</title></head><body><h1>" + txt(e, "nombre") + "</h1><p>" + txt(e, "fecha")
                        + "</p><p>" + txt(e, "info") + "</p></body></html>";
        }
        return null;
    }

    /** /v1/usercheck/{org}+{pass}+{lang}@ANDV...: a licence server that always refuses. */
    private String usercheck(String[] a, String host) {
        if (a.length < 3 || login(a[0], null, a[1], null) == null) return error("-6");
        return obj("granted", "0", "url", host + "/usercheck.html");
    }

    /** /firmware/?organismo=..&password=..&id=.. */
    private String firmware(Map<String, String> q, String host) {
        JsonObject u = login(q.get("organismo"), null, q.get("password"), null);
        if (u == null) return obj("error", "Usuario o contrase\u00f1a incorrectos.");
        String id = q.get("id");
        if (!tieneTag(u, id)) return obj("error", "Dispositivo desconocido.");
        if (!new File(dir, "files/" + id + ".hex").isFile()) return obj("updated", "El firmware est\u00e1 actualizado.");
        return obj("outdated", host + "/files/" + id + ".hex");
    }

    /** /maps/api/elevation/json?locations=lat,lng: the nearest stored point's height. */
    private String elevacion(String locations) {
        try {
            // Only one "lat,lng" pair is read, unlike the real elevation service, which takes
            // several pairs joined by "|" and also path and samples requests; here "1,2|3,4"
            // splits into "1", "2|3" and "4", the second parse throws, and the reply is
            // INVALID_REQUEST. No API key is asked for either, where the real service refuses a
            // request without one.
            String[] ll = locations.split(",");
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            JsonObject mejor = null;
            double dmin = Double.MAX_VALUE;
            // The real service gives terrain elevation at the requested point; this loop instead
            // picks the stored point with the smallest squared distance, longitude differences
            // scaled by cos(latitude), however far away it is. Example at latitude 60: a point
            // 0.2° east counts as 0.1°, so it beats one 0.15° north.
            for (JsonElement el : alturas) {
                JsonObject p = el.getAsJsonObject();
                double dy = p.get("lat").getAsDouble() - lat;
                double dx = (p.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
                if (dx * dx + dy * dy < dmin) {
                    dmin = dx * dx + dy * dy;
                    mejor = p;
                }
            }
            if (mejor == null) return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
            // The location returned is the stored point's and the result has no resolution field,
            // whereas the real service echoes the requested position and adds a resolution.
            return "{\"status\":\"OK\",\"results\":[{\"elevation\":" + txt(mejor, "elevacion")
                    + ",\"location\":" + obj("lat", mejor.get("lat").getAsNumber(), "lng", mejor.get("lng").getAsNumber()) + "}]}";
        } catch (RuntimeException e) {
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        }
    }

    // ---- UDP ----

    private void bucleUdp() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String pet = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                // Padded to 1024 bytes: LiveMode reads its whole reused 1024-byte buffer.
                byte[] r = Arrays.copyOf(respuestaUdp(pet).getBytes(StandardCharsets.US_ASCII), 1024);
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) {
                // socket closed by stop(), or one bad datagram
            }
        }
    }

    /**
     * "PT,<id>,<user>,<password>,<n>" → "PB.1.<pending>.<points+2>.<id>.<lat|lon>....<mode>.<minutes
     * ago>.<HH:mm>.<battery>.<heading>.<speed>.<altitude>.#" ("." separates fields, "," is the
     * decimal point, "$" marks a cell position); "PB.0.0#" when the tag has no positions for them.
     */
    String respuestaUdp(String pet) {
        String[] a = pet.split(",");
        if (a.length < 5 || !a[0].equals("PT") || login(null, a[2], a[3], a[1]) == null) return "PB.0.0#";
        List<JsonObject> r = reportes(a[1], Long.MAX_VALUE, Math.min(entero(a[4]), 30));
        if (r.isEmpty()) return "PB.0.0#";
        StringBuilder sb = new StringBuilder("PB.1." + (pendientes.containsKey(a[1]) ? 1 : 0) + "." + (r.size() + 2) + "." + a[1]);
        for (JsonObject d : r)
            sb.append('.').append(dec(d, "lat")).append('|').append(dec(d, "lng")).append("10".equals(txt(d, "celda")) ? "$" : "");
        JsonObject d = r.get(0);
        sb.append('.').append(dec(d, "modo")).append('.').append(txt(d, "minutos")).append('.').append(fecha(d, "HH:mm"))
                .append('.').append(dec(d, "bateria")).append('.').append(dec(d, "direccion")).append('.').append(dec(d, "velocidad"))
                .append('.').append(dec(d, "altura")).append(".#");
        return sb.toString();
    }

    // ---- data ----

    private JsonElement leer(String nombre) throws IOException {
        // Gson reads leniently, so the files may start with a "//" comment line.
        try (Reader r = new InputStreamReader(Files.newInputStream(new File(dir, nombre).toPath()), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    /** The user with that login (and that tag); a null org, user or tag matches any. */
    private JsonObject login(String org, String user, String pass, String tag) {
        for (JsonElement el : usuarios) {
            JsonObject u = el.getAsJsonObject();
            if ((org == null || txt(u, "organismo").equals(org)) && (user == null || txt(u, "usuario").equals(user))
                    && txt(u, "password").equals(pass) && (tag == null || tieneTag(u, tag)))
                return u;
        }
        return null;
    }

    private static boolean tieneTag(JsonObject u, String tag) {
        for (JsonElement t : u.getAsJsonArray("tags"))
            if (t.getAsString().equals(tag)) return true;
        return false;
    }

    /** The tag's reports at most maxMinutos old, newest first, at most max of them. */
    private List<JsonObject> reportes(String tag, long maxMinutos, int max) {
        List<JsonObject> r = new ArrayList<>();
        if (!posiciones.has(tag)) return r;
        for (JsonElement el : posiciones.getAsJsonArray(tag))
            if (el.getAsJsonObject().get("minutos").getAsLong() <= maxMinutos) r.add(el.getAsJsonObject());
        r.sort((x, y) -> Long.compare(x.get("minutos").getAsLong(), y.get("minutos").getAsLong()));
        return r.subList(0, Math.max(0, Math.min(max, r.size())));
    }

    /** Time of a report (now − minutos; null = now) in GMT. */
    private static String fecha(JsonObject d, String formato) {
        SimpleDateFormat f = new SimpleDateFormat(formato);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        long min = d == null ? 0 : d.get("minutos").getAsLong();
        return f.format(new Date(System.currentTimeMillis() - min * 60000L));
    }

    private static String txt(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : "";
    }

    private static String dec(JsonObject o, String k) {
        return txt(o, k).replace('.', ',');
    }

    private static int entero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    // ---- JSON out ----

    private static String error(String codigo) {
        return obj("error", codigo);
    }

    /** {"k":v,...} in the order given; numbers bare, the rest as strings. */
    private static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(q(String.valueOf(kv[i]))).append(':');
            sb.append(kv[i + 1] instanceof Number ? String.valueOf(kv[i + 1]) : q(String.valueOf(kv[i + 1])));
        }
        return sb.append('}').toString();
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
