/*
 * Holds hourly counters for one URL identified by urlId: checks, images, keywords and sources,
 * keyed by an hourPeriod string and with no URL count. equals and hashCode cover all six fields,
 * so two instances match only when the period, the URL and every count agree. toString lists all
 * six fields.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

public class UrlJobStatistic {

    /**
     * Stored as given, with no format check here; JobStatistic.toDateTime accepts only
     * ten-character strings.
     */
    private String hourPeriod;
    /**
     * Null is allowed: equals and hashCode treat a null urlId as a distinct value rather than
     * failing.
     */
    private String urlId;
    private int checkCount;
    private int imageCount;
    private int keywordCount;
    private int sourceCount;

    public String getHourPeriod() {
        return hourPeriod;
    }

    public void setHourPeriod(String hourPeriod) {
        this.hourPeriod = hourPeriod;
    }

    public String getUrlId() {
        return urlId;
    }

    public void setUrlId(String urlId) {
        this.urlId = urlId;
    }

    public int getCheckCount() {
        return checkCount;
    }

    public void setCheckCount(int checkCount) {
        this.checkCount = checkCount;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public int getKeywordCount() {
        return keywordCount;
    }

    public void setKeywordCount(int keywordCount) {
        this.keywordCount = keywordCount;
    }

    public int getSourceCount() {
        return sourceCount;
    }

    public void setSourceCount(int sourceCount) {
        this.sourceCount = sourceCount;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Every setter changes this hash, so an instance must stay unchanged while it is stored in
        // a hash-based set or map.
        result = prime * result + checkCount;
        result = prime * result + ((hourPeriod == null) ? 0 : hourPeriod.hashCode());
        result = prime * result + imageCount;
        result = prime * result + keywordCount;
        result = prime * result + sourceCount;
        result = prime * result + ((urlId == null) ? 0 : urlId.hashCode());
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
        UrlJobStatistic other = (UrlJobStatistic) obj;
        // The integer counters and the two strings are compared one by one, and a null hourPeriod
        // or urlId equals only another null in the same field.
        if (checkCount != other.checkCount)
            return false;
        if (hourPeriod == null) {
            if (other.hourPeriod != null)
                return false;
        } else if (!hourPeriod.equals(other.hourPeriod))
            return false;
        if (imageCount != other.imageCount)
            return false;
        if (keywordCount != other.keywordCount)
            return false;
        if (sourceCount != other.sourceCount)
            return false;
        if (urlId == null) {
            if (other.urlId != null)
                return false;
        } else if (!urlId.equals(other.urlId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UrlJobStatistic [hourPeriod=");
        builder.append(hourPeriod);
        builder.append(", urlId=");
        builder.append(urlId);
        builder.append(", checkCount=");
        builder.append(checkCount);
        builder.append(", imageCount=");
        builder.append(imageCount);
        builder.append(", keywordCount=");
        builder.append(keywordCount);
        builder.append(", sourceCount=");
        builder.append(sourceCount);
        builder.append("]");
        return builder.toString();
    }

}
