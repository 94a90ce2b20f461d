/*
 * Summarizes a source comparison: counts and sizes over a list of UnitDiffResult entries, plus
 * keyword totals over a list of KeywordResult entries. newSourceCheckResult derives every counter
 * from the two lists and keeps the lists themselves. shallowCopy produces a copy that holds only
 * the counters. Both lists are marked NON_NULL for Jackson, so that copy serializes without them.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

public class SourceCheckResult implements Cloneable {

    private int totalCount;
    private int changedCount;
    private int changedSize;
    private int totalSize;
    private int doubtKeywordCount;
    private int doubtFileCount;


    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<UnitDiffResult> diffResultList;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<KeywordResult> keywordResultList;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getChangedCount() {
        return changedCount;
    }

    public void setChangedCount(int changedCount) {
        this.changedCount = changedCount;
    }

    public int getDoubtKeywordCount() {
        return doubtKeywordCount;
    }
    public void setDoubtKeywordCount(int doubtKeywordCount) {
        this.doubtKeywordCount = doubtKeywordCount;
    }
    public int getDoubtFileCount() {
        return doubtFileCount;
    }
    public void setDoubtFileCount(int doubtFileCount) {
        this.doubtFileCount = doubtFileCount;
    }
    public int getChangedSize() {
        return changedSize;
    }
    public void setChangedSize(int changedSize) {
        this.changedSize = changedSize;
    }
    public int getTotalSize() {
        return totalSize;
    }
    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
    public List<UnitDiffResult> getDiffResultList() {
        return diffResultList;
    }
    public void setDiffResultList(List<UnitDiffResult> diffResultList) {
        this.diffResultList = diffResultList;
    }

    public List<KeywordResult> getKeywordResultList() {
        return keywordResultList;
    }

    public void setKeywordResultList(List<KeywordResult> wordResultList) {
        this.keywordResultList = wordResultList;
    }

    /**
     * totalCount is the number of diff entries, and totalSize sums every entry's totalSize. Only
     * entries whose type is not SAME add to changedCount and changedSize, and a null diff type
     * counts as changed. keywordCountSum is stored as given rather than recomputed; the size of
     * keywordResultList becomes doubtFileCount. Example: a SAME entry of total 100, an ADDED entry
     * of total 40 (changed 40) and another changed entry of total 200 with changed 30 give
     * totalCount 3, changedCount 2, changedSize 70 and totalSize 340. Either list being null
     * throws NullPointerException.
     */
    public static  SourceCheckResult newSourceCheckResult(List<UnitDiffResult> diffResultList,
            List<KeywordResult> keywordResultList, int keywordCountSum) {
        
        SourceCheckResult sourcesResult = new SourceCheckResult();

        int changedCount = 0;
        int totalCount = 0;
        int changedSize = 0;
        int totalSize = 0;

        totalCount = diffResultList.size();


        for( UnitDiffResult diffInfo : diffResultList ) {
            if(DiffType.SAME == diffInfo.getDiffType()) {
                totalSize += diffInfo.getTotalSize();
            } else {
                ++changedCount;
                changedSize += diffInfo.getChangedSize();
                totalSize += diffInfo.getTotalSize();
            }
        }

        sourcesResult.setChangedCount(changedCount);
        sourcesResult.setTotalCount(totalCount);

        sourcesResult.setChangedSize(changedSize);
        sourcesResult.setTotalSize(totalSize);
        sourcesResult.setDiffResultList(diffResultList);

        sourcesResult.setDoubtKeywordCount(keywordCountSum);
        sourcesResult.setDoubtFileCount(keywordResultList.size());
        sourcesResult.setKeywordResultList(keywordResultList);

        return sourcesResult;
    }

 
    /**
     * Prints the whole diff and keyword lists through their own toString, so the output grows with
     * the number of entries.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SourceCheckResult [totalCount=");
        builder.append(totalCount);
        builder.append(", changedCount=");
        builder.append(changedCount);
        builder.append(", changedSize=");
        builder.append(changedSize);
        builder.append(", totalSize=");
        builder.append(totalSize);
        builder.append(", doubtKeywordCount=");
        builder.append(doubtKeywordCount);
        builder.append(", doubtFileCount=");
        builder.append(doubtFileCount);
        builder.append(", diffResultList=");
        builder.append(diffResultList);
        builder.append(", keywordResultList=");
        builder.append(keywordResultList);
        builder.append("]");
        return builder.toString();
    }

    /**
     * clone copies each field into a new instance. The list references are then cleared on the
     * copy alone, so the original keeps its lists and the copy carries only the six counters.
     */
    public SourceCheckResult shallowCopy() {
        try {
            SourceCheckResult copy = (SourceCheckResult) clone();
            copy.setDiffResultList(null);
            copy.setKeywordResultList(null);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
