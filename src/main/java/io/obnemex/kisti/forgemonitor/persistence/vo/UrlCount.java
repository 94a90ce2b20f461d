/*
 * Plain holder pairing a URL id with an integer count, both set through setters.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

public class UrlCount {
	private String urlId;
	private int count;

	public String getUrlId() {
		return urlId;
	}

	public void setUrlId(String urlId) {
		this.urlId = urlId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
