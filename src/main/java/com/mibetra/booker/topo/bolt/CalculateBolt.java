/*
 * Runs each ticket through the calculate service and holds any resulting in-play reduction in a
 * delay queue until its delay expires, then emits it on the "inplay" stream. The queue is static,
 * so every instance of this bolt in one worker JVM offers into the same queue. Only the instance
 * whose component id is "inplay_calculate" starts a drain thread in prepare. That thread takes
 * expired entries and emits them through its own collector, and cleanup interrupts it to end the
 * loop.
 */
package com.mibetra.booker.topo.bolt;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import com.mibetra.booker.service.CalculateService;
import com.mibetra.booker.service.impl.CalculateServiceImpl;
import com.mibetra.vb.dto.InplayReduceInfo;
import com.mibetra.vb.dto.TicketInfo;

import java.util.Map;
import java.util.concurrent.DelayQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculateBolt implements IRichBolt, Runnable {
    private static final Logger logger = LoggerFactory.getLogger("booker");

    private static final long serialVersionUID = 1L;

    private CalculateService calculateService = new CalculateServiceImpl();

    /**
     * Release time comes from InplayReduceInfo's Delayed implementation; take() returns an entry
     * only after its delay has run out.
     */
    private static DelayQueue<InplayReduceInfo> blockingQueue = new DelayQueue<>();

    OutputCollector outputCollector;

    private transient Thread drainThread;

    @Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector outputCollector) {
        this.outputCollector = outputCollector;

        // only the in-play calculate component drains the delay queue
        String componentId = context.getThisComponentId();
        // Instances with any other component id still queue items in execute, but they start no
        // thread that takes from the queue.
        if ("inplay_calculate".equals(componentId)) {
            drainThread = new Thread(this);
            drainThread.start();
        }
    }

    @Override
    public void execute(Tuple input) {
        // The field order matches CheckBolt's output: index 0 is the ticket and index 1 is the
        // message id.
        TicketInfo ticketInfo = (TicketInfo) input.getValue(0);
        String msgId = (String) input.getValue(1);

        InplayReduceInfo inplayReduceInfo = calculateService.calculate(ticketInfo, msgId);
        // A null result queues and emits nothing for this tuple.
        if (inplayReduceInfo == null)
            return;

        blockingQueue.offer(inplayReduceInfo);
        logger.info("put {} in queue", ticketInfo.getTid());
    }

    @Override
    public void cleanup() {
        if (drainThread != null) {
            drainThread.interrupt();
        }
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer fieldsDeclarer) {
        fieldsDeclarer.declareStream("inplay", new Fields("inplayReduceInfo"));
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        return null;
    }

    @Override
    public void run() {
        while (true) {
            try {
                InplayReduceInfo inplayReduceInfo = blockingQueue.take();
                outputCollector.emit("inplay", new Values(inplayReduceInfo));
            } catch (InterruptedException e) {
                // An interrupt from cleanup arrives here while the thread is blocked in take() and
                // ends the thread. Any other exception is logged and the loop keeps draining.
                return;
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }
}
