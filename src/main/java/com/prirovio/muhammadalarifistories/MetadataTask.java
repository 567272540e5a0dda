package com.prirovio.muhammadalarifistories;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's server statistics. Executed with the stream's URL, it asks the same
 * server (scheme, host and port) for its SHOUTcast-style status page "/7.html" and parses it.
 * Whatever goes wrong gives IcecastMetadata.empty().
 */
public class MetadataTask extends TrackInfoTask<String, IcecastMetadata> {
  private static final int TIMEOUT_MILLIS = 10000;
  private static final int MAX_BYTES = 16 * 1024;
  private final IcecastTaskCallback callback;

  public MetadataTask(IcecastTaskCallback callback) {
    this.callback = callback;
  }

  @Override
  protected IcecastMetadata doInBackground(String... params) {
    URL statusUrl = getStatusUrl(firstParam(params));
    if (null == statusUrl) {
      return IcecastMetadata.empty();
    }
    try {
      String page = fetch(statusUrl);
      if (null == page) {
        return IcecastMetadata.empty();
      }
      return IcecastMetadata.parse7Html(page);
    } catch (IOException | RuntimeException ex) {
      ex.printStackTrace();
      return IcecastMetadata.empty();
    }
  }

  @Override
  protected void onPostExecute(IcecastMetadata info) {
    if (null != callback) {
      callback.onPostExecuteIcecastInfo(null != info ? info : IcecastMetadata.empty(), this);
    }
  }

  /**
   * The status page of the server of an http(s) stream URL: "http://host:8000/stream" gives
   * "http://host:8000/7.html". Returns null for a missing, malformed or non-http URL.
   */
  static URL getStatusUrl(String streamUrl) {
    if (null == streamUrl) {
      return null;
    }
    try {
      URL url = new URL(streamUrl.trim());
      String protocol = url.getProtocol();
      if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
        return null;
      }
      String host = url.getHost();
      if ((null == host) || (0 == host.length())) {
        return null;
      }
      return new URL(protocol, host, url.getPort(), "/7.html");
    } catch (MalformedURLException ex) {
      return null;
    }
  }

  /**
   * Reads at most MAX_BYTES of the page as text. Returns null when the server does not answer 200
   * or the task is cancelled while reading. The browser User-Agent matters: SHOUTcast servers
   * answer other clients with the stream instead of the page.
   */
  private String fetch(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
        return null;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      InputStream in = connection.getInputStream();
      try {
        byte[] buffer = new byte[4096];
        int count;
        while (bytes.size() < MAX_BYTES &&
            (count = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - bytes.size()))) > 0) {
          if (isCancelled()) {
            return null;
          }
          bytes.write(buffer, 0, count);
        }
      } finally {
        in.close();
      }
      return decode(bytes.toByteArray(), connection.getContentType());
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Decodes the page with the charset its Content-Type names; without one (or with one unknown
   * here), as UTF-8 when the bytes are valid UTF-8 and as ISO-8859-1 otherwise, which is what
   * older servers send.
   */
  private static String decode(byte[] bytes, String contentType) {
    Charset named = charsetOf(contentType);
    if (null != named) {
      return new String(bytes, named);
    }
    try {
      return StandardCharsets.UTF_8.newDecoder().
          onMalformedInput(CodingErrorAction.REPORT).
          onUnmappableCharacter(CodingErrorAction.REPORT).
          decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException ex) {
      return new String(bytes, StandardCharsets.ISO_8859_1);
    }
  }

  /** The charset parameter of a Content-Type such as "text/html; charset=utf-8", or null. */
  private static Charset charsetOf(String contentType) {
    if (null == contentType) {
      return null;
    }
    for (String part : contentType.split(";")) {
      String param = part.trim();
      if (param.regionMatches(true, 0, "charset=", 0, 8)) {
        String name = param.substring(8).trim();
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
          name = name.substring(1, name.length() - 1);
        }
        try {
          return Charset.forName(name);
        } catch (RuntimeException ex) {
          return null;
        }
      }
    }
    return null;
  }
}
