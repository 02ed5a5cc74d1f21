package com.google.xdp;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter for handling XDC parameters.  When the XDC format specifier
 * is detected, an XDC-enabled request and response wrapper is applied.  All
 * XDC parameters are handled via the request wrapper, and all content
 * that otherwise has volatile impacts (i.e., status code) is handled via
 * the response wrapper.
 */
public class XdServletFilter implements Filter {

  /** The parameter selecting the requested format */
  public static final String XD_PARAM_ALT = "xdp:alt";

  // GData supported formats
  public static final String ALT_JSON = "json";
  public static final String ALT_ATOM = "atom";

  // XDC-enabled formats
  public static final String ALT_JSON_XD = "json-xd";
  public static final String ALT_ATOM_XD = "atom-xd";

  public void destroy() {
    // Do nothing
  }

  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain) throws IOException, ServletException {
    String xdAlt = req.getParameter(XD_PARAM_ALT);
    if (isXdRequest(xdAlt)) {
      XdServletRequest preparedReq = new XdServletRequest((HttpServletRequest) req);
      XdServletResponse preparedResp = new XdServletResponse((HttpServletRequest) req, (HttpServletResponse) resp);
      preparedResp.addXdContentPrefix();
      filterChain.doFilter(preparedReq, preparedResp);
      preparedResp.addXdContentSuffix();
    } else {
      filterChain.doFilter(req, resp);
    }
  }

  protected boolean isXdRequest(String xdAlt) {
    if (! (ALT_JSON_XD.equals(xdAlt) || ALT_ATOM_XD.equals(xdAlt))) {
      return false;
    } else {
      return true;
    }
  }

  public void init(FilterConfig filterConfig) {
    // Do nothing
  }
}
