/*
 * Sorts crawl job results newest first by comparing the second result's start time against the
 * first's.
 */
package io.obnemex.kisti.forgemonitor.persistence.tool;

import io.obnemex.kisti.forgemonitor.persistence.vo.CrawlJobResult;

import java.util.Comparator;

public class CrawlJobResultReverseComparator implements Comparator<CrawlJobResult> {
	@Override
	public int compare(CrawlJobResult o1, CrawlJobResult o2) {
		return o2.getStartTime().compareTo(o1.getStartTime());
	}
}
