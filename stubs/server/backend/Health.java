package backend;

import static backend.Accounts.url;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;
import static backend.Backend.page;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend.Req;
import backend.Store.Bg;
import backend.Store.Bp;
import backend.Store.Post;
import backend.Store.Sleep;
import backend.Store.Sport;
import backend.Store.User;

/**
 * Measurements: bloodpressure.jsp (+ json/xueya.jsp), bloodglucose.jsp (+ json/xuetang.jsp),
 * sports.jsp, sleep.jsp (both folders) and userdata.jsp gethealthindex. The server judges each
 * reading (status texts) and puts a health card on the family timeline for BP, glucose and band
 * steps.
 */
final class Health {
	/** Glucose measuring slots, timetype 0..6 as the record screen sends them (the meter sends 1, 早餐后). */
	static final String[] SLOTS = { "早餐前", "早餐后", "午餐前", "午餐后", "晚餐前", "晚餐后", "睡前" };
	/** Sport items by xiangmu code: 0 is the band's walking steps. */
	static final String[] ITEMS = { "步行", "走路", "跑步", "骑车", "爬楼梯", "游泳", "爬山", "乒乓球", "羽毛球", "篮球" };
	static final int STEP_TARGET = 10000;

	private Health() {
	}

	static void register() {
		on("bloodpressure.jsp", "addbpdata", Health::addbp);
		on("bloodpressure.jsp", "getbpdaydata", Health::bpDay);
		on("bloodpressure.jsp", "getbpdatalist", Health::bpList);
		on("bloodpressure.jsp", "7dayxueyalist", r -> days(r, "bp"));
		on("bloodpressure.jsp", "dayxueyalist", r -> day(r, "bp"));
		on("bloodpressure.jsp", "delsports", Health::delsports);
		on("bloodpressure.jsp", "addbgdata", Health::addbg);
		on("xueya.jsp", "xueyalist", r -> month(r, "bp"));
		on("bloodglucose.jsp", "addbgdata", Health::addbg);
		on("bloodglucose.jsp", "getbgdaydata", Health::bgDay);
		on("bloodglucose.jsp", "getbgdatalist", Health::bgWeek);
		on("bloodglucose.jsp", "7daytanglist", r -> days(r, "bg"));
		on("bloodglucose.jsp", "daytanglist", r -> day(r, "bg"));
		on("xuetang.jsp", "xuetanglist", r -> month(r, "bg"));
		on("sports.jsp", "SportsdataAddBlue", Health::addBand);
		on("sports.jsp", "savesports", Health::saveSports);
		on("sports.jsp", "addsportdata", Health::addSportData);
		on("sports.jsp", "getsports", Health::getsports);
		on("sports.jsp", "delsports", Health::delsports);
		on("sports.jsp", "getsportslist", Health::sportsList);
		on("sports.jsp", "sssports", Health::sssports);
		on("sports.jsp", "7daysportlist", r -> days(r, "sport"));
		on("sports.jsp", "sportdatamonthatlast", Health::sportMonths);
		on("sleep.jsp", "addsleepdata", Health::addSleep);
		on("sleep.jsp", "getsleepdata", Health::sleepDay);
		on("sleep.jsp", "getsleeplist", Health::sleepList);
		on("sleep.jsp", "7daysleeplist", r -> days(r, "sleep"));
		on("sleep.jsp", "sleeplist", r -> month(r, "sleep"));
		on("userdata.jsp", "gethealthindex", Health::healthIndex);
	}

	private static Store store() {
		return Backend.store;
	}

	// ---------------------------------------------------------------- times

	private static final Pattern DATE = Pattern.compile("(\\d{4})[-/.]?(\\d{1,2})[-/.]?(\\d{1,2})(?:\\D+(\\d{1,2}):(\\d{1,2}))?");

	/** A sent date or date-time as yyyy-MM-dd HH:mm; a date alone takes the current time, nothing gives now. */
	static String time(String sent) {
		Matcher m = DATE.matcher(sent == null ? "" : sent);
		if (!m.find()) {
			return Store.now();
		}
		LocalDate d = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		LocalTime t = m.group(4) != null ? LocalTime.of(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))) : LocalTime.now();
		return LocalDateTime.of(d, t).format(Store.MINUTE);
	}

	/** A sent date as yyyy-MM-dd, or def. */
	static String date(String sent, String def) {
		Matcher m = DATE.matcher(sent == null ? "" : sent);
		if (!m.find()) {
			return def;
		}
		return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).format(Store.DAY);
	}

	/** Whether the record time falls in [starttime, endtime] (days, both optional). */
	static boolean inRange(Req r, String time) {
		String day = time.substring(0, 10);
		return day.compareTo(date(r.str("starttime"), "0000-00-00")) >= 0 && day.compareTo(date(r.str("endtime"), "9999-99-99")) <= 0;
	}

	// ---------------------------------------------------------------- judging

	static String bpStatus(int sbp, int dbp) {
		return sbp >= 140 || dbp >= 90 ? "偏高" : sbp < 90 || dbp < 60 ? "偏低" : "正常";
	}

	static String pulseStatus(int pulse) {
		return pulse > 100 ? "偏快" : pulse > 0 && pulse < 60 ? "偏慢" : "正常";
	}

	/** Before meals and at bedtime up to 6.1 mmol/L, after meals up to 7.8, below 3.9 is low. */
	static String bgStatus(double v, int timetype) {
		boolean afterMeal = timetype == 1 || timetype == 3 || timetype == 5;
		return v < 3.9 ? "偏低" : v > (afterMeal ? 7.8 : 6.1) ? "偏高" : "正常";
	}

	static String slot(int timetype) {
		return timetype >= 0 && timetype <= 6 ? SLOTS[timetype] : "";
	}

	static String itemName(int item) {
		return item >= 0 && item < ITEMS.length ? ITEMS[item] : String.valueOf(item);
	}

	static double round(double v, int places) {
		double f = Math.pow(10, places);
		return Math.round(v * f) / f;
	}

	// ---------------------------------------------------------------- blood pressure

	static Map<String, Object> bpJson(Req r, Bp b) {
		String st = bpStatus(b.sbp, b.dbp);
		String xl = pulseStatus(b.pulse);
		List<Object> tips = List.of(obj("tipstype", "xueya", "sms_tips", obj("tips", tip("xueya", st))),
				obj("tipstype", "xinlv", "sms_tips", obj("tips", tip("xinlv", xl))));
		List<Object> recommend = new ArrayList<>();
		for (String[] t : Backend.data("tips.txt")) {
			if (t[0].equals("recommend") && t[1].equals(st)) {
				recommend.add(obj("type", Integer.parseInt(t[2]), "content", t[3], "image", url(r, "/static/" + t[4])));
			}
		}
		return obj("bp_id", b.id, "mem_userid", b.userid, "bp_sbp", b.sbp, "bp_dbp", b.dbp, "bp_pulse", b.pulse, "bp_mp", b.mp,
				"bp_measuretime", b.time, "bp_createtime", b.time, "zhuangtai", st, "xinlv_zhuangtai", xl, "deve_id", b.deveId,
				"report_url", r.base + "/html/report/xueyaRport.html?userid=" + b.userid + "&bp_id=" + b.id, "sms_tips", tips,
				"recommend_content", recommend);
	}

	/** The advice text for a judged value (data/tips.txt: kind|status|text). */
	static String tip(String kind, String status) {
		for (String[] t : Backend.data("tips.txt")) {
			if (t[0].equals(kind) && t[1].equals(status)) {
				return t[2];
			}
		}
		return "";
	}

	static List<Bp> bps(int userid) {
		List<Bp> list = new ArrayList<>();
		for (Bp b : store().bps) {
			if (b.userid == userid) {
				list.add(b);
			}
		}
		list.sort(Comparator.comparing((Bp b) -> b.time).thenComparingInt(b -> b.id).reversed());
		return list;
	}

	static Object addbp(Req r) {
		int who = r.forUid();
		if (store().user(who) == null) {
			return fail("用户不存在");
		}
		Bp b = new Bp();
		b.sbp = r.integer("bp_sbp", 0);
		b.dbp = r.integer("bp_dbp", 0);
		b.pulse = r.integer("bp_pulse", 0);
		if (b.sbp <= 0 || b.dbp <= 0) {
			return fail("请输入血压值");
		}
		b.id = store().newId();
		b.userid = who;
		b.mp = r.integer("bp_mp", 0) > 0 ? r.integer("bp_mp", 0) : (b.sbp + 2 * b.dbp) / 3;
		b.time = time(r.str("bp_measuretime"));
		b.deveId = r.str("deve_id");
		store().bps.add(b);
		String st = bpStatus(b.sbp, b.dbp);
		Map<String, Object> card = card(1, b.time);
		card.putAll(obj("data_bp_sbp", b.sbp, "data_bp_dbp", b.dbp, "data_bp_pulse", b.pulse, "data_bp_zhuangtai", st,
				"data_xl_zhuangtai", pulseStatus(b.pulse), "data_xueya_status", st.equals("正常") ? 1 : 0));
		Family.addCardPost(who, 5, b.id, card);
		return ok("上传成功", "bp_id", b.id, "zhuangtai", st);
	}

	static Map<String, Object> card(int type, String time) {
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("data_type", type);
		c.put("data_msg", "");
		c.put("data_addtime", time);
		c.put("data_task_status", 0);
		return c;
	}

	/** One day's readings (nowdate, or the latest day with readings), newest first. */
	static Object bpDay(Req r) {
		List<Bp> all = bps(r.forUid());
		String day = date(r.str("nowdate"), all.isEmpty() ? Store.today() : all.get(0).time.substring(0, 10));
		List<Object> list = new ArrayList<>();
		for (Bp b : all) {
			if (b.time.startsWith(day)) {
				list.add(bpJson(r, b));
			}
		}
		return obj("type", true, "msg", list.isEmpty() ? "暂无数据" : "", "refresh_time", System.currentTimeMillis() / 1000, "nowdate", day,
				"jsonarray", list, "listArry", list);
	}

	static Object bpList(Req r) {
		List<Object> list = new ArrayList<>();
		for (Bp b : bps(r.forUid())) {
			if (inRange(r, b.time)) {
				list.add(bpJson(r, b));
			}
		}
		return ok("", "refresh_time", System.currentTimeMillis() / 1000, "jsonarray", list);
	}

	// ---------------------------------------------------------------- blood glucose

	static List<Bg> bgs(int userid) {
		List<Bg> list = new ArrayList<>();
		for (Bg b : store().bgs) {
			if (b.userid == userid) {
				list.add(b);
			}
		}
		list.sort(Comparator.comparing((Bg b) -> b.time).thenComparingInt(b -> b.id).reversed());
		return list;
	}

	static Map<String, Object> bgJson(Bg b) {
		return obj("bg_id", b.id, "mem_userid", b.userid, "bloodglucose", b.value, "timetype", b.timetype, "timetype_name", slot(b.timetype),
				"bg_measure_time", b.time, "status", bgStatus(b.value, b.timetype));
	}

	static Object addbg(Req r) {
		int who = r.forUid();
		if (store().user(who) == null) {
			return fail("用户不存在");
		}
		double v = round(r.dbl("bloodglucosevalue", r.dbl("bloodglucose", 0)), 1);
		if (v <= 0) {
			return fail("请输入血糖值");
		}
		Bg b = new Bg();
		b.id = store().newId();
		b.userid = who;
		b.value = v;
		b.timetype = r.integer("timetype", 1);
		b.time = time(r.str("bg_measuretime"));
		store().bgs.add(b);
		String st = bgStatus(b.value, b.timetype);
		Map<String, Object> card = card(2, b.time);
		card.putAll(obj("data_bloodglucose", b.value, "data_timetype", slot(b.timetype), "data_bloodglucose_zhuangtai", st,
				"data_xuetang_status", st.equals("正常") ? 1 : 0));
		Family.addCardPost(who, 6, b.id, card);
		return ok("上传成功", "bg_id", b.id, "status", st);
	}

	static Object bgDay(Req r) {
		List<Bg> all = bgs(r.forUid());
		String day = date(r.str("nowdate"), all.isEmpty() ? Store.today() : all.get(0).time.substring(0, 10));
		List<Object> list = new ArrayList<>();
		for (Bg b : all) {
			if (b.time.startsWith(day)) {
				list.add(bgJson(b));
			}
		}
		return ok(list.isEmpty() ? "暂无数据" : "", "refresh_time", System.currentTimeMillis() / 1000, "jsonarray", list);
	}

	/** The 7 days up to endtime (default today) for the chart, and each day's readings by slot (1..7, 0 is none there). */
	static Object bgWeek(Req r) {
		LocalDate end = LocalDate.parse(date(r.str("endtime"), Store.today()));
		List<Object> dates = new ArrayList<>();
		List<Object> days = new ArrayList<>();
		List<Bg> all = bgs(r.forUid());
		for (int i = 6; i >= 0; i--) {
			String day = end.minusDays(i).format(Store.DAY);
			dates.add(obj("bg_measure_time", day));
			List<Object> values = new ArrayList<>();
			for (Bg b : all) {
				if (b.time.startsWith(day)) {
					values.add(obj("timetype", b.timetype + 1, "bloodglucose", b.value)); // this chart counts the slots 1..7
				}
			}
			if (!values.isEmpty()) {
				days.add(obj("bg_measure_time", day, "bloodglucoselist", values));
			}
		}
		return ok("", "datejsonarray", dates, "jsonarray", days);
	}

	// ---------------------------------------------------------------- sports

	static List<Sport> sportsOf(int userid) {
		List<Sport> list = new ArrayList<>();
		for (Sport s : store().sports) {
			if (s.userid == userid) {
				list.add(s);
			}
		}
		list.sort(Comparator.comparing((Sport s) -> s.time).thenComparingInt(s -> s.id).reversed());
		return list;
	}

	static String sportStatus(Sport s) {
		return s.item != 0 || s.steps >= STEP_TARGET ? "正常" : "偏少";
	}

	/** sport_item as its name (the day lists compare it with "步行"), or as the code. */
	static Map<String, Object> sportJson(Sport s, boolean itemAsName) {
		return obj("id", s.id, "mem_userid", s.userid, "sport_item", itemAsName ? itemName(s.item) : s.item, "sport_item_name", itemName(s.item),
				"am_data", s.steps, "pm_data", 0, "target", STEP_TARGET, "distance", round(s.distance, 2), "kcal", round(s.kcal, 1),
				"minite", s.minutes, "createtime", s.created, "uploadtime", s.time, "pushtime", s.time, "qita_kcal", s.item == 0 ? 0 : round(s.kcal, 1),
				"status", sportStatus(s), "evaluation", "", "device_id", s.deviceId, "quxian", s.allData.isEmpty() ? 0 : 1, "all_data", s.allData);
	}

	private static Sport newSport(int userid, int item, String time) {
		Sport s = new Sport();
		s.id = store().newId();
		s.userid = userid;
		s.item = item;
		s.time = time;
		s.created = Store.now();
		store().sports.add(s);
		return s;
	}

	private static void sportCard(Sport s) {
		Map<String, Object> card = card(3, s.time);
		card.putAll(obj("data_sport_item", s.item, "data_bushu", s.steps, "data_juli", round(s.distance, 2), "data_time", s.minutes,
				"data_kcal", round(s.kcal, 1), "data_yd_zhuangtai", sportStatus(s), "data_yundong_status", sportStatus(s).equals("正常") ? 1 : 0));
		Family.addCardPost(s.userid, 7, s.id, card);
	}

	/** The band's day (uploadtime yyyyMMdd): one record per user, day and device, replaced on each upload. */
	static Object addBand(Req r) {
		int who = r.forUid();
		if (store().user(who) == null) {
			return fail("用户不存在");
		}
		String day = date(r.str("uploadtime"), Store.today());
		Sport s = null;
		for (Sport x : store().sports) {
			if (x.userid == who && x.item == 0 && x.time.startsWith(day) && x.deviceId.equals(r.str("device_id"))) {
				s = x;
			}
		}
		if (s == null) {
			s = newSport(who, 0, day + " 00:00");
			s.deviceId = r.str("device_id");
		}
		s.steps = r.integer("bushu", 0);
		s.allData = r.str("all_data");
		s.distance = s.steps * 0.0007;
		s.kcal = s.steps * 0.04;
		s.created = Store.now();
		sportCard(s);
		return ok("上传成功");
	}

	/** A manual sport: xiangmu 1..9 (or its name), kcal = xiangmu_kcal per minute x cxtime minutes. */
	static Object saveSports(Req r) {
		int who = r.forUid();
		if (store().user(who) == null) {
			return fail("用户不存在");
		}
		int item = r.integer("xiangmu", -1);
		for (int i = 0; i < ITEMS.length && item < 0; i++) {
			item = ITEMS[i].equals(r.str("xiangmu")) ? i : -1;
		}
		if (r.str("xiangmu").equals("兵兵球")) {
			item = 7; // the sport screens' own spelling of 乒乓球
		}
		int minutes = minutes(r.str("cxtime"));
		if (item < 0 || minutes <= 0) {
			return fail("请选择运动项目并输入运动时长");
		}
		Sport s = newSport(who, item, time(r.str("uploadtime")));
		s.minutes = minutes;
		s.kcal = r.dbl("xiangmu_kcal", 0) * minutes;
		sportCard(s);
		return ok("保存成功", "id", s.id);
	}

	/** A duration as the sport screens send it: "HH:mm" from their time picker, or plain minutes. */
	private static int minutes(String cxtime) {
		String[] hm = cxtime.split(":");
		try {
			return hm.length == 2 ? Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim()) : Integer.parseInt(cxtime.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Old input screen: a day's steps, distance and kcal for the member sent as userid. */
	static Object addSportData(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		Sport s = newSport(r.uid(), 0, time(r.str("uploadtime")));
		s.steps = r.integer("bushu", 0);
		s.distance = r.dbl("distance", s.steps * 0.0007);
		s.kcal = r.dbl("kcal", s.steps * 0.04);
		sportCard(s);
		return ok("保存成功");
	}

	/** A day (nowdate): sterArr = the day's records, the band's walking first; sportsArr = band records. */
	static Object getsports(Req r) {
		String day = date(r.str("nowdate"), Store.today());
		List<Object> ster = new ArrayList<>();
		List<Object> band = new ArrayList<>();
		List<Sport> all = sportsOf(r.forUid());
		all.sort(Comparator.comparing((Sport s) -> s.item != 0));
		for (Sport s : all) {
			if (s.time.startsWith(day)) {
				// day summaries: the band's curve only goes with its record in sportsArr
				Map<String, Object> summary = sportJson(s, true);
				summary.put("quxian", 0);
				summary.put("all_data", "");
				ster.add(summary);
				if (s.item == 0) {
					band.add(sportJson(s, true));
				}
			}
		}
		return obj("type", true, "msg", ster.isEmpty() ? "暂无数据" : "获取成功", "refresh_time", System.currentTimeMillis() / 1000, "nowdate", day,
				"sterArr", ster, "sportsArr", band);
	}

	static Object delsports(Req r) {
		int id = r.integer("sportid", 0);
		boolean removed = store().sports.removeIf(s -> s.id == id && store().inFamily(r.uid(), s.userid));
		if (removed) {
			store().posts.removeIf(p -> p.health != null && p.recordId == id);
		}
		return removed ? ok("删除成功") : fail("记录不存在");
	}

	static Object sportsList(Req r) {
		List<Object> list = new ArrayList<>();
		for (Sport s : sportsOf(r.forUid())) {
			if (inRange(r, s.time)) {
				list.add(sportJson(s, false));
			}
		}
		return ok("", "refresh_time", System.currentTimeMillis() / 1000, "jsonarray", list);
	}

	/** Day totals between start_date and end_date, one row per day, paged by pageIndex. */
	static Object sssports(Req r) {
		String from = date(r.str("start_date"), "0000-00-00");
		String to = date(r.str("end_date"), "9999-99-99");
		Map<String, double[]> days = new LinkedHashMap<>();
		for (Sport s : sportsOf(r.forUid())) {
			String d = s.time.substring(0, 10);
			if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) {
				double[] t = days.computeIfAbsent(d, k -> new double[4]);
				t[0] += s.steps;
				t[1] += s.distance;
				t[2] += s.kcal;
				t[3] += s.item == 0 ? 0 : s.kcal;
			}
		}
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, double[]> e : days.entrySet()) {
			double[] t = e.getValue();
			list.add(obj("pushtime", e.getKey(), "am_data", (int) t[0], "distance", round(t[1], 2), "kcal", round(t[2], 1), "qita_kcal",
					round(t[3], 1), "sport_item", ITEMS[0]));
		}
		return page("sterArr", list, r.integer("pageIndex", 1), 20);
	}

	static Object sportMonths(Req r) {
		Map<String, double[]> months = new LinkedHashMap<>();
		for (Sport s : sportsOf(r.uid())) {
			double[] t = months.computeIfAbsent(s.time.substring(0, 7), k -> new double[3]);
			t[0] += s.steps;
			t[1] += s.distance;
			t[2] += s.kcal;
		}
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, double[]> e : months.entrySet()) {
			if (!r.has("month") || e.getKey().compareTo(r.str("month")) <= 0) {
				list.add(obj("month", e.getKey(), "am_data", (int) e.getValue()[0], "distance", round(e.getValue()[1], 2), "kcal",
						round(e.getValue()[2], 1)));
			}
		}
		return page("jsonarray", list, r.pageNo(), 12);
	}

	// ---------------------------------------------------------------- sleep

	static List<Sleep> sleepsOf(int userid) {
		List<Sleep> list = new ArrayList<>();
		for (Sleep s : store().sleeps) {
			if (s.userid == userid) {
				list.add(s);
			}
		}
		list.sort(Comparator.comparing((Sleep s) -> s.date).thenComparingInt(s -> s.id).reversed());
		return list;
	}

	private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

	/** Start is on sleepdate; an end at or before the start is on the next day. */
	/**
	 * s_sleepData / e_sleepData are a band's sleep minutes as hex (SleepBehaviourFragment reads them so); a night
	 * entered by hand has none. A night whose end is not after its start ends the next day.
	 */
	static Map<String, Object> sleepJson(Sleep s) {
		LocalDateTime start = LocalDateTime.of(LocalDate.parse(s.date), LocalTime.parse(s.start, HM));
		LocalDateTime end = LocalDateTime.of(LocalDate.parse(s.date), LocalTime.parse(s.end, HM));
		if (!end.isAfter(start)) {
			end = end.plusDays(1);
		}
		double total = round(java.time.Duration.between(start, end).toMinutes() / 60.0, 1);
		return obj("id", s.id, "mem_userid", s.userid, "sleepdate", s.date, "s_sleeptime", s.start, "e_sleeptime", s.end, "s_sleepData",
				"", "e_sleepData", "", "sleep_youxiao", s.youxiao, "sleep_zong",
				String.valueOf(total), "sleep_zhiliang", s.zhiliang, "createtime", s.created);
	}

	private static String hm(String sent) {
		Matcher m = Pattern.compile("(\\d{1,2}):(\\d{1,2})").matcher(sent);
		return m.find() ? LocalTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))).format(HM) : null;
	}

	static Object addSleep(Req r) {
		int who = r.forUid();
		if (store().user(who) == null) {
			return fail("用户不存在");
		}
		String start = hm(r.str("s_sleeptime"));
		String end = hm(r.str("e_sleeptime"));
		if (start == null || end == null) {
			return fail("请输入入睡和起床时间");
		}
		Sleep s = new Sleep();
		s.id = store().newId();
		s.userid = who;
		s.date = date(r.str("sleepdate"), Store.today());
		s.start = start;
		s.end = end;
		s.youxiao = r.str("sleep_youxiao", "0");
		s.zhiliang = r.str("sleep_zhiliang");
		s.created = Store.now();
		store().sleeps.add(s);
		return ok("保存成功", "id", s.id);
	}

	static Object sleepDay(Req r) {
		List<Sleep> all = sleepsOf(r.forUid());
		String day = date(r.str("nowdate"), all.isEmpty() ? Store.today() : all.get(0).date);
		List<Object> list = new ArrayList<>();
		for (Sleep s : all) {
			if (s.date.equals(day)) {
				list.add(sleepJson(s));
			}
		}
		return ok(list.isEmpty() ? "暂无数据" : "", "refresh_time", System.currentTimeMillis() / 1000, "jsonarray", list);
	}

	static Object sleepList(Req r) {
		List<Object> list = new ArrayList<>();
		for (Sleep s : sleepsOf(r.forUid())) {
			if (inRange(r, s.date)) {
				list.add(sleepJson(s));
			}
		}
		return ok("", "refresh_time", System.currentTimeMillis() / 1000, "jsonarray", list);
	}

	// ---------------------------------------------------------------- the old day/week/month screens (member sent as userid)

	/** Records of a kind for a user, newest first, with their day (yyyy-MM-dd HH:mm in "time"). */
	private static List<Map<String, Object>> records(Req r, String kind, int userid) {
		List<Map<String, Object>> list = new ArrayList<>();
		Function<Map<String, Object>, Map<String, Object>> add = o -> {
			list.add(o);
			return o;
		};
		switch (kind) {
		case "bp":
			bps(userid).forEach(b -> add.apply(bpJson(r, b)).put("time", b.time));
			break;
		case "bg":
			bgs(userid).forEach(b -> add.apply(bgJson(b)).put("time", b.time));
			break;
		case "sport":
			sportsOf(userid).forEach(s -> add.apply(sportJson(s, false)).put("time", s.time));
			break;
		default:
			sleepsOf(userid).forEach(s -> add.apply(sleepJson(s)).put("time", s.date));
		}
		return list;
	}

	/** The last 7 days that have records, newest first: dayArr{day} and their records (jsonarray, datajson for sleep). */
	static Object days(Req r, String kind) {
		List<Map<String, Object>> all = records(r, kind, r.uid());
		TreeSet<String> days = new TreeSet<>(Comparator.reverseOrder());
		for (Map<String, Object> o : all) {
			days.add(((String) o.get("time")).substring(0, 10));
		}
		List<String> keep = new ArrayList<>(days).subList(0, Math.min(7, days.size()));
		List<Object> dayArr = new ArrayList<>();
		for (String day : keep) {
			dayArr.add(obj("day", day)); // newest first, like jsonarray: the pagers label their last page, the newest day, days[0]
		}
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> o : all) {
			if (keep.contains(((String) o.get("time")).substring(0, 10))) {
				list.add(o);
			}
		}
		Map<String, Object> reply = page(kind.equals("sleep") ? "datajson" : "jsonarray", list, 1, Math.max(1, list.size()));
		reply.put("dayArr", dayArr);
		return reply;
	}

	static Object day(Req r, String kind) {
		String day = date(r.str("day"), Store.today());
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> o : records(r, kind, r.uid())) {
			if (((String) o.get("time")).startsWith(day)) {
				list.add(o);
			}
		}
		return page("jsonarray", list, 1, Math.max(1, list.size()));
	}

	/** monthArr = months with records (newest first); jsonarray = the records of month (default the newest). */
	static Object month(Req r, String kind) {
		List<Map<String, Object>> all = records(r, kind, r.uid());
		List<Object> months = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		for (Map<String, Object> o : all) {
			String m = ((String) o.get("time")).substring(0, 7);
			if (!seen.contains(m)) {
				seen.add(m);
				months.add(obj("month", m));
			}
		}
		String month = r.str("month", seen.isEmpty() ? Store.today().substring(0, 7) : seen.get(0));
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> o : all) {
			if (((String) o.get("time")).startsWith(month)) {
				list.add(o);
			}
		}
		Map<String, Object> reply = page("jsonarray", list, 1, Math.max(1, list.size()));
		reply.put("monthArr", months);
		return reply;
	}

	// ---------------------------------------------------------------- overview

	static int countToday(int userid) {
		String today = Store.today();
		int n = 0;
		for (Bp b : store().bps) {
			n += b.userid == userid && b.time.startsWith(today) ? 1 : 0;
		}
		for (Bg b : store().bgs) {
			n += b.userid == userid && b.time.startsWith(today) ? 1 : 0;
		}
		for (Sport s : store().sports) {
			n += s.userid == userid && s.time.startsWith(today) ? 1 : 0;
		}
		return n;
	}

	/** The member's latest health card on the timeline, or null. */
	static Post latestCard(int userid) {
		for (int i = store().posts.size() - 1; i >= 0; i--) {
			Post p = store().posts.get(i);
			if (p.userid == userid && p.health != null) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The member's latest reading of each kind, today's counts, and four percentages: profile
	 * complete (jkda), kinds measured in the last 7 days (shfs), BP readings normal (txpg) and glucose
	 * readings normal (jbfxpg).
	 */
	static Object healthIndex(Req r) {
		int who = r.forUid();
		User u = store().user(who);
		if (u == null) {
			return fail("用户不存在");
		}
		if (!store().inFamily(r.uid(), who)) {
			return fail("只能查看自己和家人的健康数据");
		}
		String today = Store.today();
		String weekAgo = LocalDate.now().minusDays(6).format(Store.DAY);
		List<Bp> bp = bps(who);
		List<Bg> bg = bgs(who);
		List<Sport> sp = sportsOf(who);
		List<Sleep> sl = sleepsOf(who);
		int bpToday = (int) bp.stream().filter(b -> b.time.startsWith(today)).count();
		int bgToday = (int) bg.stream().filter(b -> b.time.startsWith(today)).count();
		int spToday = (int) sp.stream().filter(s -> s.time.startsWith(today)).count();
		int slToday = (int) sl.stream().filter(s -> s.date.equals(today)).count();
		int stepsToday = sp.stream().filter(s -> s.time.startsWith(today)).mapToInt(s -> s.steps).sum();
		String[] profile = { u.name, u.birth, u.sex == 0 ? "" : "x", u.height == 0 ? "" : "x", u.weight == 0 ? "" : "x", u.mobile, u.headpic };
		int filled = 0;
		for (String f : profile) {
			filled += f.isEmpty() ? 0 : 1;
		}
		int kinds = (bp.stream().anyMatch(b -> b.time.compareTo(weekAgo) >= 0) ? 1 : 0) + (bg.stream().anyMatch(b -> b.time.compareTo(weekAgo) >= 0) ? 1 : 0)
				+ (sp.stream().anyMatch(s -> s.time.compareTo(weekAgo) >= 0) ? 1 : 0) + (sl.stream().anyMatch(s -> s.date.compareTo(weekAgo) >= 0) ? 1 : 0);
		long bpNormal = bp.stream().filter(b -> bpStatus(b.sbp, b.dbp).equals("正常")).count();
		long bgNormal = bg.stream().filter(b -> bgStatus(b.value, b.timetype).equals("正常")).count();
		Map<String, Object> d = obj("mem_province", u.province, "mem_city", u.city, "mem_area", u.area, "xueya", String.valueOf(bpToday),
				"xuetang", String.valueOf(bgToday), "yundong", String.valueOf(spToday), "shuimian", String.valueOf(slToday),
				"xueyajson", bp.isEmpty() ? obj() : obj("bp_sbp", bp.get(0).sbp, "bp_dbp", bp.get(0).dbp, "bp_measuretime", bp.get(0).time),
				"xuetangjson", bg.isEmpty() ? obj() : obj("bg_timetype", slot(bg.get(0).timetype), "bloodglucose", bg.get(0).value,
						"bg_measure_time", bg.get(0).time),
				"yundongjson", obj("bushu", stepsToday, "bushu_time", sp.isEmpty() ? "" : sp.get(0).time),
				"shuimianjson", sl.isEmpty() ? obj() : obj("shuimian", sl.get(0).youxiao, "shuimian_time", sl.get(0).date),
				"jkda", filled * 100 / profile.length, "shfs", kinds * 25, "txpg", bp.isEmpty() ? 0 : (int) (bpNormal * 100 / bp.size()),
				"jbfxpg", bg.isEmpty() ? 0 : (int) (bgNormal * 100 / bg.size()),
				"jkda_url", r.base + "/html/report/jkda.html?userid=" + who, "shfs_url", r.base + "/html/report/shfs.html?userid=" + who,
				"txpg_url", r.base + "/html/report/xueyaRport.html?userid=" + who, "jbfxpg_url", r.base + "/html/report/xuetangRport.html?userid=" + who);
		return ok("", "jsondata", d);
	}
}
