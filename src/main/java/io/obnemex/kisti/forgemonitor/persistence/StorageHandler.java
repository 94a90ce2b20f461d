/*
 * Declares a sink that takes one CrawlJobResult per putJobResult call.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.persistence.vo.CrawlJobResult;

public interface StorageHandler {
	public void putJobResult(CrawlJobResult crawlResult);
}
