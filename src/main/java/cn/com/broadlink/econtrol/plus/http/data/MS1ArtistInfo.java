/*
 * Holds an artist's numeric id, name and logo string, with getter and setter pairs that pass the
 * values in and out unchanged.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * An artist of the Xiami music service.
 */
public class MS1ArtistInfo {

    /**
     * A long rather than an int, so ids above 2,147,483,647 fit without overflow. It reads 0 when
     * never set.
     */
    private long artist_id;
    private String artist_name;
    private String artist_logo;

    public long getArtist_id() {
        return artist_id;
    }

    public void setArtist_id(long artist_id) {
        this.artist_id = artist_id;
    }

    public String getArtist_name() {
        return artist_name;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }

    public String getArtist_logo() {
        return artist_logo;
    }

    public void setArtist_logo(String artist_logo) {
        this.artist_logo = artist_logo;
    }
}
