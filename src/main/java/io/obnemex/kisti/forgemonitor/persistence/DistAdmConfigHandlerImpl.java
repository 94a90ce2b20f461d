/*
 * Adapts the admin-config handler for a distributed node. Writing the shared monitoring config
 * throws, while the private monitoring config is read from and written to the private raw store
 * through a MyBatis ConfigMapper. Private values are kept as items in the monitoring section, and
 * fromRawConfig and toRawConfig convert between those items and MonitorAdminConfig. A write
 * replaces the whole section in one session, committing on success and rolling back on a runtime
 * failure.
 */
package io.obnemex.kisti.forgemonitor.persistence;

import io.obnemex.kisti.forgemonitor.common.vo.MonitorAdminConfig;
import io.obnemex.kisti.forgemonitor.persistence.block.CoinstackBasedBlockHandler;
import io.obnemex.kisti.forgemonitor.persistence.raw.ConfigMapper;
import io.obnemex.kisti.forgemonitor.persistence.raw.RawDataHandler;
import io.obnemex.kisti.forgemonitor.persistence.vo.ConfMultiItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class DistAdmConfigHandlerImpl extends CentralAdmConfigHandlerImpl {
    public DistAdmConfigHandlerImpl(CoinstackBasedBlockHandler blockHandler, RawDataHandler sharedDBHandler, RawDataHandler privateDBHandler) {
        super(blockHandler, sharedDBHandler, privateDBHandler);
    }

    @Override
    synchronized public void putSharedMonitoringConfig(MonitorAdminConfig conf) {
        // Rejects every call on this node, so shared settings stay read-only here.
        throw new IllegalArgumentException("can't modify shared config in DIST node");
    }

    @Override
    public MonitorAdminConfig getPrivateMonitoringConfig() {
        // The session is closed in finally, even when parsing a stored value throws.
        final SqlSession session = privateDBHandler.openSession();
        try {
            final ConfigMapper mapper = session.getMapper(ConfigMapper.class);

            final List<ConfMultiItem> confs = mapper.selectConfMultiItems(ConfigMapper.SECTION_MONITORING, null);
            return fromRawConfig(confs);
        } finally {
            session.close();
        }
    }

    @Override
    public void putPrivateMonitoringConfig(MonitorAdminConfig conf) {
        final SqlSession session = privateDBHandler.openSession();
        try {
            final ConfigMapper mapper = session.getMapper(ConfigMapper.class);

            // Read, modify, write. Every field of the private config comes from conf.
            final List<ConfMultiItem> prevConfs = mapper.selectConfMultiItems(ConfigMapper.SECTION_MONITORING, null);
            final MonitorAdminConfig prevConfig = fromRawConfig(prevConfs);
            prevConfig.setDuration(conf.getDuration());
            prevConfig.setAlarmNumTimes(conf.getAlarmNumTimes());
            prevConfig.setRetryCount(conf.getRetryCount());
            prevConfig.setMlImageThreshold(conf.getMlImageThreshold());
            prevConfig.setKeywordThreshold(conf.getKeywordThreshold());
            prevConfig.setSourceThreshold(conf.getSourceThreshold());

            // The delete and insert share one session and are committed together, so a failure
            // between them is rolled back and the old items are not lost.
            mapper.deleteConfItems(ConfigMapper.SECTION_MONITORING, null);
            mapper.insertConfItems(ConfigMapper.SECTION_MONITORING, toRawConfig(prevConfig));
            session.commit();
        } catch (RuntimeException ex) {
            // Rolls back and rethrows so the caller sees the original failure; checked exceptions
            // are not caught here.
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
    }

    /**
     * Items with unrecognised names are skipped, and missing items leave MonitorAdminConfig's
     * defaults. Only the first value of each item is parsed, so an item duration with values
     * ["30"] gives setDuration(30). An empty value list or a non-numeric value throws.
     */
    static MonitorAdminConfig fromRawConfig(List<ConfMultiItem> confs) {
        final MonitorAdminConfig conf = new MonitorAdminConfig();
        for (ConfMultiItem confItem : confs) {
            switch (confItem.getItem()) {
                case ConfigMapper.ITEM_DURATION:
                    conf.setDuration(Integer.parseInt(confItem.getValues().get(0)));
                    break;
                case ConfigMapper.ITEM_ALARMNUMTIMES:
                    conf.setAlarmNumTimes(Integer.parseInt(confItem.getValues().get(0)));
                    break;
                case ConfigMapper.ITEM_RETRYCOUNT:
                    conf.setRetryCount(Integer.parseInt(confItem.getValues().get(0)));
                    break;
                case ConfigMapper.ITEM_MLIMAGETHRESHOLD:
                    conf.setMlImageThreshold(Double.parseDouble(confItem.getValues().get(0)));
                    break;
                case ConfigMapper.ITEM_KEYWORDTHRESHOLD:
                	// The keyword threshold is parsed as an integer, while the ML image and source
                	// thresholds are doubles.
                	conf.setKeywordThreshold(Integer.parseInt(confItem.getValues().get(0)));
                	break;
                case ConfigMapper.ITEM_SOURCETHRESHOLD:
                	conf.setSourceThreshold(Double.parseDouble(confItem.getValues().get(0)));
                	break;
                default:
                    break;
            }
        }
        return conf;
    }

    /**
     * Builds six items with one value each, in a fixed order, and boxes each value with the same
     * type that fromRawConfig parses it back as.
     */
    static List<ConfMultiItem> toRawConfig(MonitorAdminConfig conf) {
        final List<ConfMultiItem> rawConfs = new ArrayList<>();
        rawConfs.add(ConfMultiItem.newConf(ConfigMapper.ITEM_DURATION, new Integer[] { conf.getDuration() }));
        rawConfs.add(ConfMultiItem.newConf(ConfigMapper.ITEM_ALARMNUMTIMES, new Integer[] { conf.getAlarmNumTimes() }));
        rawConfs.add(ConfMultiItem.newConf(ConfigMapper.ITEM_RETRYCOUNT, new Integer[] { conf.getRetryCount() }));
        rawConfs.add(ConfMultiItem.newConf(ConfigMapper.ITEM_MLIMAGETHRESHOLD, new Double[] { conf.getMlImageThreshold() }));
        rawConfs.add(ConfMultiItem.newConf(ConfigMapper.ITEM_KEYWORDTHRESHOLD, new Integer[] { conf.getKeywordThreshold() }));
        rawConfs.add(ConfMultiItem.newConf(ConfigMapper.ITEM_SOURCETHRESHOLD, new Double[] { conf.getSourceThreshold() }));
        return rawConfs;
    }

}
