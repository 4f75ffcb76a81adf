/*
 * Stand-in for the outside services the music box screens call (not the real services), served by
 * the cloud stand-in from a small catalogue in memory:
 * - /ms1/radio/spkchannel?method=getupdatetime|getall : the net radio catalogue (areas and
 *   channels); the token header must be the SHA-1 of the timestamp header, and the answer is
 *   AES-CBC encrypted with the MD5 of that timestamp (zero IV, PKCS#5), as the app decrypts it;
 * - /ms1/qingting/api/tongli/qtradiov4/categories, /items, /programs and qtradiov2/categories,
 *   /items : QingTing FM program categories, their channels and programs, radio categories and
 *   their stations, paged (curpage from 1, pagesize);
 * - /ms1/ximalaya/categories, /categories/<id>/tags, /categories/<id>/hot_albums, /search/albums,
 *   /search/tracks : Ximalaya categories, tags, albums and tracks, paged (page from 1);
 * - /ms1/xiami/router?method=alibaba.xiami.api.* : Xiami radios, ranks, recommended collections
 *   and searches of songs, albums, artists and collections (key, limit);
 * - /ms1/baidu/authorize : a sign-in page that sends the browser on to redirect_uri with
 *   #access_token=<a new token>;
 * - /ms1_version : the newest music box firmware, and /ms1/firmware/ the image it names.
 * The music box product (its profile) goes into the product catalogue under "Music"; after
 * CloudServer.reset() call addProduct() again.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.com.broadlink.sdk.Ms1Device;

public final class Ms1Endpoints {

    /** The newest firmware the cloud offers. */
    public static final String NEWEST_FIRMWARE = "0.0.7.2-20180301";

    /** The catalogue's version; getupdatetime answers it. */
    private static final String CATALOGUE_TIME = "20180301120000";

    /** Net radio areas: name, English name, classification (1 China, 0 foreign). */
    private static final String[][] AREAS = {{"Beijing", "Beijing", "1"}, {"Shanghai", "Shanghai", "1"},
            {"London", "London", "0"}};

    /** Net radio channels: name, area, classification type. */
    private static final String[][] CHANNELS = {{"Beijing News", "Beijing", "7"}, {"Beijing Music", "Beijing", "1"},
            {"Beijing Economy", "Beijing", "5"}, {"Shanghai Traffic", "Shanghai", "2"},
            {"Shanghai Sports", "Shanghai", "3"}, {"Shanghai Opera", "Shanghai", "6"}, {"London Talk", "London", "4"}};

    /** QingTing FM program categories (v4) and radio categories (v2): id, name. */
    private static final Object[][] QT_CATEGORIES = {{523, "Music"}, {521, "Novels"}, {545, "News"}};

    private static final Object[][] QT_RADIO_CATEGORIES = {{1, "News"}, {2, "Music"}, {15, "Broadcast"}};

    private static final Object[][] XIMA_CATEGORIES = {{2, "Music"}, {3, "Novels"}, {6, "Children"}};

    private static final String[] XIMA_TAGS = {"Classic", "Pop", "Bedtime"};

    /** The picture every cover, logo and photo of the catalogue shows (a 1x1 grey PNG). */
    private static final byte[] COVER = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");

    private Ms1Endpoints() {
    }

    public static void register() {
        addProduct();
        CloudServer.route("/ms1/radio/spkchannel", Ms1Endpoints::netRadio);
        CloudServer.route("/ms1/qingting/api/tongli/qtradiov4/categories", request -> {
            if (!"507".equals(request.query.get("id"))) {
                return qtError();
            }
            return qtList(idNames(QT_CATEGORIES), 1);
        });
        CloudServer.route("/ms1/qingting/api/tongli/qtradiov4/items", request -> {
            Object[] category = find(QT_CATEGORIES, request.query.get("id"));
            if (category == null) {
                return qtError();
            }
            List<JSONObject> channels = new ArrayList<>();
            for (int i = 1; i <= 5; i++) {
                JSONObject channel = new JSONObject(true);
                channel.put("id", (Integer) category[0] * 100 + i);
                channel.put("name", category[1] + " channel " + i);
                channel.put("cover", base() + "/ms1/cover/qt" + channel.get("id") + ".png");
                channel.put("displayname", category[1] + " " + i);
                channels.add(channel);
            }
            return qtPage(channels, request);
        });
        CloudServer.route("/ms1/qingting/api/tongli/qtradiov4/programs", request -> {
            int channel = number(request.query.get("id"), -1);
            if (channel <= 0) {
                return qtError();
            }
            List<JSONObject> programs = new ArrayList<>();
            for (int i = 1; i <= 5; i++) {
                JSONObject program = new JSONObject(true);
                program.put("id", channel * 10 + i);
                program.put("name", "Program " + i + " of channel " + channel);
                programs.add(program);
            }
            return qtPage(programs, request);
        });
        CloudServer.route("/ms1/qingting/api/tongli/qtradiov2/categories", request -> {
            if (!"100002".equals(request.query.get("id"))) {
                return qtError();
            }
            return qtList(idNames(QT_RADIO_CATEGORIES), 1);
        });
        CloudServer.route("/ms1/qingting/api/tongli/qtradiov2/items", request -> {
            Object[] category = find(QT_RADIO_CATEGORIES, request.query.get("id"));
            if (category == null) {
                return qtError();
            }
            List<JSONObject> stations = new ArrayList<>();
            for (int i = 1; i <= 3; i++) {
                JSONObject station = new JSONObject(true);
                station.put("id", (Integer) category[0] * 1000 + i);
                station.put("name", category[1] + " station " + i);
                station.put("pic", base() + "/ms1/cover/st" + station.get("id") + ".png");
                station.put("desc", "FM " + (87 + i) + "." + category[0]);
                stations.add(station);
            }
            return qtPage(stations, request);
        });
        CloudServer.route("/ms1/ximalaya/", Ms1Endpoints::ximalaya);
        CloudServer.route("/ms1/xiami/router", Ms1Endpoints::xiami);
        CloudServer.route("/ms1/baidu/authorize", request -> {
            String redirect = request.query.get("redirect_uri");
            if (redirect == null || !"token".equals(request.query.get("response_type"))) {
                return "<html><body>bad request</body></html>";
            }
            // Unlike an OAuth 2.0 authorization server, which signs the user in and asks for
            // consent before returning a token, this stub checks no client_id or user. It issues a
            // new token at once, and its script redirects the browser without waiting for the
            // Allow link to be pressed.
            String token = UUID.randomUUID().toString().replace("-", "");
            CloudState.<String>table("ms1_baidu_tokens").put(token, redirect);
            String target = redirect + "#access_token=" + token + "&expires_in=2592000";
            return "<html><body><a id=\"allow\" href=\"" + target + "\">Allow</a>"
                    + "<script>location.href='" + target + "';</script></body></html>";
        });
        CloudServer.route("/ms1_version", request -> {
            JSONObject version = new JSONObject(true);
            version.put("version", NEWEST_FIRMWARE);
            version.put("update", "Steadier Wi-Fi and more radio stations.");
            version.put("url", base() + "/ms1/firmware/" + NEWEST_FIRMWARE + ".bin");
            return version;
        });
        CloudServer.route("/ms1/firmware/", request -> request.path.getBytes(StandardCharsets.UTF_8));
        CloudServer.route("/ms1/cover/", request -> COVER);
    }

    /** Puts the music box in the product catalogue, with its profile (category 3). */
    public static void addProduct() {
        JSONObject profile = new JSONObject(true);
        profile.put("srvs", new JSONArray(java.util.Collections.<Object>singletonList("2.1.3")));
        profile.put("issubdev", 0);
        JSONObject intfs = new JSONObject(true);
        for (String name : new String[] {"devstate", "pbstate", "rqsourcenum", "rqsource", "rqversion", "setvol",
                "playsource", "bindsource", "queryalarm", "setalarm", "ssidlist", "querysdcard", "musicquery"}) {
            JSONObject value = new JSONObject(true);
            value.put("idx", 1);
            value.put("act", 3);
            intfs.put(name, new JSONArray(java.util.Collections.<Object>singletonList(value)));
        }
        JSONObject suid = new JSONObject(true);
        suid.put("suid", "00");
        suid.put("intfs", intfs);
        profile.put("suids", new JSONArray(java.util.Collections.<Object>singletonList(suid)));
        ProductEndpoints.addProduct("4", Ms1Device.MS1_PID, "Music box", "Home", "MS1", profile.toJSONString());
    }

    // ---------------------------------------------------------------- net radio

    private static Object netRadio(CloudServer.Request request) throws Exception {
        String timestamp = request.header("timestamp");
        String token = request.header("token");
        if (timestamp == null) {
            return new byte[0];
        }
        JSONObject answer = new JSONObject(true);
        if (token == null || !token.equalsIgnoreCase(hex(digest("SHA-1", timestamp)))) {
            answer.put("code", 403);
            answer.put("msg", "bad token");
        } else if ("getupdatetime".equals(request.query.get("method"))) {
            answer.put("code", 200);
            answer.put("updatetime", CATALOGUE_TIME);
        } else if ("getall".equals(request.query.get("method"))) {
            answer.put("code", 200);
            JSONArray areas = new JSONArray();
            for (String[] area : AREAS) {
                JSONObject a = new JSONObject(true);
                a.put("ChannelAreas", area[0]);
                a.put("ChannelEnAreas", area[1]);
                a.put("ChannelNative", area[2]);
                areas.add(a);
            }
            JSONArray channels = new JSONArray();
            for (int i = 0; i < CHANNELS.length; i++) {
                JSONObject c = new JSONObject(true);
                c.put("ChannelID", i + 1);
                c.put("ChannelName", CHANNELS[i][0]);
                c.put("ChannelEnName", CHANNELS[i][0]);
                c.put("ChannelAddress", base() + "/ms1/radio/stream/" + (i + 1));
                c.put("ChannelEnAreas", CHANNELS[i][1]);
                c.put("ChannelType", CHANNELS[i][2]);
                for (String[] area : AREAS) {
                    if (area[1].equals(CHANNELS[i][1])) {
                        c.put("ChannelNative", area[2]);
                    }
                }
                c.put("ChannelAvailable", "1");
                channels.add(c);
            }
            answer.put("areainfo", areas);
            answer.put("channelinfo", channels);
        } else {
            answer.put("code", 404);
            answer.put("msg", "no such method");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest("MD5", timestamp), "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- QingTing FM

    private static JSONObject qtError() {
        JSONObject answer = new JSONObject(true);
        answer.put("errorno", 1);
        answer.put("errormsg", "no such category");
        return answer;
    }

    private static JSONObject qtList(List<JSONObject> data, int totalPages) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorno", 0);
        answer.put("totalpage", totalPages);
        answer.put("data", data);
        return answer;
    }

    private static JSONObject qtPage(List<JSONObject> all, CloudServer.Request request) {
        int size = Math.max(1, number(request.query.get("pagesize"), 20));
        int page = Math.max(1, number(request.query.get("curpage"), 1));
        return qtList(page(all, page, size), Math.max(1, (all.size() + size - 1) / size));
    }

    // ---------------------------------------------------------------- Ximalaya

    private static Object ximalaya(CloudServer.Request request) {
        String path = request.path.substring("/ms1/ximalaya".length());
        String[] parts = path.split("/");
        JSONObject answer = new JSONObject(true);
        int page = Math.max(1, number(request.query.get("page"), 1));
        if ("/categories".equals(path)) {
            JSONArray list = new JSONArray();
            for (Object[] c : XIMA_CATEGORIES) {
                JSONObject o = new JSONObject(true);
                o.put("id", c[0]);
                o.put("title", c[1]);
                list.add(o);
            }
            answer.put("ret", 0);
            answer.put("categories", list);
        } else if (parts.length == 4 && "categories".equals(parts[1]) && find(XIMA_CATEGORIES, parts[2]) != null) {
            Object[] category = find(XIMA_CATEGORIES, parts[2]);
            if ("tags".equals(parts[3])) {
                JSONArray tags = new JSONArray();
                for (String t : XIMA_TAGS) {
                    JSONObject o = new JSONObject(true);
                    o.put("name", category[1] + " " + t);
                    o.put("cover_url_small", base() + "/ms1/cover/tag.png");
                    tags.add(o);
                }
                answer.put("ret", 0);
                answer.put("tags", tags);
            } else if ("hot_albums".equals(parts[3])) {
                String tag = decode(request.query.get("tag"));
                List<JSONObject> albums = new ArrayList<>();
                for (JSONObject album : ximaAlbums()) {
                    if (album.getIntValue("category_id") == (Integer) category[0]
                            && (tag == null || album.getString("tags").equals(tag))) {
                        albums.add(album);
                    }
                }
                answer.put("ret", 0);
                answer.put("page", page);
                answer.put("total_count", albums.size());
                answer.put("albums", page(albums, page, 20));
            } else {
                answer.put("ret", 404);
            }
        } else if ("/search/albums".equals(path) || "/search/tracks".equals(path)) {
            String q = request.query.get("q");
            if (q == null || q.isEmpty()) {
                answer.put("ret", 400);
                answer.put("msg", "q is needed");
                return answer;
            }
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject album : ximaAlbums()) {
                if ("/search/albums".equals(path) && contains(album.getString("title"), q)) {
                    found.add(album);
                } else if ("/search/tracks".equals(path)) {
                    for (int i = 1; i <= 2; i++) {
                        String title = album.getString("title") + " - part " + i;
                        if (contains(title, q)) {
                            JSONObject track = new JSONObject(true);
                            track.put("id", album.getLongValue("id") * 10 + i);
                            track.put("title", title);
                            track.put("cover_url_small", album.getString("cover_url_small"));
                            found.add(track);
                        }
                    }
                }
            }
            answer.put("ret", 0);
            answer.put("page", page);
            answer.put("total_count", found.size());
            answer.put("/search/albums".equals(path) ? "albums" : "tracks", page(found, page, 20));
        } else {
            answer.put("ret", 404);
            answer.put("msg", "no such resource");
        }
        return answer;
    }

    /** Albums: two of each tag of each category. */
    private static List<JSONObject> ximaAlbums() {
        List<JSONObject> albums = new ArrayList<>();
        for (Object[] category : XIMA_CATEGORIES) {
            for (String t : XIMA_TAGS) {
                for (int i = 1; i <= 2; i++) {
                    JSONObject album = new JSONObject(true);
                    album.put("id", (Integer) category[0] * 1000 + albums.size() + 1);
                    album.put("category_id", category[0]);
                    album.put("title", t + " " + category[1] + " album " + i);
                    album.put("tags", category[1] + " " + t);
                    album.put("cover_url_small", base() + "/ms1/cover/album" + album.get("id") + ".png");
                    albums.add(album);
                }
            }
        }
        return albums;
    }

    // ---------------------------------------------------------------- Xiami

    private static Object xiami(CloudServer.Request request) {
        String method = request.query.get("method");
        String key = request.query.get("key");
        int limit = number(request.query.get("limit"), 20);
        JSONObject response = new JSONObject(true);
        Object data;
        if ("alibaba.xiami.api.radio.info".equals(method)) {
            JSONArray types = new JSONArray();
            String[] names = {"Mood", "Scene"};
            for (int t = 0; t < names.length; t++) {
                JSONObject type = new JSONObject(true);
                type.put("type_id", t + 1);
                type.put("type_name", names[t]);
                JSONArray radios = new JSONArray();
                for (int i = 1; i <= 3; i++) {
                    JSONObject radio = new JSONObject(true);
                    radio.put("id", (t + 1) * 10 + i);
                    radio.put("name", names[t] + " radio " + i);
                    radio.put("logo", base() + "/ms1/cover/radio" + radio.get("id") + ".png");
                    radios.add(radio);
                }
                type.put("radios", radios);
                types.add(type);
            }
            data = types;
        } else if ("alibaba.xiami.api.rank.index.get".equals(method)) {
            JSONArray categories = new JSONArray();
            String[][] ranks = {{"Xiami", "music_all", "music_original"}, {"Global", "billboard", "uk"}};
            for (String[] rank : ranks) {
                JSONObject category = new JSONObject(true);
                category.put("category", rank[0]);
                JSONArray items = new JSONArray();
                for (int i = 1; i < rank.length; i++) {
                    JSONObject item = new JSONObject(true);
                    item.put("object_id", categories.size() * 10 + i);
                    item.put("title", rank[0] + " chart " + i);
                    item.put("type", rank[i]);
                    item.put("logo", base() + "/ms1/cover/rank" + rank[i] + ".png");
                    items.add(item);
                }
                category.put("items", items);
                categories.add(category);
            }
            data = categories;
        } else if ("alibaba.xiami.api.collect.recommend.get".equals(method)
                || "alibaba.xiami.api.search.collects.get".equals(method)) {
            data = wrap("collects", matching(XIAMI_COLLECTS, "list_id", "collect_name", "logo", key, limit));
        } else if ("alibaba.xiami.api.search.songs.get".equals(method) && key != null) {
            JSONObject songs = new JSONObject(true);
            JSONArray list = new JSONArray();
            for (String[] song : XIAMI_SONGS) {
                if (contains(song[1], key) && list.size() < limit) {
                    JSONObject o = new JSONObject(true);
                    o.put("song_id", Long.parseLong(song[0]));
                    o.put("song_name", song[1]);
                    o.put("artist_name", song[2]);
                    o.put("artist_logo", base() + "/ms1/cover/artist" + song[2].hashCode() + ".png");
                    list.add(o);
                }
            }
            songs.put("data", list);
            data = wrap("songs", songs);
        } else if ("alibaba.xiami.api.search.albums.get".equals(method) && key != null) {
            data = wrap("albums", matching(XIAMI_ALBUMS, "album_id", "album_name", "album_logo", key, limit));
        } else if ("alibaba.xiami.api.search.artists.get".equals(method) && key != null) {
            data = wrap("artists", matching(XIAMI_ARTISTS, "artist_id", "artist_name", "artist_logo", key, limit));
        } else {
            JSONObject error = new JSONObject(true);
            JSONObject detail = new JSONObject(true);
            detail.put("code", 41);
            detail.put("msg", "Invalid arguments: " + method);
            error.put("error_response", detail);
            return error;
        }
        response.put("data", data);
        JSONObject answer = new JSONObject(true);
        answer.put("user_get_response", response);
        return answer;
    }

    private static final String[][] XIAMI_SONGS = {{"1001", "Morning Light", "Lin Yu"}, {"1002", "Evening Rain", "Lin Yu"},
            {"1003", "Blue River", "The Rowers"}, {"1004", "Morning Song", "Ana Field"}};

    private static final String[][] XIAMI_ALBUMS = {{"2001", "Morning Collection"}, {"2002", "River Tales"}};

    private static final String[][] XIAMI_ARTISTS = {{"3001", "Lin Yu"}, {"3002", "The Rowers"}, {"3003", "Ana Field"}};

    private static final String[][] XIAMI_COLLECTS = {{"4001", "Coffee Time"}, {"4002", "Morning Run"}, {"4003", "Sleep Well"}};

    private static JSONArray matching(String[][] rows, String idKey, String nameKey, String logoKey, String key, int limit) {
        JSONArray list = new JSONArray();
        for (String[] row : rows) {
            if ((key == null || contains(row[1], key)) && list.size() < limit) {
                JSONObject o = new JSONObject(true);
                o.put(idKey, Long.parseLong(row[0]));
                o.put(nameKey, row[1]);
                o.put(logoKey, base() + "/ms1/cover/" + row[0] + ".png");
                list.add(o);
            }
        }
        return list;
    }

    private static JSONObject wrap(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private static List<JSONObject> idNames(Object[][] rows) {
        List<JSONObject> list = new ArrayList<>();
        for (Object[] row : rows) {
            JSONObject o = new JSONObject(true);
            o.put("id", row[0]);
            o.put("name", row[1]);
            list.add(o);
        }
        return list;
    }

    private static Object[] find(Object[][] rows, String id) {
        for (Object[] row : rows) {
            if (String.valueOf(row[0]).equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
    }

    /** The app encodes the tag once more before the query encoding. */
    private static String decode(String text) {
        try {
            return text == null ? null : java.net.URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static String base() {
        return "http://127.0.0.1:" + System.getProperty("cloud.port", "0");
    }

    private static byte[] digest(String algorithm, String text) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }
}
