/*
 * A CURRENT crawl result that carries the forged status found, the source and ML check results,
 * and the id of the original job. isLowerMatching decides whether one result outranks another. It
 * compares forged status weight first and, when the statuses are equal, uses a measure specific to
 * that status.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.MLCheckResult;

import java.io.Serializable;

public class CurrentJobResult extends CrawlJobResult implements Serializable {
	private static final long serialVersionUID = 5714642245788799361L;
	
	private String originalJobId;
	/**
	 * Stays NOTAPPLIED until a check sets it.
	 */
	private ForgedStatus forgedStatus = ForgedStatus.NOTAPPLIED;
	private SourceCheckResult sourceCheckResult;
	private MLCheckResult mlResult;
	
	public CurrentJobResult() {
		super(CrawlJobType.CURRENT);
	}
	

	public String getOriginalJobId() {
		return originalJobId;
	}

	public void setOriginalJobId(String originalJobId) {
		this.originalJobId = originalJobId;
	}

	@Override
	public ForgedStatus getForgedStatus() {
		return forgedStatus;
	}

	public void setForgedStatus(ForgedStatus forgedStatus) {
		this.forgedStatus = forgedStatus;
	}

	public SourceCheckResult getSourceCheckResult() {
		return sourceCheckResult;
	}

	public void setSourceCheckResult(SourceCheckResult sourceCheckResult) {
		this.sourceCheckResult = sourceCheckResult;
	}

	public MLCheckResult getMlResult() {
		return mlResult;
	}

	public void setMlResult(MLCheckResult mlResult) {
		this.mlResult = mlResult;
	}
	
	public boolean isLowerMatching(CurrentJobResult that) {
		return isLowerMatching(this, that);
	}

	/**
	 * True when o1 ranks above o2. Different statuses compare weights, so weight 3 against 1 gives
	 * true. When the statuses are equal: KEYWORD compares keyword list sizes. SOURCE compares
	 * changed/total ratios by cross-multiplying instead of dividing, so 2 of 10 against 1 of 4
	 * gives 2*4 - 1*10 = -2, which is false. IMAGE is true only when o1's ML score is lower. Any
	 * other status gives false. Both statuses must be non-null, and the check result the status
	 * needs must be present.
	 */
	public static boolean isLowerMatching(CurrentJobResult o1, CurrentJobResult o2) {
		int result = 0;
		
		if(!o1.getForgedStatus().equals(o2.getForgedStatus())) {
			return (o1.getForgedStatus().getWeight() - o2.getForgedStatus().getWeight()) > 0;
		}

		switch (o1.getForgedStatus()) {
		case KEYWORD :
			result = o1.getSourceCheckResult().getKeywordResultList().size() - o2.getSourceCheckResult().getKeywordResultList().size();
			break;
		case SOURCE :
			result = o1.getSourceCheckResult().getChangedSize() * o2.getSourceCheckResult().getTotalSize() - 
			o2.getSourceCheckResult().getChangedSize() * o1.getSourceCheckResult().getTotalSize();
			break;
		case IMAGE : 
			result = o1.getMlResult().getScore() < o2.getMlResult().getScore() ? 1 : 0;
			break;
		default :
			return false;
		}
	
		return result > 0;
	}
}
