/*
 * Publishes messages through the Aliyun ONS client. A single lazily created instance builds the
 * client from a producer id and the access and secret keys in configuration, then starts it. send
 * serializes each object with SerializeUtil before sending and logs the result.
 */
package com.mibetra.booker.producer.impl;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.SendResult;
import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.producer.Producer;
import com.mibetra.booker.util.SerializeUtil;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnsProducer extends Producer {
    private static final Logger logger = LoggerFactory.getLogger("booker");
    private static volatile OnsProducer onsProducer = null;
    private static ConfigReader configReader = ConfigReader.getConfigReader();

    private com.aliyun.openservices.ons.api.Producer producer;

    private OnsProducer() {
        Properties properties = new Properties();
        properties.put("ProducerId", "YOUR_PRODUCER_ID");
        properties.put("AccessKey", configReader.get("ons.access.key"));
        properties.put("SecretKey", configReader.get("ons.secret.key"));

        producer = ONSFactory.createProducer(properties);
        producer.start();
    }

    /**
     * Double-checked locking on a volatile field ensures the client is created and started at most
     * once.
     */
    public static OnsProducer getProducer() {
        if (onsProducer == null) {
            synchronized (OnsProducer.class) {
                if (onsProducer == null) {
                    onsProducer = new OnsProducer();
                }
            }
        }

        return onsProducer;
    }

    @Override
    public void send(String topic, String tag, Object object) {
        try {
            Message message = new Message(topic, tag, SerializeUtil.serialize(object));
            SendResult sendResult = producer.send(message);
            logger.info(sendResult.toString());
        } catch (Exception e) {
            logger.error("", e);
        }
    }
}
