/*
 * Holds the admin path root and relative path templates; URL_ADD and URL_DELETE share the same
 * urls/{urlId} template.
 */
package io.obnemex.kisti.forgemonitor.common.inter;

public interface InterCommConstants {
	public static final String PATHROOT = "/adm";
	
	public static final String URL_RESET = "urls/{urlId}/reset";
	public static final String URL_ADD = "urls/{urlId}";
	public static final String URL_DELETE = "urls/{urlId}";
	public static final String KEYWORDS_UPDATE = "keywords";
}
