package com.prirovio.muhammadalarifistories;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Parcelable (not Serializable) so it travels in bundles and intents.
 */
public class AudioItem implements Parcelable {
  /**
   * Where a track comes from. The resource array of track types holds these names.
   */
  public enum TrackType {
    ASSET, REMOTE_FILE, LIVE_STREAM;

    public boolean isLiveStream() {
      return LIVE_STREAM == this;
    }
  }

  public String uri;
  public String title;
  public String description;
  public String album;
  public String artist;
  public String year;
  public TrackType trackType;

  public AudioItem(String uri, String title, String description, TrackType trackType) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.trackType = null != trackType ? trackType : TrackType.ASSET;
  }

  /**
   * An asset is opened from the app's assets, relative to its playlist's folder.
   */
  public boolean isAsset() {
    return TrackType.ASSET == trackType;
  }

  /**
   * Remote files and live streams are fetched by their URL.
   */
  public boolean isRemote() {
    return TrackType.REMOTE_FILE == trackType || TrackType.LIVE_STREAM == trackType;
  }

  /**
   * Only remote files can be downloaded into the cache.
   */
  public boolean isCacheable() {
    return TrackType.REMOTE_FILE == trackType;
  }

  public static AudioItem empty() {
    return new AudioItem("", "", "", TrackType.ASSET);
  }

  /**
   * Trims the URI and drops a trailing slash, so "http://a/b/ " and "http://a/b" compare equal. Null
   * gives "".
   */
  public static String normalizeUri(String uri) {
    String ret = null != uri ? uri.trim() : "";
    while (ret.endsWith("/")) {
      ret = ret.substring(0, ret.length() - 1);
    }
    return ret;
  }

  /**
   * Two nulls are the same; one null is not.
   */
  public static boolean areSame(AudioItem first, AudioItem second) {
    if (null == first || null == second) {
      return first == second;
    }
    return first.equals(second);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof AudioItem)) {
      return false;
    }
    AudioItem item = (AudioItem) other;
    return ObjectUtils.areEqual(uri, item.uri) && ObjectUtils.areEqual(title, item.title)
        && ObjectUtils.areEqual(description, item.description)
        && ObjectUtils.areEqual(album, item.album) && ObjectUtils.areEqual(artist, item.artist)
        && ObjectUtils.areEqual(year, item.year) && trackType == item.trackType;
  }

  @Override
  public int hashCode() {
    return null != uri ? uri.hashCode() : 0;
  }

  JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("uri", uri);
    json.put("title", title);
    json.put("description", description);
    json.put("album", album);
    json.put("artist", artist);
    json.put("year", year);
    json.put("trackType", trackType.name());
    return json;
  }

  /**
   * An unknown track type name throws IllegalArgumentException, which the store reports as a bad
   * file.
   */
  static AudioItem fromJson(JSONObject json) {
    AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
        json.optString("description", null),
        TrackType.valueOf(json.optString("trackType", TrackType.ASSET.name())));
    item.album = json.optString("album", null);
    item.artist = json.optString("artist", null);
    item.year = json.optString("year", null);
    return item;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(trackType.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      item.trackType = TrackType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
