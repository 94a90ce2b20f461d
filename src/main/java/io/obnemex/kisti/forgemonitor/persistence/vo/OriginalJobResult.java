/*
 * A CrawlJobResult fixed to the ORIGINAL job type that also carries an MLTrainResult.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.MLTrainResult;

public class OriginalJobResult extends CrawlJobResult {

    private static final long serialVersionUID = 3078388528732216209L;
    private MLTrainResult trainResult;


    public OriginalJobResult() {
        super(CrawlJobType.ORIGINAL);
    }


    public MLTrainResult getTrainResult() {
        return trainResult;
    }

    public void setTrainResult(MLTrainResult trainResult) {
        this.trainResult = trainResult;
    }


    /**
     * Reports FAILED only when the result status is JobResultStatus.FAILED; any other status,
     * including null, yields NOTAPPLIED.
     */
    @Override
    public ForgedStatus getForgedStatus() {
        return JobResultStatus.FAILED.equals(getResultStatus()) ? ForgedStatus.FAILED : ForgedStatus.NOTAPPLIED;
    }

    
}
