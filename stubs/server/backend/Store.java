package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

/**
 * What the backend stores, in memory for one run: accounts, SMS codes, family circles, notices,
 * follows, posts and comments, health records, devices, GPS points, subscriptions and uploaded
 * files. Callers hold the lock (Backend synchronizes on this object).
 */
final class Store {
	static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	static final class User {
		int id;
		String username = "";
		String pwdHash = "";
		String mobile = "";
		String name = "";
		String headpic = "";
		String birth = "";
		int sex;
		int height;
		int weight;
		int province = 10128;
		int city = 1;
		int area;
		String marryDate = "";
		String created;
	}

	/** A user in a family circle; guanxi is how the circle's owner names them. */
	static final class Member {
		int fsId;
		int userid;
		String guanxi = "";
	}

	/** A notice shown by getxiaoxi (type 103 = family invitation, 104 = added to a family). */
	static final class Notice {
		int id;
		int userid;
		int type;
		int isLook;
		String title;
		String content;
		String time;
		String ext1 = "";
		String ext2 = "0";
	}

	static final class Post {
		int id;
		int userid;
		int fsId;
		int fsType;
		String title = "";
		String content = "";
		List<String> pics = new ArrayList<>();
		String time;
		/** For health cards (fs_type 5 BP, 6 glucose, 7 sport): the data_* fields, and the record's id. */
		Map<String, Object> health;
		int recordId;
		/** The post this one shares (addsterarticleshare), else 0. */
		int shareOf;
		/** Circle moderation flags (guanai_quanzi.jsp setArticleJing / setArticleTop). */
		int jing;
		int top;
	}

	static final class Comment {
		int id;
		int postId;
		int userid;
		int replyId;
		String content;
		String time;
	}

	static final class Bp {
		int id;
		int userid;
		int sbp;
		int dbp;
		int pulse;
		int mp;
		String time;
		String deveId = "";
	}

	static final class Bg {
		int id;
		int userid;
		double value;
		int timetype;
		String time;
	}

	static final class Sport {
		int id;
		int userid;
		int item;
		int steps;
		double distance;
		double kcal;
		int minutes;
		/** Measure time yyyy-MM-dd HH:mm (the day for band data). */
		String time;
		String created;
		String deviceId = "";
		String allData = "";
	}

	static final class Sleep {
		int id;
		int userid;
		String date;
		String start;
		String end;
		String youxiao;
		String zhiliang;
		String created;
	}

	static final class Device {
		int id;
		int userid;
		int memberId;
		int type;
		String deveId;
		String famName;
	}

	/** A care task the user took (task.jsp setTaskAdd). */
	static final class Claim {
		int userid;
		int taskId;
		/** An id taken when the task was taken: records with a larger id came later. */
		int mark;
		/** Whom the user followed when the task was taken. */
		List<Integer> followed = new ArrayList<>();
		String time;
		/** When the server first saw all its parts done, else null. */
		String doneTime;
	}

	static final class Gps {
		int userid;
		double lat;
		double lng;
		String city;
		String time;
	}

	/** A FeedBack text (userdata.jsp feedback). */
	static final class Feedback {
		int userid;
		String content;
		String time;
	}

	/**
	 * A circle other than a family: an institution's service group (kind "jigou", data/jigou.txt,
	 * membership = subscriptions) or an interest circle (kind "quanzi", data/quanzi.txt). Its admin is
	 * the account with the mobile number the data file names.
	 */
	static final class Ster {
		int id;
		String kind;
		String name;
		String note;
		String headpic;
		String company = "";
		String leibie = "";
		String lastPost = "";
		String adminMobile = "";
		boolean hot;
		List<String> tags = new ArrayList<>();
		List<Integer> members = new ArrayList<>();
	}

	/** A line of a service group's chat (jigou.jsp savexiaoxi*): type 0 text, 1 picture, 2 voice. */
	static final class Chat {
		int id;
		int fsId;
		int userid;
		int type;
		String content;
		String time;
	}

	/** A user's emergency contact. */
	static final class Contact {
		int id;
		int userid;
		String name;
		String relationship;
		String mobile;
	}

	/** An SOS alarm: where the device was, whom it called, and its voice recording (under /upload/). */
	static final class Sos {
		int id;
		int userid;
		double lat;
		double lng;
		String address;
		String linkman = "";
		String phone = "";
		String mobile = "";
		String voice = "";
		String time;
	}

	/** A like or a favourite of a circle post by a user. */
	static final class Mark {
		int id;
		int postId;
		int userid;
		/** When a like was made (yyyy-MM-dd HH:mm). */
		String time;
	}

	static final class Report {
		int id;
		int userid;
		int type;
		int fsId;
		int postId;
		int commentId;
		String title;
	}

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, String> smsCodes = new HashMap<>();
	/** owner userid -> fs_id of their family circle. */
	final Map<Integer, Integer> familyOf = new HashMap<>();
	final List<Member> members = new ArrayList<>();
	final List<Notice> notices = new ArrayList<>();
	/** follower -> followed */
	final List<int[]> follows = new ArrayList<>();
	final List<Post> posts = new ArrayList<>();
	final List<Comment> comments = new ArrayList<>();
	final List<Bp> bps = new ArrayList<>();
	final List<Bg> bgs = new ArrayList<>();
	final List<Sport> sports = new ArrayList<>();
	final List<Sleep> sleeps = new ArrayList<>();
	/** A question to the doctors (chunyu.jsp); doctorId 0 until a doctor answers. */
	static final class Problem {
		int id;
		int userid;
		int age;
		String sex = "";
		int doctorId;
		String time;
		/** The asker's rating (0 = none yet); a rating ends the question. */
		int star;
		String assess = "";
		List<ChatLine> lines = new ArrayList<>();
	}

	/** One message of a question: the asker's (userid > 0) or the doctor's (userid 0). */
	static final class ChatLine {
		int userid;
		String text = "";
		List<String> pics = new ArrayList<>();
		String audio = "";
		String time;
	}

	/** A physical-exam booking (tijian.jsp); state 0 submitted, 5 cancelled. */
	static final class Booking {
		int id;
		int userid;
		int proId;
		int yiyuanId;
		String name;
		String mobile;
		String date;
		int sex;
		String age;
		String idcard;
		int fapiao;
		String fapiaoLeixing;
		String fapiaoTaitou;
		String fapiaoNeirong;
		String fapiaoRen;
		String fapiaoDianhua;
		String fapiaoDizhi;
		int state;
		String addTime;
		String huifu1 = "";
		String huifu1Time = "";
		String huifu2 = "";
		String huifu2Time = "";
	}

	/** An order placed on the shop page. */
	static final class Order {
		int id;
		int userid;
		int goodsId;
		String time;
	}

	final List<Device> devices = new ArrayList<>();
	final List<Problem> problems = new ArrayList<>();
	/** users who bought the doctor consultation (chunyu.jsp getIndex's yimai); nobody unless a test pays */
	final Set<Integer> paid = new HashSet<>();
	final List<Booking> bookings = new ArrayList<>();
	final List<Order> orders = new ArrayList<>();
	/** "userid:institution" -> how many of its messages the user has opened. */
	final Map<String, Integer> dingyuRead = new HashMap<>();
	final List<Gps> gps = new ArrayList<>();
	/** userid -> subscribed institution ids (getfuwu, portal.jsp jigou_fuwu). */
	final Map<Integer, List<Integer>> subscriptions = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	final List<Feedback> feedbacks = new ArrayList<>();
	final List<Claim> claims = new ArrayList<>();
	/** userid -> the days (yyyy-MM-dd) the user signed in for care points (guanai.jsp setQiandaoAdd). */
	final Map<Integer, List<String>> qiandao = new HashMap<>();
	/** {userid, post id}: a like (jigou.jsp addarticleclove). */
	final List<int[]> loves = new ArrayList<>();
	/** Emergency contacts (userdata.jsp addEmergencyContactPerson). */
	final List<Contact> contacts = new ArrayList<>();
	/** SOS alarms an SOS device uploaded (Backend.addSos), oldest first. */
	final List<Sos> sos = new ArrayList<>();
	/** userid -> care tip id -> the option last chosen on its care card (care.jsp setShenghuoOption). */
	final Map<Integer, Map<Integer, Integer>> cardAnswers = new HashMap<>();
	/** Circles by fs_id, read from the data files on first use. */
	final Map<Integer, Ster> sters = new LinkedHashMap<>();
	final List<Chat> chats = new ArrayList<>();
	final List<Mark> likes = new ArrayList<>();
	final List<Mark> favourites = new ArrayList<>();
	final List<Report> reports = new ArrayList<>();
	/** Circle messages (getMessageList) a user has read, and the id up to which they cleared them. */
	final List<int[]> messagesLooked = new ArrayList<>();
	final Map<Integer, Integer> messagesCleared = new HashMap<>();
	private int nextId;

	Store() {
		clear();
	}

	void clear() {
		users.clear();
		smsCodes.clear();
		familyOf.clear();
		members.clear();
		notices.clear();
		follows.clear();
		posts.clear();
		comments.clear();
		bps.clear();
		bgs.clear();
		sports.clear();
		sleeps.clear();
		devices.clear();
		problems.clear();
		paid.clear();
		bookings.clear();
		orders.clear();
		dingyuRead.clear();
		gps.clear();
		subscriptions.clear();
		uploads.clear();
		feedbacks.clear();
		claims.clear();
		qiandao.clear();
		loves.clear();
		contacts.clear();
		sos.clear();
		cardAnswers.clear();
		sters.clear();
		chats.clear();
		likes.clear();
		favourites.clear();
		reports.clear();
		messagesLooked.clear();
		messagesCleared.clear();
		nextId = 10000;
	}

	int newId() {
		return ++nextId;
	}

	static String now() {
		return LocalDateTime.now().format(MINUTE);
	}

	static String nowSeconds() {
		return LocalDateTime.now().format(SECOND);
	}

	static String today() {
		return LocalDateTime.now().format(DAY);
	}

	static String hash(String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- users and families

	User user(int id) {
		return users.get(id);
	}

	/** By account name or bound mobile number. */
	User byAccount(String account) {
		for (User u : users.values()) {
			if (u.username.equals(account)) {
				return u;
			}
		}
		for (User u : users.values()) {
			if (!u.mobile.isEmpty() && u.mobile.equals(account)) {
				return u;
			}
		}
		return null;
	}

	User byMobile(String mobile) {
		for (User u : users.values()) {
			if (u.mobile.equals(mobile) || u.username.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	/** A new account with its own family circle, in which it is the first member. */
	User addUser(String username, String password, String mobile) {
		User u = new User();
		u.id = newId();
		u.username = username;
		u.pwdHash = hash(password);
		u.mobile = mobile;
		u.created = now();
		users.put(u.id, u);
		int fsId = newId();
		familyOf.put(u.id, fsId);
		addMember(fsId, u.id, "");
		return u;
	}

	int familyId(int userid) {
		Integer fs = familyOf.get(userid);
		return fs == null ? 0 : fs;
	}

	int ownerOf(int fsId) {
		for (Map.Entry<Integer, Integer> e : familyOf.entrySet()) {
			if (e.getValue() == fsId) {
				return e.getKey();
			}
		}
		return 0;
	}

	Member member(int fsId, int userid) {
		for (Member m : members) {
			if (m.fsId == fsId && m.userid == userid) {
				return m;
			}
		}
		return null;
	}

	Member addMember(int fsId, int userid, String guanxi) {
		Member m = member(fsId, userid);
		if (m == null) {
			m = new Member();
			m.fsId = fsId;
			m.userid = userid;
			members.add(m);
		}
		if (guanxi != null && !guanxi.isEmpty()) {
			m.guanxi = guanxi;
		}
		return m;
	}

	/** Members of the user's own family circle, the user first. */
	List<Member> family(int userid) {
		int fsId = familyId(userid);
		List<Member> list = new ArrayList<>();
		for (Member m : members) {
			if (m.fsId == fsId && users.containsKey(m.userid)) {
				if (m.userid == userid) {
					list.add(0, m);
				} else {
					list.add(m);
				}
			}
		}
		return list;
	}

	/** Whether other is the user or in the user's family circle. */
	boolean inFamily(int userid, int other) {
		return userid == other || member(familyId(userid), other) != null;
	}

	/** Joins two users' families both ways: each appears in the other's circle. */
	void joinFamilies(int owner, int other, String guanxi) {
		addMember(familyId(owner), other, guanxi);
		addMember(familyId(other), owner, "");
	}

	void leaveFamilies(int owner, int other) {
		members.remove(member(familyId(owner), other));
		members.remove(member(familyId(other), owner));
	}

	Notice addNotice(int userid, int type, String title, String content, String ext1, String ext2) {
		Notice n = new Notice();
		n.id = newId();
		n.userid = userid;
		n.type = type;
		n.title = title;
		n.content = content;
		n.time = nowSeconds();
		n.ext1 = ext1;
		n.ext2 = ext2;
		notices.add(n);
		return n;
	}

	Notice notice(int id) {
		for (Notice n : notices) {
			if (n.id == id) {
				return n;
			}
		}
		return null;
	}

	Post post(int id) {
		for (Post p : posts) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	void addGps(int userid, double lat, double lng, String city) {
		Gps g = new Gps();
		g.userid = userid;
		g.lat = lat;
		g.lng = lng;
		g.city = city;
		g.time = now();
		gps.add(g);
	}

	/** Keeps an uploaded picture as name_100.jpg and name_550.jpg; returns the small one's path. */
	String saveImage(byte[] data) {
		String name = "p" + newId();
		uploads.put(name + "_100.jpg", data);
		uploads.put(name + "_550.jpg", data);
		return "/upload/" + name + "_100.jpg";
	}
}
