/*
 * Picks the message-queue sender named by the "mq.type" setting and returns that implementation's
 * shared instance, which callers then publish through with send.
 */
package com.mibetra.booker.producer;

import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.producer.impl.MockProducer;
import com.mibetra.booker.producer.impl.OnsProducer;
import com.mibetra.booker.producer.impl.RocketMQProducer;

/**
 * MQ Factory
 */
public abstract class Producer {
    private static ConfigReader configReader = ConfigReader.getConfigReader();

    public static Producer getProducer() {
        // The match ignores case, and any value other than ROCKETMQ, ONS or TEST throws
        // IllegalArgumentException.
        String mqType = configReader.get("mq.type");

        if (mqType.equalsIgnoreCase("ROCKETMQ")) {
            return RocketMQProducer.getProducer();
        } else if (mqType.equalsIgnoreCase("ONS")) {
            return OnsProducer.getProducer();
        } else if (mqType.equalsIgnoreCase("TEST")) {
            return MockProducer.getProducer();
        } else {
            throw new IllegalArgumentException("Wrong MQ Type");
        }
    }

    public abstract void send(String topic, String tag, Object object);
}
