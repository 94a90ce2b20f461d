/*
 * Marks a crawl result as ORIGINAL or CURRENT; CurrentJobResult always uses CURRENT.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

public enum CrawlJobType {
	ORIGINAL,
	CURRENT
}
