/*
 * Bridges a message queue into the topology. In open it starts a push consumer for either RocketMQ
 * or Aliyun ONS, chosen by the "mq.type" setting. Both listener callbacks pass the message body
 * and id to handleAndEmit, which deserializes the body into a TicketInfo and emits it with the
 * message id on the default stream. Tuples therefore come from the consumers' callback threads
 * rather than from nextTuple. close shuts down whichever consumer was created.
 */
package com.mibetra.booker.topo.spout;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichSpout;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.util.SerializeUtil;
import com.mibetra.vb.dto.TicketInfo;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TicketSpout implements IRichSpout, MessageListenerConcurrently, MessageListener {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger("booker");
    SpoutOutputCollector spoutOutputCollector;
    /**
     * These are transient, so they are not carried when the spout is serialized; they are created
     * in open. For a given mq.type only one of the two is set and the other stays null.
     */
    private transient Consumer onsConsumer;
    private transient DefaultMQPushConsumer rocketMQConsumer;

    /**
     * This field is static, so all spout instances in a JVM read settings through the same reader.
     */
    private static ConfigReader configReader = ConfigReader.getConfigReader();
    @Override
    public void open(Map map, TopologyContext topologyContext, SpoutOutputCollector spoutOutputCollector) {
        this.spoutOutputCollector = spoutOutputCollector;
        initMQConsumer();
    }

    @Override
    public void close() {
        if (onsConsumer != null) {
            onsConsumer.shutdown();
        }
        if (rocketMQConsumer != null) {
            rocketMQConsumer.shutdown();
        }
    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public void nextTuple() {
        Thread.currentThread().suspend();
    }

    @Override
    public void ack(Object o) {

    }

    @Override
    public void fail(Object o) {

    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {
        // CheckBolt reads these fields by index, so their order matters.
        outputFieldsDeclarer.declare(new Fields("ticketInfo", "msgId"));
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        return null;
    }

    private void initMQConsumer() {
        String mqType = configReader.get("mq.type");
        // Matching ignores case. A value that is neither ROCKETMQ nor ONS starts no consumer, so
        // the spout emits nothing.
        if (mqType.equalsIgnoreCase("ROCKETMQ")) {
            initRocketMQConsumer();
        } else if (mqType.equalsIgnoreCase("ONS")) {
            initONSConsumer();
        }
    }

    private void initONSConsumer() {
        final Properties properties = new Properties();
        String cid = configReader.get("ons.consumer.id");
        String accessKey = configReader.get("ons.access.key");
        String secretKey = configReader.get("ons.secret.key");
        String topic = configReader.get("mq.trade.topic");
        String tag = configReader.get("mq.trade.tag");
        properties.put("ConsumerId", cid);
        properties.put("AccessKey", accessKey);
        properties.put("SecretKey", secretKey);

        // The consumer id and credentials are passed as properties. Subscribing with this object
        // registers consume() as the callback for the topic and tag.
        Consumer consumer = ONSFactory.createConsumer(properties);
        onsConsumer = consumer;
        consumer.subscribe(topic, tag, this);
        consumer.start();

        logger.info("ONS Consumer Started. CID:{} Topic:{} Tag{}", cid, topic, tag);
    }

    private void initRocketMQConsumer() {

        String groupName = configReader.get("mq.group.name");
        String namesrvAddr = configReader.get("mq.namesrv.addr");

        String topic = configReader.get("mq.trade.topic");
        String tag = configReader.get("mq.trade.tag");

        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(groupName);
        rocketMQConsumer = consumer;
        try {
            // The first six characters of a random UUID give each spout instance its own client
            // instance name within the JVM.
            consumer.setInstanceName(UUID.randomUUID().toString().substring(0, 6));
            consumer.setNamesrvAddr(namesrvAddr);
            // A group with no stored offset starts from the newest messages. CLUSTERING spreads
            // the topic's messages across the group, so each message goes to one member.
            consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
            consumer.setMessageModel(MessageModel.CLUSTERING);
            consumer.subscribe(topic, tag);
            consumer.registerMessageListener(this);
            consumer.start();
            logger.info("RocketMQ Consumer Started. Group:{} NameServer:{} Topic:{} Tag:{}", groupName, namesrvAddr, topic, tag);
        } catch (MQClientException e) {
            logger.error("", e);
            // Rethrowing as an unchecked exception makes open fail instead of leaving a spout with
            // no running consumer.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Action consume(Message message, ConsumeContext consumeContext) {
        // The message is committed once handleAndEmit returns, including when deserialization
        // failed and was only logged.
        handleAndEmit(message.getBody(), message.getMsgID());

        return Action.CommitMessage;
    }

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> list, ConsumeConcurrentlyContext consumeConcurrentlyContext) {
        // Reads the first message in the delivered list, then reports the whole list as consumed.
        MessageExt me = list.get(0);
        handleAndEmit(me.getBody(), me.getMsgId());

        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }

    /**
     * The method is synchronized, so calls from concurrent consumer threads reach the collector
     * one at a time.
     */
    private synchronized void handleAndEmit(byte[] messageBody, String messageId) {
        try {
            TicketInfo ticketInfo = (TicketInfo) SerializeUtil.deserialize(messageBody);

            // elapsed is the number of milliseconds between the sender's timestamp and now; for
            // example, a message sent at 1000 and received at 1250 logs 250.
            logger.info("[RECEIVE]tid: {} msgId: {} elapsed: {}", ticketInfo.getTid(), messageId, System.currentTimeMillis() - ticketInfo.getMsgSendTime());
            spoutOutputCollector.emit(new Values(ticketInfo, messageId));
        } catch (Exception e) {
            // Any failure, such as a body that is not a TicketInfo, is logged under the message id
            // and swallowed, so the caller still acknowledges the message.
            logger.error(messageId, e);
        }
    }
}
