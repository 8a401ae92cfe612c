package backend;

import static backend.Accounts.url;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;
import static backend.Backend.page;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend.Req;
import backend.Store.Comment;
import backend.Store.Contact;
import backend.Store.Post;
import backend.Store.Sos;
import backend.Store.User;

/**
 * The actions of the older screens and of the other variant's screens: emergency contacts and SOS
 * alarms (userdata.jsp addEmergencyContactPerson, getsoslist), a device by its code (deveice.jsp
 * getdeveiceinfo), care cards and care tips (care.jsp getShenghuoCard, setShenghuoOption,
 * getcarenews, sterfamilyindexself; jigou.jsp getlovetipslist, loveLTipsDetail), the old moments
 * feed (jigou.jsp getFriendSters, sterUserAtten, getartdetail, addarticlecomm, readmessage), care points
 * (guanai.jsp getUserExperience, setQiandaoAdd, getSystemExperience) and the family activity
 * (friendster.jsp sterfamilyindexself).
 */
final class Variant {
	private Variant() {
	}

	static final int PER_PAGE = 10;

	static final String[][] CARE_CLASSES = { { "careoldman", "关爱文化-老人" }, { "carewoman", "关爱文化-女人" }, { "careman", "关爱文化-男人" },
			{ "carechild", "关爱文化-小孩" } };

	static void register() {
		on("userdata.jsp", "addEmergencyContactPerson", Variant::addContact);
		on("userdata.jsp", "getsoslist", Variant::sosList);
		on("deveice.jsp", "getdeveiceinfo", Variant::deviceInfo);
		on("care.jsp", "getShenghuoCard", Variant::card);
		on("care.jsp", "setShenghuoOption", Variant::cardOption);
		on("care.jsp", "getcarenews", Variant::careNews);
		on("care.jsp", "sterfamilyindexself", Variant::familyActivity);
		on("friendster.jsp", "sterfamilyindexself", Variant::familyActivity);
		on("jigou.jsp", "getlovetipslist", Variant::loveTips);
		on("jigou.jsp", "loveLTipsDetail", Variant::loveTip);
		on("jigou.jsp", "getFriendSters", r -> feed(r, false));
		on("jigou.jsp", "sterUserAtten", r -> feed(r, true));
		on("jigou.jsp", "readmessage", Variant::messages);
		on("guanai.jsp", "getSystemExperience", Variant::rules);
	}

	private static Store store() {
		return Backend.store;
	}

	// ---------------------------------------------------------------- emergency contacts and SOS

	/** With contactid the user's contact is changed, otherwise a new one is kept. */
	static Object addContact(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		if (r.str("name").isEmpty() || r.str("mobile").isEmpty()) {
			return fail("请填写联系人姓名和电话");
		}
		Contact c = null;
		if (r.has("contactid")) {
			for (Contact x : store().contacts) {
				if (x.id == r.integer("contactid", 0) && x.userid == r.uid()) {
					c = x;
				}
			}
			if (c == null) {
				return fail("联系人不存在");
			}
		} else {
			c = new Contact();
			c.id = store().newId();
			c.userid = r.uid();
			store().contacts.add(c);
		}
		c.name = r.str("name");
		c.relationship = r.str("relationship");
		c.mobile = r.str("mobile");
		return ok("已保存紧急联系人" + c.name + (c.relationship.isEmpty() ? "" : "（" + c.relationship + "）"), "contactid", c.id);
	}

	/** The user's latest emergency contact, or null. */
	static Contact contactOf(int userid) {
		Contact c = null;
		for (Contact x : store().contacts) {
			if (x.userid == userid) {
				c = x;
			}
		}
		return c;
	}

	/**
	 * What the member's SOS device uploads when its button is pressed: where it is and its voice
	 * recording. The device calls the member's emergency contact, from the member's own phone.
	 */
	static void addSos(int userid, double lat, double lng, String address, byte[] voice) {
		Sos s = new Sos();
		s.id = store().newId();
		s.userid = userid;
		s.lat = lat;
		s.lng = lng;
		s.address = address;
		s.time = Store.now();
		User u = store().user(userid);
		if (u != null) {
			s.phone = u.mobile;
		}
		Contact c = contactOf(userid);
		if (c != null) {
			s.linkman = c.name;
			s.mobile = c.mobile;
		}
		if (voice != null && voice.length > 0) {
			s.voice = "/upload/sos" + s.id + ".amr";
			store().uploads.put("sos" + s.id + ".amr", voice);
		}
		store().sos.add(s);
	}

	/** The SOS alarms of foruserid (the user or one of their family), newest first. */
	static Object sosList(Req r) {
		int member = r.forUid();
		if (store().user(r.uid()) == null || !store().inFamily(r.uid(), member)) {
			return fail("没有权限查看");
		}
		List<Object> list = new ArrayList<>();
		for (int i = store().sos.size() - 1; i >= 0; i--) {
			Sos s = store().sos.get(i);
			if (s.userid == member) {
				list.add(obj("id", s.id, "sos_time", s.time, "sos_address", s.address, "sos_linkman", s.linkman, "sos_phone", s.phone,
						"sos_mobile", s.mobile, "lat", s.lat, "lng", s.lng, "sos_state", 0, "sos_voice", url(r, s.voice)));
			}
		}
		return ok("", "sos", list);
	}

	// ---------------------------------------------------------------- devices

	/** data/serials.txt names the device type, maker and date by the code's start; devices.txt the type. */
	static Object deviceInfo(Req r) {
		String code = r.str("deveiceid").toUpperCase();
		for (String[] s : Backend.data("serials.txt")) {
			if (code.length() >= 16 && code.startsWith(s[0])) {
				for (String[] t : Backend.data("devices.txt")) {
					if (t[0].equals(s[1])) {
						return ok("", "deviceID", code, "shebei_name", t[1], "pic", "/static/" + t[2], "shengchan_time", s[3], "company", s[2],
								"shebei_type", t[0]);
					}
				}
			}
		}
		return fail("设备不存在，请核对设备编号");
	}

	// ---------------------------------------------------------------- care tips and cards

	/** data/tips.txt lovetip rows: id|title|addtime|picture|class|card summary|body. */
	static List<String[]> tips() {
		List<String[]> list = new ArrayList<>();
		for (String[] t : Backend.data("tips.txt")) {
			if (t[0].equals("lovetip")) {
				list.add(t);
			}
		}
		return list;
	}

	static Object loveTips(Req r) {
		List<Object> list = new ArrayList<>();
		for (String[] t : tips()) {
			list.add(obj("id", Integer.parseInt(t[1]), "newstitle", t[2], "addtime", t[3], "smallfile", url(r, "/static/" + t[4]),
					"classnavicontent", t[5]));
		}
		return page("sterArr", list, r.pageNo(), PER_PAGE);
	}

	static Object loveTip(Req r) {
		for (String[] t : tips()) {
			if (t[1].equals(r.str("id"))) {
				return ok("", "sterArr", List.of(obj("id", Integer.parseInt(t[1]), "newstitle", t[2], "content", t[7])));
			}
		}
		return fail("内容不存在");
	}

	/**
	 * The user's care card: the first care tip the user has not yet done (option 1), with the
	 * user's last answer to it as opt_type (0 not started, 2 on the way); when all are done, the
	 * last one, done.
	 */
	static Object card(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		Map<Integer, Integer> answers = store().cardAnswers.getOrDefault(r.uid(), Map.of());
		List<String[]> tips = tips();
		String[] shown = tips.get(tips.size() - 1);
		for (String[] t : tips) {
			if (answers.getOrDefault(Integer.parseInt(t[1]), 0) != 1) {
				shown = t;
				break;
			}
		}
		int id = Integer.parseInt(shown[1]);
		return ok("", "title", shown[2], "pic_file", url(r, "/static/" + shown[4]), "summary", shown[6], "opt_type",
				answers.getOrDefault(id, 0), "content_user_id", id);
	}

	/** option 2 "现在就去", 1 "完成了", 0 "还没有": kept as the card's state. */
	static Object cardOption(Req r) {
		int id = r.integer("content_user_id", 0);
		int option = r.integer("option", -1);
		boolean known = false;
		for (String[] t : tips()) {
			known |= Integer.parseInt(t[1]) == id;
		}
		if (store().user(r.uid()) == null || !known || option < 0 || option > 2) {
			return fail("提交失败");
		}
		store().cardAnswers.computeIfAbsent(r.uid(), k -> new HashMap<>()).put(id, option);
		return ok(option == 1 ? "太棒了，完成关爱分享！" : option == 2 ? "去关爱家人吧" : "记得下次完成哦");
	}

	/** Care articles of one class (data/care.txt: class|id|title|addtime|picture), one page in artArr[0].guanai. */
	static Object careNews(Req r) {
		String cls = r.str("classename", "careoldman");
		String name = "";
		for (String[] c : CARE_CLASSES) {
			if (c[0].equals(cls)) {
				name = c[1];
			}
		}
		List<Object> list = new ArrayList<>();
		for (String[] a : Backend.data("care.txt")) {
			if (a[0].equals(cls)) {
				list.add(obj("id", Integer.parseInt(a[1]), "classnavicontent", name, "newstitle", a[2], "addtime", a[3], "smallfile",
						url(r, "/static/" + a[4])));
			}
		}
		Map<String, Object> p = page("guanai", list, r.pageNo(), PER_PAGE);
		return obj("type", true, "msg", "", "pagesize", p.get("pagesize"), "artArr", List.of(obj("guanai", p.get("guanai"))));
	}

	// ---------------------------------------------------------------- family activity

	/** What the user's family posted, newest first: ms_type the post's type, ms_num its comments. */
	static Object familyActivity(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<Object> list = new ArrayList<>();
		for (int i = store().posts.size() - 1; i >= 0; i--) {
			Post p = store().posts.get(i);
			User u = store().user(p.userid);
			if (p.health == null && u != null && store().inFamily(r.uid(), p.userid)) {
				String pic = p.pics.isEmpty() ? "" : url(r, p.pics.get(0));
				String title = Family.nameFor(r.uid(), u) + (p.title.isEmpty() ? "" : "：" + p.title);
				list.add(obj("message_id", p.id, "ms_type", p.fsType, "ms_num", comments(p).size(), "create_time_stamp", stamp(p.time),
						"content", Backend.toJson(obj("title", title, "summary", p.content, "pic_file", pic))));
			}
		}
		return page("artArr", list, r.pageNo(), PER_PAGE);
	}

	static long stamp(String time) {
		LocalDateTime t = LocalDateTime.parse(time.length() > 16 ? time : time + ":00", Store.SECOND);
		return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 1000;
	}

	// ---------------------------------------------------------------- the old moments feed

	static List<Comment> comments(Post p) {
		List<Comment> list = new ArrayList<>();
		for (Comment c : store().comments) {
			if (c.postId == p.id && store().user(c.userid) != null) {
				list.add(c);
			}
		}
		return list;
	}

	static Map<String, Object> art(Req r, int viewer, Post p) {
		User u = store().user(p.userid);
		List<Object> pics = new ArrayList<>();
		for (String pic : p.pics) {
			pics.add(obj("file_path", url(r, pic)));
		}
		List<Object> coms = new ArrayList<>();
		for (Comment c : comments(p)) {
			User cu = store().user(c.userid);
			coms.add(obj("mem_userid", cu.id, "mem_name", Family.nameFor(viewer, cu), "mem_headpic", url(r, cu.headpic), "content", c.content,
					"create_time", c.time));
		}
		List<Object> loves = Moments.lovers(r, p);
		return obj("art_id", p.id, "mem_userid", u.id, "mem_name", Family.nameFor(viewer, u), "mem_headpic", url(r, u.headpic), "fs_id", p.fsId,
				"fs_name", "家庭圈", "create_time", Family.ago(p.time), "distance", 0, "content", p.content, "share_num", Moments.shares(p),
				"comment_num", coms.size(), "love_num", loves.size(), "picArr", pics, "comArr", coms, "loveArr", loves);
	}

	static boolean moment(Post p) {
		return p.health == null && store().user(p.userid) != null;
	}

	/** followed: posts of the people the user follows; else posts of the user and the user's family. */
	static Object feed(Req r, boolean followed) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<Object> list = new ArrayList<>();
		for (int i = store().posts.size() - 1; i >= 0; i--) {
			Post p = store().posts.get(i);
			if (moment(p) && (followed ? follows(r.uid(), p.userid) : store().inFamily(r.uid(), p.userid))) {
				list.add(art(r, r.uid(), p));
			}
		}
		return page("artArr", list, r.pageNo(), PER_PAGE);
	}

	static boolean follows(int user, int other) {
		for (int[] f : store().follows) {
			if (f[0] == user && f[1] == other) {
				return true;
			}
		}
		return false;
	}



	/** Comments others left on the user's posts, newest first (ms_type 1: opens the post). */
	static Object messages(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<Object> list = new ArrayList<>();
		for (int i = store().comments.size() - 1; i >= 0; i--) {
			Comment c = store().comments.get(i);
			Post p = store().post(c.postId);
			User from = store().user(c.userid);
			if (p != null && p.userid == r.uid() && c.userid != r.uid() && from != null) {
				list.add(obj("id", c.id, "ms_type", 1, "art_id", p.id, "fs_id", p.fsId, "is_look", 0, "create_time", c.time, "content",
						Family.nameFor(r.uid(), from) + "评论了你：" + c.content));
			}
		}
		return page("messArr", list, r.pageNo(), PER_PAGE);
	}

	// ---------------------------------------------------------------- care points

	/** data/experience.txt: key|operating_name|in_or_de|operating_value. */
	static String[] rule(String key) {
		for (String[] e : Backend.data("experience.txt")) {
			if (e[0].equals(key)) {
				return e;
			}
		}
		throw new IllegalStateException("backend: no rule " + key);
	}



	static Object rules(Req r) {
		List<Object> list = new ArrayList<>();
		for (String[] e : Backend.data("experience.txt")) {
			list.add(obj("operating_name", e[1], "in_or_de", Integer.parseInt(e[2]), "operating_value", e[3]));
		}
		return ok("", "dateArr", list);
	}
}
