/*
 * Builds and launches a stream topology in which a ticket spout feeds a check bolt. The check bolt
 * routes tuples on an "early" stream to one calculate bolt group and on an "inplay" stream to
 * another, and the "inplay" output of that second group is merged by a reduce bolt. Every
 * parallelism count is read from configuration. With a command-line argument the topology is
 * submitted to a cluster under that name; without one it runs in an in-process local cluster while
 * the main thread blocks indefinitely.
 */
package com.mibetra.booker;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;
import backtype.storm.topology.TopologyBuilder;

import com.alibaba.jstorm.client.ConfigExtension;
import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.topo.bolt.CalculateBolt;
import com.mibetra.booker.topo.bolt.CheckBolt;
import com.mibetra.booker.topo.bolt.InplayReduceBolt;
import com.mibetra.booker.topo.spout.TicketSpout;
import com.mibetra.vb.dto.TicketDetailInfo;
import com.mibetra.vb.dto.TicketInfo;
import com.mibetra.vb.dto.TicketMatchInfo;

import java.util.Date;

public class TopologyStart {
    /**
     * Created when the class initialises, so configuration is loaded (and its reload schedule
     * started) before main builds anything.
     */
    private static final ConfigReader CONFIG_READER = ConfigReader.getConfigReader();

    @SuppressWarnings("Duplicates")
    public static void main(String[] args) throws Exception {

        TopologyBuilder builder = new TopologyBuilder();

        Config conf = new Config();

        // Integer.valueOf throws if "spout.num" is missing or not numeric, so a bad count stops
        // startup before any topology is submitted.
        builder.setSpout("ticket_input", new TicketSpout(), Integer.valueOf(CONFIG_READER.get("spout.num"))).addConfigurations(conf);

        // 检查线程
        builder.setBolt("check", new CheckBolt(), Integer.valueOf(CONFIG_READER.get("check.bolt.num")))
                .localOrShuffleGrouping("ticket_input").addConfigurations(conf);

        // 早盘处理线程
        builder.setBolt("early_calculate", new CalculateBolt(), Integer.valueOf(CONFIG_READER.get("early.calculate.bolt.num")))
                .localOrShuffleGrouping("check", "early").addConfigurations(conf);

        // 滚球并发处理线程
        builder.setBolt("inplay_calculate", new CalculateBolt(), Integer.valueOf(CONFIG_READER.get("inplay.calculate.bolt.num")))
                .localOrShuffleGrouping("check", "inplay").addConfigurations(conf);
        // 滚球归并线程
        builder.setBolt("inplay_reduce", new InplayReduceBolt(), Integer.valueOf(CONFIG_READER.get("inplay.reduce.bolt.num")))
                .localOrShuffleGrouping("inplay_calculate", "inplay").addConfigurations(conf);

        // Registrations whose classes cannot be found are skipped instead of failing startup, and
        // messages time out after 20 seconds.
        Config.setSkipMissingKryoRegistrations(conf, true);
        Config.setMessageTimeoutSecs(conf, 20);

        conf.setFallBackOnJavaSerialization(false);
        conf.setDebug(false);
        // Zero ackers turns off tuple tracking, so tuples emitted by the spout are not replayed
        // when processing fails.
        conf.setNumAckers(0);

        // 注册
        conf.registerSerialization(TicketInfo.class);
        // With the Java serialization fallback turned off, the ticket objects and Date values
        // passed between components must be handled by Kryo through these registrations.
        conf.registerSerialization(TicketDetailInfo.class);
        conf.registerSerialization(TicketMatchInfo.class);
        conf.registerSerialization(Date.class);

        // These are JStorm extensions: tasks are placed on different nodes where possible, and
        // performance metrics are turned off.
        ConfigExtension.setTaskOnDifferentNode(conf, true);
        ConfigExtension.setPerformanceMetrics(conf, false);


        // Any argument selects cluster mode; args[0] becomes the topology name and the worker
        // count comes from "worker.num".
        if (args != null && args.length > 0) {
            conf.setNumWorkers(Integer.valueOf(CONFIG_READER.get("worker.num")));
            StormSubmitter.submitTopologyWithProgressBar(args[0], conf, builder.createTopology());
        } else {
            // Local mode runs every component inside this JVM under the fixed name "booker".
            LocalCluster cluster = new LocalCluster();
            cluster.submitTopology("booker", conf, builder.createTopology());
            // Nothing ever notifies this monitor, so main waits here forever and the local cluster
            // keeps running; any throwable is swallowed and the loop goes back to waiting.
            synchronized (TopologyStart.class) {
                while (true) {
                    try {
                        TopologyStart.class.wait();
                    } catch (final Throwable e) {
                    }
                }
            }
        }
    }
}
