package io.obnemex.kisti.forgemonitor.persistence.raw;

import io.obnemex.kisti.forgemonitor.persistence.vo.AlarmInfo;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlkCLogDataType;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlockDataChangeLog;
import io.obnemex.kisti.forgemonitor.persistence.vo.ForgedJobLog;
import io.obnemex.kisti.forgemonitor.persistence.vo.JobStatSummary;
import io.obnemex.kisti.forgemonitor.persistence.vo.JobStatistic;
import io.obnemex.kisti.forgemonitor.persistence.vo.UrlCount;
import io.obnemex.kisti.forgemonitor.persistence.vo.UrlJobStatistic;

import java.time.ZonedDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 단순 미터링과 관련된 SQL 매핑 알람 처리 로그 블록 정보도 포함
 */
public interface MetricMapper {

    ZonedDateTime selectNow();

    /**
     * 전체 통계 요약을 가져옴
     *
     * @param startPeriod 시작 시간
     * @param endPeriod 종료 시간
     * @return 통계 요약
     */
    JobStatSummary selectStatSummary(@Param("startPeriod") String startPeriod,
                                     @Param("endPeriod") String endPeriod);

    /**
     * 통계치 상세 조회
     *
     * @param offset 시작 위치
     * @param size 조회할 항목 수 제한
     * @return 통계치 상세 정보
     */
    List<JobStatistic> selectStatistics(@Param("offset") int offset, @Param("size") int size);

    /**
     * 특정 페이지의 통계치 상세 조회
     *
     * @param token pagination token 값
     * @param size 조회할 항목 수 제한
     * @return 통계치 상세 정보
     */
    List<JobStatistic> selectStatisticsByToken(@Param("token") String token, @Param("size") int size);

    /**
     * URL 의 시간별 통계 조회
     * @param urlId URL Id
     * @param fromToken pagination token 값
     * @param size 조회할 항목 수 제한
     * @return 시간별 통계 조회
     */
    List<UrlJobStatistic> selectStatisticsOfUrl(@Param("urlId") String urlId, 
        @Param("token") String fromToken, @Param("size")int size);

    /**
     * 통계 데이터 입력
     * @param stats 통계 데이터
     * @return DB 작업 RC
     */
    int insertStatistics(@Param("stats") List<UrlJobStatistic> stats);

    /**
     * 특정 기간 대한 통계 데이터 삭제
     * @param hourPeriod hour 단위로 기간 설정
     * @return DB 작업 RC
     */
    int deleteStatistic(@Param("hourPeriod") String hourPeriod);
    
    /**
     * 위변조 판별 Job을 조회한다.
     * @param urlId URL Id
     * @param tokenKey PageToken Key값
     * @param size 결과가져오고자하는 row 수
     */
    List<ForgedJobLog> selectForgeLogs(@Param("urlId") String urlId,
                                           @Param("rStartTime") Long tokenKey,
                                           @Param("size") int size);
    
    /**
     * 위변조 판별여부에 상관없이 Job을 조회한다.
     * @param urlId URL Id
     * @param tokenKey PageToken Key값
     * @param size 결과가져오고자하는 row 수
     */
    List<ForgedJobLog> selectAllForgeLogs(@Param("urlId") String urlId,
                                           @Param("rStartTime") Long tokenKey,
                                           @Param("size") int size);
    
    /**
     * URL Id 별로 Job 건수를 조회한다.
     * @param rFromTime 최소Job일시
     * @param rToTime 최대Job일시
     */
    List<UrlCount> selectJobCntGroupByUrl(@Param("rFromTime") long rFromTime,
    		                                    @Param("rToTime") long rToTime);
    
    
    /**
     * 위변조 판별 Job을 등록한다.
     */
    int insertForgeLogs(@Param("log") ForgedJobLog log);
    
    /**
     * 위변조 판별 Job을 등록한다. (중복된 데이터는 하나로 처리)
     */
    int insertIgnoreForgeLogs(@Param("logs") List<ForgedJobLog> log);
    
        
    /**
     * 위변조 판별된  Job을 삭제한다.
     * @param rStartTime Job 시작일시
     * @param jobId   JobId
     */    
     int deleteForgeLogs(@Param("rStartTime") long rStartTime, @Param("jobId") String jobId);
    
    
    /**
     * dataType별 최종 로그 정보를 가져옴
     *
     * @param dataType 데이터 형식
     * @return 해당 정보의 최종 로그정보
     */
	BlockDataChangeLog selectLastChangeLog(@Param("dataType") BlkCLogDataType dataType);

	/**
	 * Block의 DataChangeLog 데이터를 입력함
	 * @param log 데이터 정보
	 * @return DB 작업 RC
	 */
	int insertChangeLog(@Param("log") BlockDataChangeLog log);
	
	/**
	 * Block의 DataChangeLog 데이터 정리
	 * @param dataType 데이터 형식
	 * @param rStartTime 최소 log일시
	 * @return DB 작업 RC
	 */
	int cleanOldChangeLog(@Param("dataType") BlkCLogDataType dataType,
			 			  @Param("rStartTime") long rStartTime);
	
    /**
     * Alarm정보를 입력하거나 업데이트한다. ( 같은 url에 대해 중복값을 최신값만 유효하게 됨)
     * @param alm 알람정보
     */
    int insertOrUpdateAlamInfo(@Param("alm") AlarmInfo alm);
    
    /**
     * Alarm정보를 삭제한다.
     * @param urlId UrlId 
     */
    int deleteAlamInfo(@Param("urlId") String urlId);
        
    /**
     * URLID로 Alarm정보를 조회한다.
     * @param urlId UrlId
     * @return 결과
     */
    AlarmInfo selectAlamInfoByUrl(@Param("urlId") String urlId);
    
    /**
     * 위변조 그룹별 알람발생횟수 기준으로 Alarm 정보를 조회한다.
     * @param numTimes 알람횟수기준 
     * @return 결과
     */
    List<AlarmInfo> selectAlamInfoByNumTimes(@Param("numTimes") int numTimes);
}
