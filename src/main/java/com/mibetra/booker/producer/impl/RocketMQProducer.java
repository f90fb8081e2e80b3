/*
 * Publishes messages through a RocketMQ DefaultMQProducer built from the configured group name and
 * name-server address. A single instance is created lazily under double-checked locking and is
 * started in the constructor. send serializes the object with SerializeUtil, sends it
 * synchronously and logs the broker's result.
 */
package com.mibetra.booker.producer.impl;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.producer.Producer;
import com.mibetra.booker.util.SerializeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RocketMQ
 */
public class RocketMQProducer extends Producer {
    private static final Logger logger = LoggerFactory.getLogger("booker");
    private static volatile RocketMQProducer rocketMQProducer = null;
    private static ConfigReader configReader = ConfigReader.getConfigReader();

    private DefaultMQProducer defaultMQProducer;

    public static RocketMQProducer getProducer() {
        if (rocketMQProducer == null) {
            synchronized (RocketMQProducer.class) {
                if (rocketMQProducer == null) {
                    rocketMQProducer = new RocketMQProducer(configReader.get("mq.group.name"),
                            configReader.get("mq.namesrv.addr"));
                }
            }
        }

        return rocketMQProducer;
    }

    private RocketMQProducer(String groupName, String nameSrvAddr) {
        defaultMQProducer = new DefaultMQProducer(groupName);
        defaultMQProducer.setNamesrvAddr(nameSrvAddr);

        try {
            // A failed start is only logged: the constructor still completes, and getProducer
            // keeps returning this instance.
            defaultMQProducer.start();
        } catch (MQClientException e) {
            logger.error("", e);
        }
    }

    @Override
    public void send(String topic, String tag, Object object) {
        // Serialization sits outside the try, so any unchecked exception it throws reaches the
        // caller, while the send errors caught below are only logged.
        Message message = new Message(topic, tag, SerializeUtil.serialize(object));

        try {
            SendResult sendResult = defaultMQProducer.send(message);
            logger.info(sendResult.toString());
        } catch (MQClientException | RemotingException | MQBrokerException | InterruptedException e) {
            logger.error("", e);
        }
    }
}
