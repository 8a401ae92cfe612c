package backend;

import static backend.Accounts.shownName;
import static backend.Accounts.url;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;
import static backend.Backend.page;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.Backend.Req;
import backend.Store.Chat;
import backend.Store.Comment;
import backend.Store.Mark;
import backend.Store.Post;
import backend.Store.Report;
import backend.Store.Ster;
import backend.Store.User;

/**
 * Circles other than the family: the service groups of institutions (jigou.jsp: chat, members,
 * search, name and note, join and leave; uppicpagepost.jsp editsterheadpic) and the interest
 * circles "妙圈" with their posts (guanai_quanzi.jsp: browse, search, join and leave, posts,
 * comments, likes, favourites, reports, moderation, circle messages). Circles come from
 * data/jigou.txt and data/quanzi.txt; posts and comments are the Store's (uppagepost.jsp
 * setArticleAdd and guanai_quanzi.jsp setArticleCommentAdd store them).
 */
final class Circles {
	private Circles() {
	}

	static void register() {
		on("jigou.jsp", "lookxiaoxi", Circles::lookxiaoxi);
		on("jigou.jsp", "savexiaoxi", r -> savexiaoxi(r, 0));
		on("jigou.jsp", "savexiaoxipic", r -> savexiaoxi(r, 1));
		on("jigou.jsp", "savexiaoximusic", r -> savexiaoxi(r, 2));
		on("jigou.jsp", "getstermember", Circles::getstermember);
		on("jigou.jsp", "getRecomSter", r -> searchster(r, true));
		on("jigou.jsp", "searchster", r -> searchster(r, false));
		on("jigou.jsp", "editstername", r -> editSter(r, "fs_name"));
		on("jigou.jsp", "editsternote", r -> editSter(r, "fs_note"));
		on("jigou.jsp", "addmember", r -> membership(r, true));
		on("jigou.jsp", "applystermember", r -> membership(r, true));
		on("jigou.jsp", "outmember", r -> membership(r, false));
		on("uppicpagepost.jsp", "editsterheadpic", Circles::editsterheadpic);
		on("guanai_quanzi.jsp", "setMemberAdd", r -> membership(r, true));
		on("guanai_quanzi.jsp", "setMemberOut", r -> membership(r, false));
		on("guanai_quanzi.jsp", "getFriendSterLeibieSysList", Circles::categories);
		on("guanai_quanzi.jsp", "getFriendSterHot", Circles::hot);
		on("guanai_quanzi.jsp", "getUserFriendSterList", Circles::userSters);
		on("guanai_quanzi.jsp", "getFriendSterSearch", Circles::sterSearch);
		on("guanai_quanzi.jsp", "getMyFriendSter", Circles::myFriendSter);
		on("guanai_quanzi.jsp", "getZhuantiList", Circles::zhuanti);
		on("guanai_quanzi.jsp", "getFriendSterTag", Circles::tags);
		on("guanai_quanzi.jsp", "setFriendsterTag", Circles::setTags);
		on("guanai_quanzi.jsp", "setFriendsterNote", r -> editSter(r, "fs_note"));
		on("guanai_quanzi.jsp", "getMemberList", Circles::memberList);
		on("guanai_quanzi.jsp", "getFriendsterFamous", Circles::famous);
		on("guanai_quanzi.jsp", "getFriendSterArticle", Circles::sterArticles);
		on("guanai_quanzi.jsp", "getFriendSterArticleSearch", Circles::articleSearch);
		on("guanai_quanzi.jsp", "getHotArticle", Circles::hotArticles);
		on("guanai_quanzi.jsp", "getArticleDetail", Circles::articleDetail);
		on("guanai_quanzi.jsp", "getUserDetail", r -> userPosts(r, "post"));
		on("guanai_quanzi.jsp", "getUserCommentList", r -> userPosts(r, "comment"));
		on("guanai_quanzi.jsp", "getFavoritesList", r -> userPosts(r, "favourite"));
		on("guanai_quanzi.jsp", "setArticleCommentDel", Circles::delComment);
		on("guanai_quanzi.jsp", "setArticleLoveAdd", Circles::like);
		on("guanai_quanzi.jsp", "setFavoritesAdd", Circles::favourite);
		on("guanai_quanzi.jsp", "setReportAdd", Circles::report);
		on("guanai_quanzi.jsp", "setArticleJing", r -> flag(r, "is_jing"));
		on("guanai_quanzi.jsp", "setArticleTop", r -> flag(r, "is_top"));
		on("guanai_quanzi.jsp", "setArticleDel", Circles::delPost);
		on("guanai_quanzi.jsp", "getMessageList", Circles::messages);
		on("guanai_quanzi.jsp", "setMessageLook", Circles::messageLook);
		on("guanai_quanzi.jsp", "setMessageClear", Circles::messageClear);
	}

	private static Store store() {
		return Backend.store;
	}

	// ---------------------------------------------------------------- circles

	/** All circles, read from the data files the first time after a reset. */
	static Map<Integer, Ster> sters() {
		Map<Integer, Ster> m = store().sters;
		if (m.isEmpty()) {
			for (String[] j : Backend.data("jigou.txt")) {
				Ster s = new Ster();
				s.id = Integer.parseInt(j[0]);
				s.kind = "jigou";
				s.name = j[1];
				s.headpic = "/static/" + j[2];
				s.company = j[3];
				s.note = j[4];
				s.lastPost = j[5];
				s.adminMobile = j.length > 6 ? j[6] : "";
				m.put(s.id, s);
			}
			for (String[] q : Backend.data("quanzi.txt")) {
				Ster s = new Ster();
				s.id = Integer.parseInt(q[0]);
				s.kind = "quanzi";
				s.name = q[1];
				s.leibie = q[2];
				s.headpic = "/static/" + q[3];
				s.note = q[4];
				s.tags.addAll(splitTags(q[5]));
				s.adminMobile = q[6];
				s.hot = "1".equals(q[7]);
				m.put(s.id, s);
			}
		}
		return m;
	}

	static Ster ster(int id) {
		return sters().get(id);
	}

	private static List<String> splitTags(String s) {
		List<String> list = new ArrayList<>();
		for (String t : s.split(",")) {
			if (!t.trim().isEmpty()) {
				list.add(t.trim());
			}
		}
		return list;
	}

	/** The user id of the account that runs the circle, 0 when it has none yet. */
	static int owner(Ster s) {
		User u = s.adminMobile.isEmpty() ? null : store().byMobile(s.adminMobile);
		return u == null ? 0 : u.id;
	}

	/** Members: for a service group its followers (portal.jsp and apppush.jsp share them), else the joined users; the owner first. */
	static List<Integer> members(Ster s) {
		List<Integer> list = new ArrayList<>();
		int owner = owner(s);
		if (owner > 0) {
			list.add(owner);
		}
		if (s.kind.equals("jigou")) {
			for (Map.Entry<Integer, List<Integer>> e : store().subscriptions.entrySet()) {
				if (e.getValue().contains(s.id) && !list.contains(e.getKey())) {
					list.add(e.getKey());
				}
			}
		} else {
			for (int m : s.members) {
				if (!list.contains(m)) {
					list.add(m);
				}
			}
		}
		return list;
	}

	static boolean isMember(Ster s, int userid) {
		return members(s).contains(userid);
	}

	static List<Post> postsOf(Ster s) {
		List<Post> list = new ArrayList<>();
		for (Post p : store().posts) {
			if (p.fsId == s.id) {
				list.add(p);
			}
		}
		Collections.reverse(list);
		return list;
	}

	/** The circle object the screens read. */
	static Map<String, Object> sterJson(Req r, Ster s) {
		int owner = owner(s);
		User o = store().user(owner);
		List<Object> tags = new ArrayList<>();
		for (String t : s.tags) {
			tags.add(obj("tag_name", t));
		}
		List<Post> posts = postsOf(s);
		return obj("fs_id", s.id, "id", s.id, "fs_name", s.name, "name", s.name, "fs_note", s.note, "fs_headpic", url(r, s.headpic),
				"company", s.company, "fs_num", members(s).size(), "fs_article_num", posts.size(), "fs_leibie", s.leibie, "fs_tag", tags,
				"mem_userid", owner, "mem_name", o == null ? s.company : shownName(o), "mem_headpic", o == null ? "" : url(r, o.headpic),
				"is_mem", isMember(s, r.uid()) ? 1 : 0, "is_guanzhu", Services.follows(r.uid(), s.id) ? 1 : 0, "is_guanliyuan", owner > 0 && owner == r.uid() ? 1 : 0,
				"last_comment_time", posts.isEmpty() ? Store.today() : posts.get(0).time.substring(0, 16), "last_post",
				lastPost(s));
	}

	private static String lastPost(Ster s) {
		for (int i = store().chats.size() - 1; i >= 0; i--) {
			Chat c = store().chats.get(i);
			if (c.fsId == s.id) {
				return c.type == 0 ? c.content : c.type == 1 ? "[图片]" : "[语音]";
			}
		}
		return s.lastPost;
	}

	private static List<Object> sterList(Req r, List<Ster> sters) {
		List<Object> list = new ArrayList<>();
		for (Ster s : sters) {
			list.add(sterJson(r, s));
		}
		return list;
	}

	private static List<Ster> ofKind(String kind) {
		List<Ster> list = new ArrayList<>();
		for (Ster s : sters().values()) {
			if (s.kind.equals(kind)) {
				list.add(s);
			}
		}
		return list;
	}

	/** The service groups the user belongs to (apppush.jsp getfuwu rows). */
	static List<Object> serviceGroups(Req r) {
		List<Ster> list = new ArrayList<>();
		for (Ster s : ofKind("jigou")) {
			if (isMember(s, r.uid())) {
				list.add(s);
			}
		}
		return sterList(r, list);
	}

	static Object membership(Req r, boolean join) {
		Ster s = ster(r.integer("fs_id", 0));
		if (s == null) {
			return fail("圈子不存在");
		}
		if (store().user(r.uid()) == null) {
			return fail("请先登录");
		}
		boolean member = isMember(s, r.uid());
		if (join && member) {
			return obj("type", false, "msg", "您已是圈子成员", "code", 0, "errorCode", 1);
		}
		if (!join && !member) {
			return fail("您不是圈子成员");
		}
		if (!join && owner(s) == r.uid()) {
			return fail("圈主不能退出圈子");
		}
		if (s.kind.equals("jigou")) {
			List<Integer> subs = store().subscriptions.computeIfAbsent(r.uid(), k -> new ArrayList<>());
			subs.remove(Integer.valueOf(s.id));
			if (join) {
				subs.add(s.id);
			}
		} else if (join) {
			s.members.add(r.uid());
		} else {
			s.members.remove(Integer.valueOf(r.uid()));
		}
		return join ? ok("加入成功", "errorCode", 0) : ok("已退出圈子");
	}

	/** Name, note (both jigou.jsp) and note (guanai_quanzi.jsp): the circle's admin only. */
	static Object editSter(Req r, String field) {
		Ster s = ster(r.integer("fs_id", 0));
		if (s == null) {
			return fail("圈子不存在");
		}
		if (owner(s) != r.uid() || r.uid() == 0) {
			return fail("只有圈主可以修改");
		}
		String v = r.str(field);
		if (v.isEmpty()) {
			return fail(field.equals("fs_name") ? "请输入圈子名称" : "请输入圈子介绍");
		}
		if (field.equals("fs_name")) {
			s.name = v;
		} else {
			s.note = v;
		}
		return ok("修改成功");
	}

	static Object editsterheadpic(Req r) {
		Ster s = ster(r.integer("fs_id", 0));
		if (s == null) {
			return fail("圈子不存在");
		}
		if (owner(s) != r.uid() || r.uid() == 0) {
			return fail("只有圈主可以修改");
		}
		List<byte[]> images = r.images();
		if (images.isEmpty()) {
			return fail("请选择图片");
		}
		s.headpic = store().saveImage(images.get(0));
		return ok("修改成功", "fs_headpic", url(r, s.headpic));
	}

	// ---------------------------------------------------------------- jigou.jsp service groups

	static Object getstermember(Req r) {
		Ster s = ster(r.integer("fs_id", 0));
		if (s == null) {
			return fail("圈子不存在");
		}
		return page("memArray", usersJson(r, s, members(s)), r.pageNo(), 20);
	}

	private static List<Object> usersJson(Req r, Ster s, List<Integer> ids) {
		List<Object> list = new ArrayList<>();
		for (int id : ids) {
			User u = store().user(id);
			if (u != null) {
				Map<String, Object> o = Accounts.userJson(r, u);
				o.put("mem_name", shownName(u));
				int n = 0;
				for (Post p : postsOf(s)) {
					n += p.userid == id ? 1 : 0;
				}
				o.put("fs_article_num", n);
				list.add(o);
			}
		}
		return list;
	}

	/** Recommended groups (getRecomSter: all, or those whose name holds fs_name) and the name search (searchster). */
	static Object searchster(Req r, boolean recommend) {
		String key = r.str("fs_name");
		if (!recommend && key.isEmpty()) {
			return fail("请输入圈子名称");
		}
		List<Ster> found = new ArrayList<>();
		for (Ster s : ofKind("jigou")) {
			if (key.isEmpty() || s.name.contains(key) || s.company.contains(key)) {
				found.add(s);
			}
		}
		return page("fsArr", sterList(r, found), r.pageNo(), 20);
	}

	static Object lookxiaoxi(Req r) {
		Ster s = ster(r.integer("fs_id", 0));
		if (s == null) {
			return fail("圈子不存在");
		}
		if (!isMember(s, r.uid())) {
			return fail("加入后才能查看消息");
		}
		List<Object> list = new ArrayList<>();
		for (Chat c : store().chats) {
			if (c.fsId == s.id) {
				list.add(chatJson(r, c));
			}
		}
		return page("xiaoxiArr", list, 1, Math.max(1, list.size()));
	}

	private static Map<String, Object> chatJson(Req r, Chat c) {
		User u = store().user(c.userid);
		return obj("id", String.valueOf(c.id), "uid", String.valueOf(c.userid), "mainid", String.valueOf(c.fsId), "username",
				u == null ? "" : shownName(u), "userid", String.valueOf(c.userid), "userpic", u == null ? "" : url(r, u.headpic),
				"content", c.type == 0 ? c.content : url(r, c.content), "addtime", c.time, "tx_type", String.valueOf(c.type));
	}

	/**
	 * A chat line: the reply's first (only) element tells the screen what to do: tx_type 0 with
	 * pagesize 1 appends the line, pagesize 0 shows text; another tx_type reloads the chat.
	 */
	static Object savexiaoxi(Req r, int type) {
		String action = r.str("action");
		Ster s = ster(r.integer("fs_id", 0));
		String refusal = null;
		byte[] file = r.files.isEmpty() ? null : r.files.values().iterator().next();
		if (s == null) {
			refusal = "圈子不存在";
		} else if (!isMember(s, r.uid())) {
			refusal = "加入后才能发送消息";
		} else if (type == 0 && r.str("sendtext").isEmpty()) {
			refusal = "请输入内容";
		} else if (type > 0 && (file == null || file.length == 0)) {
			refusal = type == 1 ? "请选择图片" : "录音失败";
		}
		if (refusal != null) {
			return obj("type", false, "msg", refusal, "tx_type", "0", "pagesize", "0", "text", refusal, "action", action);
		}
		Chat c = new Chat();
		c.id = store().newId();
		c.fsId = s.id;
		c.userid = r.uid();
		c.type = type;
		c.time = Store.now();
		if (type == 0) {
			c.content = r.str("sendtext");
		} else if (type == 1) {
			c.content = store().saveImage(file);
		} else {
			String name = "v" + store().newId() + ".amr";
			store().uploads.put(name, file);
			c.content = "/upload/" + name;
		}
		store().chats.add(c);
		Map<String, Object> out = obj("type", true, "msg", "发送成功", "text", "发送成功", "action", action, "pagesize", "1");
		out.putAll(chatJson(r, c));
		return out;
	}

	// ---------------------------------------------------------------- guanai_quanzi.jsp circles

	static Object categories(Req r) {
		List<Object> list = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		for (Ster s : ofKind("quanzi")) {
			if (!seen.contains(s.leibie)) {
				seen.add(s.leibie);
				list.add(obj("type_name", s.leibie));
			}
		}
		return ok("", "refresh_time", System.currentTimeMillis() / 1000, "dataArr", list);
	}

	static Object hot(Req r) {
		List<Ster> hot = new ArrayList<>();
		List<Ster> rest = new ArrayList<>();
		for (Ster s : ofKind("quanzi")) {
			(s.hot ? hot : rest).add(s);
		}
		return ok("", "refresh_time", System.currentTimeMillis() / 1000, "recomHotArr", sterList(r, hot), "recomArr", sterList(r, rest));
	}

	private static List<Ster> joined(int userid) {
		List<Ster> list = new ArrayList<>();
		for (Ster s : ofKind("quanzi")) {
			if (isMember(s, userid)) {
				list.add(s);
			}
		}
		return list;
	}

	static Object userSters(Req r) {
		return ok("", "refresh_time", System.currentTimeMillis() / 1000, "jsondata", sterList(r, joined(r.uid())));
	}

	/** type 1: circles of the category named search_key; otherwise circles whose name or note holds it. */
	static Object sterSearch(Req r) {
		String key = r.str("search_key");
		List<Ster> found = new ArrayList<>();
		for (Ster s : ofKind("quanzi")) {
			boolean hit = r.integer("type", 0) == 1 ? s.leibie.equals(key) : !key.isEmpty() && (s.name.contains(key) || s.note.contains(key));
			if (hit) {
				found.add(s);
			}
		}
		return ok("", "recomArr", sterList(r, found));
	}

	static Object myFriendSter(Req r) {
		List<Ster> mine = joined(r.uid());
		List<Ster> recom = new ArrayList<>();
		for (Ster s : ofKind("quanzi")) {
			if (!mine.contains(s)) {
				recom.add(s);
			}
		}
		List<Object> unread = messageList(r, true);
		String title = "";
		for (Ster s : mine) {
			List<Post> posts = postsOf(s);
			if (!posts.isEmpty()) {
				title = posts.get(0).title;
				break;
			}
		}
		return ok("", "jsondata", obj("fs_art_title", title, "fs_message_num", unread.size()), "myArr", sterList(r, mine), "recomArr",
				sterList(r, recom));
	}

	static Object zhuanti(Req r) {
		List<Object> list = new ArrayList<>();
		for (Ster s : ofKind("quanzi")) {
			Map<String, Object> o = sterJson(r, s);
			o.put("fs_tag", String.join(",", s.tags));
			list.add(o);
		}
		return page("jsondata", list, r.pageNo(), 20);
	}

	static Object tags(Req r) {
		Ster s = ster(r.integer("fs_id", 0));
		if (s == null) {
			return fail("圈子不存在");
		}
		List<Object> list = new ArrayList<>();
		for (String t : s.tags) {
			list.add(obj("tag_name", t));
		}
		return ok("", "dataArr", list);
	}

	static Object setTags(Req r) {
		Ster s = ster(r.integer("fs_id", 0));
		if (s == null) {
			return fail("圈子不存在");
		}
		if (owner(s) != r.uid() || r.uid() == 0) {
			return fail("只有圈主可以修改");
		}
		s.tags.clear();
		s.tags.addAll(splitTags(r.str("fs_tag")));
		return ok("修改成功");
	}

	static Object memberList(Req r) {
		Ster s = ster(r.integer("fs_id", 0));
		if (s == null) {
			return fail("圈子不存在");
		}
		return page("dataArr", usersJson(r, s, members(s)), r.pageNo(), 20);
	}

	/** The members with the most posts in the circle. */
	static Object famous(Req r) {
		Ster s = ster(r.integer("fs_id", 0));
		if (s == null) {
			return fail("圈子不存在");
		}
		List<Object> list = usersJson(r, s, members(s));
		list.sort((a, b) -> (Integer) ((Map<?, ?>) b).get("fs_article_num") - (Integer) ((Map<?, ?>) a).get("fs_article_num"));
		return ok("", "dataArr", list);
	}

	// ---------------------------------------------------------------- posts

	static long stamp(String time) {
		try {
			return LocalDateTime.parse(time, Store.SECOND).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return System.currentTimeMillis();
		}
	}

	static List<Comment> commentsOf(Post p) {
		List<Comment> list = new ArrayList<>();
		for (Comment c : store().comments) {
			if (c.postId == p.id) {
				list.add(c);
			}
		}
		return list;
	}

	private static Mark mark(List<Mark> marks, int postId, int userid) {
		for (Mark m : marks) {
			if (m.postId == postId && m.userid == userid) {
				return m;
			}
		}
		return null;
	}

	private static int count(List<Mark> marks, int postId) {
		int n = 0;
		for (Mark m : marks) {
			n += m.postId == postId ? 1 : 0;
		}
		return n;
	}

	/** The post object the circle screens read. */
	static Map<String, Object> postJson(Req r, Post p) {
		User u = store().user(p.userid);
		Ster s = ster(p.fsId);
		List<Object> pics = new ArrayList<>();
		for (String pic : p.pics) {
			pics.add(obj("file_path", url(r, pic), "file_readme", url(r, pic.replace("_100.", "_550."))));
		}
		int comments = commentsOf(p).size();
		boolean isNew = stamp(p.time) > System.currentTimeMillis() - 24 * 3600 * 1000L;
		return obj("fs_art_id", p.id, "id", p.id, "fs_type", p.fsType, "fs_id", p.fsId, "fs_name", s == null ? "" : s.name, "fs_headpic",
				s == null ? "" : url(r, s.headpic), "article_title", p.title, "title", p.title, "content", p.content, "mem_userid", p.userid,
				"mem_name", u == null ? "" : shownName(u), "mem_headpic", u == null ? "" : url(r, u.headpic), "time_str",
				p.time.substring(0, 16), "time_str_stamp", stamp(p.time) / 1000, "create_time", p.time.substring(0, 16), "comment_num", comments,
				"love_num", count(store().likes, p.id), "favorites_num", count(store().favourites, p.id), "share_num", 0, "is_hot",
				comments >= 5 ? 1 : 0, "is_jing", p.jing, "is_top", p.top, "is_new", isNew ? 1 : 0, "picArr", pics, "urladdress", "",
				"art_headpic", pics.isEmpty() ? "" : url(r, p.pics.get(0)));
	}

	private static List<Object> postList(Req r, List<Post> posts) {
		List<Object> list = new ArrayList<>();
		for (Post p : posts) {
			list.add(postJson(r, p));
		}
		return list;
	}

	/** look_type 0 all, 1 newest, 2 essence; fs_tag_name narrows to posts whose title or content holds the label. */
	static Object sterArticles(Req r) {
		Ster s = ster(r.integer("fs_id", 0));
		if (s == null) {
			return fail("圈子不存在");
		}
		String tag = r.str("fs_tag_name");
		int look = r.integer("look_type", 0);
		List<Post> posts = new ArrayList<>();
		List<Post> pinned = new ArrayList<>();
		for (Post p : postsOf(s)) {
			if (!tag.isEmpty() && !p.title.contains(tag) && !p.content.contains(tag)) {
				continue;
			}
			if (look == 2 && p.jing == 0) {
				continue;
			}
			if (look == 0 && p.top == 1) {
				pinned.add(p);
			}
			posts.add(p);
		}
		Map<String, Object> out = page("artArr", postList(r, posts), r.pageNo(), 20);
		out.putAll(sterJson(r, s));
		out.put("is_chengyuan", isMember(s, r.uid()) ? 1 : 0);
		out.put("zhidingArr", postList(r, pinned));
		out.put("gonggaoArr", new ArrayList<>());
		return out;
	}

	/** is_tag 1: posts whose title or content holds the label; else the words; fs_id 0 searches every circle. */
	static Object articleSearch(Req r) {
		String key = r.str("search_key");
		int fsId = r.integer("fs_id", 0);
		List<Post> found = new ArrayList<>();
		for (int i = store().posts.size() - 1; i >= 0; i--) {
			Post p = store().posts.get(i);
			Ster s = ster(p.fsId);
			if (s != null && s.kind.equals("quanzi") && (fsId == 0 || fsId == p.fsId) && !key.isEmpty()
					&& (p.title.contains(key) || p.content.contains(key))) {
				found.add(p);
			}
		}
		return page("artArr", postList(r, found), r.pageNo(), 20);
	}

	private static List<Post> circlePosts() {
		List<Post> list = new ArrayList<>();
		for (int i = store().posts.size() - 1; i >= 0; i--) {
			Post p = store().posts.get(i);
			Ster s = ster(p.fsId);
			if (s != null && s.kind.equals("quanzi")) {
				list.add(p);
			}
		}
		return list;
	}

	/** Posts by comments, most first; the banner holds the first three with a picture. */
	static Object hotArticles(Req r) {
		List<Post> posts = circlePosts();
		posts.sort((a, b) -> commentsOf(b).size() + count(store().likes, b.id) - commentsOf(a).size() - count(store().likes, a.id));
		List<Object> banner = new ArrayList<>();
		for (Post p : posts) {
			if (!p.pics.isEmpty() && banner.size() < 3) {
				banner.add(obj("c_pic_file", url(r, p.pics.get(0).replace("_100.", "_550.")), "title", p.title, "fs_art_id", p.id, "fs_type",
						p.fsType, "urladdress", ""));
			}
		}
		Map<String, Object> out = page("artArr", postList(r, posts), r.pageNo(), 20);
		out.put("lunboArr", banner);
		return out;
	}

	static Object articleDetail(Req r) {
		Post p = store().post(r.integer("fs_art_id", 0));
		if (p == null) {
			return fail("该帖子已被删除");
		}
		Ster s = ster(p.fsId);
		List<Comment> comments = commentsOf(p);
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < comments.size(); i++) {
			Comment c = comments.get(i);
			User u = store().user(c.userid);
			Comment reply = null;
			int replyFloor = 0;
			for (int j = 0; j < comments.size(); j++) {
				if (comments.get(j).id == c.replyId) {
					reply = comments.get(j);
					replyFloor = j + 1;
				}
			}
			list.add(obj("id", c.id, "mem_userid", c.userid, "mem_headpic", u == null ? "" : url(r, u.headpic), "mem_name",
					u == null ? "" : shownName(u), "is_lou", c.userid == p.userid ? 1 : 0, "order_num", i + 1, "content", c.content,
					"reply_order_num", replyFloor, "reply_content", reply == null ? "" : reply.content, "create_time", c.time));
		}
		if (r.integer("look_type", 0) == 1) {
			list.removeIf(o -> !((Map<?, ?>) o).get("mem_userid").equals(p.userid));
		}
		Map<String, Object> out = page("comArr", list, r.pageNo(), 20);
		out.putAll(postJson(r, p));
		List<Object> loves = new ArrayList<>();
		for (Mark m : store().likes) {
			User u = store().user(m.userid);
			if (m.postId == p.id && u != null) {
				loves.add(obj("mem_headpic", url(r, u.headpic), "love_user_id", u.id));
			}
		}
		boolean reported = false;
		for (Report rep : store().reports) {
			reported |= rep.postId == p.id && rep.userid == r.uid() && rep.type == 0;
		}
		out.put("is_guanliyuan", s != null && owner(s) == r.uid() && r.uid() > 0 ? 1 : 0);
		out.put("mem_yi_zan", mark(store().likes, p.id, r.uid()) != null ? 1 : 0);
		out.put("mem_yi_shoucang", mark(store().favourites, p.id, r.uid()) != null ? 1 : 0);
		out.put("mem_yi_jubao", reported ? 1 : 0);
		out.put("is_gong", 0);
		out.put("loveArr", loves);
		return out;
	}

	/** A user's posts, the posts they commented on, or their favourites, newest first. */
	static Object userPosts(Req r, String which) {
		User u = store().user(r.uid());
		if (u == null) {
			return fail("用户不存在");
		}
		List<Post> list = new ArrayList<>();
		for (Post p : circlePosts()) {
			boolean hit;
			if (which.equals("post")) {
				hit = p.userid == u.id;
			} else if (which.equals("comment")) {
				hit = false;
				for (Comment c : commentsOf(p)) {
					hit |= c.userid == u.id;
				}
			} else {
				hit = mark(store().favourites, p.id, u.id) != null;
			}
			if (hit) {
				list.add(p);
			}
		}
		Map<String, Object> out = page("artArr", postList(r, list), r.pageNo(), 20);
		out.put("type", "true");
		int comments = 0;
		int favourites = 0;
		int posts = 0;
		for (Post p : circlePosts()) {
			posts += p.userid == u.id ? 1 : 0;
			favourites += mark(store().favourites, p.id, u.id) != null ? 1 : 0;
			for (Comment c : commentsOf(p)) {
				comments += c.userid == u.id ? 1 : 0;
			}
		}
		out.put("artCounts", list.size());
		out.put("mem_name", shownName(u));
		out.put("mem_headpic", url(r, u.headpic));
		out.put("mem_sex", u.sex);
		out.put("user_fs_num", joined(u.id).size());
		out.put("user_comment_num", comments);
		out.put("user_favorites_num", favourites);
		out.put("user_article_num", posts);
		return out;
	}

	static Object delComment(Req r) {
		for (Comment c : store().comments) {
			if (c.id == r.integer("fs_comm_id", 0)) {
				if (c.userid != r.uid()) {
					return fail("只能删除自己的评论");
				}
				store().comments.remove(c);
				return ok("删除成功");
			}
		}
		return fail("评论不存在");
	}

	/** Toggles the user's like; now_num = the likes after it. */
	static Object like(Req r) {
		Post p = store().post(r.integer("fs_art_id", 0));
		if (p == null || store().user(r.uid()) == null) {
			return fail(p == null ? "该帖子已被删除" : "请先登录");
		}
		Mark m = mark(store().likes, p.id, r.uid());
		if (m != null) {
			store().likes.remove(m);
		} else {
			m = new Mark();
			m.id = store().newId();
			m.postId = p.id;
			m.userid = r.uid();
			m.time = Store.now();
			store().likes.add(m);
		}
		return ok(store().likes.contains(m) ? "点赞成功" : "已取消赞", "now_num", count(store().likes, p.id));
	}

	static Object favourite(Req r) {
		Post p = store().post(r.integer("fs_art_id", 0));
		if (p == null || store().user(r.uid()) == null) {
			return fail(p == null ? "该帖子已被删除" : "请先登录");
		}
		Mark m = mark(store().favourites, p.id, r.uid());
		if (r.integer("is_shoucang", 1) == 1) {
			if (m != null) {
				return fail("已收藏");
			}
			m = new Mark();
			m.id = store().newId();
			m.postId = p.id;
			m.userid = r.uid();
			store().favourites.add(m);
			return ok("收藏成功");
		}
		store().favourites.remove(m);
		return ok("已取消收藏");
	}

	static Object report(Req r) {
		Post p = store().post(r.integer("fs_art_id", 0));
		if (p == null || store().user(r.uid()) == null) {
			return fail(p == null ? "该帖子已被删除" : "请先登录");
		}
		if (r.str("report_title").isEmpty()) {
			return fail("请选择举报原因");
		}
		for (Report x : store().reports) {
			if (x.userid == r.uid() && x.postId == p.id && x.commentId == r.integer("fs_art_comm_id", 0)) {
				return fail("您已举报过");
			}
		}
		Report rep = new Report();
		rep.id = store().newId();
		rep.userid = r.uid();
		rep.type = r.integer("report_type", 0);
		rep.fsId = p.fsId;
		rep.postId = p.id;
		rep.commentId = r.integer("fs_art_comm_id", 0);
		rep.title = r.str("report_title");
		store().reports.add(rep);
		return ok("举报成功，我们会尽快处理");
	}

	/** Essence and pin: the circle's admin only; the reply's fs_art_id names the post. */
	static Object flag(Req r, String name) {
		Post p = store().post(r.integer("fs_art_id", 0));
		Ster s = p == null ? null : ster(p.fsId);
		if (s == null) {
			return fail("该帖子已被删除");
		}
		if (owner(s) != r.uid() || r.uid() == 0) {
			return fail("只有圈主可以操作");
		}
		int v = r.integer(name, 0) == 1 ? 1 : 0;
		if (name.equals("is_jing")) {
			p.jing = v;
		} else {
			p.top = v;
		}
		return ok(v == 1 ? "设置成功" : "已取消", "fs_art_id", p.id);
	}

	/** The author or the circle's admin. */
	static Object delPost(Req r) {
		Post p = store().post(r.integer("fs_art_id", 0));
		Ster s = p == null ? null : ster(p.fsId);
		if (p == null) {
			return fail("该帖子已被删除");
		}
		if (p.userid != r.uid() && (s == null || owner(s) != r.uid())) {
			return fail("只能删除自己的帖子");
		}
		store().posts.remove(p);
		store().comments.removeIf(c -> c.postId == p.id);
		return ok("删除成功", "fs_id", p.fsId);
	}

	// ---------------------------------------------------------------- circle messages

	/**
	 * The user's circle messages, newest first: a comment (ms_type 0) or a like (ms_type 1) by
	 * someone else on their circle posts, and a reply to their comment (ms_type 0).
	 */
	private static List<Object> messageList(Req r, boolean unreadOnly) {
		int me = r.uid();
		int cleared = store().messagesCleared.getOrDefault(me, 0);
		List<Object[]> found = new ArrayList<>();
		for (Post p : circlePosts()) {
			for (Comment c : commentsOf(p)) {
				boolean replyToMe = false;
				for (Comment x : store().comments) {
					replyToMe |= x.id == c.replyId && x.userid == me;
				}
				if (c.userid != me && (p.userid == me || replyToMe)) {
					found.add(new Object[] { c.id, replyToMe ? 3 : 1, c.userid, p, c.content, c.time });
				}
			}
			for (Mark m : store().likes) {
				if (m.postId == p.id && p.userid == me && m.userid != me) {
					found.add(new Object[] { m.id, 2, m.userid, p, "", m.time });
				}
			}
		}
		found.sort((a, b) -> (Integer) b[0] - (Integer) a[0]);
		List<Object> list = new ArrayList<>();
		for (Object[] f : found) {
			int id = (Integer) f[0];
			boolean looked = false;
			for (int[] l : store().messagesLooked) {
				looked |= l[0] == me && l[1] == id;
			}
			if (id <= cleared || unreadOnly && looked) {
				continue;
			}
			User u = store().user((Integer) f[2]);
			Post p = (Post) f[3];
			String who = u == null ? "" : shownName(u);
			int type = (Integer) f[1];
			String text = type == 1 ? who + " 评论了你的帖子《" + p.title + "》：" + f[4]
					: type == 3 ? who + " 回复了你的评论：" + f[4] : who + " 赞了你的帖子《" + p.title + "》";
			list.add(obj("message_id", id, "ms_type", type == 2 ? 1 : 0, "ms_num", 1, "create_time_stamp",
					stamp(f[5] + ":00") / 1000, "is_look", looked ? 1 : 0, "content", text, "art_id", p.id,
					"fs_type", p.fsType));
		}
		return list;
	}

	static Object messages(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		Map<String, Object> out = page("messArr", messageList(r, false), r.pageNo(), 20);
		out.put("type", "true");
		return out;
	}

	static Object messageLook(Req r) {
		store().messagesLooked.add(new int[] { r.uid(), r.integer("message_id", 0) });
		return ok("");
	}

	static Object messageClear(Req r) {
		int max = 0;
		for (Object o : messageList(r, false)) {
			max = Math.max(max, (Integer) ((Map<?, ?>) o).get("message_id"));
		}
		store().messagesCleared.put(r.uid(), Math.max(max, store().messagesCleared.getOrDefault(r.uid(), 0)));
		return ok("已清空");
	}
}
