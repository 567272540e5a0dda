package com.prirovio.muhammadalarifistories;

/**
 * A live stream's server statistics, as a SHOUTcast-style server reports them on its "7.html"
 * status page. The one instance returned by empty() stands for "no statistics".
 */
public class IcecastMetadata {
  private static final IcecastMetadata EMPTY = new IcecastMetadata(0, 0, 0, 0, 0, 0, "");

  /** The stream status: non-zero when a source is connected and the stream is up. */
  public final int status;
  public final int currentListeners;
  public final int uniqueListeners;
  public final int peakListeners;
  public final int maxListeners;
  /** In kbit/s. */
  public final int bitrate;
  private final String streamTitle;

  /** The arguments come in the order of the status page's fields. */
  private IcecastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String streamTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.streamTitle = (null != streamTitle) ? streamTitle : "";
  }

  /** The shared instance that means no statistics; callers compare with it by reference. */
  public static IcecastMetadata empty() {
    return EMPTY;
  }

  /** The title of the song now playing, "" when the server gave none. Never null. */
  public String getStreamTitle() {
    return streamTitle;
  }

  /**
   * Parses a "7.html" page. The text inside its body is
   * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle",
   * where the song title is everything after the sixth comma (it may hold commas itself) and
   * carries HTML entities. Returns empty() when the page has no body or the six numbers are not
   * all there.
   */
  public static IcecastMetadata parse7Html(String html) {
    if (null == html) {
      return EMPTY;
    }
    int bodyTag = indexOfIgnoreCase(html, "<body", 0);
    while (bodyTag >= 0) {
      // "<body>" or "<body attr...>", but not e.g. "<bodyx>".
      int next = bodyTag + 5;
      if (next < html.length() &&
          ('>' == html.charAt(next) || Character.isWhitespace(html.charAt(next)))) {
        break;
      }
      bodyTag = indexOfIgnoreCase(html, "<body", next);
    }
    if (bodyTag < 0) {
      return EMPTY;
    }
    int start = html.indexOf('>', bodyTag);
    if (start < 0) {
      return EMPTY;
    }
    start++;
    int end = indexOfIgnoreCase(html, "</body>", start);
    if (end < 0) {
      return EMPTY;
    }
    String body = html.substring(start, end);
    int[] numbers = new int[6];
    int fieldStart = 0;
    for (int i = 0; i < numbers.length; i++) {
      int comma = body.indexOf(',', fieldStart);
      if (comma < 0) {
        return EMPTY;
      }
      try {
        numbers[i] = Integer.parseInt(body.substring(fieldStart, comma).trim());
      } catch (NumberFormatException ex) {
        return EMPTY;
      }
      fieldStart = comma + 1;
    }
    String title = decodeEntities(body.substring(fieldStart).trim());
    return new IcecastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
        numbers[5], title);
  }

  private static final String[][] ENTITIES = {
      {"&amp;", "&"}, {"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&#39;", "'"}};

  /**
   * Decodes the entities amp, lt, gt, quot and #39 in one pass, so an escaped ampersand that is
   * followed by "lt;" stays a literal "&" + "lt;" instead of turning into "<". Any other
   * ampersand is kept as it is.
   */
  static String decodeEntities(String text) {
    if (text.indexOf('&') < 0) {
      return text;
    }
    StringBuilder out = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length()) {
      String[] match = null;
      if ('&' == text.charAt(i)) {
        for (String[] entity : ENTITIES) {
          if (text.startsWith(entity[0], i)) {
            match = entity;
            break;
          }
        }
      }
      if (null != match) {
        out.append(match[1]);
        i += match[0].length();
      } else {
        out.append(text.charAt(i));
        i++;
      }
    }
    return out.toString();
  }

  private static int indexOfIgnoreCase(String text, String target, int from) {
    int last = text.length() - target.length();
    for (int i = Math.max(0, from); i <= last; i++) {
      if (text.regionMatches(true, i, target, 0, target.length())) {
        return i;
      }
    }
    return -1;
  }
}
