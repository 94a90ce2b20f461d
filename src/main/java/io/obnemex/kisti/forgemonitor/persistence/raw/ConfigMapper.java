/*
 * Declares MyBatis mapper calls over configuration rows addressed by a section and an item name,
 * with constants naming the sections and items in use. Rows travel as ConfMultiItem lists; insert
 * takes the section apart from its items, so one call writes into a single section.
 */
package io.obnemex.kisti.forgemonitor.persistence.raw;

import io.obnemex.kisti.forgemonitor.persistence.vo.ConfMultiItem;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ConfigMapper {
	/**
	 * Item names of the MONITORING section follow; the ALERT_LEVEL section and its items come
	 * after them.
	 */
	static final String SECTION_MONITORING = "MONITORING";
	static final String ITEM_DURATION = "duration";
	static final String ITEM_ALARMNUMTIMES = "alarmNumTimes";
	static final String ITEM_RETRYCOUNT = "retryCount";
	static final String ITEM_MLIMAGETHRESHOLD = "mlImageThreshold";
	static final String ITEM_KEYWORDTHRESHOLD = "keywordThreshold";
	static final String ITEM_SOURCETHRESHOLD = "sourceThreshold";

	static final String SECTION_ALERTLEVEL = "ALERT_LEVEL";
	static final String ITEM_KEYWORD = "KEYWORD";
	static final String ITEM_IMAGE = "IMAGE";
	static final String ITEM_SOURCE = "SOURCE";

	/**
	 * Takes no section or item argument, unlike the other calls.
	 */
	List<ConfMultiItem> selectAlertLevels();

	List<ConfMultiItem> selectConfMultiItems(@Param("section") String section, @Param("item") String item);

	/**
	 * The int result is the row count MyBatis reports for the statement.
	 */
	int insertConfItems(@Param("section") String section, @Param("confs") List<ConfMultiItem> confItems);

	/**
	 * Takes the same section and item pair as selectConfMultiItems.
	 */
	int deleteConfItems(@Param("section") String section, @Param("item") String item);

}
