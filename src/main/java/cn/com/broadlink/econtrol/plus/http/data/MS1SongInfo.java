/*
 * Holds a song's long id and name, plus its artist's name and logo as strings, all set and read
 * through plain accessors.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A song of the Xiami music service.
 */
public class MS1SongInfo {

    /**
     * A long, so ids beyond the int range fit. It reads 0 when never set.
     */
    private long song_id;
    private String song_name;
    /**
     * Artist name and logo sit on the song itself, under the same names MS1ArtistInfo uses. No
     * reference to an MS1ArtistInfo object is held.
     */
    private String artist_name;
    private String artist_logo;

    public long getSong_id() {
        return song_id;
    }

    public void setSong_id(long song_id) {
        this.song_id = song_id;
    }

    public String getSong_name() {
        return song_name;
    }

    public void setSong_name(String song_name) {
        this.song_name = song_name;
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
