package io.obnemex.kisti.forgemonitor.persistence.vo;

/**
 * 작업 수행 상태를 알려준다 성공/실패/미작업
 *
 */
public enum JobResultStatus {
	SUCCESS,
	FAILED, 
	SKIPPED  
}
