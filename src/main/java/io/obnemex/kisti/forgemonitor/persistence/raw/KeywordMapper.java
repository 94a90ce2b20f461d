/*
 * Declares MyBatis calls that append keyword change logs and read them back for one word, paged by
 * offset and limit.
 */
package io.obnemex.kisti.forgemonitor.persistence.raw;

import io.obnemex.kisti.forgemonitor.common.vo.KeywordChangeLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface KeywordMapper {

	int insertKeywordLog(@Param("log") KeywordChangeLog log);

	List<KeywordChangeLog> selectKeywordChangeLog(@Param("word") String word, @Param("offset") int offset, @Param("limit") int limit);

}
