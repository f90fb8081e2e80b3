/*
 * Storm bolt that ends the in-play branch of the topology: it takes the settlement record from the
 * first field of each incoming tuple and passes it to the reduce service. It emits nothing and
 * declares no output streams.
 */
package com.mibetra.booker.topo.bolt;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Tuple;

import com.mibetra.booker.service.ReduceService;
import com.mibetra.booker.service.impl.ReduceServiceImpl;
import com.mibetra.vb.dto.InplayReduceInfo;

import java.util.Map;

/**
 * 滚球归并: settles in-play tickets whose delay has passed.
 */
public class InplayReduceBolt implements IRichBolt {
    private static final long serialVersionUID = 1L;

    /**
     * Each bolt instance builds its own service when the object is constructed, so the service
     * exists before prepare runs.
     */
    private ReduceService reduceService = new ReduceServiceImpl();

    @Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector outputCollector) {

    }

    @Override
    public void execute(Tuple input) {
        // The tuple's first value must be an InplayReduceInfo; any other type throws
        // ClassCastException before the service is reached.
        reduceService.reduce((InplayReduceInfo) input.getValue(0));
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer fieldsDeclarer) {

    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        // Returning null adds no component-specific settings to the topology configuration.
        return null;
    }
}
