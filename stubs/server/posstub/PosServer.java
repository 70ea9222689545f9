// Stand-in for the POS servers that the app's URLs name (pos.example, pos-api.example,
// pos-server.example): a small HTTP server on this machine that keeps vendors, accounts,
// departments, students, stock and orders in memory. The app's URLs are https: it reaches the stub
// through the JVM's proxy settings (https.proxyHost=127.0.0.1, https.proxyPort=port()), asks the
// proxy port to CONNECT to host:443, and the tunnel leads to the stub's TLS server, whose
// self-signed certificate (keyStore()) names the three hosts. Plain http is refused.
package posstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PosServer {

    static class Vendor {
        String id, phone, email, password, firstName, lastName, businessId;
    }

    static class Account {
        String id, cardUid, number, pin, name, className, accType, accRef, dptId, photo;
        double balance, overdraftLimit;
    }

    static class Department {
        String id, name, cardUid;
        double balance;
    }

    final Map<String, String> businesses = new LinkedHashMap<>();
    final List<Vendor> vendors = new ArrayList<>();
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Department> departments = new LinkedHashMap<>();
    final List<JSONObject> students = new ArrayList<>();
    final List<JSONObject> categories = new ArrayList<>();
    final List<JSONObject> variants = new ArrayList<>();
    final List<JSONObject> orders = new ArrayList<>();
    private int nextOrderId = 1001;
    private int nextTransaction = 1;

    public static final String PASSWORD = "posstub";
    private static File keyStore;

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public PosServer(int port) throws IOException {
        seed();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::acceptTunnels);
    }

    /** The proxy port that clients CONNECT through. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    /**
     * A PKCS12 key store (password PASSWORD) with a self-signed certificate for the three hosts,
     * made once per JVM with the JDK's keytool. Clients use it as their trust store.
     */
    public static synchronized File keyStore() throws IOException {
        if (keyStore == null) {
            File file = File.createTempFile("posstub", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "posstub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=pos-server.example", "-ext", "SAN=dns:pos.example,dns:pos-api.example,dns:pos-server.example",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD).inheritIO().start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keyStore = file;
        }
        return keyStore;
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream(keyStore())) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                executor.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one proxy connection: a CONNECT to port 443 is joined to the TLS server, anything else refused. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket tls = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            StringBuilder head = new StringBuilder();
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; ) {
                head.append((char) b);
            }
            String[] requestLine = head.toString().split(" ");
            if (!requestLine[0].equals("CONNECT") || requestLine.length < 2 || !requestLine[1].endsWith(":443")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            executor.execute(() -> {
                try {
                    in.transferTo(tls.getOutputStream());
                    tls.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            tls.getInputStream().transferTo(out);
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        PosServer stub = new PosServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("POS server stub on 127.0.0.1:" + stub.port());
    }

    private void seed() {
        businesses.put("3", "School Canteen");
        businesses.put("5", "Farm Shop");
        vendor("7", "0700000001", "canteen@vendor.example", "canteen123", "Jane", "Wanjiru", "3");
        vendor("8", "0700000002", "farm@vendor.example", "farm123", "Tom", "Mutua", "5");

        Department kitchen = new Department();
        kitchen.id = "4";
        kitchen.name = "Kitchen";
        kitchen.cardUid = "04CAFE01";
        kitchen.balance = 10000;
        departments.put(kitchen.id, kitchen);
        account("11", "04A1B2C3", "ADM1001", "1234", "Amina Otieno", "Form 2", "1", "WAL1001", 500, 200, "0", "uploads/students/1001.png");
        account("12", "04D4E5F6", "STF2001", "4321", "Peter Kamau", "Staff", "2", "WAL2001", 100, 1000, "4", "");

        students.add(new JSONObject(Map.of("student_id", "1", "student_admn", "1001", "student_name", "Amina Otieno", "student_class", "Form 2")));
        students.add(new JSONObject(Map.of("student_id", "2", "student_admn", "1002", "student_name", "Brian Ochieng", "student_class", "Form 3")));

        category("1", "Snacks", "3");
        category("2", "Drinks", "3");
        category("3", "Produce", "5");
        variant("101", "11", "6001001", "Mandazi", "pcs", 20, 18, "1", "3");
        variant("102", "12", "6001002", "Samosa", "pcs", 30, 25, "1", "3");
        variant("103", "13", "6001003", "Soda 500ml", "btl", 60, 55, "2", "3");
        variant("201", "21", "6005001", "Milk 1L", "ltr", 70, 65, "3", "5");
        variant("202", "22", "6005002", "Eggs tray", "tray", 450, 420, "3", "5");
    }

    private void vendor(String id, String phone, String email, String password, String first, String last, String businessId) {
        Vendor v = new Vendor();
        v.id = id;
        v.phone = phone;
        v.email = email;
        v.password = password;
        v.firstName = first;
        v.lastName = last;
        v.businessId = businessId;
        vendors.add(v);
    }

    private void account(String id, String cardUid, String number, String pin, String name, String className, String accType,
                         String accRef, double balance, double overdraftLimit, String dptId, String photo) {
        Account a = new Account();
        a.id = id;
        a.cardUid = cardUid;
        a.number = number;
        a.pin = pin;
        a.name = name;
        a.className = className;
        a.accType = accType;
        a.accRef = accRef;
        a.balance = balance;
        a.overdraftLimit = overdraftLimit;
        a.dptId = dptId;
        a.photo = photo;
        accounts.add(a);
    }

    private void category(String id, String name, String businessId) {
        categories.add(new JSONObject(Map.of("id", id, "name", name, "business_id", businessId)));
    }

    private void variant(String id, String productId, String barCode, String name, String unit, double price,
                         double discounted, String categoryId, String businessId) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", id);
        v.put("product_id", productId);
        v.put("bar_code", barCode);
        v.put("variant_name", name);
        v.put("image", "uploads/products/" + id + ".png");
        v.put("unit_id", unit);
        v.put("product_unit", unit);
        v.put("variant_unit", unit);
        v.put("sale_price", money(price));
        v.put("discounted_price", money(discounted));
        v.put("category_id", categoryId);
        v.put("business_id", businessId);
        variants.add(new JSONObject(v));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = uri.getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            synchronized (this) {
                route(exchange, method, host, path, body);
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", new JSONObject(Map.of("error", true, "message", String.valueOf(e))).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String host, String path, String body) throws IOException, JSONException {
        String[] parts = path.split("/");
        if (method.equals("GET") && (path.endsWith(".png") || path.endsWith(".jpg"))) {
            send(exchange, 200, "image/png", placeholderImage());
        } else if (host.equals("pos-server.example") && path.equals("/pos/vendor_login")) {
            json(exchange, login(new JSONObject(body)));
        } else if (host.equals("pos-api.example") && path.equals("/api/index.php/getStudentWallet")) {
            json(exchange, studentWallet(new JSONArray(body).getJSONObject(0)));
        } else if (host.equals("pos.example") && path.equals("/api/index.php/student")) {
            json(exchange, student(new JSONArray(body).getJSONObject(0)));
        } else if (host.equals("pos-server.example") && path.equals("/pos/shop_vendor_stock_items")) {
            json(exchange, stockItems(new JSONObject(body)));
        } else if (host.equals("pos-server.example") && path.startsWith("/pos/search_canned_product/") && parts.length == 5) {
            json(exchange, cannedProduct(parts[3], parts[4]));
        } else if (host.equals("pos-server.example") && path.equals("/pos/mobile_pos_order")) {
            json(exchange, order(new JSONObject(body)));
        } else if (host.equals("pos-server.example") && path.equals("/api/index.php/postWalletTransaction")) {
            json(exchange, walletTransaction(new JSONArray(body).getJSONObject(0)));
        } else if (host.equals("pos-server.example") && path.startsWith("/pos/pending_orders/") && parts.length == 4) {
            json(exchange, pendingOrders(parts[3]));
        } else if (host.equals("pos-server.example") && path.startsWith("/pos/order_receipt/") && parts.length == 5) {
            JSONObject order = findOrder(parts[3], parts[4]);
            if (order == null) {
                json(exchange, 404, error("Order not found"));
            } else {
                send(exchange, 200, "application/pdf", receipt(order));
            }
        } else {
            json(exchange, 404, error("Not found: " + host + path));
        }
    }

    private void json(HttpExchange exchange, JSONObject answer) throws IOException {
        json(exchange, 200, answer);
    }

    private void json(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("message", message);
    }

    private static JSONObject status0(String message) throws JSONException {
        return new JSONObject().put("status", "0").put("message", message);
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    // ---- endpoints ----

    private JSONObject login(JSONObject request) throws JSONException {
        String username = request.optString("username");
        for (Vendor v : vendors) {
            if ((username.equals(v.phone) || username.equalsIgnoreCase(v.email)) && request.optString("password").equals(v.password)) {
                JSONObject data = new JSONObject()
                        .put("user_id", v.id).put("phone", v.phone).put("email", v.email)
                        .put("first_name", v.firstName).put("last_name", v.lastName)
                        .put("business_id", v.businessId).put("business_name", businesses.get(v.businessId));
                return new JSONObject().put("error", false).put("data", data);
            }
        }
        return error("Wrong username or password");
    }

    private Account findAccount(String cardOrNumber) {
        for (Account a : accounts) {
            if (a.cardUid.equalsIgnoreCase(cardOrNumber) || a.number.equalsIgnoreCase(cardOrNumber)) {
                return a;
            }
        }
        return null;
    }

    private JSONObject studentWallet(JSONObject request) throws JSONException {
        Account a = findAccount(request.optString("admNumber"));
        if (a == null) {
            return status0("No account for card or number " + request.optString("admNumber"));
        }
        Department d = departments.get(a.dptId);
        return new JSONObject()
                .put("status", "1").put("message", "Account found")
                .put("acc_id", a.id).put("acc_type", a.accType).put("acc_ref", a.accRef)
                .put("student_name", a.name).put("student_class", a.className).put("student_acc", a.number)
                .put("acc_balance", money(a.balance)).put("acc_status", "1").put("acc_pin", a.pin)
                .put("dpt_id", a.dptId).put("dpt_name", d == null ? "" : d.name)
                .put("cardNumber", d == null ? "" : d.cardUid).put("photo", a.photo);
    }

    private JSONObject student(JSONObject request) throws JSONException {
        String admn = request.optString("option_ref");
        if (request.optInt("option_type") == 4) {
            for (JSONObject s : students) {
                if (s.getString("student_admn").equalsIgnoreCase(admn)) {
                    return new JSONObject(s.toString()).put("status", "1").put("message", "Student found");
                }
            }
        }
        return status0("No student with admission number " + admn);
    }

    private JSONObject stockItems(JSONObject request) throws JSONException {
        String businessId = request.optString("business_id");
        if (!businesses.containsKey(businessId)) {
            return error("Unknown business");
        }
        int offset = request.optInt("offset", 0);
        int limit = request.optInt("limit", 200);
        JSONArray cats = new JSONArray();
        for (JSONObject c : categories) {
            if (c.getString("business_id").equals(businessId)) {
                cats.put(c);
            }
        }
        JSONArray items = new JSONArray();
        int seen = 0;
        for (JSONObject v : variants) {
            if (v.getString("business_id").equals(businessId) && seen++ >= offset && items.length() < limit) {
                items.put(v);
            }
        }
        return new JSONObject().put("error", false).put("data", new JSONObject().put("categories", cats).put("variants", items));
    }

    private JSONObject cannedProduct(String businessId, String barCode) throws JSONException {
        for (JSONObject v : variants) {
            if (v.getString("business_id").equals(businessId) && v.getString("bar_code").equals(barCode)) {
                return new JSONObject().put("error", false).put("data", v);
            }
        }
        return error("Product not found");
    }

    private JSONObject order(JSONObject request) throws JSONException {
        String businessId = request.optString("business_id");
        JSONArray products = request.optJSONArray("products");
        if (!businesses.containsKey(businessId)) {
            return error("Unknown business");
        }
        if (products == null || products.length() == 0) {
            return error("The order has no products");
        }
        String orderId = String.valueOf(nextOrderId++);
        JSONArray items = new JSONArray();
        double total = 0;
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            double subTotal = p.getInt("quantity") * p.getDouble("price");
            total += subTotal;
            items.put(new JSONObject()
                    .put("id", orderId + "-" + (i + 1)).put("order_id", orderId)
                    .put("product_id", p.getString("product_id")).put("product_variant_id", p.getString("product_variant_id"))
                    .put("product_name", p.getString("product_name")).put("variant_name", p.getString("product_name"))
                    .put("quantity", p.getString("quantity")).put("price", money(p.getDouble("price")))
                    .put("sub_total", money(subTotal)).put("product_photo", p.optString("product_photo")));
        }
        String customer = request.optString("guest_name");
        orders.add(new JSONObject()
                .put("id", orderId).put("order_type", "pos")
                .put("created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .put("vendor_id", request.optString("vendor_id")).put("business_id", businessId)
                .put("business_name", businesses.get(businessId)).put("total", money(total))
                .put("amount_paid", request.optString("amount_paid"))
                .put("payment_status", request.optString("payment_method").isEmpty() ? "Unpaid" : "Paid")
                .put("payment_method", request.optString("payment_method"))
                .put("message", customer.isEmpty() ? "Account " + request.optString("account_number") : customer)
                .put("customer_type", request.optInt("customer_type")).put("account_number", request.optString("account_number"))
                .put("transaction_id", request.optString("transaction_id"))
                .put("order_status", request.optInt("order_status")).put("items", items));
        return new JSONObject().put("error", false).put("order_id", orderId).put("message", "Order saved");
    }

    private JSONObject walletTransaction(JSONObject request) throws JSONException {
        double bill = request.getDouble("bill_amt");
        String transCode = String.format(Locale.ROOT, "WT%06d", nextTransaction);
        if (request.optString("acc_type").equals("3")) {
            Department d = departments.get(request.optString("acc_id"));
            if (d == null) {
                return status0("Unknown department");
            }
            d.balance -= bill;
            nextTransaction++;
            return new JSONObject().put("status", "1").put("message", "Charged to " + d.name)
                    .put("balance", money(d.balance)).put("transCode", transCode);
        }
        Account a = findAccount(request.optString("accNumber"));
        if (a == null) {
            return status0("Account not found");
        }
        if (!a.pin.equals(request.optString("accPin"))) {
            return status0("Wrong PIN. Kindly try again.");
        }
        double floor = request.optString("acc_type").equals("2") ? -a.overdraftLimit : 0;
        if (a.balance - bill < floor) {
            return status0("Insufficient balance. Available: " + money(a.balance - floor));
        }
        a.balance -= bill;
        nextTransaction++;
        return new JSONObject().put("status", "1").put("message", "Payment received")
                .put("balance", money(a.balance)).put("transCode", transCode);
    }

    private JSONObject pendingOrders(String businessId) throws JSONException {
        JSONArray pending = new JSONArray();
        for (JSONObject o : orders) {
            if (o.getString("business_id").equals(businessId) && o.getInt("order_status") == 0) {
                pending.put(o);
            }
        }
        return new JSONObject().put("error", false).put("data", pending);
    }

    private JSONObject findOrder(String orderId, String businessId) throws JSONException {
        for (JSONObject o : orders) {
            if (o.getString("id").equals(orderId) && o.getString("business_id").equals(businessId)) {
                return o;
            }
        }
        return null;
    }

    private byte[] receipt(JSONObject order) throws IOException, JSONException {
        List<String> lines = new ArrayList<>(Arrays.asList(
                order.getString("business_name"), "Receipt for order #" + order.getString("id"), order.getString("created_at"), ""));
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            lines.add(item.getString("product_name") + "  x" + item.getString("quantity") + "  " + item.getString("sub_total"));
        }
        lines.add("");
        lines.add("TOTAL  Ksh " + order.getString("total"));
        lines.add("Paid by " + order.getString("payment_method"));
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.setLeading(16);
                content.newLineAtOffset(50, 740);
                for (String line : lines) {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Any photo path: one solid grey square. */
    private static byte[] placeholderImage() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, 0x9E9E9E);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
