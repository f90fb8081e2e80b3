/*
 * Decides whether a betting ticket is accepted by checking each of its detail entries against
 * limits read from Redis, then replies through the producer on a configured topic. check creates
 * one KeyFormer for the ticket and points it at each detail in turn; that KeyFormer supplies every
 * Redis key that is read. For each detail, three checks run in a fixed order: a per-agent-user cap
 * on total investment, a per-product maximum stake, and a position check that local_m routes to an
 * all-up or a single path. The first check that fails sends a fail-tag refusal and returns false.
 * If every detail passes, a large-ticket alert may be sent and a success reply may follow; any
 * thrown error becomes a refusal.
 */
package com.mibetra.booker.service.impl;

import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.key.KeyFormer;
import com.mibetra.booker.producer.Producer;
import com.mibetra.booker.redis.RedisOps;
import com.mibetra.booker.service.CheckService;
import com.mibetra.vb.dto.RefusedTicket;
import com.mibetra.vb.dto.TicketDetailInfo;
import com.mibetra.vb.dto.TicketInfo;
import com.mibetra.vb.dto.TicketMatchInfo;

import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-instance state; the Redis, producer and config handles are static and shared by
 * every instance.
 */
public class CheckServiceImpl implements CheckService {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger("booker");

    private static RedisOps redisOps = RedisOps.getRedisOps();

    private static Producer producer = Producer.getProducer();

    private static ConfigReader configReader = ConfigReader.getConfigReader();

    /**
     * Refusal text used for the max-stake check, both position checks and any exception caught in
     * check.
     */
    private static final String POSITION_REJECT_INFO = "因风险控制原因，交易拒绝，请稍后尝试";

    private static final String STEAL_CHICKEN_USER_REJECT_INFO = "用户限额原因";

    /**
     * topic for reply result
     */
    private static String REPLY_TOPIC = configReader.get("mq.reply.topic");

    /**
     * success tag for reply success ticket
     */
    private static String SUCCESS_TAG = configReader.get("mq.reply.success.tag");

    /**
     * fail tag for reply fail ticket
     */
    private static String FAIL_TAG = configReader.get("mq.reply.fail.tag");

    /**
     * big alert tag for big ticket
     */
    private static String BIG_ALERT_TAG = configReader.get("mq.reply.big.alert.tag");

    /**
     * Value of the in-play flag for which check itself sends the success reply.
     */
    private static final int EARLY_MARK = 0;

    @Override
    public boolean check(TicketInfo ticketInfo, String msgId) {
        logger.info("[Start Check] tid: {} inplay: {}", ticketInfo.getTid(), ticketInfo.getDeathOrInplay());
        try {
            // One KeyFormer serves the whole ticket and is mutated by setTicketDetailInfo and, on
            // the single path, setTicketMatchInfo, so every key read depends on the detail
            // currently set; after the loop it still holds the last detail.
            KeyFormer keyFormer = KeyFormer.getKeyFormer(ticketInfo);

            //check all ticket details
            Map<Integer, TicketDetailInfo> ticketDetailInfos = ticketInfo.getMap();

            // An empty detail map skips every check, so the ticket goes straight to the
            // large-ticket check and returns true.
            for (Map.Entry<Integer, TicketDetailInfo> detail : ticketDetailInfos.entrySet()) {
                TicketDetailInfo ticketDetailInfo = detail.getValue();
                keyFormer.setTicketDetailInfo(ticketDetailInfo);

                //1. 判断是否单用户限额
                if (hasStealChickenUserLimit(keyFormer)) {
                    logger.info("[Sale Result] tid:{}, sale result:0", ticketInfo.getTid());
                    producer.send(REPLY_TOPIC, FAIL_TAG, new RefusedTicket(ticketInfo, ticketDetailInfo, STEAL_CHICKEN_USER_REJECT_INFO));
                    //reject this ticket
                    return false;
                }

                //2. 判断单注金额是否大于最大限额
                if (isOverMaxInvestLimit(keyFormer)) {
                    logger.info("[Sale Result] tid:{}, sale result:0", ticketInfo.getTid());
                    producer.send(REPLY_TOPIC, FAIL_TAG, new RefusedTicket(ticketInfo, ticketDetailInfo, POSITION_REJECT_INFO));
                    //reject this ticket
                    return false;
                }

                //3. 判断仓位是否满足条件
                if (!isPositionAccept(keyFormer)) {
                    logger.info("[Sale Result] tid:{}, sale result:0", ticketInfo.getTid());
                    producer.send(REPLY_TOPIC, FAIL_TAG, new RefusedTicket(ticketInfo, ticketDetailInfo, POSITION_REJECT_INFO));
                    //reject this ticket
                    return false;
                }
            }

            // Runs only after every detail has passed; it can add an alert message but never
            // changes the result.
            checkLargeTicket(keyFormer);
            // The success reply is sent here only when the flag equals EARLY_MARK (0). For any other
            // value the method returns true without a success reply.
            if (ticketInfo.getDeathOrInplay() == EARLY_MARK) {
                producer.send(REPLY_TOPIC, SUCCESS_TAG, ticketInfo);
                logger.info("[Sale Result] tid:{}, sale result:1", ticketInfo.getTid());
            }
            logger.info("[End Check] tid:{} elapsed: {}", ticketInfo.getTid(), System.currentTimeMillis() - ticketInfo.getMsgSendTime());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            logger.error("", e);
            producer.send(REPLY_TOPIC, FAIL_TAG, new RefusedTicket(ticketInfo, null, POSITION_REJECT_INFO));
            return false;
        }
    }

    /**
     * 是否超过单注最大限额
     *
     * @param keyFormer
     * @return
     */
    private boolean isOverMaxInvestLimit(KeyFormer keyFormer) {
        BigDecimal invest = keyFormer.getTicketDetailInfo().getInv_allup();
        double maxLimit = getMaxInvestLimit(keyFormer);

        // Strictly greater rejects, so a stake equal to the limit passes; with a limit of 500, a
        // stake of 500 passes and 500.01 is rejected.
        if (invest.doubleValue() > maxLimit) {
            logger.info("[Reject] Over Max Investment Limit. tid:{}, invest:{}, limit:{}", keyFormer.getTicketInfo().getTid(), invest, maxLimit);
            return true;
        }
        logger.info("[Accept] Pass Max Investment Limit Check. tid:{}, invest:{}, limit:{}", keyFormer.getTicketInfo().getTid(), invest, maxLimit);
        return false;
    }

    private double getMaxInvestLimit(KeyFormer keyFormer) {
        // A product-specific value of exactly 0 counts as unset and falls back to the default hash
        // for the same product; if both lookups yield 0, any positive stake is rejected.
        double maxLimit = redisOps.hGetDouble(keyFormer.getAllBigInvest(), keyFormer.getTicketDetailInfo().getCurrentProduct());
        return maxLimit == 0d ? redisOps.hGetDouble(keyFormer.getDefaultAllBigInvest(), keyFormer.getTicketDetailInfo().getCurrentProduct()) : maxLimit;
    }

    /**
     * 是否超过代理商的单用户限额
     *
     * @param keyFormer
     * @return
     */
    private boolean hasStealChickenUserLimit(KeyFormer keyFormer) {
        TicketInfo ticketInfo = keyFormer.getTicketInfo();
        String uid = ticketInfo.getUid();
        BigDecimal totalInvestment = ticketInfo.getTotalInvestment();
        // The hash field is the agent id joined directly to the uid; for example, agent "A1" and
        // uid "77" give "A177". A missing entry means no per-user limit.
        String stealChickenUser = redisOps.hGet(keyFormer.getStealChickenUserLimit(), ticketInfo.getAgentId() + uid);
        // Rejects only when the limit is strictly below the total, so an equal total passes; a
        // non-numeric entry throws NumberFormatException, which check turns into a refusal.
        if (stealChickenUser != null && Double.parseDouble(stealChickenUser) < totalInvestment.doubleValue()) {
            logger.info("[Reject] Over Steal Chicken User Limit. uid:{}, invest:{}, limit:{}", uid, totalInvestment, stealChickenUser);
            return true;
        }

        logger.info("[Accept] Pass Steal Chicken User Limit. uid:{}, invest:{}, limit:{}", uid, totalInvestment, stealChickenUser);
        return false;
    }

    /**
     * 判断是否为大单
     *
     * @param keyFormer
     */
    private void checkLargeTicket(KeyFormer keyFormer) {
        double tradePrice = keyFormer.getTicketInfo().getTotalInvestment().doubleValue();
        double bigAlertLine = redisOps.getDouble(keyFormer.getBigAlertLine());

        // Compares the ticket total with the alert line; equal values send no alert.
        if (tradePrice > bigAlertLine) {
            producer.send(REPLY_TOPIC, BIG_ALERT_TAG, keyFormer.getTicketInfo());
        }
    }

    /**
     * 仓位是否接受该注
     *
     * @param keyFormer
     * @return
     */
    private boolean isPositionAccept(KeyFormer keyFormer) {
        int localM = keyFormer.getTicketDetailInfo().getLocal_m();

        // Values above 1 take the all-up path, exactly 1 takes the single path, and 0 or below
        // throws; check catches that exception and sends a refusal.
        if (localM > 1) {
            //allup tickets
            return isAllUpPositionAccept(keyFormer);
        } else if (localM == 1) {
            //single position
            return isSinglePositionAccept(keyFormer);
        } else {
            throw new IllegalArgumentException("Wrong local m. Current is " + localM);
        }
    }

    /**
     * 是否接受allup ticket, from allup position redis
     *
     * @param keyFormer
     */
    private boolean isAllUpPositionAccept(KeyFormer keyFormer) {
        TicketDetailInfo ticketDetailInfo = keyFormer.getTicketDetailInfo();
        String[] hashAndField = keyFormer.getAllUpPosition();
        double position = redisOps.hGetDouble(hashAndField[0], hashAndField[1]);

        double allUpPositionLimit = redisOps.getDouble(keyFormer.getAllUpPositionLimit());

        // New position = stored position - total_price + inv_allup; for example, 1000 - 300 + 50 =
        // 750, which is rejected against a limit of 800 and accepted against 700. The limit
        // therefore acts as a floor, not a ceiling. new BigDecimal(double) keeps the double's
        // exact binary value.
        double newPosition = new BigDecimal(position).
                subtract(keyFormer.getTicketDetailInfo().getTotal_price()).
                add(ticketDetailInfo.getInv_allup()).
                doubleValue();
        if (newPosition < allUpPositionLimit) {
            logger.info("[Reject] AllUp Ticket. tid:{}, position:{}, optionLimit:{}", keyFormer.getTicketInfo().getTid(), newPosition, allUpPositionLimit);
            return false;
        } else {
            logger.info("[Accept] AllUp Ticket. tid:{}, position:{}, optionLimit:{}", keyFormer.getTicketInfo().getTid(), newPosition, allUpPositionLimit);
            return true;
        }
    }

    /**
     * 是否接受single ticket
     *
     * @param keyFormer
     */
    private boolean isSinglePositionAccept(KeyFormer keyFormer) {

        //set ticket match info
        TicketMatchInfo ticketMatchInfo = keyFormer.getTicketDetailInfo().getList().get(0);
        // Only the first match of the detail is used, and it is set before the key lookups that
        // follow; an empty match list throws, which ends in a refusal.
        keyFormer.setTicketMatchInfo(ticketMatchInfo);

        //get current position
        double position = redisOps.getDouble(keyFormer.getSinglePosition());

        double singlePositionLimit = redisOps.hGetDouble(keyFormer.getSinglePositionLimit(), ticketMatchInfo.getL_opt());
        double singlePositionLimitMax = redisOps.getDouble(keyFormer.getSinglePositionLimitMax());

        // The larger of the per-option and overall values becomes the floor; for example, -200 and
        // -500 give -200, the stricter of the two.
        double limit = Math.max(singlePositionLimitMax, singlePositionLimit);

        // The same formula as the all-up path, but it adds the first match's inv_match instead of
        // the detail's inv_allup.
        double newPosition = new BigDecimal(position).
                subtract(keyFormer.getTicketDetailInfo().getTotal_price()).
                add(ticketMatchInfo.getInv_match()).
                doubleValue();
        if (newPosition < limit) {
            logger.info("[Reject] Single Ticket. tid:{}, position:{}, optionLimit:{}, maxLimit:{}", keyFormer.getTicketInfo().getTid(), newPosition, singlePositionLimit, singlePositionLimitMax);
            return false;
        } else {
            logger.info("[Accept] Single Ticket. tid:{}, position:{}, optionLimit:{}, maxLimit:{}", keyFormer.getTicketInfo().getTid(), newPosition, singlePositionLimit, singlePositionLimitMax);
            return true;
        }
    }
}
