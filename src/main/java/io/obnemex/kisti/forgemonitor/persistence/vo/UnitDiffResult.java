/*
 * Describes one compared unit: its context path, how it differs, and its changed and total sizes.
 * newUnitDiffResult derives the changed size from the diff type.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

public class UnitDiffResult {

    private String contextPath;
    private DiffType diffType;
    private int changedSize;
    private int totalSize;

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String filePath) {
        this.contextPath = filePath;
    }

    public DiffType getDiffType() {
        return diffType;
    }

    public void setDiffType(DiffType diffType) {
        this.diffType = diffType;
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

    @Override
    public String toString() {
        return "UnitDiffResult [fileName=" + contextPath + ", diffType=" + diffType + ", diffSize=" + changedSize + ", fileSize=" + totalSize + "]";
    }

   


    /**
     * The argument order puts totalSize before changedSize. SAME forces changedSize to 0, and
     * ADDED or REMOVED force it to totalSize, ignoring the argument; for example, ADDED with
     * totalSize 40 and changedSize 5 stores 40. Only other types keep the given changedSize, and a
     * null diffType throws NullPointerException at the switch.
     */
    public static UnitDiffResult newUnitDiffResult(String filePath, DiffType diffType, int totalSize, int changedSize) {
        UnitDiffResult obj = new UnitDiffResult();

        obj.contextPath = filePath;
        obj.totalSize = totalSize;
        obj.diffType = diffType;
        switch (diffType) {
        case SAME:
            obj.setChangedSize(0);
            break;
        case ADDED:
        case REMOVED:
            obj.setChangedSize(totalSize);
            break;
        default:
            obj.setChangedSize(changedSize);
                
        }

        return obj;
    }


}
