package com.mibetra.booker.service.impl;

import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.key.KeyFormer;
import com.mibetra.booker.producer.Producer;
import com.mibetra.booker.service.ReduceService;
import com.mibetra.booker.util.AccumulateRedis;
import com.mibetra.vb.dto.InplayReduceInfo;
import com.mibetra.vb.dto.RefusedTicket;
import com.mibetra.vb.dto.TicketDetailInfo;
import com.mibetra.vb.dto.TicketInfo;
import com.mibetra.vb.dto.TicketMatchInfo;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReduceServiceImpl implements ReduceService {
    private static Logger logger = LoggerFactory.getLogger("booker");

    private static final long serialVersionUID = 1L;

    private static Producer producer = Producer.getProducer();

    private static ConfigReader configReader = ConfigReader.getConfigReader();

    /**
     * topic for reply result
     */
    private static final String REPLY_TOPIC = configReader.get("mq.reply.topic");

    /**
     * success tag for reply success ticket
     */
    private static final String SUCCESS_TAG = configReader.get("mq.reply.success.tag");

    /**
     * fail tag for reply fail ticket
     */
    private static final String FAIL_TAG = configReader.get("mq.reply.fail.tag");

    private static final String INPLAY_REJECT_INFO = "比赛发生关键事件，交易拒绝";

    private static final String POSITION_REJECT_INFO = "因风险控制原因，交易拒绝，请稍后尝试";

    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000l;

    @Override
    public void reduce(InplayReduceInfo inplayReduceInfo) {
        TicketInfo ticketInfo = inplayReduceInfo.getTicketInfo();
        try {
            logger.info("receive inplay ticket: {}", ticketInfo.getTid());
            //find inplay match
            Map<String, String> inplayMatch = inplayReduceInfo.findInplayMatch();

            //get first match that status has been changed
            String changedMatch = isStatusChanged(inplayMatch, KeyFormer.getKeyFormer(ticketInfo));

            //get reduced info
            AccumulateRedis reduceData = inplayReduceInfo.getReduceData();

            //reply result, reversing the reduced data on rejection
            doReduce(changedMatch, reduceData, ticketInfo);
        } catch (Throwable e) {
            logger.error("", e);
            // Any failure, including a match with no usable statistics entry, is answered with the
            // in-play refusal text, and the reduced amounts are reversed as on every refusal.
            producer.send(REPLY_TOPIC, FAIL_TAG, new RefusedTicket(ticketInfo, null, INPLAY_REJECT_INFO));
            REDIS_OPS.batchExecReverse(inplayReduceInfo.getReduceData());
        }
    }

    /**
     * 比赛状态是否变化
     *
     * @param inplayMatch
     * @param keyFormer
     * @return
     */
    private String isStatusChanged(Map<String, String> inplayMatch, KeyFormer keyFormer) {
        String matchCode = null;
        //get all statistics from redis
        Map<String, String> statistics = REDIS_OPS.hGetAll("statistics");
        try {
            for (Map.Entry<String, String> matchStatus : inplayMatch.entrySet()) {
                matchCode = matchStatus.getKey();
                // Returns the first changed match in the map's iteration order. Null means no
                // match changed.
                if (keyFormer.hasStatisticsChanged(statistics.get(matchCode), matchStatus.getValue())) {
                    return matchCode;
                }
            }
        } catch (NullPointerException e) {
            logger.error("fail to get {} status", matchCode);
            throw e;
        }
        return null;
    }

    /**
     * if time is up or match status has changed, then reverse the bet amount and reject
     *
     * @param changedMatch
     * @param reduceData
     * @param ticketInfo
     */
    private void doReduce(String changedMatch, AccumulateRedis reduceData, TicketInfo ticketInfo) {
        // The timeout is checked first, so a ticket that timed out gets the generic position text
        // even if a match also changed. Both rejection paths reverse the reduced amounts before
        // replying, while acceptance keeps them.
        if (isTimeUp(ticketInfo.getMsgSendTime())) {
            //reverse bet amount in redis
            REDIS_OPS.batchExecReverse(reduceData);

            //send error info
            producer.send(REPLY_TOPIC, FAIL_TAG, new RefusedTicket(ticketInfo, findDetail(ticketInfo, changedMatch), POSITION_REJECT_INFO));
        } else if (changedMatch != null) {
            //reverse bet amount in redis
            REDIS_OPS.batchExecReverse(reduceData);

            //send error info
            producer.send(REPLY_TOPIC, FAIL_TAG, new RefusedTicket(ticketInfo, findDetail(ticketInfo, changedMatch), changedMatch + INPLAY_REJECT_INFO));
        } else {
            producer.send(REPLY_TOPIC, SUCCESS_TAG, ticketInfo);
        }
        boolean isChanged = changedMatch != null || isTimeUp(ticketInfo.getMsgSendTime());
        logger.info("tid: {} is {}", ticketInfo.getTid(), isChanged ? "rejected" : "accepted");
    }

    /**
     * 根据matchCode查找TicketDetailInfo
     *
     * @param ticketInfo
     * @param matchCode
     * @return
     */
    private TicketDetailInfo findDetail(TicketInfo ticketInfo, String matchCode) {

        for (Map.Entry<Integer, TicketDetailInfo> ticketDetailInfos : ticketInfo.getMap().entrySet()) {
            TicketDetailInfo ticketDetailInfo = ticketDetailInfos.getValue();
            // Details with zero inv_allup are skipped, so a refusal never points at one of them.
            if (ticketDetailInfo.getInv_allup().doubleValue() == 0d) {
                continue;
            }

            for (TicketMatchInfo ticketMatchInfo : ticketDetailInfos.getValue().getList()) {
                if (ticketMatchInfo.getL_code().equals(matchCode)) {
                    return ticketDetailInfo;
                }
            }
        }

        // No detail with a non-zero inv_allup contains this match code, or the code is null.
        return null;
    }

    /**
     * 用户提交订单后是否超过2分钟
     *
     * @param msgSendTime
     * @return
     */
    private boolean isTimeUp(long msgSendTime) {
        // Strictly more than 120000 ms: a ticket sent at t and checked at t + 120000 is still in
        // time, but at t + 120001 it is not.
        return System.currentTimeMillis() - msgSendTime > TWO_MINUTES;
    }

}
