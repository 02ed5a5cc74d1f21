package com.google.xdp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Demo servlet for proxying to a remote URL on behalf of an
 * XDC request.  For the sake of example, this servlet only
 * support actions against a single "src" URL, and does no
 * authentication or authorization.
 */
public class ProxyServlet extends HttpServlet {

  public final static String PARAM_PRINCIPAL_URL = "src";

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String principalUrlString = req.getParameter(PARAM_PRINCIPAL_URL);

    // open princpal connection
    URL principalUrl = new URL(principalUrlString);
    URLConnection uc = principalUrl.openConnection();
    if (! (uc instanceof HttpURLConnection)) {
      throw new ServletException("only HTTP requests are supported");
    }
    HttpURLConnection principalConnection = (HttpURLConnection) uc;

    // copy request headers to the principal connection
    for (Enumeration<?> e = req.getHeaderNames(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      String value = req.getHeader(key);
      principalConnection.setRequestProperty(key, value);
    }

    resp.setContentType(principalConnection.getContentType());
    resp.setStatus(principalConnection.getResponseCode());

    // stream response; an error status comes with its error body, if any
    InputStream principalBody = (principalConnection.getResponseCode() < 400)
        ? principalConnection.getInputStream() : principalConnection.getErrorStream();
    if (principalBody == null) {
      principalBody = new ByteArrayInputStream(new byte[0]);
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(principalBody));
    OutputStreamWriter out = new OutputStreamWriter(resp.getOutputStream());
    System.out.println("---");
    try {
      boolean first = true;
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        if (first) { first = false; } else { out.write('\n'); }
        out.write(line);
        System.out.println(line);
      }
    } finally {
      in.close();
    }
    out.flush();
  }
}
