/*
 * Holds one album's id, name, logo and artist name, and is the element type of
 * MS1XiamiAlbumsResult's albums list. It has no constructor of its own, so it is filled only
 * through its setters.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * An album of the Xiami music service.
 */
public class MS1XiamiAlbumsInfo {

    /**
     * A long, so ids beyond the int range fit. It reads 0 when never set.
     */
    private long album_id;
    private String album_name;
    private String album_logo;
    private String artist_name;

    public long getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(long album_id) {
        this.album_id = album_id;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }

    public String getAlbum_logo() {
        return album_logo;
    }

    public void setAlbum_logo(String album_logo) {
        this.album_logo = album_logo;
    }

    public String getArtist_name() {
        return artist_name;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }
}
