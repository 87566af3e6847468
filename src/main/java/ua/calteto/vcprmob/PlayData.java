/*
 * Carries a stream URL, its metadata character encoding and a bitrate between Android components
 * as a Parcelable.
 */
package ua.calteto.vcprmob;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayData implements Parcelable {

    public String url;
    public String metadataCharEnc;
    public int bitrate;

    public PlayData(String url, String metadataCharEnc, int bitrate) {
        this.url = url;
        this.metadataCharEnc = metadataCharEnc;
        this.bitrate = bitrate;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: url, metadataCharEnc, then
     * bitrate. A change on one side needs the same change on the other.
     */
    protected PlayData(Parcel in) {
        url = in.readString();
        metadataCharEnc = in.readString();
        bitrate = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(metadataCharEnc);
        dest.writeInt(bitrate);
    }

    /**
     * CREATOR is the static field Android looks up by name to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<PlayData> CREATOR = new Creator<PlayData>() {
        @Override
        public PlayData createFromParcel(Parcel in) {
            return new PlayData(in);
        }

        @Override
        public PlayData[] newArray(int size) {
            return new PlayData[size];
        }
    };
}
