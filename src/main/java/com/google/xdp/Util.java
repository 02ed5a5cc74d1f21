package com.google.xdp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Small conversions used by the XDC request wrapper.
 */
public class Util {

  /** Returns the UTF-8 bytes of the content as a stream */
  public static InputStream toUTF8InputStream(String content) {
    return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
  }

  /** Returns the iterator's elements as an enumeration */
  public static <T> Enumeration<T> asEnumeration(final Iterator<T> iterator) {
    return new Enumeration<T>() {
      public boolean hasMoreElements() {
        return iterator.hasNext();
      }

      public T nextElement() {
        return iterator.next();
      }
    };
  }
}
