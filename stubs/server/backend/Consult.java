package backend;

import static backend.Accounts.url;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.Backend.Req;
import backend.Store.ChatLine;
import backend.Store.Problem;

/**
 * The service hub and famous doctors (json_201411/healthserver.jsp) and the doctor consultation
 * (json/chunyu.jsp). Doctors, famous doctors and hospitals and the ads come from data/doctors.txt,
 * mingyi.txt and ads.txt. A question gets answers only when a doctor's side sends one through the
 * same createProblemAdd call with its doctor_id instead of a userid; the server writes none itself.
 */
final class Consult {
	private Consult() {
	}

	static void register() {
		on("healthserver.jsp", "getHealthIndex", Consult::healthIndex);
		on("healthserver.jsp", "getMingyiIndex", Consult::mingyiIndex);
		on("healthserver.jsp", "getMingyiList", Consult::mingyiList);
		on("chunyu.jsp", "getIndex", Consult::index);
		on("chunyu.jsp", "doctorList", Consult::doctorList);
		on("chunyu.jsp", "doctorDetail", Consult::doctorDetail);
		on("chunyu.jsp", "questionHistory", Consult::history);
		on("chunyu.jsp", "getProblemDetail", Consult::detail);
		on("chunyu.jsp", "createProblem", Consult::create);
		on("chunyu.jsp", "createProblemAdd", Consult::add);
		on("chunyu.jsp", "createProblemAssess", Consult::assess);
	}

	private static Store store() {
		return Backend.store;
	}

	// ---------------------------------------------------------------- healthserver.jsp

	/** data/ads.txt rows of one place, each opening its page for this user. */
	private static List<Object> ads(Req r, String place) {
		List<Object> list = new ArrayList<>();
		for (String[] a : Backend.data("ads.txt")) {
			if (a[1].equals(place)) {
				list.add(obj("id", Integer.parseInt(a[0]), "smallfile", url(r, "/static/" + a[3]), "newstitle", a[2], "urladdress",
						url(r, a[4].replace("{userid}", String.valueOf(r.uid())))));
			}
		}
		return list;
	}

	/** Headline: the newest message of the user's subscriptions, else the newest of any institution. */
	static Object healthIndex(Req r) {
		String[] newest = Services.newestMessage(store().subscriptions.getOrDefault(r.uid(), List.of()));
		if (newest == null) {
			newest = Services.newestMessage(null);
		}
		String headline = newest == null ? "" : Services.jigouName(Integer.parseInt(newest[1])) + "：" + newest[3];
		return ok("", "dingyueJsonObject", obj("dingyue_content", headline), "adArray", ads(r, "service"));
	}

	/** The keywords of data/mingyi.txt in order of first use, as ky1..kyN. */
	static Object mingyiIndex(Req r) {
		Set<String> keys = new LinkedHashSet<>();
		for (String[] m : Backend.data("mingyi.txt")) {
			for (String k : m[5].split(",")) {
				keys.add(k.trim());
			}
		}
		Map<String, Object> ky = obj();
		int i = 0;
		for (String k : keys) {
			ky.put("ky" + (++i), k);
		}
		return ok("", "kyjson", ky, "adArray", ads(r, "fame"));
	}

	/** Famous doctors and hospitals whose name, summary or keywords hold the keyword, 10 a page. */
	static Object mingyiList(Req r) {
		String key = r.str("keyword");
		List<Object> list = new ArrayList<>();
		for (String[] m : Backend.data("mingyi.txt")) {
			if (key.isEmpty() || m[1].contains(key) || m[4].contains(key) || m[5].contains(key)) {
				list.add(obj("id", Integer.parseInt(m[0]), "newstitle", m[1], "smallfile", url(r, "/static/" + m[2]), "bigfile",
						url(r, "/static/" + m[2]), "jg_id", m[3], "classnavicontent", m[4], "content", m[6]));
			}
		}
		return Backend.page("mingyiArray", list, r.pageNo(), 10);
	}

	// ---------------------------------------------------------------- chunyu.jsp

	private static String[] doctor(int id) {
		for (String[] d : Backend.data("doctors.txt")) {
			if (Integer.parseInt(d[0]) == id) {
				return d;
			}
		}
		return null;
	}

	private static Problem problem(int id) {
		for (Problem p : store().problems) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	/** The asker's first message (the question) and the doctor's latest one (or null). */
	private static ChatLine first(Problem p) {
		return p.lines.get(0);
	}

	private static ChatLine lastAnswer(Problem p) {
		ChatLine last = null;
		for (ChatLine l : p.lines) {
			if (l.userid == 0) {
				last = l;
			}
		}
		return last;
	}

	private static List<String> picUrls(Req r, ChatLine l) {
		List<String> urls = new ArrayList<>();
		for (String p : l.pics) {
			urls.add(url(r, p));
		}
		return urls;
	}

	private static String status(Problem p) {
		return p.star > 0 ? "已评价" : lastAnswer(p) != null ? "已回复" : "待回复";
	}

	/** A chunyu reply: one page of rows under dataArr, with refresh_time in seconds and today's date. */
	private static Map<String, Object> reply(List<?> rows, Req r, Object... extra) {
		Map<String, Object> m = Backend.page("dataArr", rows, r.pageNo(), 10);
		m.put("datestr", "今天是 " + Store.today());
		m.putAll(obj(extra));
		return m;
	}

	/** The user's questions, newest first, with the doctor who answered and the latest answer. */
	static Object index(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<Object> rows = new ArrayList<>();
		for (int i = store().problems.size() - 1; i >= 0; i--) {
			Problem p = store().problems.get(i);
			if (p.userid == r.uid()) {
				String[] d = doctor(p.doctorId);
				ChatLine answer = lastAnswer(p);
				List<String> pics = picUrls(r, first(p));
				rows.add(obj("problem_id", p.id, "problem_title", first(p).text, "doctor_name", d == null ? "" : d[1], "doctor_title",
						d == null ? "" : d[2], "doctor_hospital", d == null ? "" : d[4], "doctor_image", d == null ? "" : url(r, "/static/" + d[5]),
						"time_str", p.time, "answer_audio", answer == null ? "" : url(r, answer.audio), "answer_content",
						answer == null ? "" : answer.text, "problem_image", pics.isEmpty() ? "" : pics.get(0), "yi_pinglun", p.star > 0 ? 1 : 0,
						"yi_huifu", answer == null ? 0 : 1, "is_my", 1));
			}
		}
		// The consultation is sold: the replacement sells nothing, so only a user a test paid for has it.
		return reply(rows, r, "yimai", store().paid.contains(r.uid()));
	}

	private static int answered(int doctorId) {
		int n = 0;
		for (Problem p : store().problems) {
			n += p.doctorId == doctorId ? 1 : 0;
		}
		return n;
	}

	static Object doctorList(Req r) {
		List<Object> rows = new ArrayList<>();
		for (String[] d : Backend.data("doctors.txt")) {
			int id = Integer.parseInt(d[0]);
			rows.add(obj("doctor_id", id, "name", d[1], "title", d[2], "clinic", d[3], "hospital", d[4], "answer_num", answered(id), "image",
					url(r, "/static/" + d[5])));
		}
		return reply(rows, r);
	}

	/** The questions this doctor has answered, newest first. */
	static Object doctorDetail(Req r) {
		int doctorId = r.integer("doctor_id", 0);
		if (doctor(doctorId) == null) {
			return fail("医生不存在");
		}
		List<Object> rows = new ArrayList<>();
		for (int i = store().problems.size() - 1; i >= 0; i--) {
			Problem p = store().problems.get(i);
			ChatLine answer = lastAnswer(p);
			if (p.doctorId == doctorId && answer != null) {
				List<String> pics = picUrls(r, first(p));
				rows.add(obj("problem_id", p.id, "title", first(p).text, "time_str", p.time, "answer_audio_url", url(r, answer.audio),
						"answer_content", answer.text, "problem_image", pics.isEmpty() ? "" : pics.get(0), "problem_star", p.star, "yi_pinglun",
						p.star > 0 ? 1 : 0, "yi_huifu", 1, "is_my", p.userid == r.uid() ? 1 : 0));
			}
		}
		return reply(rows, r);
	}

	static Object history(Req r) {
		List<Object> rows = new ArrayList<>();
		for (int i = store().problems.size() - 1; i >= 0; i--) {
			Problem p = store().problems.get(i);
			if (p.userid == r.uid()) {
				rows.add(obj("problem_id", p.id, "title", first(p).text, "time_str", p.time, "problem_status", status(p), "yi_pinglun",
						p.star > 0 ? 1 : 0, "yi_huifu", lastAnswer(p) == null ? 0 : 1));
			}
		}
		return reply(rows, r);
	}

	/** Every message of a question in order; the rating, once given, as a row without isuser. */
	static Object detail(Req r) {
		Problem p = problem(r.integer("problem_id", 0));
		if (p == null) {
			return fail("问题不存在");
		}
		String[] d = doctor(p.doctorId);
		List<Object> rows = new ArrayList<>();
		for (ChatLine l : p.lines) {
			boolean doc = l.userid == 0;
			rows.add(obj("mem_userid", l.userid, "isuser", l.userid, "problem_title", l.text, "problem_image", String.join(",", picUrls(r, l)),
					"time_str", l.time, "audio_url", url(r, l.audio), "doctor_id", doc ? p.doctorId : 0, "doctor_name", doc ? d[1] : "",
					"doctor_title", doc ? d[2] : "", "doctor_image", doc ? url(r, "/static/" + d[5]) : ""));
		}
		if (p.star > 0) {
			rows.add(obj("mem_userid", p.userid, "problem_title", p.star + "星 " + p.assess, "time_str", ""));
		}
		return reply(rows, r);
	}

	/** A message with its text, the pictures img0..imgN and, from a doctor, an audio file "audio". */
	private static ChatLine line(Req r, int userid) {
		ChatLine l = new ChatLine();
		l.userid = userid;
		l.text = r.str("text");
		for (byte[] img : r.images()) {
			l.pics.add(store().saveImage(img));
		}
		byte[] audio = r.files.get("audio");
		if (audio != null && audio.length > 0) {
			String name = "a" + store().newId() + ".amr";
			store().uploads.put(name, audio);
			l.audio = "/upload/" + name;
		}
		l.time = Store.now();
		return l;
	}

	static Object create(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		if (!store().paid.contains(r.uid())) {
			return fail("请先开通在线问诊服务");
		}
		if (r.str("text").isEmpty()) {
			return fail("请描述您的问题");
		}
		Problem p = new Problem();
		p.id = store().newId();
		p.userid = r.uid();
		p.age = r.integer("age", 0);
		p.sex = r.str("sex");
		p.time = Store.now();
		p.lines.add(line(r, p.userid));
		store().problems.add(p);
		return ok("提问成功", "problem_id", p.id);
	}

	/**
	 * A follow-up from the asker (userid), or an answer from a doctor's side (doctor_id, no
	 * userid): the first doctor to answer takes the question.
	 */
	static Object add(Req r) {
		Problem p = problem(r.integer("problem_id", 0));
		if (p == null) {
			return fail("问题不存在");
		}
		if (p.star > 0) {
			return fail("该问题已结束");
		}
		int doctorId = r.uid() == 0 ? r.integer("doctor_id", 0) : 0;
		if (doctorId != 0) {
			if (doctor(doctorId) == null || (p.doctorId != 0 && p.doctorId != doctorId)) {
				return fail("该问题由其他医生回答");
			}
		} else if (p.userid != r.uid()) {
			return fail("只能追问自己的问题");
		}
		ChatLine l = line(r, doctorId != 0 ? 0 : r.uid());
		if (l.text.isEmpty() && l.pics.isEmpty() && l.audio.isEmpty()) {
			return fail("请输入内容");
		}
		if (doctorId != 0) {
			p.doctorId = doctorId;
		}
		p.lines.add(l);
		return ok("发送成功");
	}

	static Object assess(Req r) {
		Problem p = problem(r.integer("problem_id", 0));
		if (p == null || p.userid != r.uid()) {
			return fail("问题不存在");
		}
		if (p.star > 0) {
			return fail("已经评价过了");
		}
		if (lastAnswer(p) == null) {
			return fail("医生回复后才能评价");
		}
		p.star = Math.max(1, Math.min(5, r.integer("star", 3)));
		p.assess = r.str("text");
		return ok("评价成功");
	}
}
