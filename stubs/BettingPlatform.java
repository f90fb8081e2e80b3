// Stand-in for the betting platform, a host that is not part of this program: it sends tickets
// built from JSON files on the trade topic, and prints every reply with its tag. It only sends and
// prints. Run it with the build's classpath (see README):
//   java -cp "target/classes:$(cat target/classpath.txt)" stubs/BettingPlatform.java send FILE...
//   java -cp "target/classes:$(cat target/classpath.txt)" stubs/BettingPlatform.java replies

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.util.GenerateTickets;
import com.mibetra.booker.util.SerializeUtil;
import com.mibetra.vb.dto.TicketInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Picks a mode from the arguments: "send" with at least one file stamps each ticket with the
 * current time before sending, then shuts the producer down and exits with 0; "replies" alone
 * starts a consumer that keeps the process running; anything else prints the usage and exits with
 * 2.
 */
public class BettingPlatform {
    private static final ConfigReader CONFIG_READER = ConfigReader.getConfigReader();

    public static void main(String[] args) throws Exception {
        String namesrvAddr = CONFIG_READER.get("mq.namesrv.addr");
        if (args.length > 1 && args[0].equals("send")) {
            DefaultMQProducer producer = new DefaultMQProducer("booker_platform");
            producer.setNamesrvAddr(namesrvAddr);
            producer.start();
            for (int i = 1; i < args.length; i++) {
                TicketInfo ticketInfo = GenerateTickets.generateTicketInfo(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8));
                ticketInfo.setMsgSendTime(System.currentTimeMillis());
                SendResult sendResult = producer.send(new Message(CONFIG_READER.get("mq.trade.topic"), CONFIG_READER.get("mq.trade.tag"),
                        SerializeUtil.serialize(ticketInfo)));
                System.out.println("sent " + ticketInfo.getTid() + " " + sendResult.getSendStatus());
            }
            producer.shutdown();
            System.exit(0);
        } else if (args.length == 1 && args[0].equals("replies")) {
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("booker_platform_replies");
            consumer.setNamesrvAddr(namesrvAddr);
            consumer.subscribe(CONFIG_READER.get("mq.reply.topic"), "*");
            consumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
                for (MessageExt message : messages) {
                    System.out.println(message.getTags() + " " + JSON.toJSONString(SerializeUtil.deserialize(message.getBody()),
                            SerializerFeature.DisableCircularReferenceDetect));
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            });
            consumer.start();
            System.out.println("waiting for replies on " + CONFIG_READER.get("mq.reply.topic"));
        } else {
            System.err.println("usage: BettingPlatform send FILE... | replies");
            System.exit(2);
        }
    }
}
