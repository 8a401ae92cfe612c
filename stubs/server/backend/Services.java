package backend;

import static backend.Accounts.shownName;
import static backend.Accounts.url;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend.Reply;
import backend.Backend.Req;
import backend.Store.Booking;
import backend.Store.Member;
import backend.Store.Order;
import backend.Store.User;

/**
 * Subscriptions to institutions (json_201411/apppush.jsp getDingyuList, getDingyuXiaoxiList,
 * showjigou, savefuwu; json_201411/jigou.jsp getRecomSter, showjigou), physical-exam booking
 * (json/tijian.jsp and the hospital query of URLs.HOSPITAL), and the pages the app shows in its
 * web screens: exam packages, the care shop and its orders, one-key care, institution articles
 * and menu pages. Following and unfollowing (portal.jsp) live in Family.
 *
 * Content only a real backend holds comes from data/jigou.txt, dingyue.txt, jigou_menu.txt,
 * tijian.txt, yiyuan.txt, goods.txt and mingyi.txt. The pages call the app's bridge as its web
 * screens expect: demo.clickOnAndroid(act, title) on load, and androidcallback://{json} links.
 */
final class Services {
	private Services() {
	}

	static void register() {
		on("apppush.jsp", "getDingyuList", Services::dingyuList);
		on("apppush.jsp", "getDingyuXiaoxiList", Services::dingyuMessages);
		on("apppush.jsp", "showjigou", Services::showjigou);
		on("jigou.jsp", "showjigou", Services::showjigou);
		on("apppush.jsp", "savefuwu", Services::savefuwu);
		on("tijian.jsp", "getYuyueList", Services::yuyueList);
		on("tijian.jsp", "addYuyue", Services::addYuyue);
		on("tijian.jsp", "getYuyueDetail", Services::yuyueDetail);
		on("tijian.jsp", "quxiaoYuyue", Services::cancelYuyue);
	}

	private static Store store() {
		return Backend.store;
	}

	// ---------------------------------------------------------------- institutions

	private static String[] jigou(int id) {
		for (String[] j : Backend.data("jigou.txt")) {
			if (Integer.parseInt(j[0]) == id) {
				return j;
			}
		}
		return null;
	}

	static String jigouName(int id) {
		String[] j = jigou(id);
		return j == null ? "" : j[1];
	}

	static boolean follows(int userid, int jg) {
		return store().subscriptions.getOrDefault(userid, List.of()).contains(jg);
	}

	/** data/dingyue.txt rows of one institution (all when jg is 0), in file order. */
	private static List<String[]> messages(int jg) {
		List<String[]> list = new ArrayList<>();
		for (String[] m : Backend.data("dingyue.txt")) {
			if (jg == 0 || Integer.parseInt(m[1]) == jg) {
				list.add(m);
			}
		}
		return list;
	}

	/** The newest article of the given institutions (all when null), or null. */
	static String[] newestMessage(List<Integer> jgs) {
		String[] newest = null;
		for (String[] m : messages(0)) {
			if ((jgs == null || jgs.contains(Integer.parseInt(m[1]))) && (newest == null || m[2].compareTo(newest[2]) > 0)) {
				newest = m;
			}
		}
		return newest;
	}

	/** The message ids of one institution, each once, in order. */
	private static List<String> messageIds(int jg) {
		List<String> ids = new ArrayList<>();
		for (String[] m : messages(jg)) {
			if (!ids.contains(m[0])) {
				ids.add(m[0]);
			}
		}
		return ids;
	}

	/** The user's subscriptions with their newest message and how many messages are unread. */
	static Object dingyuList(Req r) {
		List<Object> list = new ArrayList<>();
		for (int jg : store().subscriptions.getOrDefault(r.uid(), List.of())) {
			String[] j = jigou(jg);
			String[] newest = newestMessage(List.of(jg));
			long time = newest == null ? 0 : LocalDate.parse(newest[2]).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
			int unread = messageIds(jg).size() - store().dingyuRead.getOrDefault(r.uid() + ":" + jg, 0);
			list.add(obj("fs_id", jg, "fs_name", j[1], "fs_headpic", url(r, "/static/" + j[2]), "refresh_time", time, "last_post",
					newest == null ? j[5] : newest[3], "xiaoxi_size", Math.max(unread, 0)));
		}
		return ok("", "dingyuArr", list);
	}

	/** An institution's messages after last_xiaoxi_id, each a bundle of articles; opening them reads them. */
	static Object dingyuMessages(Req r) {
		int jg = r.integer("fs_id", 0);
		String[] j = jigou(jg);
		if (j == null) {
			return fail("机构不存在");
		}
		Map<String, List<Object>> bundles = new LinkedHashMap<>();
		List<String[]> rows = messages(jg);
		for (int i = 0; i < rows.size(); i++) {
			String[] m = rows.get(i);
			if (Integer.parseInt(m[0]) > r.integer("last_xiaoxi_id", 0)) {
				bundles.computeIfAbsent(m[0], k -> new ArrayList<>()).add(obj("title", m[3], "title_content", m[4], "title_pic",
						url(r, "/static/" + m[5]), "title_url", url(r, "/html/dingyue/article.html?jg=" + jg + "&n=" + i)));
			}
		}
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, List<Object>> b : bundles.entrySet()) {
			list.add(obj("xiaoxi_id", Integer.parseInt(b.getKey()), "xinxi_type", 1, "mem_userid", 0, "sucaiArr", b.getValue()));
		}
		if (follows(r.uid(), jg)) {
			store().dingyuRead.put(r.uid() + ":" + jg, messageIds(jg).size());
		}
		return ok("", "fs_headpic", url(r, "/static/" + j[2]), "xiaoxiArr", list);
	}

	/** data/jigou_menu.txt as menu_daohang {button:[{name, type, url, sub_button}]}. */
	private static Map<String, Object> menu(Req r, int jg) {
		Map<String, Map<String, Object>> buttons = new LinkedHashMap<>();
		for (String[] m : Backend.data("jigou_menu.txt")) {
			if (Integer.parseInt(m[0]) != jg) {
				continue;
			}
			if (m[2].isEmpty()) {
				buttons.put(m[1], obj("name", m[1], "type", "view", "url", url(r, m[3]), "sub_button", new ArrayList<>()));
			} else {
				Map<String, Object> b = buttons.computeIfAbsent(m[1], k -> obj("name", k, "type", "", "url", "", "sub_button", new ArrayList<>()));
				@SuppressWarnings("unchecked")
				List<Object> subs = (List<Object>) b.get("sub_button");
				subs.add(obj("name", m[2], "type", "view", "url", url(r, m[3])));
			}
		}
		return obj("button", new ArrayList<>(buttons.values()));
	}

	static Object showjigou(Req r) {
		int jg = r.integer("fs_id", 0);
		String[] j = jigou(jg);
		if (j == null) {
			return fail("机构不存在");
		}
		return ok("", "id", jg, "name", j[1], "beizhu", j[4], "logo", url(r, "/static/" + j[2]), "company", j[3], "is_guanzhu",
				follows(r.uid(), jg) ? 1 : 0, "menu_daohang", menu(r, jg));
	}

	/** Follows the institution of a scanned code (fuwuid), as portal.jsp jigou_fuwu does. */
	static Object savefuwu(Req r) {
		r.params.put("jg_id", r.str("fuwuid"));
		return Family.subscribe(r, true);
	}


	// ---------------------------------------------------------------- tijian.jsp

	private static String[] pack(int id) {
		for (String[] t : Backend.data("tijian.txt")) {
			if (Integer.parseInt(t[0]) == id) {
				return t;
			}
		}
		return null;
	}

	private static String[] hospital(int id) {
		for (String[] h : Backend.data("yiyuan.txt")) {
			if (Integer.parseInt(h[0]) == id) {
				return h;
			}
		}
		return null;
	}

	private static boolean offers(String[] hospital, int proId) {
		for (String p : hospital[3].split(",")) {
			if (p.trim().equals(String.valueOf(proId))) {
				return true;
			}
		}
		return false;
	}

	private static String stateName(int state) {
		return state == 5 ? "已取消" : "已提交";
	}

	private static Booking booking(Req r) {
		int id = r.integer("yuyue_id", 0);
		for (Booking b : store().bookings) {
			if (b.id == id && b.userid == r.uid()) {
				return b;
			}
		}
		return null;
	}

	private static Booking active(int userid, int proId) {
		for (Booking b : store().bookings) {
			if (b.userid == userid && b.proId == proId && b.state != 5) {
				return b;
			}
		}
		return null;
	}

	/** The user's bookings, newest first, then the packages the user has no open booking for. */
	static Object yuyueList(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<Object> list = new ArrayList<>();
		for (int i = store().bookings.size() - 1; i >= 0; i--) {
			Booking b = store().bookings.get(i);
			if (b.userid == r.uid()) {
				String[] t = pack(b.proId);
				list.add(obj("yuyue", 1, "pro_id", b.proId, "yuyue_id", b.id, "taocan", t[1], "yuyue_state", b.state, "tupian",
						url(r, "/static/" + t[2]), "dizhi", t[3], "zhuangtai", stateName(b.state), "tijian_shijian", b.date));
			}
		}
		for (String[] t : Backend.data("tijian.txt")) {
			int proId = Integer.parseInt(t[0]);
			if (active(r.uid(), proId) == null) {
				list.add(obj("yuyue", 0, "pro_id", proId, "yuyue_id", 0, "taocan", t[1], "yuyue_state", -1, "tupian", url(r, "/static/" + t[2]),
						"dizhi", t[3], "zhuangtai", "未预约", "tijian_shijian", ""));
			}
		}
		return Backend.page("dataArr", list, 1, Math.max(list.size(), 1));
	}

	static Object addYuyue(Req r) {
		User u = store().user(r.uid());
		if (u == null) {
			return fail("用户不存在");
		}
		int proId = r.integer("pro_id", 0);
		if (pack(proId) == null) {
			return fail("请选择体检套餐");
		}
		String[] h = hospital(r.integer("yiyuan_id", 0));
		if (h == null || !offers(h, proId)) {
			return fail("体检机构不能为空");
		}
		if (r.str("tijian_name").isEmpty()) {
			return fail("体检人名称不能为空");
		}
		if (r.str("tijian_mobile").isEmpty()) {
			return fail("联系电话不能为空");
		}
		if (active(u.id, proId) != null) {
			return fail("该套餐已经预约");
		}
		Booking b = new Booking();
		b.id = store().newId();
		b.userid = u.id;
		b.proId = proId;
		b.yiyuanId = Integer.parseInt(h[0]);
		b.name = r.str("tijian_name");
		b.mobile = r.str("tijian_mobile");
		b.date = r.str("tijian_date");
		b.sex = r.integer("sex", 1);
		b.age = r.str("age");
		b.idcard = r.str("idcard");
		b.fapiao = r.integer("fapiao", 0);
		b.fapiaoLeixing = r.str("fapiao_leixing");
		b.fapiaoTaitou = r.str("fapiao_taitou");
		b.fapiaoNeirong = r.str("fapiao_neirong");
		b.fapiaoRen = r.str("fapiao_ren");
		b.fapiaoDianhua = r.str("fapiao_dianhua");
		b.fapiaoDizhi = r.str("fapiao_dizhi");
		b.addTime = Store.now();
		// The hospital's system acknowledges the booking at once; its confirmation would be huifu2.
		b.huifu1 = h[1] + "已收到您" + b.date + "的体检预约，请等待确认";
		b.huifu1Time = b.addTime;
		store().bookings.add(b);
		return ok("预约成功", "yuyue_id", b.id);
	}

	static Object yuyueDetail(Req r) {
		Booking b = booking(r);
		if (b == null) {
			return fail("预约不存在");
		}
		return ok("", "tijian_name", b.name, "tijian_idcard", b.idcard, "tijian_mobile", b.mobile, "tijian_date", b.date, "yiyuan_name",
				hospital(b.yiyuanId)[1], "add_time", b.addTime, "huifu1", b.huifu1, "huifu1_time", b.huifu1Time, "huifu2", b.huifu2,
				"huifu2_time", b.huifu2Time, "taocan_name", pack(b.proId)[1], "yuyue_state", b.state, "fapiao", b.fapiao, "fapiao_leixing",
				b.fapiaoLeixing, "fapiao_taitou", b.fapiaoTaitou, "fapiao_neirong", b.fapiaoNeirong, "fapiao_ren", b.fapiaoRen,
				"fapiao_dianhua", b.fapiaoDianhua, "fapiao_dizhi", b.fapiaoDizhi);
	}

	static Object cancelYuyue(Req r) {
		Booking b = booking(r);
		if (b == null) {
			return fail("预约不存在");
		}
		if (b.state != 0) {
			return fail("该预约不能取消");
		}
		b.state = 5;
		b.huifu2 = "预约已取消";
		b.huifu2Time = Store.now();
		return ok("取消成功");
	}

	/** URLs.HOSPITAL: the hospitals that carry out the package pro_id (all without one). */
	private static Reply hospitals(Req r) {
		int proId = r.integer("pro_id", 0);
		List<Object> list = new ArrayList<>();
		for (String[] h : Backend.data("yiyuan.txt")) {
			if (proId == 0 || offers(h, proId)) {
				list.add(obj("yiyuan_id", Integer.parseInt(h[0]), "name", h[1], "dizhi", h[2]));
			}
		}
		return Reply.json(ok("", "dataArr", list));
	}

	// ---------------------------------------------------------------- pages

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A page that tells the app's bridge it has loaded (demo.clickOnAndroid, as the web screens register it). */
	private static Reply html(String title, String body) {
		return Reply.text("text/html", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title)
				+ "</title><script>window.onload=function(){if(window.demo){window.demo.clickOnAndroid('savecookies',document.title);}};</script>"
				+ "</head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
	}

	/** The pages served here; null for any other path. */
	static Reply page(Req r, String path) {
		int uid = r.uid();
		switch (path) {
		case "/abc/view/hospital/query":
			return hospitals(r);
		case "/html/conncern/tijian_index.html":
			return tijianIndex(r, uid);
		case "/html/conncern/market_index.html":
			return market(uid);
		case "/html/conncern/market_order.html":
			return order(r, uid);
		case "/html/shop_dingdan.html":
			return orders(uid);
		case "/action/json/call/call_my.html":
			return callMy(uid);
		case "/html/dingyue/article.html":
			return article(r);
		case "/html/jigou/intro.html":
		case "/html/jigou/list.html":
			return jigouPage(r, path.endsWith("intro.html"));
		case "/html/mingyi/index.html":
			return mingyiPage();
		default:
			return null;
		}
	}

	/** Exam packages with the hospitals that carry them out, and the user's bookings. */
	private static Reply tijianIndex(Req r, int uid) {
		StringBuilder sb = new StringBuilder("<h4>体检套餐</h4><ul>");
		for (String[] t : Backend.data("tijian.txt")) {
			List<String> where = new ArrayList<>();
			for (String[] h : Backend.data("yiyuan.txt")) {
				if (offers(h, Integer.parseInt(t[0]))) {
					where.add(esc(h[1]));
				}
			}
			sb.append("<li class=\"taocan\"><b>").append(esc(t[1])).append("</b> ￥").append(t[4]).append("<br>").append(esc(t[3]))
					.append("<br>体检机构：").append(String.join("、", where)).append("</li>");
		}
		sb.append("</ul><h4>我的预约</h4><ul>");
		for (Booking b : store().bookings) {
			if (b.userid == uid) {
				sb.append("<li class=\"yuyue\">").append(esc(pack(b.proId)[1])).append(" ").append(esc(b.date)).append(" ")
						.append(esc(hospital(b.yiyuanId)[1])).append(" ").append(stateName(b.state)).append("</li>");
			}
		}
		return html("体检服务", sb.append("</ul>").toString());
	}

	private static String[] goods(int id) {
		for (String[] g : Backend.data("goods.txt")) {
			if (Integer.parseInt(g[0]) == id) {
				return g;
			}
		}
		return null;
	}

	private static Reply market(int uid) {
		StringBuilder sb = new StringBuilder("<ul>");
		for (String[] g : Backend.data("goods.txt")) {
			sb.append("<li class=\"goods\"><b>").append(esc(g[1])).append("</b> ￥").append(g[2]).append("<br>").append(esc(g[4]))
					.append(" <a href=\"/html/conncern/market_order.html?userid=").append(uid).append("&amp;goods_id=").append(g[0])
					.append("\">购买</a></li>");
		}
		return html("关爱超市", sb.append("</ul><a href=\"/html/shop_dingdan.html?userid=").append(uid).append("\">我的订单</a>").toString());
	}

	private static Reply order(Req r, int uid) {
		String[] g = goods(r.integer("goods_id", 0));
		if (store().user(uid) == null || g == null) {
			return html("关爱超市", "<p>下单失败：商品或用户不存在</p>");
		}
		Order o = new Order();
		o.id = store().newId();
		o.userid = uid;
		o.goodsId = Integer.parseInt(g[0]);
		o.time = Store.now();
		store().orders.add(o);
		return html("关爱超市", "<p>下单成功：" + esc(g[1]) + "，订单号 " + o.id + "</p><a href=\"/html/shop_dingdan.html?userid=" + uid
				+ "\">我的订单</a>");
	}

	private static Reply orders(int uid) {
		StringBuilder sb = new StringBuilder("<ul>");
		int n = 0;
		for (Order o : store().orders) {
			if (o.userid == uid) {
				String[] g = goods(o.goodsId);
				sb.append("<li class=\"order\">订单号 ").append(o.id).append(" ").append(esc(g[1])).append(" ￥").append(g[2]).append(" ")
						.append(o.time).append("</li>");
				n++;
			}
		}
		return html("我的订单", sb.append("</ul><p>共 ").append(n).append(" 个订单</p>").toString());
	}

	/** One-key care: the family the user looks after, and a link that asks the app to add a member. */
	private static Reply callMy(int uid) {
		User u = store().user(uid);
		if (u == null) {
			return html("一键关爱服务", "<p>请先登录</p>");
		}
		StringBuilder sb = new StringBuilder("<ul>");
		for (Member m : store().family(uid)) {
			sb.append("<li class=\"member\">").append(esc(Family.nameFor(uid, store().user(m.userid)))).append("</li>");
		}
		String json = "{\"type\":true,\"fs_id\":" + store().familyId(uid) + "}";
		return html("一键关爱服务", sb.append("</ul><a id=\"add\" href='androidcallback://").append(json).append("'>添加关爱的家人</a>")
				.append("<p>").append(esc(shownName(u))).append(" 的关爱服务</p>").toString());
	}

	private static Reply article(Req r) {
		List<String[]> rows = messages(r.integer("jg", 0));
		int n = r.integer("n", -1);
		if (n < 0 || n >= rows.size()) {
			return null;
		}
		String[] m = rows.get(n);
		return html(m[3], "<p>" + esc(jigouName(Integer.parseInt(m[1]))) + " " + m[2] + "</p><p>" + esc(m[6]) + "</p>");
	}

	private static Reply jigouPage(Req r, boolean intro) {
		int jg = r.integer("id", 0);
		String[] j = jigou(jg);
		if (j == null) {
			return null;
		}
		if (intro) {
			return html(j[1], "<p>" + esc(j[3]) + "</p><p>" + esc(j[4]) + "</p>");
		}
		StringBuilder sb = new StringBuilder("<ul>");
		List<String[]> rows = messages(jg);
		for (int i = 0; i < rows.size(); i++) {
			sb.append("<li><a href=\"/html/dingyue/article.html?jg=").append(jg).append("&amp;n=").append(i).append("\">")
					.append(esc(rows.get(i)[3])).append("</a> ").append(rows.get(i)[2]).append("</li>");
		}
		return html(j[1] + " 往期文章", sb.append("</ul>").toString());
	}

	private static Reply mingyiPage() {
		StringBuilder sb = new StringBuilder("<ul>");
		for (String[] m : Backend.data("mingyi.txt")) {
			sb.append("<li><b>").append(esc(m[1])).append("</b> ").append(esc(m[4])).append("</li>");
		}
		return html("名医名院", sb.append("</ul>").toString());
	}
}
