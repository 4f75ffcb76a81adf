/*
 * Stand-in for the maker's cloud (not the real service): the family endpoints (families, members,
 * invitations, rooms, modules and devices of a family) that the app's family code (paths of
 * cn.com.broadlink.econtrol.plus.http.data.BLApiUrls.Family) and the family SDK stand-in
 * (cn.com.broadlink.family.FamilyService) call.
 * A family is kept in the shape the app reads it (FamilyDataInfo): familyinfo, createuser, roominfo,
 * devinfo, subdevinfo, moduleinfo, with its members beside. The caller's session (userid and
 * loginsession headers) is checked on every call; an edit that names a family version other than
 * the current one is refused with -2014 (the app then offers to reload), and each change gives
 * the family a new version. The app sends its body AES-encrypted with the key that
 * family_request_timestamp handed out with the timestamp in the header; the SDK sends plain JSON.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FamilyEndpoints {

    public static final int ERR_NO_FAMILY = -2008;
    public static final int ERR_NOT_ADMIN = -2011;
    public static final int ERR_VERSION = -2014;
    /** A family whose join permission is Locked (familylimit 2) takes no one by its code. */
    public static final int ERR_LOCKED = -2016;

    /** Member types: the family's creator, and members who joined. */
    private static final int ADMIN = 0;
    private static final int MEMBER = 1;

    /** The room types the cloud defines: type and name. */
    private static final Object[][] ROOM_TYPES = {
            {1, "Living room"}, {2, "Bedroom"}, {3, "Kitchen"}, {4, "Bathroom"},
            {5, "Study"}, {6, "Dining room"}, {7, "Balcony"}, {8, "Children's room"}};
    /** The rooms a default family starts with (room types). */
    private static final int[] DEFAULT_ROOMS = {1, 2, 3};

    private static final String[] FAMILY_FIELDS = {"name", "description", "order", "familylimit", "mailaddress",
            "postcode", "latitude", "longitude", "country", "province", "city", "area", "location"};
    private static final String[] MODULE_FIELDS = {"name", "icon", "moduletype", "followdev", "flag", "order",
            "scenetype", "extend", "roomid", "moduledev"};

    private static final SecureRandom RANDOM = new SecureRandom();

    private FamilyEndpoints() {
    }

    /** One request to a family endpoint: the caller, its body, and the family it names. */
    private static final class Call {
        final CloudServer.Request request;
        final JSONObject user;
        final String userid;
        Object body;
        byte[] picture;
        JSONObject family;

        Call(CloudServer.Request request) {
            this.request = request;
            this.user = AccountEndpoints.sessionUser(request);
            this.userid = user == null ? null : user.getString("userid");
        }

        JSONObject json() {
            return body instanceof JSONObject ? (JSONObject) body : new JSONObject();
        }

        String familyId() {
            String id = request.header("familyid");
            return id != null && !id.isEmpty() ? id : json().getString("familyid");
        }
    }

    private interface Handler {
        Object handle(Call call) throws Exception;
    }

    public static void register() {
        CloudServer.route("/family/family_request_timestamp", FamilyEndpoints::timestamp);
        CloudServer.route("/appmanage/query_default_room", request -> roomTypes());
        CloudServer.route("/family/picture/", request -> {
            byte[] picture = CloudState.<byte[]>table("familypictures").get(request.path.substring("/family/picture/".length()));
            return picture == null ? AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such picture") : picture;
        });

        route("create_default_family", false, FamilyEndpoints::createDefaultFamily);
        route("create_family", false, FamilyEndpoints::createFamily);
        route("get_base_family_list", false, FamilyEndpoints::baseFamilyList);
        route("get_family_info_by_version", false, FamilyEndpoints::familyInfoByVersion);
        route("get_family_version", true, call -> versionAnswer(call.family));
        route("edit_family_info", true, FamilyEndpoints::editFamilyInfo);
        route("edit_family_icon", true, FamilyEndpoints::editFamilyIcon);
        route("delete_family", true, FamilyEndpoints::deleteFamily);
        route("quit_family", true, FamilyEndpoints::quitFamily);
        route("family_num_query", true, FamilyEndpoints::members);
        route("family_num_delete", true, FamilyEndpoints::deleteMembers);
        route("request_family_qrcode", true, FamilyEndpoints::qrcode);
        route("request_qrcode_family_info", false, FamilyEndpoints::qrcodeFamilyInfo);
        route("family_join_by_qr", false, FamilyEndpoints::joinByQrcode);
        route("get_device_family", false, FamilyEndpoints::deviceFamilies);
        route("join_public_family", false, FamilyEndpoints::joinPublicFamily);

        route("edit_room_list", true, FamilyEndpoints::editRooms);

        route("add_module", true, FamilyEndpoints::addModule);
        route("add_module_list", true, FamilyEndpoints::addModuleList);
        route("edit_module", true, FamilyEndpoints::editModule);
        route("edit_module_new", true, FamilyEndpoints::editModule);
        route("edit_module_info_and_room", true, FamilyEndpoints::editModule);
        route("edit_module_flag", true, call -> setModuleField(call, "flag", call.json().get("newflag")));
        route("module_name_edit", true, call -> setModuleField(call, "name", call.json().getString("newname")));
        route("modify_module_room", true, call -> setModuleField(call, "roomid", call.json().getString("roomid")));
        route("module_relation_edit", true, FamilyEndpoints::moduleRelationEdit);
        route("modify_module_order", true, FamilyEndpoints::moduleOrder);
        route("delete_module", true, FamilyEndpoints::deleteModules);
        route("delete_module_list", true, FamilyEndpoints::deleteModules);

        route("delete_dev", true, FamilyEndpoints::deleteDevice);
        route("dev_room_edit", true, FamilyEndpoints::deviceRoom);
        route("get_config_device_list", false, FamilyEndpoints::configuredDevices);

        route("private_data_id", true, call -> {
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("dataid", CloudState.nextId());
            return answer;
        });
        route("private_data_update", true, call -> privateData(call, true));
        route("private_data_delete", true, call -> privateData(call, false));
        route("private_data_query", true, call -> privateData(call, null));
    }

    /**
     * Routes /family/NAME: the caller must hold a session; with needFamily the family named in the
     * familyid header (or body) must exist with the caller as a member, and a version in the body
     * must be the family's current one.
     */
    private static void route(String name, boolean needFamily, Handler handler) {
        CloudServer.route("/family/" + name, request -> {
            Call call = new Call(request);
            if (call.user == null) {
                return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "login expired");
            }
            try {
                readBody(call);
            } catch (Exception e) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "body not readable: " + e.getMessage());
            }
            if (needFamily) {
                call.family = families().get(call.familyId());
                if (call.family == null || memberType(call.family, call.userid) < 0) {
                    return AccountEndpoints.result(ERR_NO_FAMILY, "family does not exist");
                }
                String version = call.json().getString("version");
                if (version != null && !version.isEmpty() && !version.equals(version(call.family))) {
                    return AccountEndpoints.result(ERR_VERSION, "family data changed");
                }
            }
            return handler.handle(call);
        });
    }

    // ---- body ----------------------------------------------------------------------------------

    private static void readBody(Call call) throws Exception {
        byte[] data = call.request.body;
        String type = call.request.header("content-type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Map<String, byte[]> parts = Multipart.parse(data, type);
            data = parts.get("text");
            call.picture = parts.get("picdata");
        }
        if (data == null || data.length == 0) {
            call.body = new JSONObject();
            return;
        }
        String text = new String(data, StandardCharsets.UTF_8).trim();
        if (!FamilyRequests.isJson(text)) {
            String key = CloudState.<String>table("familykeys").get(call.request.header("timestamp"));
            if (key == null) {
                throw new IllegalArgumentException("no key for this timestamp");
            }
            text = FamilyRequests.decrypt(key, data);
        }
        call.body = JSON.parse(text);
    }

    /** Hands out a timestamp and the AES key of the request that carries it. */
    private static Object timestamp(CloudServer.Request request) {
        Map<String, String> keys = CloudState.table("familykeys");
        long now = System.currentTimeMillis();
        while (keys.containsKey(String.valueOf(now))) {
            now++;
        }
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            hex.append(String.format("%02x", b & 0xff));
        }
        keys.put(String.valueOf(now), hex.toString());
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("timestamp", String.valueOf(now));
        answer.put("key", hex.toString());
        return answer;
    }

    // ---- families ------------------------------------------------------------------------------

    private static Map<String, JSONObject> families() {
        return CloudState.table("families");
    }

    private static String version(JSONObject family) {
        return family.getJSONObject("familyinfo").getString("version");
    }

    /** Gives the family a new version and answers with it. */
    private static JSONObject changed(JSONObject family) {
        family.getJSONObject("familyinfo").put("version", CloudState.nextId());
        return versionAnswer(family);
    }

    private static JSONObject versionAnswer(JSONObject family) {
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("version", version(family));
        return answer;
    }

    /** The member type of a user in a family, or -1. */
    private static int memberType(JSONObject family, String userid) {
        for (Object o : family.getJSONArray("members")) {
            JSONObject member = (JSONObject) o;
            if (member.getString("userid").equals(userid)) {
                return member.getIntValue("type");
            }
        }
        return -1;
    }

    private static void addMember(JSONObject family, String userid, int type) {
        if (memberType(family, userid) < 0) {
            JSONObject member = new JSONObject();
            member.put("userid", userid);
            member.put("type", type);
            family.getJSONArray("members").add(member);
        }
    }

    private static JSONObject newFamily(Call call) {
        JSONObject info = new JSONObject();
        String familyid = CloudState.nextId();
        info.put("familyid", familyid);
        info.put("version", CloudState.nextId());
        copy(call.json(), info, FAMILY_FIELDS);
        JSONObject family = new JSONObject();
        family.put("familyinfo", info);
        family.put("createuser", call.userid);
        family.put("members", new JSONArray());
        family.put("roominfo", new JSONArray());
        family.put("devinfo", new JSONArray());
        family.put("subdevinfo", new JSONArray());
        family.put("moduleinfo", new JSONArray());
        addMember(family, call.userid, ADMIN);
        families().put(familyid, family);
        return family;
    }

    private static void copy(JSONObject from, JSONObject to, String[] fields) {
        for (String field : fields) {
            if (from.containsKey(field) && from.get(field) != null) {
                to.put(field, from.get(field));
            }
        }
    }

    /** A family as the app reads it (FamilyDataInfo), without its member list. */
    private static JSONObject familyData(JSONObject family, int familystate) {
        JSONObject data = new JSONObject();
        data.put("familyid", family.getJSONObject("familyinfo").getString("familyid"));
        data.put("familystate", familystate);
        for (String key : new String[]{"familyinfo", "createuser", "roominfo", "devinfo", "subdevinfo", "moduleinfo"}) {
            data.put(key, family.get(key));
        }
        return data;
    }

    private static Object createDefaultFamily(Call call) {
        JSONObject body = call.json();
        if (body.getString("name") == null) {
            body.put("name", "My Home");
        }
        JSONObject family = newFamily(call);
        for (int type : DEFAULT_ROOMS) {
            addRoom(family, (String) ROOM_TYPES[type - 1][1], type, family.getJSONArray("roominfo").size());
        }
        JSONObject answer = versionAnswer(family);
        answer.put("familyid", family.getJSONObject("familyinfo").getString("familyid"));
        answer.put("name", family.getJSONObject("familyinfo").getString("name"));
        answer.put("roominfo", family.getJSONArray("roominfo"));
        return answer;
    }

    private static Object createFamily(Call call) {
        if (call.json().getString("name") == null || call.json().getString("name").isEmpty()) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "family name missing");
        }
        JSONObject family = newFamily(call);
        if (call.picture != null) {
            family.getJSONObject("familyinfo").put("icon", savePicture(family, call.picture));
        }
        JSONObject answer = versionAnswer(family);
        answer.put("familyid", family.getJSONObject("familyinfo").getString("familyid"));
        answer.put("iconpath", family.getJSONObject("familyinfo").getString("icon"));
        return answer;
    }

    private static String savePicture(JSONObject family, byte[] picture) {
        String name = family.getJSONObject("familyinfo").getString("familyid") + "-" + CloudState.nextId() + ".jpg";
        CloudState.<byte[]>table("familypictures").put(name, picture);
        return "http://127.0.0.1:" + System.getProperty("cloud.port") + "/family/picture/" + name;
    }

    private static Object baseFamilyList(Call call) {
        JSONArray list = new JSONArray();
        for (JSONObject family : families().values()) {
            if (memberType(family, call.userid) >= 0) {
                JSONObject base = new JSONObject();
                base.put("familyinfo", family.get("familyinfo"));
                base.put("createuser", family.get("createuser"));
                base.put("roominfo", family.get("roominfo"));
                list.add(base);
            }
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("families", list);
        return answer;
    }

    /**
     * For each {familyid, version} asked: state 2 with no data when the family is gone (or the
     * caller is not in it), state 0 when the version is the current one, else state 1 and the
     * whole family.
     */
    private static Object familyInfoByVersion(Call call) {
        JSONArray asked = call.body instanceof JSONArray ? (JSONArray) call.body : new JSONArray();
        JSONArray all = new JSONArray();
        for (int i = 0; i < asked.size(); i++) {
            JSONObject one = asked.getJSONObject(i);
            JSONObject family = families().get(one.getString("familyid"));
            if (family == null || memberType(family, call.userid) < 0) {
                JSONObject gone = new JSONObject();
                gone.put("familyid", one.getString("familyid"));
                gone.put("familystate", 2);
                all.add(gone);
            } else if (version(family).equals(one.getString("version"))) {
                JSONObject same = new JSONObject();
                same.put("familyid", one.getString("familyid"));
                same.put("familystate", 0);
                all.add(same);
            } else {
                all.add(familyData(family, 1));
            }
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("allfamilyinfo", all);
        return answer;
    }

    private static Object editFamilyInfo(Call call) {
        copy(call.json(), call.family.getJSONObject("familyinfo"), FAMILY_FIELDS);
        return changed(call.family);
    }

    private static Object editFamilyIcon(Call call) {
        if (call.picture == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no picture");
        }
        call.family.getJSONObject("familyinfo").put("icon", savePicture(call.family, call.picture));
        JSONObject answer = changed(call.family);
        answer.put("iconpath", call.family.getJSONObject("familyinfo").getString("icon"));
        return answer;
    }

    private static Object deleteFamily(Call call) {
        if (memberType(call.family, call.userid) != ADMIN) {
            return AccountEndpoints.result(ERR_NOT_ADMIN, "only the family's creator deletes it");
        }
        families().remove(call.familyId());
        return AccountEndpoints.result(0, "ok");
    }

    private static Object quitFamily(Call call) {
        if (memberType(call.family, call.userid) == ADMIN) {
            return AccountEndpoints.result(ERR_NOT_ADMIN, "the family's creator deletes it instead");
        }
        removeMembers(call.family, new JSONArray(Arrays.asList((Object) call.userid)));
        return AccountEndpoints.result(0, "ok");
    }

    private static void removeMembers(JSONObject family, JSONArray userids) {
        Iterator<Object> it = family.getJSONArray("members").iterator();
        while (it.hasNext()) {
            JSONObject member = (JSONObject) it.next();
            if (member.getIntValue("type") != ADMIN && userids.contains(member.getString("userid"))) {
                it.remove();
            }
        }
    }

    private static Object members(Call call) {
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("familymember", call.family.getJSONArray("members"));
        return answer;
    }

    private static Object deleteMembers(Call call) {
        if (memberType(call.family, call.userid) != ADMIN) {
            return AccountEndpoints.result(ERR_NOT_ADMIN, "only the family's creator removes members");
        }
        JSONArray userids = call.json().getJSONArray("familymember");
        removeMembers(call.family, userids == null ? new JSONArray() : userids);
        return AccountEndpoints.result(0, "ok");
    }

    /** An invitation code for the family, valid until it is used or a new one is asked for. */
    private static Object qrcode(Call call) {
        Map<String, String> codes = CloudState.table("familyqrcodes");
        codes.values().remove(call.familyId());
        String code = "family-invite:" + Long.toHexString(RANDOM.nextLong());
        codes.put(code, call.familyId());
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("qrcode", code);
        return answer;
    }

    /** The family of an invitation code; codes are read without regard to case (the scanner lowers it). */
    private static JSONObject invitedFamily(Call call) {
        String familyid = CloudState.<String>table("familyqrcodes").get(askedCode(call));
        return familyid == null ? null : families().get(familyid);
    }

    private static String askedCode(Call call) {
        String code = call.json().getString("qrcode");
        return code == null ? null : code.trim().toLowerCase();
    }

    private static Object qrcodeFamilyInfo(Call call) {
        JSONObject family = invitedFamily(call);
        if (family == null) {
            return AccountEndpoints.result(ERR_NO_FAMILY, "invitation not valid");
        }
        JSONObject info = family.getJSONObject("familyinfo");
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("familyid", info.getString("familyid"));
        answer.put("familyname", info.getString("name"));
        answer.put("icon", info.getString("icon"));
        answer.put("createuser", family.getString("createuser"));
        return answer;
    }

    private static Object joinByQrcode(Call call) {
        JSONObject family = invitedFamily(call);
        if (family == null) {
            return AccountEndpoints.result(ERR_NO_FAMILY, "invitation not valid");
        }
        if (family.getJSONObject("familyinfo").getIntValue("familylimit") == 2) {
            return AccountEndpoints.result(ERR_LOCKED, "the family is locked");
        }
        CloudState.<String>table("familyqrcodes").remove(askedCode(call));
        addMember(family, call.userid, MEMBER);
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("familyid", family.getJSONObject("familyinfo").getString("familyid"));
        return answer;
    }

    /** The families that hold one of the devices (dids) found on the caller's network. */
    private static Object deviceFamilies(Call call) {
        JSONArray dids = call.json().getJSONArray("dids");
        JSONArray list = new JSONArray();
        for (JSONObject family : families().values()) {
            if (dids != null && holdsDevice(family, dids)) {
                JSONObject info = family.getJSONObject("familyinfo");
                JSONObject one = new JSONObject();
                one.put("familyid", info.getString("familyid"));
                one.put("name", info.getString("name"));
                one.put("icon", info.getString("icon"));
                one.put("familylimit", info.getIntValue("familylimit"));
                one.put("userid", family.getString("createuser"));
                list.add(one);
            }
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("familylist", list);
        return answer;
    }

    private static boolean holdsDevice(JSONObject family, JSONArray dids) {
        for (String key : new String[]{"devinfo", "subdevinfo"}) {
            for (Object o : family.getJSONArray(key)) {
                JSONObject dev = (JSONObject) o;
                if (dids.contains(dev.getString("did")) || dids.contains(dev.getString("sdid"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Joins a family found through a device on the caller's network. */
    private static Object joinPublicFamily(Call call) {
        JSONObject family = families().get(call.familyId());
        if (family == null) {
            return AccountEndpoints.result(ERR_NO_FAMILY, "family does not exist");
        }
        addMember(family, call.userid, MEMBER);
        return AccountEndpoints.result(0, "ok");
    }

    // ---- rooms ---------------------------------------------------------------------------------

    private static Object roomTypes() {
        JSONArray list = new JSONArray();
        for (Object[] type : ROOM_TYPES) {
            JSONObject one = new JSONObject();
            one.put("id", type[0]);
            one.put("type", type[0]);
            one.put("name", type[1]);
            list.add(one);
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("defineroom", list);
        return answer;
    }

    private static JSONObject addRoom(JSONObject family, String name, int type, int order) {
        JSONObject room = new JSONObject();
        room.put("roomid", CloudState.nextId());
        room.put("name", name);
        room.put("type", type);
        room.put("order", order);
        family.getJSONArray("roominfo").add(room);
        return room;
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; value != null && i < list.size(); i++) {
            if (value.equals(list.getJSONObject(i).getString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Rooms added ("add"), renamed or reordered ("modify") and removed ("del") in one go. */
    private static Object editRooms(Call call) {
        JSONArray rooms = call.family.getJSONArray("roominfo");
        JSONArray manage = call.json().getJSONArray("manageinfo");
        JSONArray added = new JSONArray();
        for (int i = 0; manage != null && i < manage.size(); i++) {
            JSONObject one = manage.getJSONObject(i);
            String action = one.getString("action");
            if ("add".equals(action)) {
                added.add(addRoom(call.family, one.getString("name"), one.getIntValue("type"), one.getIntValue("order")));
            } else {
                JSONObject room = find(rooms, "roomid", one.getString("roomid"));
                if (room == null) {
                    return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such room: " + one.getString("roomid"));
                }
                if ("del".equals(action)) {
                    rooms.remove(room);
                } else {
                    copy(one, room, new String[]{"name", "type", "order"});
                }
            }
        }
        JSONObject answer = changed(call.family);
        answer.put("addroom", added);
        return answer;
    }

    // ---- modules -------------------------------------------------------------------------------

    /** Puts a device of a module into the family's devices (sub-devices apart), or updates it. */
    private static void keepDevice(JSONObject family, JSONObject dev, boolean sub) {
        if (dev == null || dev.getString("did") == null) {
            return;
        }
        JSONArray list = family.getJSONArray(sub ? "subdevinfo" : "devinfo");
        JSONObject known = find(list, sub ? "sdid" : "did", dev.getString(sub ? "sdid" : "did"));
        dev.put("familyid", family.getJSONObject("familyinfo").getString("familyid"));
        if (known == null) {
            list.add(dev);
        } else {
            known.putAll(dev);
        }
    }

    private static JSONObject newModule(JSONObject family, JSONObject create) {
        keepDevice(family, create.getJSONObject("devinfo"), false);
        keepDevice(family, create.getJSONObject("subdevinfo"), true);
        JSONObject info = create.getJSONObject("moduleinfo");
        JSONObject module = new JSONObject();
        module.put("moduleid", CloudState.nextId());
        module.put("familyid", family.getJSONObject("familyinfo").getString("familyid"));
        module.put("moduledev", new JSONArray());
        if (info != null) {
            copy(info, module, MODULE_FIELDS);
        }
        family.getJSONArray("moduleinfo").add(module);
        return module;
    }

    private static Object addModule(Call call) {
        JSONObject module = newModule(call.family, call.json());
        JSONObject answer = changed(call.family);
        answer.put("moduleid", module.getString("moduleid"));
        return answer;
    }

    private static Object addModuleList(Call call) {
        JSONArray list = call.json().getJSONArray("modulelist");
        JSONArray made = new JSONArray();
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject module = newModule(call.family, list.getJSONObject(i));
            JSONObject one = new JSONObject();
            one.put("moduleid", module.getString("moduleid"));
            one.put("name", module.getString("name"));
            made.add(one);
        }
        JSONObject data = new JSONObject();
        data.put("modulelist", made);
        data.put("version", changed(call.family).getString("version"));
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("data", data);
        return answer;
    }

    private static JSONObject module(Call call, String moduleid) {
        return find(call.family.getJSONArray("moduleinfo"), "moduleid", moduleid);
    }

    /** A module's fields set from moduleinfo; movetype 1 also moves it to newroomid. */
    private static Object editModule(Call call) {
        JSONObject info = call.json().getJSONObject("moduleinfo");
        JSONObject module = info == null ? null : module(call, info.getString("moduleid"));
        if (module == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such module");
        }
        copy(info, module, MODULE_FIELDS);
        if (call.json().getIntValue("movetype") == 1 && call.json().getString("newroomid") != null) {
            module.put("roomid", call.json().getString("newroomid"));
        }
        return changed(call.family);
    }

    private static Object setModuleField(Call call, String field, Object value) {
        JSONObject module = module(call, call.json().getString("moduleid"));
        if (module == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such module");
        }
        module.put(field, value);
        return changed(call.family);
    }

    /** Ties a module to another device (newdid) and room (newroom). */
    private static Object moduleRelationEdit(Call call) {
        JSONObject module = module(call, call.json().getString("moduleid"));
        if (module == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such module");
        }
        String did = call.json().getString("newdid");
        JSONArray devs = module.getJSONArray("moduledev");
        if (did != null && devs != null && !devs.isEmpty()) {
            devs.getJSONObject(0).put("did", did);
        }
        if (call.json().getString("newroom") != null) {
            module.put("roomid", call.json().getString("newroom"));
        }
        return changed(call.family);
    }

    private static Object moduleOrder(Call call) {
        JSONArray orders = call.json().getJSONArray("moduleorder");
        for (int i = 0; orders != null && i < orders.size(); i++) {
            JSONObject module = module(call, orders.getJSONObject(i).getString("moduleid"));
            if (module != null) {
                module.put("order", orders.getJSONObject(i).getIntValue("order"));
            }
        }
        return changed(call.family);
    }

    /** delete_module names one moduleid, delete_module_list a moduleidlist. */
    private static Object deleteModules(Call call) {
        JSONArray ids = new JSONArray();
        if (call.json().getJSONArray("moduleidlist") != null) {
            ids.addAll(call.json().getJSONArray("moduleidlist"));
        }
        if (call.json().getString("moduleid") != null) {
            ids.add(call.json().getString("moduleid"));
        }
        call.family.getJSONArray("moduleinfo").removeIf(m -> ids.contains(((JSONObject) m).getString("moduleid")));
        return changed(call.family);
    }

    // ---- devices -------------------------------------------------------------------------------

    /** Removes a device, its sub-devices and the modules made on them. */
    private static Object deleteDevice(Call call) {
        String did = call.json().getString("did");
        if (did == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "did missing");
        }
        call.family.getJSONArray("devinfo").removeIf(d -> did.equals(((JSONObject) d).getString("did")));
        call.family.getJSONArray("subdevinfo").removeIf(d -> did.equals(((JSONObject) d).getString("did"))
                || did.equals(((JSONObject) d).getString("sdid")));
        call.family.getJSONArray("moduleinfo").removeIf(m -> {
            JSONArray devs = ((JSONObject) m).getJSONArray("moduledev");
            for (int i = 0; devs != null && i < devs.size(); i++) {
                if (did.equals(devs.getJSONObject(i).getString("did")) || did.equals(devs.getJSONObject(i).getString("sdid"))) {
                    return true;
                }
            }
            return false;
        });
        return changed(call.family);
    }

    private static Object deviceRoom(Call call) {
        String did = call.json().getString("did");
        JSONObject dev = find(call.family.getJSONArray("devinfo"), "did", did);
        if (dev == null) {
            dev = find(call.family.getJSONArray("subdevinfo"), "sdid", did);
        }
        if (dev == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such device");
        }
        dev.put("roomid", call.json().getString("roomid"));
        return changed(call.family);
    }

    /** Of the devices asked (dids, sdids), those that some family holds already. */
    private static Object configuredDevices(Call call) {
        JSONArray asked = new JSONArray();
        for (String key : new String[]{"dids", "sdids"}) {
            if (call.json().getJSONArray(key) != null) {
                asked.addAll(call.json().getJSONArray(key));
            }
        }
        JSONArray configured = new JSONArray();
        for (Object did : asked) {
            JSONArray one = new JSONArray(Arrays.asList(did));
            for (JSONObject family : families().values()) {
                if (!configured.contains(did) && holdsDevice(family, one)) {
                    configured.add(did);
                }
            }
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("configdev", configured);
        return answer;
    }

    // ---- private data of the family SDK --------------------------------------------------------

    /** Stores (store true), deletes (false) or only lists (null) the data given, by mkeyid. */
    private static Object privateData(Call call, Boolean store) {
        String familyid = call.familyId();
        JSONArray kept = CloudState.<JSONArray>table("familyprivatedata").computeIfAbsent(familyid, k -> new JSONArray());
        JSONArray given = call.json().getJSONArray("datalist");
        for (int i = 0; store != null && given != null && i < given.size(); i++) {
            JSONObject data = given.getJSONObject(i);
            JSONObject known = find(kept, "mkeyid", data.getString("mkeyid"));
            if (known != null) {
                kept.remove(known);
            }
            if (store) {
                kept.add(data);
            }
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("datalist", kept);
        return answer;
    }

    /** Reads the parts of a multipart/form-data body by their names. */
    private static final class Multipart {
        static Map<String, byte[]> parse(byte[] body, String contentType) {
            Map<String, byte[]> parts = new HashMap<>();
            int at = contentType.indexOf("boundary=");
            if (at < 0 || body == null) {
                return parts;
            }
            String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
            String all = new String(body, StandardCharsets.ISO_8859_1);
            int start = all.indexOf(boundary);
            while (start >= 0) {
                int headStart = start + boundary.length();
                if (all.startsWith("--", headStart)) {
                    break;
                }
                int headEnd = all.indexOf("\r\n\r\n", headStart);
                int next = all.indexOf(boundary, headStart);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = all.substring(headStart, headEnd);
                int nameAt = head.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = head.substring(nameAt + 6, head.indexOf('"', nameAt + 6));
                    int end = next - 2;
                    parts.put(name, Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end)));
                }
                start = next;
            }
            return parts;
        }
    }
}
