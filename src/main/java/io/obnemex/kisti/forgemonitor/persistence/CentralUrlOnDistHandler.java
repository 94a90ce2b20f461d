/*
 * Handles one central URL on a distributed node. Adding an original crawl job and deleting the URL
 * both throw, while current crawl jobs are still recorded. Current-job writes go through the
 * chain's inspection manager, whose returned transaction hash is set on the job before it is saved
 * in the private store. Reads follow the same pattern as CentralUrlOnCentralHandler: a transaction
 * id from a raw store, metadata from the chain, and page sources, snapshots and train results from
 * the raw stores. There is no metric handler, so no change logs are written.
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
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.PageSource;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CentralUrlOnDistHandler implements UrlHandler {
    private final UrlMeta urlMeta;
    private final String urlId;
    private final RawDataHandler sharedDBHandler;
    private final RawDataHandler privateDBHandler;
    private final CoinstackBasedBlockHandler blockHandler;

    public CentralUrlOnDistHandler(UrlMeta urlMeta, CoinstackBasedBlockHandler blockHandler, RawDataHandler sharedDBHandler, RawDataHandler privateDBHandler) {
        this.urlMeta = urlMeta;
        this.urlId = urlMeta.getUrlId();
        this.blockHandler = blockHandler;
        this.sharedDBHandler = sharedDBHandler;
        this.privateDBHandler = privateDBHandler;
    }

    @Override
    public UrlMeta getUrlMeta() {
        return urlMeta;
    }

    @Override
    public void putCrawlOriginalDataJob(OriginalJobResult jobResult) {
        // Every call is rejected with IllegalArgumentException whatever the job holds, so callers
        // on this node must not send original jobs here.
        throw new IllegalArgumentException("Permission denied on central Url.");
    }

    @Override
    public void putCrawlCurrentDataJob(CurrentJobResult jobResult) {
        // The inspection manager writes to the chain and returns the hash. If that throws, the
        // private store is left untouched.
        String txHash = blockHandler.getInspectionManager().putReturningHash(urlMeta, jobResult);
        jobResult.setTxHash(txHash);
        privateDBHandler.putCurrentJobResult(urlMeta, jobResult);
    }

    @Override
    public OriginalJobResult getRecentOriginalJob() {
        // Original-job metadata can still be read even though it cannot be written here.
        return blockHandler.getRecentOriginalJobMeta(urlMeta);
    }

    @Override
    public List<OriginalJobResult> getOriginalJobListByToken(ZonedDateTime fromTime, ZonedDateTime toTime, ZonedDateTime token, int size) {
        CollectionManager collManager = blockHandler.getCollectionManager();
        
        // Null bounds default to ten years ago and ten minutes after now, so a call with both null
        // lists the whole recent history.
        if (null == fromTime) fromTime = ZonedDateTime.now().minusYears(10);
        if (null == toTime) toTime = ZonedDateTime.now().plusMinutes(10);
        
        return collManager.listByToken(urlMeta, token, size, fromTime, toTime);
    }

    @Override
    public OriginalJobResult getOriginalJobInfo(String jobId) {
        String txId = sharedDBHandler.findTxIdOfOriginalJob(urlId, jobId);
        // An unknown job id yields null, not an exception.
        if (null == txId) return null;
        
        return blockHandler.getOriginalJobMeta(urlMeta, txId);
    }

    @Override
    public List<CurrentJobResult> getCurrentJobListByToken(ZonedDateTime fromTime, ZonedDateTime toTime, ForgedStatus forgedStatus, ZonedDateTime token, int size) {
        InspectionManager inspectionManager = blockHandler.getInspectionManager();
        
        if (null == fromTime) fromTime = ZonedDateTime.now().minusYears(10);
        if (null == toTime) toTime = ZonedDateTime.now().plusMinutes(10);
        
        // forgedStatus is passed through as the inspection filter.
        return inspectionManager.listByToken(urlMeta, token, size, fromTime, toTime, forgedStatus);
    }

    @Override
    public CurrentJobResult getCurrentJobInfo(String jobId) {
        String txId = privateDBHandler.findTxIdOfCurrentJob(urlId, jobId);
        // On a private-store miss, the fallback reads at most 300 inspections from the past year
        // and matches by exact job id, so jobId must be non-null.
        if (null != txId) return getCurrentJobInfoByTx(txId);
        
        // not in the private DB: search the inspections of the last year on the chain
        final List<CurrentJobResult> results = blockHandler.getInspectionManager().listByToken(urlMeta, null, 300, ZonedDateTime.now().minusYears(1), ZonedDateTime.now(), null);
        for (CurrentJobResult job : results) {
            if (jobId.equals(job.getJobId())) {
                return job;
            }
        }
        return null;
    }

    @Override
    public CurrentJobResult getCurrentJobInfoByTx(String jobTx) {
        return blockHandler.getCurrentJobMeta(urlMeta, jobTx);
    }

    @Override
    public Map<String, PageSource> getOriginalPageSources(String jobId) {
        List<PageSource> sources = sharedDBHandler.getOriginalPageSources(jobId);
        // Duplicate context paths collapse to the last source while keeping the first insertion
        // position.
        LinkedHashMap<String, PageSource> resultMap = new LinkedHashMap<>(sources.size());
        for (PageSource pageSource : sources) {
            resultMap.put(pageSource.getContextPath(), pageSource );
        }
        return resultMap;
    }

    @Override
    public ImageSnapshot getOriginalSnapshot(String jobId) {
        ImageSnapshot result = sharedDBHandler.getOriginalImageSnapshot(jobId);
        // Throws instead of returning null, so callers need not check for a missing snapshot.
        if (null == result) {
            throw new IllegalArgumentException("No image snapshot found: jobId " + jobId);
        }
        return result;
    }

    @Override
    public List<ImageSnapshot> getOriginalSnapshotsForTrain(ZonedDateTime recentReset, int maxSize) {
        // Training snapshots are scoped by urlId; the limit and reset time go through unchanged.
        return sharedDBHandler.getOriginalSnapshotsForTrain(urlId, recentReset, maxSize);
    }

    @Override
    public MLTrainResult getTrainResult(OriginalJobResult jobResult) {
        final MLTrainResult result = sharedDBHandler.getMLTrainResult(jobResult.getJobId());
        if (null == result) {
            throw new IllegalArgumentException("No train result found: jobId " + jobResult.getJobId());
        }
        final String expectedChecksum = jobResult.getTrainResult().getChecksum();
        // The model bytes from the shared store must hash (SHA-256, hex) to exactly the checksum
        // recorded on the job, or IllegalStateException is thrown.
        final String actualChecksum = HashUtil.getHexstringSha256(result.getModelData());
        if (!expectedChecksum.equals(actualChecksum)) {
            throw new IllegalStateException("Wrong train result data. checksum failed: jobId " + jobResult.getJobId());
        }
        return result;
    }

    @Override
    public Map<String, PageSource> getCurrentPageSources(String jobId) {
        final List<PageSource> sources = privateDBHandler.getCurrentPageSources(jobId);
        // The private store supplies current page sources, keyed by context path in list order.
        final LinkedHashMap<String, PageSource> resultMap = new LinkedHashMap<>(sources.size());
        for (PageSource pageSource : sources) {
            resultMap.put(pageSource.getContextPath(), pageSource);
        }
        return resultMap;
    }

    @Override
    public ImageSnapshot getCurrentSnapshot(String jobId) {
        final ImageSnapshot result = privateDBHandler.getCurrentImageSnapshot(jobId);
        // A missing current snapshot throws IllegalArgumentException.
        if (null == result) {
            throw new IllegalArgumentException("No image snapshot found: jobId " + jobId);
        }
        return result;
    }

    @Override
    public void deleteSelf() {
        // Removal is rejected here, so no chain removal or change log happens on this node.
        throw new IllegalArgumentException("Permission denied on central Url.");
    }
}
