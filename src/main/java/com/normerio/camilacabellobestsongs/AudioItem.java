/*
 * Holds one track's uri, texts, tags and player type in public mutable fields. It moves between
 * screens as a Parcelable and is stored as JSON through toJson and fromJson. matchesTrack and
 * isSameTrack decide whether two items are the same track, and canDownload limits downloading to
 * STREAM items.
 */
package com.normerio.camilacabellobestsongs;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. An asset's uri is its file name under the playlist's asset folder; a
 * remote or live track's uri is its address.
 */
public class AudioItem implements Parcelable
{
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.STREAM);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String genre;
    public String year;
    public PlayerType playerType;

    public AudioItem(String uri, String title, String description, PlayerType playerType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type defaults to STREAM, so playerType is never null after construction; toJson
        // and writeToParcel rely on this when they call name().
        this.playerType = playerType != null ? playerType : PlayerType.STREAM;
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean hasUri()
    {
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset()
    {
        return playerType == PlayerType.ASSET;
    }

    /**
     * Only remote files can be downloaded: an asset is already here and a live stream never ends.
     */
    public boolean canDownload()
    {
        return hasUri() && playerType == PlayerType.STREAM;
    }

    /**
     * The same track: equal uris and player types.
     */
    public boolean matchesTrack(AudioItem other)
    {
        // A null uri never matches, not even another null uri. Equal uris with ASSET and STREAM
        // types do not match either.
        return other != null && playerType == other.playerType && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // Null-safe in both arguments: a null a gives false, and matchesTrack handles a null b.
        return a != null && a.matchesTrack(b);
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // put with a null value removes the name, and fromJson's optString turns the missing name
        // into "". A null uri, title or description therefore comes back as "".
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("type", playerType.name());
        // putOpt skips null tags, and fromJson reads an absent tag back as null, so unset tags
        // survive a round trip.
        json.putOpt("artist", artist);
        json.putOpt("album", album);
        json.putOpt("genre", genre);
        json.putOpt("year", year);
        return json;
    }

    static AudioItem fromJson(JSONObject json)
    {
        AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"), json.optString("description"),
                PlayerType.fromName(json.optString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.genre = json.optString("genre", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Fields are written in a fixed order that createFromParcel reads back in the same order;
        // adding a field means changing both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(playerType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // title and description in the order they were written. The type goes through valueOf,
            // which throws for a name it does not know.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    PlayerType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.genre = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
