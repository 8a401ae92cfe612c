package backend;

import static backend.Accounts.shownName;
import static backend.Accounts.url;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import backend.Backend.Reply;
import backend.Backend.Req;
import backend.Store.Bg;
import backend.Store.Bp;
import backend.Store.Device;
import backend.Store.Member;
import backend.Store.Notice;
import backend.Store.User;

/**
 * The update check (json/MobileAppVersion.jsp, XML) and its APK, devices (json/deveice.jsp,
 * json/yishihu.jsp sterFamilyMember), the weather the app asks for by region code, and the files
 * and pages the server serves itself: uploads, images named by data files, the notice page
 * (ajax/apppush.jsp), the BP/glucose report pages and the health partner's sign-in page
 * (app/tokenredirect: the target page and the user whose account is the token).
 */
final class Misc {
	private Misc() {
	}

	static void register() {
		on("MobileAppVersion.jsp", "", Misc::version);
		on("deveice.jsp", "deveicelist", Misc::deviceList);
		on("deveice.jsp", "getdeveicetype", Misc::deviceTypes);
		on("deveice.jsp", "adddeveice", Misc::addDevice);
		on("deveice.jsp", "deldeveice", Misc::delDevice);
		on("yishihu.jsp", "sterFamilyMember", Misc::familyMembers);
	}

	private static Store store() {
		return Backend.store;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The newest version in data/version.txt (versionCode|versionName|apk file|updateLog). */
	static Object version(Req r) {
		String[] best = null;
		for (String[] v : Backend.data("version.txt")) {
			if (best == null || Integer.parseInt(v[0]) > Integer.parseInt(best[0])) {
				best = v;
			}
		}
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><oschina><android><versionCode>" + best[0] + "</versionCode><versionName>"
				+ xml(best[1]) + "</versionName><downloadUrl>" + xml(r.base + "/download/" + best[2]) + "</downloadUrl><updateLog>"
				+ xml(best[3]) + "</updateLog></android></oschina>";
		return Reply.text("text/xml", body);
	}

	// ---------------------------------------------------------------- devices

	/** data/devices.txt: id|dev_name|picture|sb_type (2 = nothing to configure). */
	private static String[] deviceType(int id) {
		for (String[] t : Backend.data("devices.txt")) {
			if (Integer.parseInt(t[0]) == id) {
				return t;
			}
		}
		return null;
	}

	static Object deviceTypes(Req r) {
		List<Object> list = new ArrayList<>();
		for (String[] t : Backend.data("devices.txt")) {
			list.add(obj("id", Integer.parseInt(t[0]), "dev_name", t[1], "dev_pic", url(r, "/static/" + t[2])));
		}
		return ok("", "deveiceList", list);
	}

	static Object deviceList(Req r) {
		List<Object> list = new ArrayList<>();
		for (Device d : store().devices) {
			if (d.userid == r.uid()) {
				String[] t = deviceType(d.type);
				list.add(obj("id", d.id, "sb_pic", url(r, "/static/" + t[2]), "sb_name", t[1], "deve_id", d.deveId, "mem_userid", d.memberId,
						"mem_name", d.famName, "sb_type", Integer.parseInt(t[3])));
			}
		}
		return ok("", "deveiceList", list);
	}

	static Object addDevice(Req r) {
		int member = r.integer("add_userid", r.uid());
		User u = store().user(member);
		if (u == null || !store().inFamily(r.uid(), member)) {
			return fail("请选择家人");
		}
		if (deviceType(r.integer("deveicetype", 0)) == null) {
			return fail("请选择设备类型");
		}
		String deveId = r.str("deveiceid");
		if (deveId.isEmpty()) {
			return fail("请输入设备编号");
		}
		for (Device d : store().devices) {
			if (d.deveId.equalsIgnoreCase(deveId)) {
				return fail("该设备已被绑定");
			}
		}
		Device d = new Device();
		d.id = store().newId();
		d.userid = r.uid();
		d.memberId = member;
		d.type = r.integer("deveicetype", 0);
		d.deveId = deveId;
		d.famName = r.str("fam_name", shownName(u));
		store().devices.add(d);
		return ok("绑定成功", "id", d.id);
	}

	static Object delDevice(Req r) {
		int id = r.integer("sb_id", 0);
		return store().devices.removeIf(d -> d.id == id && d.userid == r.uid()) ? ok("解绑成功") : fail("设备不存在");
	}

	static Object familyMembers(Req r) {
		List<Object> list = new ArrayList<>();
		for (Member m : store().family(r.uid())) {
			User u = store().user(m.userid);
			list.add(obj("mem_userid", u.id, "id", u.id, "mem_name", Family.nameFor(r.uid(), u), "mem_headpic", url(r, u.headpic)));
		}
		return ok("", "memArray", list);
	}

	// ---------------------------------------------------------------- weather

	/**
	 * data/weather.txt: code|city|temp1|temp2|weather|img1|img2|wind direction|wind force. A code
	 * not listed takes the first city of the same province+city, else of the same province.
	 */
	static String[] weather(String code) {
		List<String[]> rows = Backend.data("weather.txt");
		for (int len : new int[] { 9, 7, 5 }) {
			for (String[] w : rows) {
				if (code.length() >= len && w[0].startsWith(code.substring(0, len))) {
					return w;
				}
			}
		}
		return rows.get(0);
	}

	// ---------------------------------------------------------------- files and pages

	/** Non-action paths: null when nothing is served there. */
	static Reply file(Req r, String path) {
		if (path.startsWith("/upload/")) {
			byte[] b = store().uploads.get(path.substring(8));
			return b == null ? null : new Reply(200, "image/jpeg", b);
		}
		if (path.startsWith("/static/") && path.endsWith(".png")) {
			return new Reply(200, "image/png", png(path));
		}
		if (path.startsWith("/download/") && path.endsWith(".apk")) {
			return new Reply(200, "application/vnd.android.package-archive", apk(path.substring(10)));
		}
		String[] parts = path.split("/");
		if (path.startsWith("/weather/") || path.startsWith("/data/")) {
			if (parts.length == 4) {
				String[] w = weather(parts[3].replace(".html", ""));
				Object info = parts[2].equals("sk") ? obj("city", w[1], "cityid", w[0], "temp", w[3], "WD", w[7], "WS", w[8])
						: obj("city", w[1], "cityid", w[0], "temp1", w[2], "temp2", w[3], "weather", w[4], "img1", w[5], "img2", w[6]);
				return Reply.json(obj("weatherinfo", info));
			}
			return null;
		}
		if (path.endsWith("/ajax/apppush.jsp")) {
			Notice n = store().notice(r.integer("id", 0));
			return n == null ? null : html(n.title, "<p>" + n.time + "</p><p>" + html(n.content) + "</p>");
		}
		if (path.equals("/app/tokenredirect") && store().byMobile(r.str("token")) != null) {
			return html(r.str("target"), "<p>" + html(shownName(store().byMobile(r.str("token")))) + "</p>");
		}
		if (path.equals("/html/report/xueyaRport.html")) {
			StringBuilder sb = new StringBuilder("<table><tr><th>时间</th><th>血压</th><th>心率</th><th>状态</th></tr>");
			for (Bp b : Health.bps(r.uid())) {
				sb.append("<tr><td>").append(b.time).append("</td><td>").append(b.sbp).append('/').append(b.dbp).append("</td><td>")
						.append(b.pulse).append("</td><td>").append(Health.bpStatus(b.sbp, b.dbp)).append("</td></tr>");
			}
			return html("血压报告", sb.append("</table>").toString());
		}
		if (path.equals("/html/report/xuetangRport.html")) {
			StringBuilder sb = new StringBuilder("<table><tr><th>时间</th><th>时段</th><th>血糖</th><th>状态</th></tr>");
			for (Bg b : Health.bgs(r.uid())) {
				sb.append("<tr><td>").append(b.time).append("</td><td>").append(Health.slot(b.timetype)).append("</td><td>").append(b.value)
						.append("</td><td>").append(Health.bgStatus(b.value, b.timetype)).append("</td></tr>");
			}
			return html("血糖报告", sb.append("</table>").toString());
		}
		if (path.equals("/html/report/jkda.html") && store().user(r.uid()) != null) {
			User u = store().user(r.uid());
			return html("健康档案", "<table><tr><td>姓名</td><td>" + html(shownName(u)) + "</td></tr><tr><td>出生日期</td><td>" + u.birth
					+ "</td></tr><tr><td>身高</td><td>" + u.height + " cm</td></tr><tr><td>体重</td><td>" + u.weight + " kg</td></tr></table>");
		}
		if (path.equals("/html/share/guanai_moli.html")) {
			return Care.sharePage(r);
		}
		if (path.equals("/html/report/shfs.html")) {
			return html("生活方式", "<p>血压记录 " + Health.bps(r.uid()).size() + " 条</p><p>血糖记录 " + Health.bgs(r.uid()).size()
					+ " 条</p><p>运动记录 " + Health.sportsOf(r.uid()).size() + " 条</p><p>睡眠记录 " + Health.sleepsOf(r.uid()).size() + " 条</p>");
		}
		return null;
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Reply html(String title, String body) {
		return Reply.text("text/html", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + html(title) + "</title></head><body><h3>"
				+ html(title) + "</h3>" + body + "</body></html>");
	}

	/** A 100x100 picture in a colour taken from its name, for the logos and pictures the data files name. */
	private static byte[] png(String name) {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f);
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				img.setRGB(x, y, c.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** The download: a small zip archive named like the release (its content is no real app). */
	private static byte[] apk(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("README.txt"));
			zip.write(("stand-in download " + name + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
