// Backend stand-in: the HTTP hosts the app names (stubs/hosts points them at 127.0.0.1).
// Port 80: a GET of http://<host>/<path> answers the file stubs/web/<host>/<path>, the path decoded
// (so config.example/app%2Fandroid%2FConfig.xml is stubs/web/config.example/app/android/Config.xml);
// the WeChat-QR SOAP service (config.example/wx/qrcode) and its code pictures (wx/ticket); and the
// OSS buckets (*.aliyuncs.com): objects PUT, HEAD and GET, kept in memory.
// Port 8118: the bill server, form posts (stamp, params JSON) answered {reason, msg, data}, after
// a Login/ with the account's MA log-in token (a session cookie); the data from MoneyHandler.bill.
package com.renteria.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

class WebServer
{
    static final int PORT = 80;
    static final int BILL_PORT = 8118;
    private static final Path ROOT = Paths.get("stubs/web").toAbsolutePath().normalize();
    private static final String SOAP_NS = "http://tempuri.org";
    private static final String COOKIE = "BillSession";

    private final Backend mBackend;
    /** OSS objects by host and path. */
    private final Map<String, byte[]> mObjects = new ConcurrentHashMap<>();
    /** The QR codes made by CreateQRCodeForAndroid: ticket to content. */
    private final Map<String, String> mTickets = new ConcurrentHashMap<>();
    /** Bill server sessions: cookie value to account. */
    private final Map<String, String> mBillSessions = new ConcurrentHashMap<>();

    private WebServer(Backend backend)
    {
        mBackend = backend;
    }

    static void start(Backend backend) throws Exception
    {
        WebServer web = new WebServer(backend);
        HttpServer server = Backend.bind(() -> HttpServer.create(new InetSocketAddress(Backend.ADDRESS, PORT), 0));
        server.createContext("/", web::serve);
        server.start();
        HttpServer bill = Backend.bind(() -> HttpServer.create(new InetSocketAddress(Backend.ADDRESS, BILL_PORT), 0));
        bill.createContext("/", web::serveBill);
        bill.start();
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        try
        {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (host.endsWith(".aliyuncs.com") && !("GET".equals(method) && !mObjects.containsKey(host + path.replaceFirst("@.*", ""))
                    && Files.isRegularFile(ROOT.resolve(host + path).normalize())))
                oss(exchange, host + path);
            else if ("config.example".equals(host) && "/wx/qrcode".equals(path) && "POST".equals(method))
                soap(exchange);
            else if ("config.example".equals(host) && "/wx/ticket".equals(path))
                ticket(exchange);
            else
                file(exchange, host, path);
        } catch (Exception e)
        {
            System.out.println("[backend] HTTP " + exchange.getRequestURI() + " failed: " + e);
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void file(HttpExchange exchange, String host, String path) throws IOException
    {
        Path file = ROOT.resolve(host + path).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(ROOT) || !Files.isRegularFile(file))
            send(exchange, 404, null, null);
        else
            send(exchange, 200, null, Files.readAllBytes(file));
    }

    /** An OSS bucket: PUT stores the object, HEAD and GET find it. */
    private void oss(HttpExchange exchange, String key) throws IOException
    {
        switch (exchange.getRequestMethod())
        {
            case "PUT":
                byte[] data = readAll(exchange.getRequestBody());
                mObjects.put(key, data);
                // Alibaba Cloud OSS returns the upload's MD5 in upper-case hex as the ETag of a
                // plain PUT. This stub instead sends UUID.nameUUIDFromBytes of the data without
                // dashes, which is MD5 with its version and variant bits overwritten. So this ETag
                // is not the data's MD5, and a client that compares the two will see a mismatch.
                exchange.getResponseHeaders().set("ETag", "\"" + UUID.nameUUIDFromBytes(data).toString().replace("-", "").toUpperCase() + "\"");
                exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
                send(exchange, 200, null, null);
                break;
            case "HEAD":
            case "GET":
                // an image style (name@300w_200h_60q_1) answers the picture as stored
                byte[] object = mObjects.get(key.contains("@") && !mObjects.containsKey(key) ? key.substring(0, key.indexOf('@')) : key);
                if (object == null)
                    send(exchange, 404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                            + "<Message>The specified key does not exist.</Message></Error>").getBytes(StandardCharsets.UTF_8));
                else if ("HEAD".equals(exchange.getRequestMethod()))
                {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.length));
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                }
                else
                    send(exchange, 200, "application/octet-stream", object);
                break;
            // DELETE falls through to this 405 along with every other method. OSS instead removes
            // the object on DELETE, so here a stored object stays in memory until the process
            // ends.
            default:
                send(exchange, 405, null, null);
        }
    }

    /**
     * The WeChat-QR service (SOAP 1.1, .NET style): GetQRCodeByWeiXinUrl looks a scanned code up in
     * QRCodeInfo/QRCodeInfoEx (the building it opens and its landlord); CreateQRCodeForAndroid
     * makes a code (a ticket for its picture and its content).
     */
    private void soap(HttpExchange exchange) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        Element method = null;
        Node body = request.getElementsByTagNameNS("*", "Body").item(0);
        for (Node n = body == null ? null : body.getFirstChild(); n != null && method == null; n = n.getNextSibling())
            if (n instanceof Element)
                method = (Element) n;
        if (method == null)
        {
            soapFault(exchange, "soap:Client", "请求无效");
            return;
        }
        String name = method.getLocalName();
        Map<String, String> args = new HashMap<>();
        for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                args.put(n.getLocalName(), n.getTextContent());

        StringBuilder result = new StringBuilder();
        if ("GetQRCodeByWeiXinUrl".equals(name))
        {
            synchronized (mBackend.mDb)
            {
                try (PreparedStatement st = mBackend.mDb.prepareStatement(
                        "SELECT strServerID, nDoorID, strLanlordAccount FROM QRCodeInfo WHERE strContent = ?"
                                + " UNION ALL SELECT strServerID, nDoorID, strLanlordAccount FROM QRCodeInfoEx WHERE strContent = ?"))
                {
                    st.setString(1, args.get("url"));
                    st.setString(2, args.get("url"));
                    try (ResultSet rs = st.executeQuery())
                    {
                        if (rs.next())
                        {
                            String serverId = rs.getString(1);
                            int areaId = rs.getInt(2);
                            element(result, "ServerID", serverId);
                            element(result, "AreaID", String.valueOf(areaId));
                            element(result, "LanlordAcount", rs.getString(3));
                            String suffix = serverId.toUpperCase().replace('-', '_');
                            // a code made for an account alone names a server with no tables here
                            if (!tableExists("AreaInfo@" + suffix))
                                suffix = null;
                            if (suffix != null)
                            try (PreparedStatement area = mBackend.mDb.prepareStatement(
                                    "SELECT A.strName, (SELECT COUNT(DISTINCT R.Floor) FROM [RoomInfo@" + suffix + "] R JOIN [BuildingRoomInfo@" + suffix
                                            + "] B ON B.ChildID = R.nID WHERE B.ContainerID = A.nID) FROM [AreaInfo@" + suffix + "] A WHERE A.nID = ?"))
                            {
                                area.setInt(1, areaId);
                                try (ResultSet ars = area.executeQuery())
                                {
                                    if (ars.next())
                                    {
                                        element(result, "AreaName", ars.getString(1));
                                        element(result, "FloorCount", String.valueOf(ars.getInt(2)));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if ("CreateQRCodeForAndroid".equals(name))
        {
            String ticket = UUID.randomUUID().toString().replace("-", "");
            String content = "http://weixin.qq.com/q/" + ticket;
            synchronized (mBackend.mDb)
            {
                try (PreparedStatement st = mBackend.mDb.prepareStatement(
                        "INSERT INTO QRCodeInfo (nType, strServerID, nDoorID, strContent, strLanlordAccount) VALUES (?, ?, ?, ?, ?)"))
                {
                    st.setInt(1, Integer.parseInt(args.getOrDefault("type", "0")));
                    st.setString(2, args.get("serverID"));
                    st.setInt(3, Integer.parseInt(args.getOrDefault("doorID", "0")));
                    st.setString(4, content);
                    st.setString(5, args.get("lanlordAccount"));
                    st.executeUpdate();
                }
            }
            mTickets.put(ticket, content);
            element(result, "IsParseTicketOK", "true");
            element(result, "Ticket", ticket);
            element(result, "Content", content);
        } else
        {
            soapFault(exchange, "soap:Client", "无此方法：" + name);
            return;
        }
        // A method that finds nothing answers without a result element, as .NET leaves out a null.
        String answer = result.length() == 0 ? "" : "<" + name + "Result>" + result + "</" + name + "Result>";
        soapReply(exchange, 200, "<" + name + "Response xmlns=\"" + SOAP_NS + "\">" + answer + "</" + name + "Response>");
    }

    private boolean tableExists(String name) throws java.sql.SQLException
    {
        try (ResultSet rs = mBackend.mDb.getMetaData().getTables(null, "PUBLIC", name, null))
        {
            return rs.next();
        }
    }

    private static void element(StringBuilder xml, String name, String value)
    {
        if (value != null)
            xml.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(name).append('>');
    }

    private static void soapFault(HttpExchange exchange, String code, String message) throws IOException
    {
        soapReply(exchange, 500, "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + message + "</faultstring></soap:Fault>");
    }

    private static void soapReply(HttpExchange exchange, int status, String body) throws IOException
    {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
        send(exchange, status, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
    }

    /** The picture of a code that CreateQRCodeForAndroid made (?ticket=...), as a PNG. */
    private void ticket(HttpExchange exchange) throws Exception
    {
        String query = exchange.getRequestURI().getRawQuery();
        String content = query == null ? null : mTickets.get(form(query).getOrDefault("ticket", ""));
        if (content == null)
        {
            send(exchange, 404, null, null);
            return;
        }
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** The bill server: POST <path> with stamp and params (JSON); Login/ first. */
    private void serveBill(HttpExchange exchange) throws IOException
    {
        JSONObject answer = new JSONObject();
        try
        {
            String path = exchange.getRequestURI().getPath().substring(1);
            JSONObject params = new JSONObject(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8))
                    .getOrDefault("params", "{}"));
            if ("Login/".equals(path))
            {
                String account = mBackend.mMoney.billLogin(params);
                if (account == null)
                    answer.put("reason", "NotLogin").put("msg", "账号或令牌错误");
                else
                {
                    String session = UUID.randomUUID().toString();
                    mBillSessions.put(session, account);
                    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
                    answer.put("reason", "OK");
                }
            } else if (!mBillSessions.containsKey(cookie(exchange)))
                answer.put("reason", "NotLogin").put("msg", "请先登录");
            else
            {
                Object data = mBackend.mMoney.bill(path, params);
                if (data == null)
                    answer.put("reason", "NoContent");
                else
                    answer.put("reason", "OK").put("data", data);
            }
        } catch (Exception e)
        {
            System.out.println("[backend] bill " + exchange.getRequestURI() + " failed: " + e);
            answer = new JSONObject();
            try
            {
                answer.put("reason", "Error").put("msg", String.valueOf(e.getMessage()));
            } catch (Exception ignored)
            {
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String cookie(HttpExchange exchange)
    {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList()))
            for (String part : header.split(";"))
            {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && COOKIE.equals(pair[0]))
                    return pair[1];
            }
        return "";
    }

    private static Map<String, String> form(String encoded)
    {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException
    {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data == null ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            if (data != null)
                out.write(data);
        }
    }
}
