/*
 * Pairs one file sequence number with a map from keyword to its occurrence count, and compares
 * instances by both fields.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import java.util.Map;

public class KeywordResult {

    private int fileSeq;
    /**
     * Values are typed Object: UnitKeywordInfo.fromKeywordResult reads each one through toString
     * and parseInt, while toKeywordResult stores Integer values.
     */
    private Map<String, Object> occurrenceMap; //<keyword : occurrence_count>
    
    public int getFileSeq() {
        return fileSeq;
    }
    public void setFileSeq(int fileSeq) {
        this.fileSeq = fileSeq;
    }
    public Map<String, Object> getOccurrenceMap() {
        return occurrenceMap;
    }
    public void setOccurrenceMap(Map<String, Object> occurrenceMap) {
        this.occurrenceMap = occurrenceMap;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fileSeq;
        result = prime * result + ((occurrenceMap == null) ? 0 : occurrenceMap.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        KeywordResult other = (KeywordResult) obj;
        if (fileSeq != other.fileSeq)
            return false;
        // Map equality compares values with their own equals, so a count stored as Integer 3 and
        // one stored as String "3" make two results unequal.
        if (occurrenceMap == null) {
            if (other.occurrenceMap != null)
                return false;
        } else if (!occurrenceMap.equals(other.occurrenceMap))
            return false;
        return true;
    }
    
    
}
