/*
 * Validates each incoming ticket with the check service and routes accepted tickets onto one of
 * two streams by their in-play flag; rejected tickets are only logged. Both streams carry the
 * ticket together with its message id.
 */
package com.mibetra.booker.topo.bolt;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import com.mibetra.booker.service.CheckService;
import com.mibetra.booker.service.impl.CheckServiceImpl;
import com.mibetra.vb.dto.TicketInfo;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckBolt implements IRichBolt {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger("booker");

    OutputCollector outputCollector;
    private CheckService checkService = new CheckServiceImpl();

    @Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector outputCollector) {
        this.outputCollector = outputCollector;
    }

    @Override
    public void execute(Tuple input) {
        // Both values are cast directly, so the upstream spout must emit a TicketInfo first and a
        // String id second.
        TicketInfo ticketInfo = (TicketInfo) input.getValue(0);
        String msgId = (String) input.getValue(1);

        if (checkService.check(ticketInfo, msgId)) {
            // A flag of 1 selects the in-play stream; every other value, including 0, goes to
            // early.
            if(ticketInfo.getDeathOrInplay() == 1) {
                outputCollector.emit("inplay", new Values(ticketInfo, msgId));
            } else {
                outputCollector.emit("early", new Values(ticketInfo, msgId));
            }
        } else {
            // A rejected ticket emits nothing, so no downstream bolt sees it.
            logger.info("{} is rejected", ticketInfo.getTid());
        }

    }

    /**
     * Nothing to release; this bolt starts no threads or connections of its own.
     */
    @Override
    public void cleanup() {

    }

    /**
     * 多种业务会定向发到不同的bolt
     * early: 早盘
     * inplay: 滚球
     */
    @Override
    public void declareOutputFields(OutputFieldsDeclarer fieldsDeclarer) {
        fieldsDeclarer.declareStream("early", new Fields("ticketInfo", "msgId"));
        fieldsDeclarer.declareStream("inplay", new Fields("ticketInfo", "msgId"));
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        // Returning null means there are no component-specific configuration overrides.
        return null;
    }
}
