/*
 * Holds one hour's aggregate counters of checks, URLs, images, keywords and sources keyed by an
 * hourPeriod string, and converts between that string and a UTC ZonedDateTime. The two static
 * conversions share the UTC zone and the pattern constants. As a result, a period written by
 * fromDateTime parses back with toDateTime to the start of the same UTC hour. equals and hashCode
 * cover all six fields.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import com.google.common.base.Preconditions;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class JobStatistic {

    private String hourPeriod; //yyyyMMddHH
    private int checkCount;
    private int urlCount; 
    private int imageCount;
    private int keywordCount;
    private int sourceCount;

    public String getHourPeriod() {
        return hourPeriod;
    }

    public void setHourPeriod(String hourPeriod) {
        this.hourPeriod = hourPeriod;
    }

    public int getCheckCount() {
        return checkCount;
    }

    public void setCheckCount(int checkCount) {
        this.checkCount = checkCount;
    }

    public int getUrlCount() {
        return urlCount;
    }

    public void setUrlCount(int urlCount) {
        this.urlCount = urlCount;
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
        // Every field has a setter and feeds this hash, so an instance must stay unchanged while
        // it is stored in a HashSet or used as a HashMap key.
        result = prime * result + checkCount;
        result = prime * result + ((hourPeriod == null) ? 0 : hourPeriod.hashCode());
        result = prime * result + imageCount;
        result = prime * result + keywordCount;
        result = prime * result + sourceCount;
        result = prime * result + urlCount;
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
        JobStatistic other = (JobStatistic) obj;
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
        if (urlCount != other.urlCount)
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JobStatistic [hourPeriod=");
        builder.append(hourPeriod);
        builder.append(", checkCount=");
        builder.append(checkCount);
        builder.append(", urlCount=");
        builder.append(urlCount);
        builder.append(", imageCount=");
        builder.append(imageCount);
        builder.append(", keywordCount=");
        builder.append(keywordCount);
        builder.append(", sourceCount=");
        builder.append(sourceCount);
        builder.append("]");
        return builder.toString();
    }

    private static final ZoneId UTCZONE = ZoneId.of("UTC");

    private static final String HOURPERIOD_PATTERN = "yyyyMMddHH"; 
    
    /**
     * withZone makes format shift the input instant to UTC before printing, so a time of 09:45 at
     * offset +02:00 is written with hour 07. The formatter is immutable, so one static instance
     * serves every call.
     */
    private static final DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern(HOURPERIOD_PATTERN).withZone(UTCZONE);

    /**
     * Reads characters 0–3 as the year, 4–5 as the month, 6–7 as the day and 8–9 as the hour, and
     * sets minutes, seconds and nanoseconds to zero in UTC. A null argument fails with
     * NullPointerException and any other length with IllegalArgumentException. Non-digits throw
     * NumberFormatException, and out-of-range values such as month 13 or hour 24 throw
     * DateTimeException.
     */
    public static ZonedDateTime toDateTime(String hourPeriod) {
        Preconditions.checkNotNull(hourPeriod);
        Preconditions.checkArgument(hourPeriod.length() == 10);
    
        //parsing
        return ZonedDateTime.of(
                Integer.parseInt(hourPeriod.substring(0,4)), //year
                Integer.parseInt(hourPeriod.substring(4,6)), //month
                Integer.parseInt(hourPeriod.substring(6,8)), //day
                Integer.parseInt(hourPeriod.substring(8,10)), 0, 0, 0, UTCZONE);

    }


    /**
     * Minutes and smaller fields are dropped, so every time within one UTC hour yields the same
     * period string.
     */
    public static String fromDateTime(ZonedDateTime dateTime) {
        //formatting
        return formatter.format(dateTime);
    }
    
}
