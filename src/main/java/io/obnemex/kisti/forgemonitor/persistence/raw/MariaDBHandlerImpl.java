/*
 * Stores and reads monitored URLs, original and current job results with their page sources,
 * snapshots, ML results and diffs, keyword change logs and alert level settings in a relational
 * database through MyBatis mappers. The constructor picks a central or dist MyBatis XML config by
 * node type, adds connection properties from the storage config, and builds one SqlSessionFactory
 * that every later call depends on. Each data method opens its own session, gets a mapper from it,
 * runs one or more statements, and closes the session in a finally block. Writes are committed
 * once at the end, so related inserts or deletes take effect together, and most methods roll back
 * and rethrow on a RuntimeException.
 */
package io.obnemex.kisti.forgemonitor.persistence.raw;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.ImageSnapshot;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordChangeLog;
import io.obnemex.kisti.forgemonitor.common.vo.MLCheckResult;
import io.obnemex.kisti.forgemonitor.common.vo.MLTrainResult;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.config.RawDataStorageConfig;
import io.obnemex.kisti.forgemonitor.persistence.vo.AlertLevel;
import io.obnemex.kisti.forgemonitor.persistence.vo.ConfMultiItem;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.PageSource;
import io.obnemex.kisti.forgemonitor.persistence.vo.SourceCheckResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.UnitKeywordInfo;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MyBatis를 사용해 MariaDB 같은 RDB 접근
 */
public class MariaDBHandlerImpl implements RawDataHandler {

    private Logger log = LoggerFactory.getLogger(MariaDBHandlerImpl.class);

    // mybatis 의 xml 설정 경로
    private static final String centralResource = "mybatis/mybatis-config-central.xml";
    private static final String distResource = "mybatis/mybatis-config-dist.xml";

    /**
     * SqlSessionFactory 를 통해 작업단위로 SqlSession 을 얻어서 사용하고 닫음
     */
    private SqlSessionFactory sqlSessionFactory;
    /**
     * Source of the optional url, username and password that init passes to MyBatis; it is read
     * only during construction.
     */
    private RawDataStorageConfig storageConfig;
    /**
     * Chooses which XML config init loads: CENTRAL loads the central file, and any other value
     * loads the dist file.
     */
    private final NodeType nodeType;

    /**
     * Builds the session factory at once, so a missing config resource or an unreadable stream
     * fails the constructor instead of a later call.
     */
    public MariaDBHandlerImpl(final NodeType nodeType, RawDataStorageConfig storageConfig) {
        this.nodeType = nodeType;
        this.storageConfig = storageConfig;
        init();
    }

    /**
     * Collects the non-null connection settings and builds the factory from the config file that
     * matches the node type. A null nodeType throws NullPointerException at the switch.
     */
    private void init() {
        Properties additionalProps = new Properties();
        addNotNull(additionalProps, "url", storageConfig.getUrl());
        addNotNull(additionalProps, "username", storageConfig.getUsername());
        // A setting is left out when its value is null, so the XML config keeps its own value for
        // that key.
        addNotNull(additionalProps, "password", storageConfig.getPassword());

        // 비밀번호가 로그에 남지 않도록 속성 이름만 기록
        log.info("Initializing RDB handler for node type {} with addtional Properties {}",
            nodeType, additionalProps.stringPropertyNames());

        try {
            final InputStream inputStream;
            // The default label sits just above DIST, so an unlisted node type falls through to
            // the dist config.
            switch (nodeType) {
                case CENTRAL:
                    inputStream = Resources.getResourceAsStream(centralResource);
                    break;
                default:
                case DIST:
                    inputStream = Resources.getResourceAsStream(distResource);
                    break;
            }
            // With no settings collected, the builder reads only the XML. Otherwise MyBatis gives
            // the passed properties precedence over those declared in the file.
            if (additionalProps.isEmpty()) {
                sqlSessionFactory = new SqlSessionFactoryBuilder().build(inputStream);
            } else {
                sqlSessionFactory = new SqlSessionFactoryBuilder().build(inputStream, additionalProps);
            }
        } catch (IOException e) {
            // MyBatis reports a missing resource as IOException; wrapping it unchecked lets the
            // constructor throw it without declaring it.
            throw new RuntimeException("Initialization Failed", e);
        }
    }

    /**
     * Skips null values because Properties.setProperty cannot store a null value.
     */
    private void addNotNull(Properties additionalProps, String propName, String value) {
        if (null != value) {
            additionalProps.setProperty(propName, value);
        }
    }

    /**
     * Exposes the shared factory so callers can open their own sessions outside the methods below.
     */
    public SqlSessionFactory getSqlSessionFactory() {
        return sqlSessionFactory;
    }

    @Override
    public SqlSession openSession() {
        // Unlike the other methods, the caller owns this session and must commit and close it.
        return sqlSessionFactory.openSession();
    }

    @Override
    public List<UrlMeta> getUrls() {
        // Every returned UrlMeta is marked DIST, whatever node type this handler was built for. An
        // empty result just skips the loop.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            UrlMapper urlMapper = session.getMapper(UrlMapper.class);
            List<UrlMeta> list = urlMapper.selectAllUrls();
            for (UrlMeta urlMeta : list) {
                urlMeta.setType(NodeType.DIST);
            }
            return list;
        } finally {
            session.close();
        }
    }

    @Override
    public UrlMeta getUrl(String urlId) {
        // Read-only lookup. The mapper's result, including null when no row matches, is returned
        // as is.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            UrlMapper urlMapper = session.getMapper(UrlMapper.class);
            return urlMapper.selectUrlById(urlId);
        } finally {
            session.close();
        }
    }

    @Override
    public void addDistUrl(UrlMeta urlMeta) {
        // Has no catch block. A failing insert propagates, the finally block closes the session,
        // and commit is never reached.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            UrlMapper urlMapper = session.getMapper(UrlMapper.class);
            urlMapper.insertUrlMeta(urlMeta);
            session.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public void updateDistUrl(UrlMeta urlMeta) {
        // Runs the same mapper statement as addDistUrl and commits it alone.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            UrlMapper urlMapper = session.getMapper(UrlMapper.class);
            urlMapper.insertUrlMeta(urlMeta);
            session.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public void removeDistUrl(UrlMeta urlMeta) {
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            UrlMapper urlMapper = session.getMapper(UrlMapper.class);
            // The URL row is deleted first, and its count decides whether the job rows are touched
            // at all.
            int deleted = urlMapper.deleteUrlMeta(urlMeta.getUrlId());
            // Returning before commit means nothing from this session is committed for an unknown
            // URL.
            if (0 == deleted) return; // URL 등록 안됨
            // Both job tables are cleared for the URL in the same session, so a single commit
            // applies the URL delete and the two job deletes together.
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            jobMapper.deleteCurrentJobsOfUrl(urlMeta.getUrlId());
            jobMapper.deleteOriginalJobsOfUrl(urlMeta.getUrlId());
            session.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public void putOriginalJobResult(UrlMeta urlMeta, OriginalJobResult jobResult) {
        // Writes the job row and then each optional child record keyed by the job's id, all in one
        // transaction.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            jobMapper.insertOriginalJobResult(jobResult);
            // Page sources are inserted only when the list is non-null and non-empty, so no batch
            // statement gets an empty list.
            if (null != jobResult.getPageSources() && !jobResult.getPageSources().isEmpty()) {
                jobMapper.insertOriginalPageSources(jobResult.getJobId(), jobResult.getPageSources());
            }
            if (null != jobResult.getImageSnapshot()) {
                jobMapper.insertOriginalImageSnapshot(jobResult.getJobId(),
                    jobResult.getImageSnapshot());
            }
            if (null != jobResult.getTrainResult()) {
                jobMapper.insertMLTrainResult(jobResult.getJobId(), jobResult.getTrainResult());
            }
            session.commit();
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public List<OriginalJobResult> listOriginalJobs(UrlMeta urlMeta, ZonedDateTime startingTime,
                                                    int size, ZonedDateTime fromTime, ZonedDateTime toTime) {
        // The URL-scoped query passes fromTime unchanged, null included. The query across all URLs
        // gets a default lower bound instead.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            List<OriginalJobResult> resultList;
            if (null != urlMeta) {
                resultList =
                    jobMapper
                        .selectOriginalJobsByUrl(urlMeta.getUrlId(), startingTime, size, fromTime, toTime);
            } else {
                // The reassignment only changes the local copy. For example, a null fromTime
                // becomes the current time minus seven months, so an unbounded list is still
                // limited in time.
                if (null == fromTime) fromTime = ZonedDateTime.now().minusMonths(7);
                resultList =
                    jobMapper.selectOriginalJobs(startingTime, size, fromTime, toTime);
            }
            return resultList;
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public OriginalJobResult getOriginalJobMeta(UrlMeta urlMeta, String jobId) {
        // The job is looked up by id alone and then checked against the caller's URL. urlMeta must
        // not be null, because its id is read without a check.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            OriginalJobResult result = jobMapper.selectOriginalJobByJobId(jobId);
            if (result == null) return null;
            // URL 이 일치하지 않으면 가져오면 안됨
            if (!urlMeta.getUrlId().equals(result.getUrlId())) return null;
            return result;
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public OriginalJobResult getRecentOriginalJob(UrlMeta urlMeta) {
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            // Asks for at most one row with no time bounds, so the result is the single row the
            // URL-scoped query returns first.
            List<OriginalJobResult> resultList =
                jobMapper.selectOriginalJobsByUrl(urlMeta.getUrlId(), null, 1, null, null);
            // An empty list means the URL has no original job yet, and the method returns null
            // instead of throwing.
            if (resultList.size() != 1) {
                return null;
            }
            return resultList.get(0);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public String findTxIdOfOriginalJob(final String urlId, final String jobId) {
        // Returns the mapper's transaction id for the URL and job pair. Both ids go to the query,
        // so a job under another URL does not match.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            return jobMapper.selectOriginalJobTxId(urlId, jobId);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public String findTxIdOfCurrentJob(final String urlId, final String jobId) {
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            return jobMapper.selectCurrentJobTxId(urlId, jobId);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public void putCurrentJobResult(UrlMeta urlMeta, CurrentJobResult jobResult) {
        // Mirrors putOriginalJobResult for current jobs, and also adds the source check, file
        // diff, keyword occurrence and ML check records before one commit.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            jobMapper.insertCurrentJobResult(jobResult);
            String jobId = jobResult.getJobId();
            if (null != jobResult.getPageSources() && !jobResult.getPageSources().isEmpty()) {
                jobMapper.insertCurrentPageSources(jobId, jobResult.getPageSources());
            }
            if (null != jobResult.getImageSnapshot()) {
                jobMapper.insertCurrentImageSnapshot(jobId, jobResult.getImageSnapshot());
            }
            // Diffs and keyword occurrences are written only when a source check result exists.
            SourceCheckResult sourceResult = jobResult.getSourceCheckResult();
            if (null != sourceResult) {
                jobMapper.insertSourceCheckResult(jobId, sourceResult);
                // The diff list must not be null here. A null list throws, and the catch block
                // rolls back the whole job insert.
                if (!sourceResult.getDiffResultList().isEmpty()) {
                    jobMapper.insertFileDiffs(jobId, sourceResult.getDiffResultList());
                }
                // The keyword results are converted into UnitKeywordInfo rows before insert. An
                // empty conversion skips the insert.
                List<UnitKeywordInfo> occurrenceList =
                    UnitKeywordInfo.fromKeywordResult(sourceResult.getKeywordResultList());
                if (!occurrenceList.isEmpty()) {
                    jobMapper.insertWordOccurrences(jobId, occurrenceList);
                }
            }
            MLCheckResult mlResult = jobResult.getMlResult();
            if (null != mlResult) {
                jobMapper.insertMLCheckResult(jobId, mlResult);
            }
            // A single commit makes the job row and all its child rows visible together.
            session.commit();
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public void putMLTrainResult(String jobId, MLTrainResult trainResult) {
        // Adds a training result for an existing job id on its own, separately from
        // putOriginalJobResult.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            jobMapper.insertMLTrainResult(jobId, trainResult);
            session.commit();
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public MLTrainResult getMLTrainResult(String jobId) {
        // Single-row read by job id. A missing row comes back as whatever the mapper returns for
        // no match.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            return jobMapper.selectMLTrainResult(jobId);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public ImageSnapshot getOriginalImageSnapshot(String jobId) {
        // Reads the snapshot stored with an original job, keyed only by job id, with no URL check.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            return jobMapper.selectOriginalImageSnapshot(jobId);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public List<ImageSnapshot> getOriginalSnapshotsForTrain(String urlId, ZonedDateTime recentReset,
                                                            int maxSize) {
        // Passes the reset time and the row limit to the mapper. Which snapshots qualify is
        // decided by the query.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            return jobMapper.selectOriginalImagesForTrain(urlId, recentReset, maxSize);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public List<PageSource> getOriginalPageSources(String jobId) {
        // Returns the page sources saved by putOriginalJobResult for this job id.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            return jobMapper.selectOriginalPageSources(jobId);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public List<CurrentJobResult> listCurrentJobs(UrlMeta urlMeta, ZonedDateTime tokenKey, int size,
                                                  ZonedDateTime fromTime, ZonedDateTime toTime, ForgedStatus forgedStatus) {
        // Same branching as listOriginalJobs. tokenKey is the paging key, and forgedStatus is
        // passed through as a filter in both branches.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            List<CurrentJobResult> resultList;
            if (null != urlMeta) {
                resultList =
                    jobMapper.selectCurrentJobsByUrl(urlMeta.getUrlId(), tokenKey, size, fromTime, toTime,
                        forgedStatus);
            } else {
                // Only the query across all URLs gets the default window of seven months back from
                // the current time.
                if (null == fromTime) fromTime = ZonedDateTime.now().minusMonths(7);
                resultList =
                    jobMapper.selectCurrentJobs(tokenKey, size, fromTime, toTime, forgedStatus);
            }
            return resultList;
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public List<CurrentJobResult> listAllPrivateCurrentJobs(ZonedDateTime tokenKey, int size,
                                                            ZonedDateTime fromTime, ZonedDateTime toTime, ForgedStatus forgedStatus) {
        // Always applies the seven-month default when fromTime is null, because this method has no
        // URL-scoped branch.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            if (null == fromTime) fromTime = ZonedDateTime.now().minusMonths(7);
            return jobMapper.selectCurrentJobsOfDist(tokenKey, size, fromTime, toTime, forgedStatus);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public int getCurrentJobCount(UrlMeta urlMeta, ZonedDateTime fromHour, ZonedDateTime toHour) {
        // A null urlMeta passes a null urlId to the count query, which then decides how to treat
        // it.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            String urlId = null;
            if (null != urlMeta) {
                urlId = urlMeta.getUrlId();
            }
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            return jobMapper.selectCountCurrentJob(urlId, fromHour, toHour);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public CurrentJobResult getCurrentJobMeta(UrlMeta urlMeta, String jobId) {
        // The same URL ownership check as getOriginalJobMeta, applied to current jobs.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            CurrentJobResult result = jobMapper.selectCurrentJobByJobId(jobId);
            if (result == null) return null;

            // URL 이 일치하지 않으면 가져오면 안됨
            if (!urlMeta.getUrlId().equals(result.getUrlId())) return null;

            return result;
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public List<CurrentJobResult> listForgedJobs(ZonedDateTime from, ZonedDateTime to) {
        // The first argument is always null here, so the mapper is called without a URL filter and
        // only the time range applies.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            return jobMapper.selectForgedJobStatuses(null, from, to);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }


    @Override
    public ImageSnapshot getCurrentImageSnapshot(String jobId) {
        // Reads the current job's snapshot by job id, with no URL check.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            return jobMapper.selectCurrentImageSnapshot(jobId);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public List<PageSource> getCurrentPageSources(String jobId) {
        // Returns the page sources saved by putCurrentJobResult for this job id.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            JobMapper jobMapper = session.getMapper(JobMapper.class);
            return jobMapper.selectCurrentPageSources(jobId);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public void addKeywordChangeLog(KeywordChangeLog log) {
        // The parameter named log shadows the logger field inside this method.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            KeywordMapper keywordMapper = session.getMapper(KeywordMapper.class);
            keywordMapper.insertKeywordLog(log);
            session.commit();
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public List<KeywordChangeLog> getKeywordChangeLogs(String word, int offset, int size) {
        // Passes the word, offset and size to the mapper unchanged.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            KeywordMapper keywordMapper = session.getMapper(KeywordMapper.class);
            // The entries for this word, paged by offset and size.
            return keywordMapper.selectKeywordChangeLog(word, offset, size);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public List<KeywordChangeLog> getAllKeywordChangeLogs(int offset, int size) {
        // Reuses the word-filtered query with a null word, and the mapper handles that null.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            KeywordMapper keywordMapper = session.getMapper(KeywordMapper.class);
            return keywordMapper.selectKeywordChangeLog(null, offset, size);
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override
    public AlertLevel getAlertLevel() {
        // Reads all rows of the alert level config section and turns them into one AlertLevel.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            ConfigMapper configMapper = session.getMapper(ConfigMapper.class);
            List<ConfMultiItem> confs = configMapper.selectAlertLevels();
            // The inner catch takes IllegalArgumentException before the outer handler can, so
            // malformed config rows produce a warning and a null result instead of an exception.
            // Callers must handle null.
            try {
                return AlertLevel.fromConfigMultiItems(confs);
            } catch (IllegalArgumentException e) {
                log.warn("Invalid alert level config data in DB: conf datas {}.", confs, e);
                return null;
            }
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    @Override public void putAlertLevel(AlertLevel level) {
        // Replaces the alert level section: every existing item is deleted, with a null key, and
        // the new items are inserted.
        final SqlSession session = sqlSessionFactory.openSession();
        try {
            ConfigMapper configMapper = session.getMapper(ConfigMapper.class);
            configMapper.deleteConfItems(ConfigMapper.SECTION_ALERTLEVEL, null);
            configMapper
                .insertConfItems(ConfigMapper.SECTION_ALERTLEVEL, AlertLevel.toConfigMultiItems(level));
            // The delete and the insert share one commit, so a failed insert rolls back the delete
            // and the old items stay in place.
            session.commit();
        } catch (RuntimeException ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }
}
