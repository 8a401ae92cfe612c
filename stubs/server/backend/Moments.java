package backend;

import static backend.Accounts.shownName;
import static backend.Accounts.url;
import static backend.Accounts.userJson;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;
import static backend.Backend.page;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend.Req;
import backend.Store.Comment;
import backend.Store.Post;
import backend.Store.User;

/**
 * Moments: posts in a circle (fs_id other than 0; the home feed's posts have fs_id 0), with their
 * comments, likes and shares, and the people around them. jigou.jsp (getsteruser, sterfrienduser,
 * sterUserRelated, sterUserCommMost, getartdetail, addarticlecomm, addarticleclove, delart,
 * getsterlist), userdata.jsp getUserFriendMost and uppagepost.jsp addsterarticleshare.
 *
 * Circles: everybody posts in the public circle 419 "新鲜事" (the one HappyBean names) and in their
 * own family circle, which only its members see.
 */
final class Moments {
	private Moments() {
	}

	static final int PLAZA = 419;
	static final String PLAZA_NAME = "新鲜事";
	static final int PER_PAGE = 10;

	static void register() {
		on("jigou.jsp", "getsteruser", Moments::profile);
		on("jigou.jsp", "sterfrienduser", Moments::profile);
		on("jigou.jsp", "sterUserRelated", Moments::related);
		on("jigou.jsp", "sterUserCommMost", Moments::mostCommented);
		on("jigou.jsp", "sterUserNearby", Moments::nearby);
		on("jigou.jsp", "getartdetail", Moments::detail);
		on("jigou.jsp", "addarticlecomm", Moments::comment);
		on("jigou.jsp", "addarticleclove", Moments::love);
		on("jigou.jsp", "delart", Moments::delete);
		on("jigou.jsp", "getsterlist", Moments::sterList);
		on("userdata.jsp", "getUserFriendMost", Moments::mostFollowed);
		on("uppagepost.jsp", "addsterarticleshare", Moments::share);
	}

	private static Store store() {
		return Backend.store;
	}

	static List<Object> circles(int userid) {
		List<Object> list = new ArrayList<>();
		list.add(obj("fs_id", PLAZA, "id", PLAZA, "name", PLAZA_NAME, "fs_name", PLAZA_NAME));
		int fs = store().familyId(userid);
		if (fs != 0) {
			list.add(obj("fs_id", fs, "id", fs, "name", "家庭圈", "fs_name", "家庭圈"));
		}
		return list;
	}

	static String circleName(int fsId) {
		return fsId == PLAZA ? PLAZA_NAME : store().ownerOf(fsId) != 0 ? "家庭圈" : "圈子";
	}

	static boolean isMoment(Post p) {
		return p != null && p.fsId != 0 && p.health == null;
	}

	/** A family circle's moments are for its members; the others for everybody. */
	static boolean visible(int viewer, Post p) {
		return isMoment(p) && (p.userid == viewer || store().ownerOf(p.fsId) == 0 || store().member(p.fsId, viewer) != null);
	}

	/** What the lists show the viewer: the moments above, and the old feed's posts (fs_id 0 too) of their family and of whom they follow. */
	static boolean shown(int viewer, Post p) {
		return visible(viewer, p) || p != null && Variant.moment(p) && (store().inFamily(viewer, p.userid) || Variant.follows(viewer, p.userid));
	}

	/** The moments the viewer may see, newest first. */
	static List<Post> visibleMoments(int viewer) {
		List<Post> list = new ArrayList<>();
		for (int i = store().posts.size() - 1; i >= 0; i--) {
			Post p = store().posts.get(i);
			if (visible(viewer, p)) {
				list.add(p);
			}
		}
		return list;
	}

	static List<Comment> comments(Post p) {
		List<Comment> list = new ArrayList<>();
		for (Comment c : store().comments) {
			if (c.postId == p.id && store().user(c.userid) != null) {
				list.add(c);
			}
		}
		return list;
	}

	static boolean loves(int userid, Post p) {
		for (int[] l : store().loves) {
			if (l[0] == userid && l[1] == p.id) {
				return true;
			}
		}
		return false;
	}

	/** The users who like the moment (loveArr). */
	static List<Object> lovers(Req r, Post p) {
		List<Object> loves = new ArrayList<>();
		for (int[] l : store().loves) {
			if (l[1] == p.id && store().user(l[0]) != null) {
				loves.add(obj("mem_userid", l[0], "mem_headpic", url(r, store().user(l[0]).headpic)));
			}
		}
		return loves;
	}

	/** How often the moment was shared (share_num). */
	static int shares(Post p) {
		int shares = 0;
		for (Post x : store().posts) {
			shares += x.shareOf == p.id ? 1 : 0;
		}
		return shares;
	}

	static Map<String, Object> art(Req r, int viewer, Post p) {
		User u = store().user(p.userid);
		List<Object> pics = new ArrayList<>();
		for (String pic : p.pics) {
			pics.add(obj("file_path", url(r, pic), "file_readme", url(r, pic.replace("_100.", "_550."))));
		}
		List<Object> coms = new ArrayList<>();
		for (Comment c : comments(p)) {
			User cu = store().user(c.userid);
			coms.add(obj("id", c.id, "fs_art_id", p.id, "mem_userid", cu.id, "mem_name", shownName(cu), "mem_headpic", url(r, cu.headpic),
					"content", c.content, "create_time", c.time));
		}
		List<Object> loves = lovers(r, p);
		return obj("art_id", p.id, "fs_art_id", p.id, "mem_userid", u.id, "mem_name", shownName(u), "mem_headpic", url(r, u.headpic),
				"fs_id", p.fsId, "fs_name", circleName(p.fsId), "create_time", p.time.substring(0, 16), "time_str", Family.ago(p.time),
				"distance", 0, "title", p.title, "content", p.content, "share_num", shares(p), "comment_num", coms.size(), "love_num", loves.size(),
				"is_love", loves(viewer, p) ? 1 : 0, "picArr", pics, "comArr", coms, "loveArr", loves);
	}

	/** Moments whose authors' last known position is known, nearest to mobileLat/mobileLng first, with "distance" in metres. */
	static Object nearby(Req r) {
		double lat = r.dbl("mobileLat", 0), lng = r.dbl("mobileLng", 0);
		Map<Post, Double> dist = new HashMap<>();
		for (Post p : visibleMoments(r.uid())) {
			Store.Gps at = null;
			for (Store.Gps g : store().gps) {
				if (g.userid == p.userid) {
					at = g;
				}
			}
			if (at != null) {
				double dLat = Math.toRadians(at.lat - lat), dLng = Math.toRadians(at.lng - lng);
				double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(at.lat)) * Math.pow(Math.sin(dLng / 2), 2);
				dist.put(p, 2 * 6371000 * Math.asin(Math.sqrt(h)));
			}
		}
		List<Post> posts = new ArrayList<>(dist.keySet());
		posts.sort(Comparator.comparingDouble(dist::get));
		List<Object> list = new ArrayList<>();
		for (Post p : posts) {
			Map<String, Object> a = art(r, r.uid(), p);
			a.put("distance", Math.round(dist.get(p)));
			list.add(a);
		}
		return page("artArr", list, r.pageNo(), PER_PAGE);
	}

	static Map<String, Object> artPage(Req r, int viewer, List<Post> posts) {
		List<Object> list = new ArrayList<>();
		for (Post p : posts) {
			list.add(art(r, viewer, p));
		}
		return page("artArr", list, r.pageNo(), PER_PAGE);
	}

	// ---------------------------------------------------------------- people

	static int fans(int userid) {
		int n = 0;
		for (int[] f : store().follows) {
			n += f[1] == userid ? 1 : 0;
		}
		return n;
	}

	static boolean follows(int from, int to) {
		for (int[] f : store().follows) {
			if (f[0] == from && f[1] == to) {
				return true;
			}
		}
		return false;
	}

	/** Moments the user wrote, commented on or liked, newest first. */
	static List<Post> relatedTo(int userid, int viewer) {
		List<Post> list = new ArrayList<>();
		for (Post p : visibleMoments(viewer)) {
			boolean mine = p.userid == userid || loves(userid, p);
			for (Comment c : comments(p)) {
				mine |= c.userid == userid;
			}
			if (mine) {
				list.add(p);
			}
		}
		return list;
	}

	/** A user's profile with their moments; atten: 0 the viewer doesn't follow, 1 follows, 2 both follow. */
	static Object profile(Req r) {
		int viewer = r.uid();
		User u = store().user(r.integer("friend_userid", viewer));
		if (u == null || store().user(viewer) == null) {
			return fail("用户不存在");
		}
		List<Post> posts = new ArrayList<>();
		for (Post p : visibleMoments(viewer)) {
			if (p.userid == u.id) {
				posts.add(p);
			}
		}
		Map<String, Object> o = artPage(r, viewer, posts);
		o.putAll(userJson(r, u));
		o.put("mem_name", shownName(u));
		int following = 0;
		for (int[] f : store().follows) {
			following += f[0] == u.id ? 1 : 0;
		}
		o.put("friendster_comment_num", relatedTo(u.id, viewer).size());
		o.put("friend_fans_num", fans(u.id));
		o.put("friend_atten_num", following);
		o.put("atten", !follows(viewer, u.id) ? 0 : follows(u.id, viewer) ? 2 : 1);
		return o;
	}

	static Object related(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		return artPage(r, r.uid(), relatedTo(r.uid(), r.uid()));
	}

	/** Moments by their number of comments, most first; equal counts newest first. */
	static Object mostCommented(Req r) {
		List<Post> posts = visibleMoments(r.uid());
		posts.sort(Comparator.comparingInt((Post p) -> -comments(p).size()));
		return artPage(r, r.uid(), posts);
	}

	/** The users with the most fans (CareTarento's people to follow). */
	static Object mostFollowed(Req r) {
		List<User> users = new ArrayList<>(store().users.values());
		users.sort(Comparator.comparingInt((User u) -> -fans(u.id)).thenComparingInt(u -> u.id));
		List<Object> list = new ArrayList<>();
		for (User u : users.subList(0, Math.min(users.size(), 20))) {
			list.add(obj("id", u.id, "mem_userid", u.id, "mem_headpic", url(r, u.headpic), "mem_name", shownName(u), "friend_fans_num", fans(u.id)));
		}
		return ok("", "refresh_time", System.currentTimeMillis() / 1000, "dataArr", list);
	}

	// ---------------------------------------------------------------- one moment

	static Object detail(Req r) {
		Post p = store().post(r.integer("fs_art_id", 0));
		if (!shown(r.uid(), p)) {
			return fail("该动态已被删除");
		}
		Map<String, Object> o = ok("");
		o.putAll(art(r, r.uid(), p));
		o.put("refresh_time", System.currentTimeMillis() / 1000);
		return o;
	}

	static Object comment(Req r) {
		Post p = store().post(r.integer("fs_art_id", 0));
		if (!shown(r.uid(), p)) {
			return fail("该动态已被删除");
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
		c.content = r.str("content");
		c.time = Store.now();
		store().comments.add(c);
		return ok("评论成功", "artJson", art(r, r.uid(), p));
	}

	/** Likes the moment, or takes the like back when the user has liked it already. */
	static Object love(Req r) {
		Post p = store().post(r.integer("fs_art_id", 0));
		if (!shown(r.uid(), p)) {
			return fail("该动态已被删除");
		}
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		boolean had = store().loves.removeIf(l -> l[0] == r.uid() && l[1] == p.id);
		if (!had) {
			store().loves.add(new int[] { r.uid(), p.id });
		}
		return ok(had ? "已取消赞" : "点赞成功", "artJson", art(r, r.uid(), p));
	}

	static Object delete(Req r) {
		Post p = store().post(r.integer("fs_art_id", 0));
		if (!shown(r.uid(), p)) {
			return fail("该动态不存在");
		}
		if (p.userid != r.uid()) {
			return fail("只能删除自己的动态");
		}
		store().posts.remove(p);
		store().comments.removeIf(c -> c.postId == p.id);
		store().loves.removeIf(l -> l[1] == p.id);
		return ok("删除成功");
	}

	static Object sterList(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		return page("sterArr", circles(r.uid()), 1, 100);
	}

	/** Shares a moment into a circle: a new moment with the user's words that points at the source. */
	static Object share(Req r) {
		if (store().user(r.uid()) == null) {
			return fail("用户不存在");
		}
		Post src = store().post(r.integer("share_art_id", 0));
		if (!shown(r.uid(), src)) {
			return fail("该动态已被删除");
		}
		Post p = new Post();
		p.id = store().newId();
		p.userid = r.uid();
		p.fsId = r.integer("fs_id", PLAZA);
		p.fsType = 4;
		p.content = r.str("content");
		p.shareOf = src.id;
		p.pics.addAll(src.pics);
		for (byte[] img : r.images()) {
			p.pics.add(store().saveImage(img));
		}
		p.time = Store.nowSeconds();
		store().posts.add(p);
		return ok("分享成功", "fs_art_id", p.id);
	}
}
