package io.obnemex.kisti.forgemonitor.persistence.vo;

/**
 * One file of a crawled page: its sequence in the job, its path within the page and its text.
 */
public class PageSource {
	private int fileSeq;
	private String contextPath;
	private String source;

	public int getFileSeq() {
		return fileSeq;
	}

	public void setFileSeq(int fileSeq) {
		this.fileSeq = fileSeq;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String toString() {
		return "PageSource [fileSeq=" + fileSeq + ", contextPath=" + contextPath + "]";
	}
}
