package com.prirovio.muhammadalarifistories;

/**
 * The tags read for one track, as the track-info dialog shows them. Any value may be null when the
 * source has no such tag; the screen then falls back on the item's own title and description.
 */
public class TrackInfo {
  private final String title;
  private final String album;
  private final String year;
  private final String artist;
  private final String description;

  /**
   * Note the order: year comes before artist. The shoutcast text is accepted for the caller's
   * sake but not kept, because the screen builds a stream's server statistics from
   * IcecastMetadata and never reads them back from a TrackInfo.
   */
  public TrackInfo(String title, String album, String year, String artist, String shoutcast,
                   String description) {
    this.title = title;
    this.album = album;
    this.year = year;
    this.artist = artist;
    this.description = description;
  }

  public String getTitle() {
    return title;
  }

  public String getAlbum() {
    return album;
  }

  public String getYear() {
    return year;
  }

  public String getArtist() {
    return artist;
  }

  public String getDescription() {
    return description;
  }
}
