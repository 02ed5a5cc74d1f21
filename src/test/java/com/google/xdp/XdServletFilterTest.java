/*
 * Tests the webapp's cross-domain proxy filter end to end. A loopback JDK HttpServer acts as the
 * principal and returns fixed bodies and statuses by path. A Jetty server runs the webapp from
 * src/main/webapp together with two test servlets. Each test calls Jetty through call() and
 * compares the reply with the wrapped page built by page(). start() must run first, because the
 * static fields src, base, principal and jetty are shared by every test.
 */
package com.google.xdp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the webapp as its web.xml joins it, against a principal on loopback.
 */
public class XdServletFilterTest {

  /**
   * The apostrophe, backslash, double quotes, newline and closing script tag make each escape rule
   * show up in one body.
   */
  static final String DATA = "{\"q\":\"it's \\\\ ok\"}\n</script>";
  /**
   * Expected form of DATA inside a single-quoted script string: quotes and the apostrophe get a
   * backslash, the backslash is doubled, the newline becomes \n, and '<' becomes \x3c so the text
   * cannot close the script element.
   */
  static final String DATA_ESCAPED = "{\\\"q\\\":\\\"it\\'s \\\\\\\\ ok\\\"}\\n\\x3c/script>";

  static HttpServer principal;
  static Server jetty;
  static String src;
  static String base;
  /**
   * Shared by the whole class, so the header test's count of exactly 1 holds only while no other
   * test requests /accept.
   */
  static AtomicInteger acceptCalls = new AtomicInteger();

  /** A servlet behind the filter, telling the request as it sees it */
  public static class EchoServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // A 201 status and string, int and date headers let the report be checked for each response
      // setter.
      resp.setStatus(201);
      resp.setContentType("text/plain");
      resp.setHeader("X-A", "v");
      resp.setIntHeader("X-N", 7);
      resp.setDateHeader("X-D", 0);
      StringBuilder sb = new StringBuilder(req.getMethod());
      // The TreeSet sorts the names, so the expected text does not depend on enumeration order.
      for (Object name : new TreeSet<Object>(Collections.list(req.getParameterNames()))) {
        sb.append(' ').append(name).append('=').append(String.join(",", req.getParameterValues((String) name)));
      }
      sb.append(" |");
      for (Object name : new TreeSet<Object>(Collections.list(req.getHeaderNames()))) {
        sb.append(' ').append(name).append('=').append(String.join(",", Collections.list(req.getHeaders((String) name))));
      }
      // Only the first line of the request body is reported.
      sb.append(" | ").append(new BufferedReader(new InputStreamReader(req.getInputStream(), UTF_8)).readLine());
      // The echo test expects 0 here, even though call() always sends a cookie.
      sb.append(" | ").append(req.getCookies().length);
      resp.getOutputStream().write(sb.toString().getBytes(UTF_8));
    }
  }

  /** A servlet behind the filter that answers through its writer, leaving it unflushed */
  public static class WriterServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // The text is left unflushed, and its apostrophe and '<' check that such output still
      // arrives escaped.
      resp.getWriter().print("w'<");
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 takes any free port, and the real port is read back after start().
    principal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    principal.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Both /missing and /missing-empty give 404, but only /missing has a body ("gone").
      int status = path.startsWith("/missing") ? 404 : 200;
      String body = path.equals("/data") ? DATA : path.equals("/missing") ? "gone" : "";
      if (path.equals("/accept")) {
        acceptCalls.incrementAndGet();
        body = exchange.getRequestHeaders().getFirst("Accept");
      }
      exchange.getResponseHeaders().set("Content-Type", path.equals("/data") ? "application/json" : "text/plain");
      byte[] bytes = body.getBytes(UTF_8);
      // A length of -1 tells HttpServer there is no body, as for /missing-empty. A length of 0
      // would mean chunked.
      exchange.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    principal.start();
    src = "http://127.0.0.1:" + principal.getAddress().getPort();

    jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    // The path is relative, so the tests must run from the project root.
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.addServlet(EchoServlet.class, "/echo");
    webapp.addServlet(WriterServlet.class, "/writer");
    jetty.setHandler(webapp);
    jetty.start();
    base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    jetty.stop();
    principal.stop(0);
  }

  /** Calls the webapp, posting the form when there is one; returns "status type" and the body */
  static String[] call(String pathAndQuery, String form) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
    // Every call carries the cookie c=1.
    c.setRequestProperty("Cookie", "c=1");
    if (form != null) {
      // Enabling output makes the connection send a POST with the form as its body.
      c.setDoOutput(true);
      c.getOutputStream().write(form.getBytes(UTF_8));
    }
    // For statuses of 400 and above getInputStream throws, so the error stream is read instead.
    InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream();
    return new String[] {c.getResponseCode() + " " + c.getContentType(), new String(in.readAllBytes(), UTF_8)};
  }

  static String enc(String s) throws IOException {
    return URLEncoder.encode(s, "UTF-8");
  }

  /**
   * Builds the exact page the wrapped replies are expected to be: the xd script include, then the
   * inline script, with CRLF line ends before it and LF after it.
   */
  static String page(String script) {
    return "<body>\r\n<script type=\"text/javascript\" src=\"" + XdServletResponse.XD_JS_URI + "\"></script>\r\n"
        + "<script type=\"text/javascript\">\r\n" + script + "\n</script>\n</body>";
  }

  @Test
  public void jsonXdByGetAndPostReportsEscapedBodyEchoesStatusAndType() throws IOException {
    // The apostrophe in xdpe:id checks escaping inside the echoed parameter object.
    String query = "xdp:alt=json-xd&xdp:src=" + enc(src + "/data") + "&xdpe:id=" + enc("x'y");
    String[] got = call("/proxy?" + query, null);
    assertEquals("200 text/html", got[0]);
    // The expected arguments are the escaped body, success, the xdpe parameters, the principal's
    // status, and its headers as an escaped JSON string.
    assertEquals(page("xdSendResponse('" + DATA_ESCAPED + "',true,{\"xdpe:id\":\"x\\'y\"},200,"
        + "'{\\\"Content-Type\\\":\\\"application/json\\\"}');"), got[1]);
    // Posting the same query as a form must give the same page.
    assertEquals(got[1], call("/proxy", query)[1]);
  }

  @Test
  public void atomXdReportsFalseAndThePrincipalsErrorStatus() throws IOException {
    for (String missing : new String[] {"/missing", "/missing-empty"}) {
      String[] got = call("/proxy?xdp:alt=atom-xd&xdp:src=" + enc(src + missing), null);
      assertEquals("200 text/html", got[0]);
      String body = missing.equals("/missing") ? "gone" : "";
      assertTrue(got[1], got[1].contains("xdSendResponse('" + body + "',false,{},404,"
          + "'{\\\"Content-Type\\\":\\\"text/plain\\\"}');"));
    }
  }

  @Test
  public void otherAltPassesTheFilterAsAPlainRequest() throws IOException {
    // Without xdp:alt, or with a value other than json-xd, the reply is the principal's own body
    // and content type, unwrapped.
    for (String alt : new String[] {"", "xdp:alt=json&"}) {
      String[] got = call("/proxy?" + alt + "src=" + enc(src + "/data"), null);
      assertEquals("200 application/json", got[0]);
      assertEquals(DATA, got[1]);
    }
  }

  @Test
  public void xdHeaderReachesThePrincipalInTheOneRequestWhoseBodyComesBack() throws IOException {
    // The xdh:Accept parameter should reach the principal as its Accept header, and the principal
    // echoes that header back.
    String[] got = call("/proxy?xdp:alt=json-xd&xdp:src=" + enc(src + "/accept") + "&xdh:Accept=application/x-test", null);
    assertTrue(got[1], got[1].contains("xdSendResponse('application/x-test',true"));
    // The body that comes back was produced by the only request the principal saw.
    assertEquals(1, acceptCalls.get());
  }

  @Test
  public void srcThatIsNotHttpIsRefused() throws IOException {
    File file = File.createTempFile("xdp", ".txt");
    file.deleteOnExit();
    Files.write(file.toPath(), "secret-content".getBytes(UTF_8));
    // A file: URL pointing at a marker file.
    String[] got = call("/proxy?src=" + enc(file.toURI().toString()), null);
    // The expected result is a 500 error whose body does not contain the file's content.
    assertTrue(got[0], got[0].startsWith("500"));
    assertFalse(got[1].contains("secret-content"));
  }

  @Test
  public void servletBehindTheFilterSeesAnOrdinaryRequestAndItsReplyIsReported() throws IOException {
    // The form checks the following: xdp: prefixes are stripped, the unprefixed "plain" is
    // dropped, xdh: values become headers with repeats joined, the override header turns the
    // method into PUT, and xdp:body becomes the body.
    String[] got = call("/echo?xdp:alt=json-xd", "xdp:q=1&xdp:q=2&plain=no&xdh:X-Multi=a&xdh:X-Multi=b"
        + "&xdh:X-HTTP-Method-Override=PUT&xdp:body=" + enc("\u00e9 \"x\""));
    assertEquals("200 text/html", got[0]);
    // The servlet's 201 is reported inside the script, while the page itself is served with 200.
    assertTrue(got[1], got[1].contains("xdSendResponse('PUT alt=json-xd q=1,2 | X-HTTP-Method-Override=PUT X-Multi=a,b"
        + " | \u00e9 \\\"x\\\" | 0',true,{},201,'{"));
    // Header order in the JSON is not fixed, so each entry is checked on its own. Int and date
    // values appear unquoted.
    for (String header : new String[] {"\\\"X-A\\\":\\\"v\\\",", "\\\"X-N\\\":7,", "\\\"X-D\\\":0,",
        "\\\"Content-Type\\\":\\\"text/plain\\\"}');"}) {
      assertTrue(got[1], got[1].contains(header));
    }
    got = call("/writer?xdp:alt=json-xd", null);
    // Output written through the writer is reported with the same escaping.
    assertTrue(got[1], got[1].contains("xdSendResponse('w\\'\\x3c',true,{},200,"));
  }
}
