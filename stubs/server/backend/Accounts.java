package backend;

import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Random;

import backend.Backend.Req;
import backend.Store.Member;
import backend.Store.User;

/** login.jsp (both folders) and the account actions of userdata.jsp. */
final class Accounts {
	private static final Random random = new Random();

	private Accounts() {
	}

	static void register() {
		on("login.jsp", "login", Accounts::login);
		on("login.jsp", "getverify", Accounts::getverify);
		on("login.jsp", "mobilereg", Accounts::mobilereg);
		on("login.jsp", "reg", Accounts::reg);
		on("login.jsp", "memberinfoedit", Accounts::memberinfoedit);
		on("login.jsp", "memberinfoedits", Accounts::memberinfoedits);
		on("login.jsp", "setpwd", Accounts::setpwd);
		on("login.jsp", "setmobile", Accounts::setmobile);
		on("userdata.jsp", "userdata", Accounts::userdata);
		on("userdata.jsp", "setuserhead", Accounts::setuserhead);
		on("userdata.jsp", "feedback", Accounts::feedback);
	}

	static Store store() {
		return Backend.store;
	}

	static String url(Req r, String path) {
		return path == null || path.isEmpty() ? "" : r.base + path;
	}

	static int age(String birth) {
		try {
			return Period.between(LocalDate.parse(birth, DateTimeFormatter.ofPattern("yyyy-M-d")), LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The user object the screens read (mem_sex 1 male, 2 female, 0 unknown). */
	static Map<String, Object> userJson(Req r, User u) {
		return obj("mem_userid", u.id, "id", u.id, "mem_username", u.username, "mem_name", u.name,
				"mem_headpic", url(r, u.headpic), "mem_mobile", u.mobile, "mem_sex", u.sex, "mem_age", age(u.birth),
				"mem_birth", u.birth, "men_shengao", u.height, "men_tizhong", u.weight, "mem_province", u.province,
				"mem_city", u.city, "mem_area", u.area, "marry_date", u.marryDate);
	}

	/** The name to show for a user: the name they gave, else the account. */
	static String shownName(User u) {
		return u.name.isEmpty() ? u.username : u.name;
	}

	// ---------------------------------------------------------------- login.jsp

	static Object login(Req r) {
		User u = store().byAccount(r.str("username"));
		if (u == null || !u.pwdHash.equals(Store.hash(r.str("password")))) {
			return fail("用户名或密码错误");
		}
		return ok("登录成功", "userid", u.id, "uid", u.id, "id", u.id, "username", u.username, "mem_name", u.name,
				"mem_headpic", url(r, u.headpic), "mem_mobile", u.mobile);
	}

	/** Sends (stores) an SMS code: opt 1 register, 2 forgotten password, 3 bind a phone. */
	static Object getverify(Req r) {
		String mobile = r.str("mobile");
		if (!mobile.matches("\\d{11}")) {
			return fail("请输入正确的手机号码");
		}
		int opt = r.integer("opt", 1);
		User owner = store().byMobile(mobile);
		if (opt == 1 && owner != null) {
			return fail("该手机号已注册");
		}
		if (opt == 2 && owner == null) {
			return fail("该手机号未注册");
		}
		if (opt == 3 && owner != null && owner.id != r.uid()) {
			return fail("该手机号已被其他账号绑定");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		store().smsCodes.put(mobile, code);
		System.out.println("backend: SMS code for " + mobile + ": " + code);
		return ok("验证码已发送");
	}

	private static boolean codeMatches(String mobile, String verify) {
		String code = store().smsCodes.get(mobile);
		if (code != null && code.equals(verify)) {
			store().smsCodes.remove(mobile);
			return true;
		}
		return false;
	}

	static Object mobilereg(Req r) {
		String mobile = r.str("mobile");
		if (store().byMobile(mobile) != null) {
			return fail("该手机号已注册");
		}
		if (r.str("password").isEmpty()) {
			return fail("请输入密码");
		}
		if (!codeMatches(mobile, r.str("verify"))) {
			return fail("验证码错误");
		}
		User u = store().addUser(mobile, r.str("password"), mobile);
		return ok("注册成功", "userid", String.valueOf(u.id));
	}

	static Object reg(Req r) {
		String name = r.str("username");
		if (name.isEmpty() || r.str("password").isEmpty()) {
			return fail("请输入用户名和密码");
		}
		if (store().byAccount(name) != null) {
			return fail("该用户名已存在");
		}
		User u = store().addUser(name, r.str("password"), name.matches("\\d{11}") ? name : "");
		return ok("注册成功", "userid", String.valueOf(u.id));
	}

	/** json/login.jsp after registration: mem_sex here is 0 female, 1 male. */
	static Object memberinfoedit(Req r) {
		User u = store().user(r.integer("id", r.uid()));
		if (u == null) {
			return fail("用户不存在");
		}
		if (r.has("mem_sex")) {
			r.params.put("mem_sex", r.integer("mem_sex", 1) == 0 ? "2" : "1");
		}
		applyProfile(r, u);
		return ok("保存成功");
	}

	/** Edits the login user's or a family member's profile (EditMyProfile, ModifyMyFamilyInfoActivity). */
	static Object memberinfoedits(Req r) {
		int editor = r.integer("mem_userid", r.uid());
		int target = r.integer("foruserid", r.integer("id", r.uid()));
		User u = store().user(target);
		if (u == null || store().user(editor) == null) {
			return fail("用户不存在");
		}
		if (!store().inFamily(editor, target)) {
			return fail("只能修改自己和家人的资料");
		}
		applyProfile(r, u);
		String guanxi = r.str("guanxi", r.str("fs_name"));
		if (!guanxi.isEmpty() && editor != target) {
			Member m = store().member(store().familyId(editor), target);
			if (m != null) {
				m.guanxi = guanxi;
			}
		}
		return ok("修改成功");
	}

	private static void applyProfile(Req r, User u) {
		u.name = r.str("mem_name", u.name);
		u.birth = r.str("mem_birth", u.birth);
		u.sex = r.integer("mem_sex", u.sex);
		u.height = r.integer("men_shengao", u.height);
		u.weight = r.integer("men_tizhong", u.weight);
		u.mobile = r.str("mem_mobile", u.mobile);
		u.province = r.integer("mem_province", u.province);
		u.city = r.integer("mem_city", u.city);
		u.area = r.integer("mem_area", u.area);
		u.marryDate = r.str("marry_date", u.marryDate);
	}

	/** A new password by userid and old password (EditMyProfile), or by mobile and SMS code (ForgotPassword). */
	static Object setpwd(Req r) {
		boolean byCode = r.has("mobile") && !r.has("userid");
		User u = byCode ? store().byMobile(r.str("mobile")) : store().user(r.uid());
		if (u == null) {
			return fail(byCode ? "该手机号未注册" : "用户不存在");
		}
		if (byCode ? !codeMatches(r.str("mobile"), r.str("verify")) : !u.pwdHash.equals(Store.hash(r.str("oldPassword")))) {
			return fail(byCode ? "验证码错误" : "原密码错误");
		}
		if (r.str("newPassword").isEmpty()) {
			return fail("新密码不能为空");
		}
		u.pwdHash = Store.hash(r.str("newPassword"));
		return ok("密码修改成功");
	}

	static Object setmobile(Req r) {
		User u = store().user(r.uid());
		String mobile = r.str("mobile");
		if (u == null) {
			return fail("用户不存在");
		}
		User owner = store().byMobile(mobile);
		if (owner != null && owner != u) {
			return fail("该手机号已被其他账号绑定");
		}
		if (!codeMatches(mobile, r.str("verify"))) {
			return fail("验证码错误");
		}
		u.mobile = mobile;
		return ok("绑定成功");
	}

	// ---------------------------------------------------------------- userdata.jsp

	/** The profile, as jsonarray[0] (ApiClient.login) and at top level (EditMyProfile). */
	static Object userdata(Req r) {
		User u = store().user(r.uid());
		if (u == null) {
			return fail("用户不存在");
		}
		Map<String, Object> user = userJson(r, u);
		int viewer = r.integer("mem_userid", u.id);
		Member m = store().member(store().familyId(viewer), u.id);
		user.put("fs_name", m == null ? "" : m.guanxi);
		Map<String, Object> reply = ok("");
		reply.putAll(user);
		reply.put("jsonarray", List.of(user));
		return reply;
	}

	static Object setuserhead(Req r) {
		User u = store().user(r.uid());
		if (u == null) {
			return fail("用户不存在");
		}
		List<byte[]> images = r.images();
		if (images.isEmpty()) {
			return fail("请选择头像图片");
		}
		u.headpic = store().saveImage(images.get(0));
		return ok("头像修改成功", "mem_headpic", url(r, u.headpic));
	}

	/** FeedBack: keeps the text with its sender. */
	static Object feedback(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("请先登录");
		}
		if (r.str("content").isEmpty()) {
			return fail("请输入反馈内容");
		}
		Store.Feedback f = new Store.Feedback();
		f.userid = r.uid();
		f.content = r.str("content");
		f.time = Store.now();
		store().feedbacks.add(f);
		return ok("感谢您的反馈");
	}
}
