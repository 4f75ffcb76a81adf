package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A song of the Xiami music service, as a search to name the artist of a playing song gives it.
 */
public class SongInfo extends MS1SongInfo {
}
