/*
 * Wraps a servlet response so that whatever the wrapped servlet writes becomes the first argument
 * of an inline xdSendResponse call in an HTML page. The filter must call addXdContentPrefix before
 * the chain runs and addXdContentSuffix after it, because the prefix opens the quoted string that
 * the body fills and the suffix closes it. Status, content type and headers are recorded in fields
 * while the chain runs, and the suffix appends them as further call arguments.
 */
package com.google.xdp;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * This class abstracts the response portions of the XDC
 * protocol.
 */
public class XdServletResponse extends HttpServletResponseWrapper {

  // script providing xdSendResponse
  public static final String XD_JS_URI = "http://gd.google.com/gd/api?file=gdata-xd.js";

  /** Escapes all that is written through it into the quoted string of the inline script */
  public static class EscapeServletOutputStream extends ServletOutputStream {

    /**
     * The underlying container stream; the prefix and suffix write to it directly, unescaped.
     */
    protected ServletOutputStream outputStream;

    public EscapeServletOutputStream(ServletOutputStream outputStream) {
      this.outputStream = outputStream;
    }

    public void write(int b) throws IOException {
      // Each byte is masked to 0–255 and mapped to the same code point, and ISO-8859-1 turns it
      // back into one byte. For example, byte 0x27 (') comes out as the two bytes \' and unmatched
      // bytes pass through unchanged.
      String escaped = escapeJsString(String.valueOf((char) (b & 0xFF)));
      outputStream.write(escaped.getBytes(StandardCharsets.ISO_8859_1));
    }
  }

  protected HttpServletRequest request;
  protected HttpServletResponse response;

  /**
   * Starts at 200 and is replaced by each setStatus call; it is reported in the payload, not as
   * the HTTP status.
   */
  protected int realStatus;
  protected String realContentType;
  /**
   * Keyed by header name, so a later set of the same name replaces the earlier value.
   */
  protected Map<String,Object> headerMap;

  protected ServletOutputStream unfilteredOutputStream;
  protected ServletOutputStream filteredOutputStream;
  protected PrintWriter writer;

  public XdServletResponse(HttpServletRequest req, HttpServletResponse resp) throws IOException {

    super(resp);
    this.request = req;
    this.response = resp;

    this.unfilteredOutputStream = resp.getOutputStream();
    this.filteredOutputStream = new EscapeServletOutputStream(unfilteredOutputStream);

    // Used when the wrapped servlet never sets a status.
    this.realStatus = HttpServletResponse.SC_OK;
    this.headerMap = new HashMap<String,Object>();
  }

  // real status and content type are reported inside the XDC payload

  @Override
  public void setStatus(int code) {
    // The container always sees 200; setStatus(404), for example, leaves 404 only in realStatus.
    super.setStatus(HttpServletResponse.SC_OK);
    this.realStatus = code;
  }

  @Override
  public void setContentType(String contentType) {
    // The page is always served as HTML, and the requested type is reported as the Content-Type
    // entry in the suffix.
    super.setContentType("text/html");
    this.realContentType = contentType;
  }

  // HttpServletResponse methods

  @Override
  public void setDateHeader(String name, long value) {
    super.setDateHeader(name, value);
    headerMap.put(name, value);
  }

  @Override
  public void setHeader(String name, String value) {
    super.setHeader(name, value);
    headerMap.put(name, value);
  }

  @Override
  public void setIntHeader(String name, int value) {
    super.setIntHeader(name, value);
    headerMap.put(name, value);
  }

  /**
   * Body bytes are escaped because they land inside the single-quoted script argument.
   */
  public ServletOutputStream getOutputStream() {
    return filteredOutputStream;
  }

  public PrintWriter getWriter() throws IOException {
    if (writer == null) {
      // Created once and reused, so the suffix can flush whatever it still buffers.
      writer = new PrintWriter(new OutputStreamWriter(filteredOutputStream, getCharacterEncoding()));
    }
    return writer;
  }

  public void addXdContentPrefix() throws IOException {
    unfilteredOutputStream.println("<body>");
    unfilteredOutputStream.print("<script type=\"text/javascript\" src=\"");
    unfilteredOutputStream.print(XD_JS_URI);
    unfilteredOutputStream.print("\">");
    unfilteredOutputStream.println("</script>");
    unfilteredOutputStream.println("<script type=\"text/javascript\">");
    unfilteredOutputStream.print("xdSendResponse(\'");
  }

  public void addXdContentSuffix() throws IOException {
    // Buffered characters must reach the stream before the closing quote, or they would land after
    // it.
    if (writer != null) {
      writer.flush();
    }
    unfilteredOutputStream.print("\'");

    // if a json-xd response, mark isJson as true
    String xdAlt = request.getParameter(XdServletFilter.XD_PARAM_ALT);
    boolean isJson;
    // Only json-xd gives true; atom-xd gives false.
    if (XdServletFilter.ALT_JSON_XD.equals(xdAlt)) {
      isJson = true;
    } else {
      isJson = false;
    }
    unfilteredOutputStream.print(",");
    unfilteredOutputStream.print(isJson);

    unfilteredOutputStream.print(",{");
    boolean first = true;
    // Echo attributes come from xdpe: parameters stored by the request wrapper; keys and string
    // values are escaped, and other values are printed with toString, unquoted.
    for (Enumeration<?> e = request.getAttributeNames(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      if (key.startsWith(XdServletRequest.XD_PARAM_ECHO)) {
        if (first) {
          first = false;
        } else {
          unfilteredOutputStream.print(",");
        }
        // echo the attribute as a property in the response
        Object value = request.getAttribute(key);
        if (value instanceof String) {
          value = escapeJsString((String) value);
        }
        printProperty(unfilteredOutputStream, escapeJsString(key), value);
      }
    }
    unfilteredOutputStream.print("},");

    // Third argument: the status the servlet set, or 200.
    unfilteredOutputStream.print(realStatus);

    unfilteredOutputStream.print(",\'{");
    // note, the content type will be the last header
    for (String key : headerMap.keySet()) {
      // The header object goes through the escaping stream, so its double quotes become \" inside
      // the quoted fourth argument.
      Object value = headerMap.get(key);
      printProperty(filteredOutputStream, key, value);
      filteredOutputStream.print(",");
    }
    // Always written last and without a trailing comma, which is why each earlier header is
    // followed by one.
    printProperty(filteredOutputStream, "Content-Type", realContentType);

    unfilteredOutputStream.print("}\');\n");
    unfilteredOutputStream.print("</script>\n");

    unfilteredOutputStream.print("</body>");
  }

  protected void printProperty(ServletOutputStream sos, String key, Object value) throws IOException {
    // Only String values are quoted; numbers, dates stored as long, and null are printed bare.
    boolean isString = (value == null) ? false : value instanceof String;
    sos.print('\"');
    sos.print(key);
    sos.print("\":");
    if (isString) { sos.print('\"'); }
    sos.print((value == null) ? null : value.toString());
    if (isString) { sos.print('\"'); }
  }

  /** Escapes text written unfiltered into a quoted string of the inline script */
  protected static String escapeJsString(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\'': sb.append("\\'"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        // Writing < as \x3c keeps text such as </script> from ending the inline script early.
        case '<': sb.append("\\x3c"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
