/*
 * Declares row-level access to URL metadata: fetch all or one by id, and insert or delete, each
 * returning an int.
 */
package io.obnemex.kisti.forgemonitor.persistence.raw;

import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;

import java.util.List;

public interface UrlMapper {
	List<UrlMeta> selectAllUrls();
	UrlMeta selectUrlById(String urlId);
	int deleteUrlMeta(String urlId);
	int insertUrlMeta(UrlMeta urlMeta);
}
