package backend;

import static backend.Accounts.shownName;
import static backend.Accounts.url;
import static backend.Accounts.userJson;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;
import static backend.Backend.page;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import backend.Backend.Req;
import backend.Store.Comment;
import backend.Store.Gps;
import backend.Store.Member;
import backend.Store.Notice;
import backend.Store.Post;
import backend.Store.User;

/**
 * The family circle and the home feed: friendster.jsp, apppush.jsp (getFamilyIndex, getfamily,
 * getfuwu), jigou.jsp delmember, guanai_quanzi.jsp setArticleCommentAdd, uppagepost.jsp
 * setArticleAdd, portal.jsp (follow an institution), and the social and notice actions of
 * userdata.jsp.
 */
final class Family {
	private Family() {
	}

	static void register() {
		on("friendster.jsp", "indexfamily", Family::indexfamily);
		on("friendster.jsp", "friendSterUserFamilyAdd", Family::addByAccount);
		on("friendster.jsp", "delmember", Family::delmember);
		on("jigou.jsp", "delmember", Family::delmember);
		on("friendster.jsp", "memberinvite", Family::memberinvite);
		on("friendster.jsp", "membercon", r -> answerInvite(r, true));
		on("friendster.jsp", "memberNO", r -> answerInvite(r, false));
		on("apppush.jsp", "getfamily", Family::getfamily);
		on("jigou.jsp", "getfamily", Family::getfamily);
		on("apppush.jsp", "getFamilyIndex", Family::getFamilyIndex);
		on("apppush.jsp", "getfuwu", Family::getfuwu);
		on("portal.jsp", "jigou_fuwu", r -> subscribe(r, true));
		on("portal.jsp", "jigou_fuwu_jb", r -> subscribe(r, false));
		on("guanai_quanzi.jsp", "setArticleCommentAdd", Family::addComment);
		on("uppagepost.jsp", "setArticleAdd", Family::addPost);
		on("userdata.jsp", "setfriend", Family::follow);
		on("userdata.jsp", "memberSetFriendOut", Family::unfollow);
		on("userdata.jsp", "userfriend", r -> follows(r, true));
		on("userdata.jsp", "userfriendfans", r -> follows(r, false));
		on("userdata.jsp", "searchuserlist", Family::searchuserlist);
		on("userdata.jsp", "getxiaoxi", Family::getxiaoxi);
		on("userdata.jsp", "updatexiaoxistatus", Family::updatexiaoxistatus);
		on("userdata.jsp", "delmessage", Family::delmessage);
		on("userdata.jsp", "GetFamWeizhi", Family::famWeizhi);
	}

	private static Store store() {
		return Backend.store;
	}

	/** How the viewer names a user: the relation the viewer gave, else their name. */
	static String nameFor(int viewer, User u) {
		Member m = store().member(store().familyId(viewer), u.id);
		return m != null && viewer != u.id && !m.guanxi.isEmpty() ? m.guanxi : shownName(u);
	}

	// ---------------------------------------------------------------- friendster.jsp

	static Object indexfamily(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<Object> list = new ArrayList<>();
		for (Member m : store().family(r.uid())) {
			User u = store().user(m.userid);
			list.add(obj("mem_userid", u.id, "fs_name", shownName(u), "mem_headpic", url(r, u.headpic), "mem_mobile", u.mobile,
					"mem_province", u.province, "mem_city", u.city, "mem_area", u.area, "height", u.height, "weight", u.weight,
					"guanxi", m.guanxi, "mem_sex", u.sex, "mem_birth", u.birth, "marry_date", u.marryDate));
		}
		return ok("", "fs_id", store().familyId(r.uid()), "familyArray", list);
	}

	/** Adds an existing account, which proves itself with its password, to the user's family. */
	static Object addByAccount(Req r) {
		User owner = store().user(r.uid());
		User u = store().byAccount(r.str("username"));
		if (owner == null) {
			return fail("用户不存在");
		}
		if (u == null || !u.pwdHash.equals(Store.hash(r.str("password")))) {
			return fail("家人账号或密码错误");
		}
		if (u.id == owner.id) {
			return fail("不能添加自己为家人");
		}
		if (store().inFamily(owner.id, u.id)) {
			return fail("对方已是您的家人");
		}
		store().joinFamilies(owner.id, u.id, r.str("guanxi"));
		store().addNotice(u.id, 104, "家人添加", shownName(owner) + " 已将您添加为家人", String.valueOf(owner.id),
				String.valueOf(store().familyId(owner.id)));
		return ok("添加成功");
	}

	static Object delmember(Req r) {
		int other = r.integer("fs_mem_id", 0);
		if (other == r.uid()) {
			return fail("不能删除自己");
		}
		if (!store().inFamily(r.uid(), other)) {
			return fail("该成员不在您的家庭中");
		}
		store().leaveFamilies(r.uid(), other);
		return ok("已解除家人关系");
	}

	static Object memberinvite(Req r) {
		User from = store().user(r.uid());
		User to = store().user(r.integer("invite_id", 0));
		if (from == null || to == null) {
			return fail("用户不存在");
		}
		if (store().inFamily(from.id, to.id)) {
			return fail("对方已是您的家人");
		}
		int fsId = r.integer("fs_id", 0) > 0 ? r.integer("fs_id", 0) : store().familyId(from.id);
		store().addNotice(to.id, 103, "家人邀请", shownName(from) + " 邀请您成为家人", String.valueOf(from.id), String.valueOf(fsId));
		return ok("邀请已发送");
	}

	static Object answerInvite(Req r, boolean accept) {
		Notice n = store().notice(r.integer("mid", 0));
		if (n == null || n.userid != r.uid()) {
			return fail("消息不存在");
		}
		if (n.isLook == 2 || n.isLook == 3) {
			return fail("该邀请已处理");
		}
		n.isLook = accept ? 2 : 3;
		if (accept) {
			int owner = store().ownerOf(r.integer("fs_id", Integer.parseInt(n.ext2)));
			if (owner == 0) {
				return fail("家庭不存在");
			}
			store().joinFamilies(owner, r.uid(), "");
			return ok("已同意");
		}
		return ok("已拒绝");
	}

	// ---------------------------------------------------------------- apppush.jsp

	static Object getfamily(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<Object> list = new ArrayList<>();
		for (Member m : store().family(r.uid())) {
			User u = store().user(m.userid);
			list.add(obj("mem_userid", u.id, "mem_headpic", url(r, u.headpic), "fs_name", nameFor(r.uid(), u), "mem_mobile", u.mobile));
		}
		return ok("", "refresh_time", System.currentTimeMillis() / 1000, "memArray", list);
	}

	/** The home screen: family members with their latest health card, and the family timeline. */
	static Object getFamilyIndex(Req r) {
		int uid = r.uid();
		if (store().user(uid) == null) {
			return fail("用户不存在");
		}
		List<Object> mems = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (Member m : store().family(uid)) {
			User u = store().user(m.userid);
			ids.add(u.id);
			Post card = Health.latestCard(u.id);
			mems.add(obj("mem_userid", u.id, "fs_name", nameFor(uid, u), "mem_headpic", url(r, u.headpic),
					"jiankangshu", String.valueOf(Health.countToday(u.id)), "data_addtime", card == null ? "" : card.health.get("data_addtime"),
					"mem_healthjson", card == null ? obj("data_type", -1) : card.health));
		}
		String last = r.str("last_read_time");
		boolean older = r.integer("read_type", 0) == 1 && !last.isEmpty();
		List<Object> arts = new ArrayList<>();
		for (int i = store().posts.size() - 1; i >= 0 && arts.size() < 10; i--) {
			Post p = store().posts.get(i);
			if (p.fsId == 0 && ids.contains(p.userid) && (!older || p.time.compareTo(last) < 0)) {
				arts.add(postJson(r, uid, p));
			}
		}
		int unread = 0;
		for (Notice n : store().notices) {
			if (n.userid == uid && n.isLook == 0) {
				unread++;
			}
		}
		return ok("", "fs_id", store().familyId(uid), "smscounts", unread, "refresh_time", System.currentTimeMillis() / 1000,
				"memArray", mems, "artArr", arts);
	}

	static Map<String, Object> postJson(Req r, int viewer, Post p) {
		User u = store().user(p.userid);
		List<Object> pics = new ArrayList<>();
		for (String pic : p.pics) {
			pics.add(obj("file_path", url(r, pic), "file_readme", url(r, pic.replace("_100.", "_550."))));
		}
		List<Object> coms = new ArrayList<>();
		for (Comment c : store().comments) {
			if (c.postId == p.id && store().user(c.userid) != null) {
				coms.add(obj("id", c.id, "mem_userid", c.userid, "mem_name", nameFor(viewer, store().user(c.userid)), "content", c.content,
						"create_time", c.time));
			}
		}
		Map<String, Object> o = obj("fs_art_id", p.id, "fs_id", p.fsId, "fs_type", p.fsType, "mem_userid", u.id, "mem_name", nameFor(viewer, u),
				"mem_headpic", url(r, u.headpic), "time_str", ago(p.time), "create_time", p.time, "fs_name", "家庭圈", "title", p.title,
				"content", p.content, "audio_path", "", "picArr", pics, "comArr", coms, "comment_num", coms.size());
		if (p.health != null) {
			o.put("contentjson", p.health);
		}
		return o;
	}

	/** "刚刚", "5分钟前", "3小时前", else the date and time. */
	static String ago(String time) {
		try {
			LocalDateTime t = LocalDateTime.parse(time.length() > 16 ? time : time + ":00", Store.SECOND);
			long min = Duration.between(t, LocalDateTime.now()).toMinutes();
			if (min < 1) {
				return "刚刚";
			}
			if (min < 60) {
				return min + "分钟前";
			}
			if (min < 24 * 60) {
				return (min / 60) + "小时前";
			}
		} catch (RuntimeException e) {
			// shown as it is
		}
		return time.length() > 16 ? time.substring(0, 16) : time;
	}

	/** Institutions the user follows (data/jigou.txt: id|name|logo|company|note|last_post). */
	static Object getfuwu(Req r) {
		return ok("", "refresh_time", System.currentTimeMillis() / 1000, "fuwuArr", Circles.serviceGroups(r));
	}

	static Object subscribe(Req r, boolean follow) {
		int jg = r.integer("jg_id", 0);
		boolean known = false;
		for (String[] j : Backend.data("jigou.txt")) {
			known |= Integer.parseInt(j[0]) == jg;
		}
		if (!known || store().user(r.uid()) == null) {
			return fail("机构不存在");
		}
		List<Integer> subs = store().subscriptions.computeIfAbsent(r.uid(), k -> new ArrayList<>());
		subs.remove(Integer.valueOf(jg));
		if (follow) {
			subs.add(jg);
		}
		return ok(follow ? "关注成功" : "已取消关注", "fs_id", jg);
	}

	// ---------------------------------------------------------------- posts and comments

	static Object addPost(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		List<byte[]> images = r.images();
		if (r.str("content").isEmpty() && images.isEmpty()) {
			return fail("请输入内容");
		}
		Post p = new Post();
		p.id = store().newId();
		p.userid = r.uid();
		p.fsId = r.integer("fs_id", 0);
		// a post to an interest circle (Post → ApiClient.postTweet sends no fs_type) is a circle post, type 0
		p.fsType = r.integer("fs_type", Circles.ster(p.fsId) != null ? 0 : 4);
		p.title = r.str("title");
		p.content = r.str("content");
		for (byte[] img : images) {
			p.pics.add(store().saveImage(img));
		}
		p.time = Store.nowSeconds();
		store().posts.add(p);
		return ok("发表成功", "fs_art_id", p.id);
	}

	/** A health card on the family timeline; a record uploaded again (band days) moves its card up. */
	static Post addCardPost(int userid, int fsType, int recordId, Map<String, Object> health) {
		Post p = null;
		for (Post x : store().posts) {
			if (x.health != null && x.recordId == recordId) {
				p = x;
			}
		}
		if (p == null) {
			p = new Post();
			p.id = store().newId();
			p.recordId = recordId;
			p.userid = userid;
			p.fsType = fsType;
		}
		store().posts.remove(p);
		p.health = health;
		p.time = Store.nowSeconds();
		store().posts.add(p);
		return p;
	}

	static Object addComment(Req r) {
		Post p = store().post(r.integer("fs_art_id", 0));
		if (p == null) {
			return fail("该内容已被删除");
		}
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		if (r.str("content").isEmpty()) {
			return fail("请输入评论内容");
		}
		Comment c = new Comment();
		c.id = store().newId();
		c.postId = p.id;
		c.userid = r.uid();
		c.replyId = r.integer("reply_id", 0);
		c.content = r.str("content");
		c.time = Store.now();
		store().comments.add(c);
		int count = 0;
		for (Comment x : store().comments) {
			count += x.postId == p.id ? 1 : 0;
		}
		return ok("评论成功", "now_num", count, "fs_art_id", String.valueOf(p.id), "id", c.id);
	}

	// ---------------------------------------------------------------- userdata.jsp: follows, search, notices, positions

	static Object follow(Req r) {
		int to = r.integer("fu_id", 0);
		if (store().user(r.uid()) == null || store().user(to) == null) {
			return fail("用户不存在");
		}
		if (to == r.uid()) {
			return fail("不能关注自己");
		}
		for (int[] f : store().follows) {
			if (f[0] == r.uid() && f[1] == to) {
				return fail("已关注");
			}
		}
		store().follows.add(new int[] { r.uid(), to });
		return ok("关注成功");
	}

	static Object unfollow(Req r) {
		int to = r.integer("fu_id", 0);
		boolean removed = store().follows.removeIf(f -> f[0] == r.uid() && f[1] == to);
		return removed ? ok("已取消关注") : fail("尚未关注");
	}

	/** A user row of the lists; those screens show mem_sex as text. */
	static Map<String, Object> listUser(Req r, User u) {
		Map<String, Object> o = userJson(r, u);
		o.put("mem_sex", u.sex == 1 ? "男" : u.sex == 2 ? "女" : "");
		return o;
	}

	static Object follows(Req r, boolean following) {
		List<Object> list = new ArrayList<>();
		for (int i = store().follows.size() - 1; i >= 0; i--) {
			int[] f = store().follows.get(i);
			int other = following ? f[1] : f[0];
			if ((following ? f[0] : f[1]) == r.uid() && store().user(other) != null) {
				list.add(listUser(r, store().user(other)));
			}
		}
		return page("friArr", list, r.pageNo(), 20);
	}

	static Object searchuserlist(Req r) {
		String key = r.str("keyword");
		List<Object> list = new ArrayList<>();
		for (User u : store().users.values()) {
			if (!key.isEmpty() && u.id != r.uid() && (u.name.contains(key) || u.username.contains(key) || u.mobile.contains(key))) {
				list.add(listUser(r, u));
			}
		}
		return page("userArr", list, r.pageNo(), 20);
	}

	static Object getxiaoxi(Req r) {
		List<Object> list = new ArrayList<>();
		List<Notice> mine = new ArrayList<>();
		for (Notice n : store().notices) {
			if (n.userid == r.uid()) {
				mine.add(n);
			}
		}
		mine.sort(Comparator.comparingInt((Notice n) -> n.id).reversed());
		for (Notice n : mine) {
			list.add(obj("id", n.id, "is_look", n.isLook, "title", n.title, "pushtime", n.time, "content", n.content, "type", n.type,
					"extras", obj("extension1", n.ext1, "extension2", n.ext2)));
		}
		return page("jsonarray", list, r.pageNo(), 20);
	}

	static Object updatexiaoxistatus(Req r) {
		Notice n = store().notice(r.integer("mid", 0));
		if (n == null || n.userid != r.uid()) {
			return fail("消息不存在");
		}
		n.isLook = r.integer("is_look", 1);
		return ok("");
	}

	static Object delmessage(Req r) {
		Notice n = store().notice(r.integer("mid", 0));
		if (n == null || n.userid != r.uid()) {
			return fail("消息不存在");
		}
		store().notices.remove(n);
		return ok("删除成功");
	}

	/** Family members with their recent GPS points, the viewed member first. */
	static Object famWeizhi(Req r) {
		List<Member> fam = store().family(r.uid());
		fam.sort(Comparator.comparing((Member m) -> m.userid != r.forUid()));
		List<Object> list = new ArrayList<>();
		for (Member m : fam) {
			User u = store().user(m.userid);
			List<Object> points = new ArrayList<>();
			for (int i = store().gps.size() - 1; i >= 0 && points.size() < 20; i--) {
				Gps g = store().gps.get(i);
				if (g.userid == u.id) {
					points.add(obj("lat", g.lat, "lng", g.lng, "city", g.city, "time", g.time));
				}
			}
			list.add(obj("userid", u.id, "mem_headpic", url(r, u.headpic), "mem_name", nameFor(r.uid(), u), "gpsarr", points));
		}
		return ok("", "fs_id", store().familyId(r.uid()), "jsonarray", list);
	}
}
