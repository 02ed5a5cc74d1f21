package com.google.xdp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This class abstracts the request portions of the XDC
 * protocol, providing for the extraction of headers, method,
 * and authentication information as specified by the headers
 * and URL parameters in the request.  Basically this
 * wrapper converts from that specified by the XDC protocol
 * into the principle protocol, hence "normalizing" the
 * action and representation.
 */
public class XdServletRequest extends HttpServletRequestWrapper {

  // Prefix used on form parameters setting up request headers
  public static final String XD_HEADER = "xdh:";

  // Prefix used on form parameters setting up request parameters
  public static final String XD_PARAM = "xdp:";

  // Prefix used to copy parameters to response
  public static final String XD_PARAM_ECHO = "xdpe:";

  // Indicates the entity body of the request
  public static final String XD_PARAM_BODY = "xdp:body";

  // Indicates the method is overridden
  public static final String HEADER_METHOD_OVERRIDE = "X-HTTP-Method-Override";


  /** Provides an enumeration of all headers */
  public static class StringArrayEnumeration implements Enumeration<Object> {

    protected String[] stringArray;
    protected int i;

    public StringArrayEnumeration(String[] stringArray) {
      this.stringArray = stringArray;
      this.i = 0;
    }

    public boolean hasMoreElements() {
      return (stringArray == null) ? false : i < stringArray.length;
    }

    public Object nextElement() {
      return stringArray[i++];
    }
  }

  /** Provides a specialized input stream for the body */
  public static class StringServletInputStream extends ServletInputStream {

    protected InputStream inputStream;

    public StringServletInputStream(String content) {
      this.inputStream = Util.toUTF8InputStream(content);
    }

    public int read() throws IOException {
      return inputStream.read();
    }
  }


  protected Map<String,String[]> headerMap = new HashMap<String,String[]>();
  protected Map<String,String[]> paramMap;
  protected String body;

  public XdServletRequest(HttpServletRequest req) {

    super(req);

    // copy echo parameters to request attributes, to be echoed in the response
    for (Enumeration e = req.getParameterNames(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      String value = req.getParameter(key);
      if (key.startsWith(XD_PARAM_ECHO)) {
        req.setAttribute(key, value);
      }
    }

    // Scan parameters prefixed with xdh or xdp, placing prefixed names
    // in respective maps
    this.paramMap = new HashMap<String,String[]>();
    for (Enumeration e = req.getParameterNames(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      String[] values = req.getParameterValues(key);
      if (key.startsWith(XD_HEADER)) {
        String headerName = key.substring(XD_HEADER.length());
        this.headerMap.put(headerName, values);
      } else if (key.startsWith(XD_PARAM)) {
        if (! key.equals(XD_PARAM_BODY)) {
          String paramName = key.substring(XD_PARAM.length());
          this.paramMap.put(paramName, values);
        }
      }
    }

    // read the body
    this.body = req.getParameter(XD_PARAM_BODY);
    if (this.body == null) {
      body = "";
    }
  }

  /** Returns only headers supplied through XDC header parameters */
  public String getHeader(String key) {
   String[] results = this.headerMap.get(key);
   return ((results == null) || (results.length == 0)) ? null : results[0];
  }

  public Enumeration getHeaderNames() {
   return Util.asEnumeration(this.headerMap.keySet().iterator());
  }

  public Enumeration getHeaders(String key) {
   return new StringArrayEnumeration(this.headerMap.get(key));
  }

  public ServletInputStream getInputStream() {
    return new StringServletInputStream(this.body);
  }

  /** Returns only parameters supplied through XDC parameters */
  public String getParameter(String key) {
    String[] results = this.paramMap.get(key);
    return ((results == null) || (results.length == 0)) ? null : results[0];
  }

  public Map getParameterMap() {
   return this.paramMap;
  }

  public Enumeration getParameterNames() {
   return Util.asEnumeration(this.paramMap.keySet().iterator());
  }

  public String[] getParameterValues(String key) {
   return this.paramMap.get(key);
  }

  public Cookie[] getCookies() {
   // do not allow cookies in XDC!
    return new Cookie[0];
  }

  @Override
  public String getMethod() {
    String[] overrideMethods = headerMap.get(HEADER_METHOD_OVERRIDE);
    if (overrideMethods != null) {
      return overrideMethods[0];
    } else {
      return super.getMethod();
    }
  }
}
