/*
 * Flattens KeywordResult objects into one row per file sequence and word with its count, and
 * regroups such rows into KeywordResult objects. A round trip through fromKeywordResult and
 * toKeywordResult keeps the shape but not every detail. It turns every count into an Integer,
 * sorts files by sequence and words alphabetically, merges results sharing a sequence, and drops
 * results whose maps are empty.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UnitKeywordInfo {

    private int fileSeq;
    private String word;
    private int occurredCount;

    public UnitKeywordInfo(int fileSeq, String word, int occurredCount) {
        super();
        this.fileSeq = fileSeq;
        this.occurredCount = occurredCount;
        this.word = word;
    }

    public UnitKeywordInfo() {
        super();
    }

    public void setFileSeq(int fileSeq) {
        this.fileSeq = fileSeq;
    }

    public void setOccurredCount(int occurredCount) {
        this.occurredCount = occurredCount;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public int getFileSeq() {
        return fileSeq;
    }

    public int getOccurredCount() {
        return occurredCount;
    }

    public String getWord() {
        return word;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UnitKeywordInfo [fileSeq=");
        builder.append(fileSeq);
        builder.append(", word=");
        builder.append(word);
        builder.append(", occurredCount=");
        builder.append(occurredCount);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fileSeq;
        result = prime * result + occurredCount;
        result = prime * result + ((word == null) ? 0 : word.hashCode());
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
        UnitKeywordInfo other = (UnitKeywordInfo) obj;
        if (fileSeq != other.fileSeq)
            return false;
        if (occurredCount != other.occurredCount)
            return false;
        if (word == null) {
            if (other.word != null)
                return false;
        } else if (!word.equals(other.word))
            return false;
        return true;
    }

    /**
     * Rows follow the list order and each map's own iteration order. A value whose text is not an
     * int, such as "x" or "2.5", becomes 1, while a null map or null value throws
     * NullPointerException. Example: fileSeq 7 with {"a": 3, "b": "x"} yields (7, "a", 3) and (7,
     * "b", 1).
     */
    public static List<UnitKeywordInfo> fromKeywordResult(List<KeywordResult> keywordResultList) {


        List<UnitKeywordInfo> unitList = new ArrayList<UnitKeywordInfo>();
        for(KeywordResult keywordResult : keywordResultList ){
            for (Map.Entry<String,Object> ent : keywordResult.getOccurrenceMap().entrySet()) { 

                int occurredCount = 1;
                try {
                    occurredCount = Integer.parseInt(ent.getValue().toString());
                } catch (NumberFormatException e) {
                    occurredCount = 1;
                }

                unitList.add(new UnitKeywordInfo(keywordResult.getFileSeq(), ent.getKey(), occurredCount));
            }

        }

        return unitList;
    }


   /**
    * The TreeMap keyed by fileSeq returns results in ascending sequence order. Each occurrence map
    * is also a TreeMap, so words come out sorted, and a null word throws NullPointerException.
    * Counts are stored as boxed Integer. Example: rows (9, "b", 2), (3, "a", 1) and (9, "a", 4)
    * yield one result for 3 with {a=1}, then one for 9 with {a=4, b=2}.
    */
   public static List<KeywordResult>  toKeywordResult(List<UnitKeywordInfo> unitList ) {

        TreeMap<Integer, KeywordResult> seqResultMap = new TreeMap<Integer, KeywordResult>();
        for(UnitKeywordInfo unit : unitList) {
    
            KeywordResult kResult = seqResultMap.get(unit.getFileSeq());
            if(null == kResult) {
               kResult = new KeywordResult();
               kResult.setFileSeq(unit.getFileSeq());
               kResult.setOccurrenceMap(new TreeMap<String,Object>());
               seqResultMap.put(unit.getFileSeq(),kResult);
            }
    
            //a repeated word replaces the earlier count
            kResult.getOccurrenceMap().put(unit.getWord(), unit.getOccurredCount());
        }
    
        return new ArrayList<KeywordResult>(seqResultMap.values());
    }
}
