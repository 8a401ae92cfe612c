package backend;

import static backend.Accounts.shownName;
import static backend.Accounts.url;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.Backend.Req;
import backend.Store.Bg;
import backend.Store.Bp;
import backend.Store.Claim;
import backend.Store.Comment;
import backend.Store.Member;
import backend.Store.Post;
import backend.Store.Sport;
import backend.Store.User;

/**
 * Care: articles and tasks (care.jsp getcareindex, task.jsp), care points, sign-in and ranking
 * (guanai.jsp getUserExperience, setQiandaoAdd, getRankList), the share panel (share.jsp
 * shareGuanai), the circles index (guanai_quanzi.jsp getindex) and the happiness beans
 * (yishihu.jsp getHappinessBean).
 *
 * Care points: 5 for each day signed in, and a task's points once all its parts are done. A task's
 * parts are judged from what the store holds (data/tasks.txt says what counts), the beans from
 * the rules in data/beans.txt.
 */
final class Care {
	private Care() {
	}

	static void register() {
		on("care.jsp", "getcareindex", Care::careIndex);
		on("task.jsp", "getTaskList", Care::taskList);
		on("task.jsp", "getTaskDetails", Care::taskDetails);
		on("task.jsp", "setTaskAdd", Care::takeTask);
		on("task.jsp", "getExceptionTaskList", Care::exceptionTasks);
		on("guanai.jsp", "getUserExperience", Care::experience);
		on("guanai.jsp", "setQiandaoAdd", Care::qiandao);
		on("guanai.jsp", "getRankList", Care::rankList);
		on("guanai_quanzi.jsp", "getindex", Care::quanziIndex);
		on("share.jsp", "shareGuanai", Care::shareGuanai);
		on("yishihu.jsp", "getHappinessBean", Care::beans);
	}

	private static Store store() {
		return Backend.store;
	}

	static final int QIANDAO_POINTS = 5;

	// ---------------------------------------------------------------- tasks

	static final class Task {
		int id;
		int dataType;
		int points;
		String title;
		String summary;
		String tips;
		String pic;
		final List<String[]> parts = new ArrayList<>();
	}

	/** data/tasks.txt: task rows, each followed by its parts {childId, kind, title}. */
	static List<Task> tasks() {
		Map<Integer, Task> tasks = new LinkedHashMap<>();
		for (String[] row : Backend.data("tasks.txt")) {
			if (row[0].equals("task")) {
				Task t = new Task();
				t.id = Integer.parseInt(row[1]);
				t.dataType = Integer.parseInt(row[2]);
				t.points = Integer.parseInt(row[3]);
				t.title = row[4];
				t.summary = row[5];
				t.tips = row[6];
				t.pic = row[7];
				tasks.put(t.id, t);
			} else if (row[0].equals("child")) {
				tasks.get(Integer.parseInt(row[1])).parts.add(new String[] { row[2], row[3], row[4] });
			}
		}
		return new ArrayList<>(tasks.values());
	}

	static Task task(int id) {
		for (Task t : tasks()) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	static Claim claim(int userid, int taskId) {
		for (Claim c : store().claims) {
			if (c.userid == userid && c.taskId == taskId) {
				return c;
			}
		}
		return null;
	}

	/** Whether the stored data shows the part (kind) done since the task was taken. */
	static boolean partDone(Claim c, String kind) {
		switch (kind) {
		case "post":
			for (Post p : store().posts) {
				if (p.userid == c.userid && p.health == null && p.id > c.mark) {
					return true;
				}
			}
			return false;
		case "bp":
			for (Bp b : store().bps) {
				if (b.id > c.mark && store().inFamily(c.userid, b.userid)) {
					return true;
				}
			}
			return false;
		case "bg":
			for (Bg b : store().bgs) {
				if (b.id > c.mark && store().inFamily(c.userid, b.userid)) {
					return true;
				}
			}
			return false;
		case "sport":
			for (Sport s : store().sports) {
				if (s.id > c.mark && store().inFamily(c.userid, s.userid)) {
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}

	static int partsDone(Claim c, Task t) {
		int n = 0;
		for (String[] part : t.parts) {
			n += c != null && partDone(c, part[1]) ? 1 : 0;
		}
		return n;
	}

	/** 0 not taken, 1 taken, 2 done (the first time it is seen done, the time is kept). */
	static int status(int userid, Task t) {
		Claim c = claim(userid, t.id);
		if (c == null) {
			return 0;
		}
		if (c.doneTime == null && partsDone(c, t) == t.parts.size()) {
			c.doneTime = Store.now();
		}
		return c.doneTime != null ? 2 : 1;
	}

	static String percent(int userid, Task t) {
		return partsDone(claim(userid, t.id), t) + "/" + t.parts.size();
	}

	/** The page a part opens: the member's report for a reading (a post part opens the topic editor). */
	static String partUrl(Req r, int userid, String kind) {
		switch (kind) {
		case "bp":
			return r.base + "/html/report/xueyaRport.html?userid=" + userid;
		case "bg":
			return r.base + "/html/report/xuetangRport.html?userid=" + userid;
		default:
			return r.base + "/html/report/shfs.html?userid=" + userid;
		}
	}

	static Map<String, Object> taskJson(Req r, int userid, Task t) {
		return obj("taskId", String.valueOf(t.id), "taskPic", url(r, "/static/" + t.pic), "taskTitle", t.title, "taskSummary", t.summary,
				"taskPercent", percent(userid, t), "taskStatus", String.valueOf(status(userid, t)), "title", t.title, "report_url", "",
				"report_type", 0);
	}

	static Object taskList(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<Object> list = new ArrayList<>();
		for (Task t : tasks()) {
			list.add(taskJson(r, r.uid(), t));
		}
		return ok("", "dataArray", list);
	}

	static Object taskDetails(Req r) {
		Task t = task(r.integer("taskId", 0));
		if (t == null || store().user(r.uid()) == null) {
			return fail("任务不存在");
		}
		Claim c = claim(r.uid(), t.id);
		int taken = 0;
		for (Claim x : store().claims) {
			taken += x.taskId == t.id ? 1 : 0;
		}
		List<Object> parts = new ArrayList<>();
		for (String[] part : t.parts) {
			boolean post = part[1].equals("post");
			parts.add(obj("bp_id", Integer.parseInt(part[0]), "childTaskTitle", part[2], "childTaskStatus",
					c != null && partDone(c, part[1]) ? "2" : "0", "childTaskPic", url(r, "/static/" + t.pic), "childTaskType", post ? 4 : 1,
					"childTaskContentUrl", post ? "" : partUrl(r, r.uid(), part[1])));
		}
		Map<String, Object> o = obj("taskTitle", t.title, "taskTips", t.tips, "taskPic", url(r, "/static/" + t.pic), "taskNum", taken + "人已领取",
				"taskStatus", String.valueOf(status(r.uid(), t)), "taskPercent", percent(r.uid(), t), "taskSummary", t.summary, "childTask", parts);
		return ok("", "dataArray", List.of(o));
	}

	static Object takeTask(Req r) {
		Task t = task(r.integer("taskId", 0));
		if (t == null) {
			return fail("任务不存在");
		}
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		if (claim(r.uid(), t.id) != null) {
			return fail("您已领取过该任务");
		}
		Claim c = new Claim();
		c.userid = r.uid();
		c.taskId = t.id;
		c.mark = store().newId();
		c.time = Store.now();
		store().claims.add(c);
		return ok("领取成功");
	}

	/** The tasks for a kind of reading, with the family members who have done them. */
	static Object exceptionTasks(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		int dataType = r.integer("dataType", -1);
		List<Object> list = new ArrayList<>();
		for (Task t : tasks()) {
			if (t.dataType != dataType) {
				continue;
			}
			List<Object> done = new ArrayList<>();
			for (Member m : store().family(r.uid())) {
				User u = store().user(m.userid);
				if (status(u.id, t) == 2) {
					done.add(obj("mem_pic", url(r, u.headpic), "mem_name", Family.nameFor(r.uid(), u), "complete_time", claim(u.id, t.id).doneTime));
				}
			}
			Map<String, Object> o = taskJson(r, r.uid(), t);
			o.put("taskStatus", status(r.uid(), t));
			o.put("memberTask", done);
			list.add(o);
		}
		return ok("", "dataArray", list);
	}

	// ---------------------------------------------------------------- care points

	/** {name, points, day} of each time the user earned care points, oldest first. */
	static List<Object[]> pointEvents(int userid) {
		List<Object[]> list = new ArrayList<>();
		for (String day : store().qiandao.getOrDefault(userid, List.of())) {
			list.add(new Object[] { "每日签到", QIANDAO_POINTS, day });
		}
		for (Task t : tasks()) {
			if (status(userid, t) == 2) {
				list.add(new Object[] { "完成关爱任务：" + t.title, t.points, claim(userid, t.id).doneTime.substring(0, 10) });
			}
		}
		return list;
	}

	static int points(int userid) {
		int sum = 0;
		for (Object[] e : pointEvents(userid)) {
			sum += (Integer) e[1];
		}
		return sum;
	}

	static String level(int points) {
		return points < 20 ? "关爱新手" : points < 100 ? "关爱能手" : "关爱达人";
	}

	static Object experience(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<Object> list = new ArrayList<>();
		for (Object[] e : pointEvents(r.uid())) {
			list.add(obj("operating_name", e[0], "in_or_de", 1, "operating_value", e[1], "operating_time", e[2]));
		}
		boolean today = store().qiandao.getOrDefault(r.uid(), List.of()).contains(Store.today());
		return ok("", "is_qiandao", today ? 1 : 0, "guanaizhi", points(r.uid()), "dateArr", list);
	}

	static Object qiandao(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<String> days = store().qiandao.computeIfAbsent(r.uid(), k -> new ArrayList<>());
		if (days.contains(Store.today())) {
			return fail("今天已经签到过了");
		}
		days.add(Store.today());
		return ok("签到成功，关爱值+" + QIANDAO_POINTS, "guanaizhi", points(r.uid()));
	}

	/**
	 * ranktype 1: the user, the people the user follows and the family; 2: the users whose profile
	 * region (province and city) is the user's. Ordered by care points, equal points share a place.
	 */
	static Object rankList(Req r) {
		User me = store().user(r.uid());
		if (me == null) {
			return fail("用户不存在");
		}
		Set<Integer> ids = new HashSet<>();
		if (r.integer("ranktype", 1) == 2) {
			for (User u : store().users.values()) {
				if (u.province == me.province && u.city == me.city) {
					ids.add(u.id);
				}
			}
		} else {
			ids.add(me.id);
			for (int[] f : store().follows) {
				if (f[0] == me.id) {
					ids.add(f[1]);
				}
			}
			for (Member m : store().family(me.id)) {
				ids.add(m.userid);
			}
		}
		List<User> users = new ArrayList<>();
		Map<Integer, Integer> pts = new LinkedHashMap<>();
		for (int id : ids) {
			if (store().user(id) != null) {
				users.add(store().user(id));
				pts.put(id, points(id));
			}
		}
		users.sort(Comparator.comparingInt((User u) -> -pts.get(u.id)).thenComparingInt(u -> u.id));
		List<Object> list = new ArrayList<>();
		int place = 0;
		for (int i = 0; i < users.size(); i++) {
			User u = users.get(i);
			if (i == 0 || pts.get(u.id) < pts.get(users.get(i - 1).id)) {
				place = i + 1;
			}
			list.add(obj("mem_userid", u.id, "mem_name", Family.nameFor(me.id, u), "mem_headpic", url(r, u.headpic), "guanaizhi",
					pts.get(u.id), "mingci", place));
		}
		return ok("", "refresh_time", System.currentTimeMillis() / 1000, "dataArr", list);
	}

	// ---------------------------------------------------------------- care index, share panel, circles index

	static final String[][] CARE_CLASSES = { { "careoldman", "关爱文化-老人" }, { "carewoman", "关爱文化-女人" }, { "careman", "关爱文化-男人" },
			{ "carechild", "关爱文化-小孩" } };

	static Object careIndex(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		int points = points(r.uid());
		Map<String, Object> item = obj("mem_dengji", level(points), "guanaizhi", points);
		List<String[]> articles = Backend.data("care.txt");
		item.put("xuexineirong", articles.size() + "篇关爱文章");
		for (String[] cls : CARE_CLASSES) {
			List<Object> list = new ArrayList<>();
			for (String[] a : articles) {
				if (a[0].equals(cls[0])) {
					list.add(obj("id", Integer.parseInt(a[1]), "classnavicontent", cls[1], "newstitle", a[2], "addtime", a[3], "smallfile",
							url(r, "/static/" + a[4])));
				}
			}
			item.put(cls[0], list);
		}
		List<Object> renwu = new ArrayList<>();
		for (Claim c : store().claims) {
			Task t = task(c.taskId);
			if (c.userid == r.uid() && t != null) {
				long stamp = LocalDateTime.parse(c.time, Store.MINUTE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 1000;
				renwu.add(obj("ms_type", t.id, "ms_num", partsDone(c, t), "create_time_stamp", stamp, "content",
						Backend.toJson(obj("title", t.title, "summary", t.summary, "pic_file", url(r, "/static/" + t.pic)))));
			}
		}
		item.put("renwu", renwu);
		return obj("type", true, "msg", "", "refresh_time", System.currentTimeMillis() / 1000, "artArr", List.of(item));
	}

	/**
	 * The share panel: care articles offered, the user's own posts, care points, the days the user
	 * cared (signed in or posted) and today's points.
	 */
	static Object shareGuanai(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		int posts = 0;
		Set<String> days = new HashSet<>(store().qiandao.getOrDefault(r.uid(), List.of()));
		for (Post p : store().posts) {
			if (p.userid == r.uid() && p.health == null) {
				posts++;
				days.add(p.time.substring(0, 10));
			}
		}
		int today = 0;
		for (Object[] e : pointEvents(r.uid())) {
			today += e[2].equals(Store.today()) ? (Integer) e[1] : 0;
		}
		return ok("", "xuexi_wenzhang", Backend.data("care.txt").size(), "guanai_article_num", posts, "guanai_zhi", points(r.uid()),
				"guanai_tian", days.size(), "day_zhi", today);
	}

	/** The page a care share links to (html/share/guanai_moli.html?userid=): the user's care figures. */
	static Backend.Reply sharePage(Req r) {
		User u = store().user(r.uid());
		if (u == null) {
			return null;
		}
		int points = points(u.id);
		String name = shownName(u).replace("&", "&amp;").replace("<", "&lt;");
		return Backend.Reply.text("text/html", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>让关爱成为一种习惯</title></head><body>"
				+ "<h3>" + name + " 的关爱</h3><p>关爱值 " + points + "（" + level(points) + "）</p><p>签到 "
				+ store().qiandao.getOrDefault(u.id, List.of()).size() + " 天</p></body></html>");
	}

	/** The circles the user posts in and the newest moments the user may see. */
	static Object quanziIndex(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<Object> arts = new ArrayList<>();
		for (Post p : Moments.visibleMoments(r.uid())) {
			if (arts.size() < 10) {
				arts.add(Moments.art(r, r.uid(), p));
			}
		}
		return ok("", "sterArr", Moments.circles(r.uid()), "artArr", arts);
	}

	// ---------------------------------------------------------------- happiness beans

	/** Per day (yyyy-MM-dd), how often the user did what the rule type counts; one key "" for the once-only rules. */
	static Map<String, Integer> beanCounts(int userid, int type) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		switch (type) {
		case 2:
		case 4:
			for (Post p : store().posts) {
				if (p.userid == userid && p.health == null && (p.shareOf != 0) == (type == 4)) {
					counts.merge(p.time.substring(0, 10), 1, Integer::sum);
				}
			}
			break;
		case 3:
			for (Comment c : store().comments) {
				if (c.userid == userid) {
					counts.merge(c.time.substring(0, 10), 1, Integer::sum);
				}
			}
			break;
		case 5:
			for (int[] f : store().follows) {
				if (f[0] == userid) {
					counts.merge("", 1, Integer::sum);
				}
			}
			break;
		case 6:
			User u = store().user(userid);
			if (!u.name.isEmpty() && u.sex != 0 && !u.birth.isEmpty()) {
				counts.put("", 1);
			}
			break;
		default:
			for (Task t : tasks()) {
				if (status(userid, t) == 2) {
					counts.merge("", 1, Integer::sum);
				}
			}
			break;
		}
		return counts;
	}

	static Object beans(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		int total = 0;
		Map<String, List<Object>> groups = new LinkedHashMap<>();
		groups.put("day", new ArrayList<>());
		groups.put("sys", new ArrayList<>());
		groups.put("other", new ArrayList<>());
		for (String[] rule : Backend.data("beans.txt")) {
			int type = Integer.parseInt(rule[1]);
			int bean = Integer.parseInt(rule[3]);
			int all = Integer.parseInt(rule[4]);
			Map<String, Integer> counts = beanCounts(r.uid(), type);
			boolean daily = rule[0].equals("day");
			int shown = 0;
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				int times = Math.min(e.getValue(), all);
				total += times * bean;
				if (!daily || e.getKey().equals(Store.today())) {
					shown += times;
				}
			}
			groups.get(rule[0]).add(obj("guize_name", rule[2], "day_bean", bean, "times", shown, "all_times", all, "type", type));
		}
		return ok("", "my_beans", total, "dataArr", groups.get("day"), "sysArr", groups.get("sys"), "otherArr", groups.get("other"));
	}
}
