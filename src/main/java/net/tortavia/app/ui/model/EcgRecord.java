package net.tortavia.app.ui.model;

/**
 * One recorded ECG: the address of its sample file (CardioHealthState downloads and plays it).
 */
public class EcgRecord {

	private String urlPath;

	public EcgRecord(String urlPath) {
		this.urlPath = urlPath;
	}

	public String getUrlPath() {
		return urlPath;
	}
}
