package backend;

import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.on;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend.Req;
import backend.Store.Bg;
import backend.Store.Bp;

/**
 * A member's health reports (guanai.jsp getReport, ReportListActivity): one report per kind of
 * record the member has, newest record's time first, each pointing at the report page Misc serves
 * for it (html/report/xueyaRport.html, xuetangRport.html).
 */
final class Reports {
	private Reports() {
	}

	static void register() {
		on("guanai.jsp", "getReport", Reports::getReport);
	}

	private static Store store() {
		return Backend.store;
	}

	static Object getReport(Req r) {
		int who = r.forUid();
		if (store().user(who) == null) {
			return fail("用户不存在");
		}
		if (!store().inFamily(r.uid(), who)) {
			return fail("只能查看自己和家人的健康报告");
		}
		List<Map<String, Object>> list = new ArrayList<>();
		List<Bp> bp = Health.bps(who);
		if (!bp.isEmpty()) {
			list.add(obj("title", "血压报告（" + bp.size() + "次测量）", "report_url", r.base + "/html/report/xueyaRport.html?userid=" + who,
					"report_type", 1, "addtime", bp.get(0).time, "laiyuan", "血压管家"));
		}
		List<Bg> bg = Health.bgs(who);
		if (!bg.isEmpty()) {
			list.add(obj("title", "血糖报告（" + bg.size() + "次测量）", "report_url", r.base + "/html/report/xuetangRport.html?userid=" + who,
					"report_type", 2, "addtime", bg.get(0).time, "laiyuan", "血糖卫士"));
		}
		list.sort((a, b) -> ((String) b.get("addtime")).compareTo((String) a.get("addtime")));
		return ok("", "jsonArray", list);
	}
}
