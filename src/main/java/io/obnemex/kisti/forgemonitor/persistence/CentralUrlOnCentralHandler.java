/*
 * Binds one URL's metadata to a blockchain handler, a shared raw-data store and a private raw-data
 * store, and routes each UrlHandler call to them. Writes go to the chain first: the returned
 * transaction hash is set on the job result before that result is saved in the shared store
 * (original crawls) or the private store (current crawls). Job lookups turn a job id into a
 * transaction id through a raw store and then read the metadata from the chain by that id. Page
 * sources, snapshots and train results come straight from the raw stores. Deleting the URL passes
 * the last recorded URL change-log hash to the removal and records the new hash as a change log.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.common.misc.HashUtil;
import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.ImageSnapshot;
import io.obnemex.kisti.forgemonitor.common.vo.MLTrainResult;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.block.CoinstackBasedBlockHandler;
import io.obnemex.kisti.forgemonitor.persistence.block.CollectionManager;
import io.obnemex.kisti.forgemonitor.persistence.block.InspectionManager;
import io.obnemex.kisti.forgemonitor.persistence.raw.RawDataHandler;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlkCLogDataType;
import io.obnemex.kisti.forgemonitor.persistence.vo.BlockDataChangeLog;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.PageSource;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CentralUrlOnCentralHandler implements UrlHandler {
    private final UrlMeta urlMeta;
    private final String urlId;
    private final MetricHandler metricHandler;
    private final RawDataHandler sharedDBHandler;
    private final RawDataHandler privateDBHandler;
    private final CoinstackBasedBlockHandler blockHandler;

    public CentralUrlOnCentralHandler(UrlMeta urlMeta, CoinstackBasedBlockHandler blockHandler, RawDataHandler sharedDBHandler, RawDataHandler privateDBHandler, MetricHandler metricHandler) {
        this.urlMeta = urlMeta;
        // Cached once, so raw-store lookups key on the id of the URL this handler was built for.
        this.urlId = urlMeta.getUrlId();
        this.blockHandler = blockHandler;
        this.sharedDBHandler = sharedDBHandler;
        this.privateDBHandler = privateDBHandler;
        this.metricHandler = metricHandler;
    }

    @Override
    public UrlMeta getUrlMeta() {
        return urlMeta;
    }

    @Override
    public void putCrawlOriginalDataJob(OriginalJobResult jobResult) {
        // The chain insert runs first so its hash can be stored with the job; if the insert
        // throws, nothing reaches the shared store.
        String txHash = blockHandler.insertOriginalJobMeta(urlMeta, jobResult);
        jobResult.setTxHash(txHash);
        sharedDBHandler.putOriginalJobResult(urlMeta, jobResult);
    }

    @Override
    public void putCrawlCurrentDataJob(CurrentJobResult jobResult) {
        // Same order as the original-job write, but the result lands in the private store.
        String txHash = blockHandler.insertCurrentJobMeta(urlMeta, jobResult);
        jobResult.setTxHash(txHash);
        privateDBHandler.putCurrentJobResult(urlMeta, jobResult);
    }

    @Override
    public OriginalJobResult getRecentOriginalJob() {
        // The latest original job comes from the chain, not from either raw store.
        return blockHandler.getRecentOriginalJobMeta(urlMeta);
    }

    @Override
    public List<OriginalJobResult> getOriginalJobListByToken(ZonedDateTime fromTime, ZonedDateTime toTime, ZonedDateTime token, int size) {
        CollectionManager collManager = blockHandler.getCollectionManager();
        
        // Null bounds open the range: from defaults to ten years ago, and to defaults to ten
        // minutes after now, which also covers entries stamped slightly ahead of this clock.
        if (null == fromTime) fromTime = ZonedDateTime.now().minusYears(10);
        if (null == toTime) toTime = ZonedDateTime.now().plusMinutes(10);
        
        // The token and size are passed on unchanged, so the collection manager decides how paging
        // works.
        return collManager.listByToken(urlMeta, token, size, fromTime, toTime);
    }

    @Override
    public OriginalJobResult getOriginalJobInfo(String jobId) {
        // With no mapping in the shared store this returns null without querying the chain.
        String txId = sharedDBHandler.findTxIdOfOriginalJob(urlId, jobId);
        if (null == txId) return null;
        
        return blockHandler.getOriginalJobMeta(urlMeta, txId);
    }

    @Override
    public List<CurrentJobResult> getCurrentJobListByToken(ZonedDateTime fromTime, ZonedDateTime toTime, ForgedStatus forgedStatus, ZonedDateTime token, int size) {
        InspectionManager inspectionManager = blockHandler.getInspectionManager();
        
        if (null == fromTime) fromTime = ZonedDateTime.now().minusYears(10);
        if (null == toTime) toTime = ZonedDateTime.now().plusMinutes(10);
        
        // forgedStatus is passed through as the filter, together with the same defaulted time
        // bounds as the original-job list.
        return inspectionManager.listByToken(urlMeta, token, size, fromTime, toTime, forgedStatus);
    }

    @Override
    public CurrentJobResult getCurrentJobInfo(String jobId) {
        String txId = privateDBHandler.findTxIdOfCurrentJob(urlId, jobId);
        // A mapping in the private store leads to a direct chain read by that transaction.
        if (null != txId) return getCurrentJobInfoByTx(txId);
        
        // not in the private DB: search the inspections of the last year on the chain
        final List<CurrentJobResult> results = blockHandler.getInspectionManager().listByToken(urlMeta, null, 300, ZonedDateTime.now().minusYears(1), ZonedDateTime.now(), null);
        // Only the first 300 entries of that year are fetched, so a job outside them returns null
        // just like an unknown one. The match uses jobId.equals, so jobId must be non-null here.
        for (CurrentJobResult job : results) {
            if (jobId.equals(job.getJobId())) {
                return job;
            }
        }
        return null;
    }

    @Override
    public CurrentJobResult getCurrentJobInfoByTx(String jobTx) {
        // Also used for the private-store hit in getCurrentJobInfo.
        return blockHandler.getCurrentJobMeta(urlMeta, jobTx);
    }

    @Override
    public Map<String, PageSource> getOriginalPageSources(String jobId) {
        List<PageSource> sources = sharedDBHandler.getOriginalPageSources(jobId);
        // The LinkedHashMap keeps the store's list order and keys on the context path. A later
        // source with the same path replaces the value but keeps the first position, so [a, b, a']
        // becomes {a: a', b}.
        LinkedHashMap<String, PageSource> resultMap = new LinkedHashMap<>(sources.size());
        for (PageSource pageSource : sources) {
            resultMap.put(pageSource.getContextPath(), pageSource );
        }
        return resultMap;
    }

    @Override
    public ImageSnapshot getOriginalSnapshot(String jobId) {
        ImageSnapshot result = sharedDBHandler.getOriginalImageSnapshot(jobId);
        // A missing snapshot is an error, unlike a missing job in getOriginalJobInfo, which
        // returns null.
        if (null == result) {
            throw new IllegalArgumentException("No image snapshot found: jobId " + jobId);
        }
        return result;
    }

    @Override
    public List<ImageSnapshot> getOriginalSnapshotsForTrain(ZonedDateTime recentReset, int maxSize) {
        // urlId scopes the training snapshots; recentReset and maxSize go to the store unchanged.
        return sharedDBHandler.getOriginalSnapshotsForTrain(urlId, recentReset, maxSize);
    }

    @Override
    public MLTrainResult getTrainResult(OriginalJobResult jobResult) {
        final MLTrainResult result = sharedDBHandler.getMLTrainResult(jobResult.getJobId());
        if (null == result) {
            throw new IllegalArgumentException("No train result found: jobId " + jobResult.getJobId());
        }
        // The expected checksum comes from the job's train-result metadata, and the actual one is
        // the SHA-256 hex of the model bytes read from the shared store. The comparison is an
        // exact string match, so both sides must use the same hex casing, and the job must carry
        // train-result metadata.
        final String expectedChecksum = jobResult.getTrainResult().getChecksum();
        final String actualChecksum = HashUtil.getHexstringSha256(result.getModelData());
        if (!expectedChecksum.equals(actualChecksum)) {
            throw new IllegalStateException("Wrong train result data. checksum failed: jobId " + jobResult.getJobId());
        }
        return result;
    }

    @Override
    public Map<String, PageSource> getCurrentPageSources(String jobId) {
        // Same mapping as getOriginalPageSources, but the sources are read from the private store.
        final List<PageSource> sources = privateDBHandler.getCurrentPageSources(jobId);
        final LinkedHashMap<String, PageSource> resultMap = new LinkedHashMap<>(sources.size());
        for (PageSource pageSource : sources) {
            resultMap.put(pageSource.getContextPath(), pageSource);
        }
        return resultMap;
    }

    @Override
    public ImageSnapshot getCurrentSnapshot(String jobId) {
        final ImageSnapshot result = privateDBHandler.getCurrentImageSnapshot(jobId);
        if (null == result) {
            throw new IllegalArgumentException("No image snapshot found: jobId " + jobId);
        }
        return result;
    }

    @Override
    public void deleteSelf() {
        // The order matters. The last URL change-log hash (null if there is none) is handed to the
        // removal as its reference, and the hash the removal returns is then logged, so the next
        // URL change picks that hash up.
        final String refTxHash = findLastTxHash(BlkCLogDataType.URLL);
        final String newTxHash = blockHandler.getUrlManager().remove(urlId, refTxHash);
        addChangeLog(BlkCLogDataType.URLL, newTxHash);
    }

    /**
     * The start time is the moment of logging, not the time the chain transaction was made.
     */
    private void addChangeLog(BlkCLogDataType dataType, String txHash) {
        final BlockDataChangeLog changeLog = new BlockDataChangeLog();
        changeLog.setDataType(dataType);
        changeLog.setStartTime(ZonedDateTime.now());
        changeLog.setTxHash(txHash);
        metricHandler.addChangeLog(changeLog);
    }

    /**
     * Null means no change log of this type exists yet, and deleteSelf passes that null on as the
     * reference.
     */
    private String findLastTxHash(BlkCLogDataType datatype) {
        final BlockDataChangeLog lastChangeLog = metricHandler.getLastChangeLog(datatype);
        if (null != lastChangeLog) {
            return lastChangeLog.getTxHash();
        }
        return null;
    }
}
