/*
 * Books each ticket into running stake, payout and position counters. calculate walks the ticket's
 * details and sends those with local_m above one through the all-up path and those equal to one
 * through the single path. Every increment is buffered in one AccumulateRedis and flushed by a
 * single batchExec at the end, so the warning checks read stored values that lack this ticket and
 * add the pending change themselves. Those checks keep a stepped alert threshold in next and
 * previousBB keys, written straight through REDIS_OPS rather than buffered, and raise a
 * WarningTicket through PRODUCER. For tickets whose deathOrInplay is 1 the buffered deltas come
 * back with a send-time-plus-delay deadline; every other ticket, and any exception, yields null.
 */
package com.mibetra.booker.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.key.KeyFormer;
import com.mibetra.booker.service.CalculateService;
import com.mibetra.booker.util.AccumulateRedis;
import com.mibetra.vb.dto.InplayReduceInfo;
import com.mibetra.vb.dto.TicketDetailInfo;
import com.mibetra.vb.dto.TicketInfo;
import com.mibetra.vb.dto.TicketMatchInfo;
import com.mibetra.vb.dto.WarningTicket;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculateServiceImpl implements CalculateService {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger("booker");
    private static ConfigReader configReader = ConfigReader.getConfigReader();
    private static String REPLY_TOPIC = configReader.get("mq.reply.topic");
    private static String POSITION_WARNING_TAG = configReader.get("mq.reply.position.warning.tag");
    /**
     * Scales the match-level delay values into the unit of the config-based delays, since
     * getNormalUserDelayTime takes the larger of the two and getDelayTime adds the result to the
     * message send time.
     */
    private static final Long SECOND_TO_MILLISECOND = 1000L;

    /**
     * Keyed by ticket ball type. A type with no entry makes get return null, so
     * getNormalUserDelayTime throws and calculate ends with null.
     */
    private static final Map<Integer, DelayParameter> INPLAY_DELAY_PARAMETERS = CollUtil.newHashMap();

    static {
        INPLAY_DELAY_PARAMETERS.put(1, new DelayParameter("soccer.inplay.delay", "soccer.inplay.delay.invest"));
        INPLAY_DELAY_PARAMETERS.put(2, new DelayParameter("esports.inplay.delay", "esports.inplay.delay.invest"));
        INPLAY_DELAY_PARAMETERS.put(3, new DelayParameter("basketball.inplay.delay", "basketball.inplay.delay.invest"));
        INPLAY_DELAY_PARAMETERS.put(4, new DelayParameter("event.inplay.delay", "event.inplay.delay.invest"));
    }

    /**
     * Holds the config names of one sport's low/high delay pair and of the stake threshold that
     * chooses between them.
     */
    private static class DelayParameter {
        private String delayTimeConfigName;
        private String investLineConfigName;

        DelayParameter(String delayTimeConfigName, String investLineConfigName) {
            this.delayTimeConfigName = delayTimeConfigName;
            this.investLineConfigName = investLineConfigName;
        }

        /**
         * Both config values are read on every call. The delay value is split at its last comma
         * into a low and a high part, and the high part applies only when the stake is strictly
         * above the threshold. Example: delay "3000,5000" with threshold "1000" gives 5000 for a
         * stake of 1500 and 3000 for a stake of exactly 1000.
         */
        long calculateDelayTime(BigDecimal invest) {
            String delayTime = configReader.get(delayTimeConfigName);
            String investLine = configReader.get(investLineConfigName);
            long lowDelayTime = Long.parseLong(StrUtil.subBefore(delayTime, ",", true));
            long highDelayTime = Long.parseLong(StrUtil.subAfter(delayTime, ",", true));
            return invest.compareTo(new BigDecimal(investLine)) > 0 ? highDelayTime : lowDelayTime;
        }
    }

    @Override
    public InplayReduceInfo calculate(TicketInfo ticketInfo, String msgId) {
        AccumulateRedis accumulateRedis = new AccumulateRedis();
        try {
            KeyFormer keyFormer = KeyFormer.getKeyFormer(ticketInfo);
            logger.info("[Start Calculate] tid: {}", ticketInfo.getTid());

            Map<Integer, TicketDetailInfo> detailMap = ticketInfo.getMap();
            // Gathers all-up position changes across the whole ticket: hash entries hold the
            // negated payout per position field and plain entries hold the summed stake per
            // position key. Several details on the same key therefore add up before
            // calculateAllUpPosition runs once.
            AccumulateRedis tempForAllUp = new AccumulateRedis();
            for (Entry<Integer, TicketDetailInfo> entry : detailMap.entrySet()) {
                TicketDetailInfo ticketDetailInfo = entry.getValue();
                keyFormer.setTicketDetailInfo(ticketDetailInfo);

                int localM = ticketDetailInfo.getLocal_m();
                // Details with local_m of zero or below take neither path but still count toward
                // the three totals below.
                if(localM > 1){
                    String[] allUpPosition = keyFormer.getAllUpPosition();
                    // The payout is negated because it is what the book owes if that combination
                    // wins.
                    tempForAllUp.incr(allUpPosition[0], allUpPosition[1], ticketDetailInfo.getTotal_price().negate().doubleValue());
                    tempForAllUp.incr(allUpPosition[0], ticketDetailInfo.getInv_allup().doubleValue());
                    calculateAllUpInvest(keyFormer, accumulateRedis);
                }else if(localM == 1){
                    calculateSingle(keyFormer, accumulateRedis);
                }

                double investAllUp = ticketDetailInfo.getInv_allup().doubleValue();
                accumulateRedis.incr(keyFormer.getTotalDateInvestment(), investAllUp);
                accumulateRedis.incr(keyFormer.getTotalInvestment(), investAllUp);
                accumulateRedis.incr(keyFormer.getAgentInvestment(), investAllUp);
            }

            // Only the all-up branch adds plain-key entries, so this skips tickets with no all-up
            // detail.
            if(!tempForAllUp.getStrings().isEmpty()){
                // keyFormer still holds the last detail of the loop, and the others-field and
                // warning keys derived inside come from that detail.
                calculateAllUpPosition(tempForAllUp, accumulateRedis, keyFormer);
            }

            // The flush comes after every check above, which is why those checks add the pending
            // change to the values they read.
            REDIS_OPS.batchExec(accumulateRedis);
            logger.info(accumulateRedis.toString());
            logger.info("[End Calculate] tid: {}", ticketInfo.getTid());

            //如果不是滚球的话，就没有配置走地聚合单的时间，直接return令单不再处理
            if (ticketInfo.getDeathOrInplay() != 1) {
                return null;
            }

            InplayReduceInfo inplayReduceInfo = new InplayReduceInfo();
            inplayReduceInfo.setTicketInfo(ticketInfo);
            inplayReduceInfo.setReduceData(accumulateRedis);
            // The delay is added to the message send time, so the result is an absolute deadline
            // rather than a duration.
            inplayReduceInfo.setDelayTime(getDelayTime(keyFormer));
            return inplayReduceInfo;
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    /**
     * A per-user override, stored in a hash under a field built from agentId + uid, replaces the
     * computed delay whenever it is present, even when it is zero. A value that is not a whole
     * number makes parseLong throw, and calculate returns null.
     */
    private long getDelayTime(KeyFormer keyFormer) {
        /* 盗魔用户有单独设置的延迟时间时优先使用，其他用户走固定逻辑 */
        TicketInfo ticketInfo = keyFormer.getTicketInfo();
        String stealChickenUserDelay = REDIS_OPS.hGet(keyFormer.getStealChickenUserDelay(), ticketInfo.getAgentId() + ticketInfo.getUid());
        long userDelay = stealChickenUserDelay == null ? getNormalUserDelayTime(keyFormer) : Long.parseLong(stealChickenUserDelay);
        return ticketInfo.getMsgSendTime() + userDelay;
    }

    private long getNormalUserDelayTime(KeyFormer keyFormer) {
        /* 1、从matchCode、bakDelayTime中获取延迟时间 2、从本金中计算的延迟时间 */
        TicketInfo ticketInfo = keyFormer.getTicketInfo();
        // Match codes shared by several details collapse in the set, so each match delay is
        // fetched once.
        Set<String> matchCodes = collectMatchCode(ticketInfo);
        // Match-level delays come from a hash keyed by match code, with the sport-wide value
        // filling in for zeros. Example: match delays 0 and 4 with a sport value of 6 give 6,
        // scaled to 6000; a stake-based delay of 5000 then yields 6000.
        long matchDelayTime = getMaxDelayTime(REDIS_OPS.hMGetDouble(keyFormer.getInplayDelayTime(), matchCodes), REDIS_OPS.getDouble(keyFormer.getSportDelayTime())).longValue();
        DelayParameter delayParameter = INPLAY_DELAY_PARAMETERS.get(ticketInfo.getBallType());
        long investDelayTime = delayParameter.calculateDelayTime(ticketInfo.getTotalInvestment());
        return Math.max(investDelayTime, matchDelayTime * SECOND_TO_MILLISECOND);
    }

    /**
     * An empty list yields 0, and a zero entry counts as defaultTime rather than as zero.
     */
    private Double getMaxDelayTime(List<Double> delayTimes, Double defaultTime) {
        double maxDelayTime = 0;
        for (Double delayTime : delayTimes) {
            maxDelayTime = Math.max(maxDelayTime, delayTime == 0D ? defaultTime : delayTime);
        }
        return maxDelayTime;
    }

    private Set<String> collectMatchCode(TicketInfo ticketInfo) {
        Set<String> matchCodes = CollUtil.newHashSet();
        for (TicketDetailInfo ticketDetailInfo : ticketInfo.getMap().values()) {
            for (TicketMatchInfo ticketMatchInfo : ticketDetailInfo.getList()) {
                matchCodes.add(ticketMatchInfo.getL_code());
            }
        }
        return matchCodes;
    }

    /**
     * For each pool key, fields this ticket does not price gain the stake, while priced fields get
     * stake minus payout. An empty stored hash means nothing is booked under that key yet, so the
     * stake goes to the field named by getAllUpPositionOthers instead.
     */
    private void calculateAllUpPosition(AccumulateRedis tempForAllUp, AccumulateRedis accumulateRedis, KeyFormer keyFormer){
        Map<String, Double> tempInvest = tempForAllUp.getStrings();
        Map<String, Map<String, Double>> tempTotalPrice = tempForAllUp.getHash();

        for(Entry<String, Double> poolInvest : tempInvest.entrySet()){
            Map<String, Double> totalPrices = tempTotalPrice.get(poolInvest.getKey());
            Map<String, String> positions = REDIS_OPS.hGetAll(poolInvest.getKey());

            if(CollUtil.isEmpty(positions)){
                String[] allUpPositionOthers = keyFormer.getAllUpPositionOthers();
                accumulateRedis.incrExpire(allUpPositionOthers[0],allUpPositionOthers[1],poolInvest.getValue());
            }else{
                // Priced fields are skipped here because the loop below already adds stake minus
                // payout to them; without the skip they would receive the stake twice.
                for(Entry<String, String> position : positions.entrySet()){
                    String key = position.getKey();
                    if(totalPrices.containsKey(key)){
                        continue;
                    }
                    accumulateRedis.incrExpire(poolInvest.getKey(), key, poolInvest.getValue());
                }
            }

            String[] allUpPositionOthers = keyFormer.getAllUpPositionOthers();
            // Read only from the stored hash, so it excludes stake added in this pass; it seeds
            // fields that appear for the first time.
            double formerTotalInvest = CollUtil.isEmpty(positions) ? 0 : Double.parseDouble(positions.get(allUpPositionOthers[1]));

            for(Entry<String, Double> totalPrice : totalPrices.entrySet()){
                // Example: a stake of 100 with a payout of 850 gives -750. With 300 stored under
                // the others field, a field not seen before starts at -450.
                double positionDiff = totalPrice.getValue() + poolInvest.getValue();
                // Only a negative change can raise an all-up alert, and the check runs once per
                // priced field of the pool.
                if(positionDiff < 0 && checkAllUpPositionWarning(keyFormer, positionDiff)){
                    sendAllUpWarning(keyFormer, positionDiff);
                }
                if(positions == null || positions.isEmpty() || !positions.containsKey(totalPrice.getKey())){
                    //如果不存在这个选项,表示出现了第一次出现自开对此选项押注, 那么其新仓位 = 之前已经中出的注金总额 + 新投注自开注金
                    accumulateRedis.incrExpire(poolInvest.getKey(), totalPrice.getKey(), positionDiff + formerTotalInvest);
                }else{
                    //对于已有的选项对应自开仓位正常加
                    accumulateRedis.incrExpire(poolInvest.getKey(), totalPrice.getKey(), positionDiff);
                }
            }
        }
    }

    /**
     * Builds an alert for the current detail's combination. Both shares are rounded to four places
     * and show the infinity sign when their divisor is zero; for example, a combination stake of
     * 200 out of a book stake of 800 gives 0.2500.
     */
    private void sendAllUpWarning(KeyFormer keyFormer, double positionDiff) {
        TicketInfo ticketInfo = keyFormer.getTicketInfo();
        WarningTicket warningTicket = new WarningTicket();
        int ballType = ticketInfo.getBallType();
        warningTicket.setBallType(String.valueOf(ballType));
        warningTicket.setTradeTime(DateUtil.parse(ticketInfo.getSellingTime()));

        String[] allUpInvest = keyFormer.getAllUpInvest();
        warningTicket.setComb(allUpInvest[1]);
        // This detail's stake is added to both because Redis does not include it yet.
        double combInvest = REDIS_OPS.hGetDouble(allUpInvest[0], allUpInvest[1]) + keyFormer.getTicketDetailInfo().getInv_allup().doubleValue();
        String[] allUpTotalInvest = keyFormer.getAllUpTotalInvest();
        double bookInvest = REDIS_OPS.hGetDouble(allUpTotalInvest[0], allUpTotalInvest[1]) + keyFormer.getTicketDetailInfo().getInv_allup().doubleValue();
        warningTicket.setBookInvest(bookInvest);

        String[] allUpPosition = keyFormer.getAllUpPosition();
        // The stored position lacks this ticket, so positionDiff is added here as well.
        double combPosition = REDIS_OPS.hGetDouble(allUpPosition[0], allUpInvest[1]) + positionDiff;
        warningTicket.setCombPosition(combPosition);

        double limit = REDIS_OPS.getDouble(keyFormer.getAllUpPositionLimit());
        warningTicket.setLimit(limit);

        warningTicket.setCombInvest(combInvest);
        if (bookInvest == 0) {
            warningTicket.setPercentage("∞");
        } else {
            warningTicket.setPercentage(getNumberAccordingToPrecision(combInvest / bookInvest));
        }

        if (limit == 0) {
            warningTicket.setWarning("∞");
        } else {
            warningTicket.setWarning(getNumberAccordingToPrecision(combPosition / limit));
        }
        PRODUCER.send(REPLY_TOPIC, POSITION_WARNING_TAG, warningTicket);
    }

    /**
     * Rounds half up to four decimal places and avoids exponent notation, so 0.123456 becomes
     * 0.1235.
     */
    private String getNumberAccordingToPrecision(double origin) {
        return BigDecimal.valueOf(origin).setScale(4, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * Alerts each time the position's share of the limit reaches the next step, then stays quiet
     * until the share climbs a further step or falls back far enough to re-arm. Example: limit
     * -10000 and position -8500 give 85. With nothing stored yet, init 80, step 10 and bounce back
     * 5, the factor is 80, so an alert fires, next becomes 90 and previousBB 80. A later 88 stays
     * silent under factor 90, and a later 75 clears both keys.
     */
    private boolean checkAllUpPositionWarning(KeyFormer keyFormer, double positionDiff) {
        String[] allUpPosition = keyFormer.getAllUpPosition();
        double position = REDIS_OPS.hGetDouble(allUpPosition[0], allUpPosition[1]) + positionDiff;

        String allUpPositionLimit = keyFormer.getAllUpPositionLimit();
        String previousBBKey = keyFormer.getAllUpPreviousBB();
        String nextKey = keyFormer.getAllUpNext();
        String initKey = keyFormer.getAllUpInitRate();
        String incrementalKey = keyFormer.getAllUpIncrementalRate();
        String bounceBackKey = keyFormer.getAllUpBounceBackRate();
        double[] warnParameters = REDIS_OPS.multiGetDouble(allUpPositionLimit,
                previousBBKey, nextKey, initKey, incrementalKey, bounceBackKey);
        double warningLine = warnParameters[0];
        double previousBB = warnParameters[1];
        // The threshold is the higher of the stored next step and the initial rate, so a cleared
        // next step of zero leaves a positive initial rate in charge.
        double factor = Math.max(warnParameters[2], warnParameters[3]);
        double incremental = warnParameters[4];
        double bounceBack = warnParameters[5];
        // Share of the limit in percent; a negative position over a negative limit gives a
        // positive share.
        double percentage = position * 100 / warningLine;
        boolean flag = false;
        if (percentage > previousBB) {
            flag = setWarningLine(percentage >= factor, percentage, factor, incremental, nextKey, bounceBack, previousBBKey);
        } else {
            factor = REDIS_OPS.getDouble(initKey);
            double over = percentage - factor;
            if (over > 0) {
                flag = setWarningLine(percentage >= factor, percentage, factor, incremental, nextKey, bounceBack, previousBBKey);
            } else {
                REDIS_OPS.setDouble(nextKey, 0D);
                REDIS_OPS.setDouble(previousBBKey, 0D);
            }
        }
        if (flag) {
            logger.info("[ALERT]Alert, position: {}, warningKey: {}, warningLine: {}, factor: {}",
                position, allUpPositionLimit, warningLine, factor);
        } else {
            logger.info("[ALERT]Pass, position: {}, warningKey: {}, warningLine: {}, factor: {}",
                position, allUpPositionLimit, warningLine, factor);
        }
        return flag;
    }

    /**
     * Every counter uses the detail's full all-up stake, except the payout counter, which grows by
     * the payout, and the last three pair counters, which grow by one each.
     */
    private void calculateAllUpInvest(KeyFormer keyFormer, AccumulateRedis accumulationMap) {
        TicketDetailInfo ticketDetailInfo = keyFormer.getTicketDetailInfo();
        double invest = ticketDetailInfo.getInv_allup().doubleValue();
        double totalPrice = ticketDetailInfo.getTotal_price().doubleValue();

        accumulationMap.incr(keyFormer.getDailyInvest(), invest);

        String[] allUpInvest = keyFormer.getAllUpInvest();
        accumulationMap.incrExpire(allUpInvest[0], allUpInvest[1], invest);

        String[] allUpTotalInvest = keyFormer.getAllUpTotalInvest();
        accumulationMap.incrExpire(allUpTotalInvest[0], allUpTotalInvest[1], invest);

        accumulationMap.incr(keyFormer.getTotalAliveInvestment(), invest);

        String[] allUpTotalPrice = keyFormer.getAllUpTotalPrice();
        accumulationMap.incrExpire(allUpTotalPrice[0], allUpTotalPrice[1], totalPrice);

        String[] allUpTicket = keyFormer.getAllUpTicket();
        accumulationMap.incrExpire(allUpTicket[0], allUpTicket[1], 1D);

        String[] allUpTotalTicket = keyFormer.getAllUpTotalTicket();
        accumulationMap.incrExpire(allUpTotalTicket[0], allUpTotalTicket[1], 1D);

        String[] allUpAliveInvestment = keyFormer.getAllUpAliveInvestment();
        accumulationMap.incrExpire(allUpAliveInvestment[0], allUpAliveInvestment[1], 1D);

        List<TicketMatchInfo> list = ticketDetailInfo.getList();
        // Each leg gets the full stake, not a share: a three-leg detail staking 100 adds 100 to
        // both match keys of every leg. setTicketMatchInfo changes which keys keyFormer returns,
        // and it keeps the last leg afterwards.
        for (TicketMatchInfo ticketMatchInfo : list) {
            keyFormer.setTicketMatchInfo(ticketMatchInfo);
            //单场已注注金
            accumulationMap.incrExpire(keyFormer.getAllUpBankerAliveInvest(), invest);
            //单项已注注金
            accumulationMap.incrExpire(keyFormer.getAllUpBankerInvest(), invest);
        }
    }

    /**
     * Only the first match entry is read, so an empty list throws and calculate returns null.
     */
    private void calculateSingle(KeyFormer keyFormer, AccumulateRedis accumulateRedis) {
        TicketMatchInfo ticketMatchInfo = keyFormer.getTicketDetailInfo().getList().get(0);
        keyFormer.setTicketMatchInfo(ticketMatchInfo);

        double investMatch = ticketMatchInfo.getInv_match().doubleValue();
        double totalPrice = keyFormer.getTicketDetailInfo().getTotal_price().doubleValue();
        accumulateRedis.incrExpire(keyFormer.getSingleInvest(), investMatch);
        accumulateRedis.incrExpire(keyFormer.getSingleTotalInvest(), investMatch);

        accumulateRedis.incr(keyFormer.getTotalAliveInvestment(), investMatch);
        //每天的投注值
        accumulateRedis.incr(keyFormer.getDailyInvest(), investMatch);

        accumulateRedis.incrExpire(keyFormer.getSingleTotalPrice(), totalPrice);

        String[] singleOptionsPositionPool = keyFormer.getSinglePositionPool();
        String singlePosition = keyFormer.getSinglePosition();
        // Every option in the pool moves: the chosen option gets stake minus payout and each other
        // option gains the stake. Example: stake 100 and payout 190 put -90 on the chosen option
        // and +100 on each of the others.
        for (int i = 0; i < singleOptionsPositionPool.length; i++) {
            if (singleOptionsPositionPool[i].equals(singlePosition)) {
                double diff = investMatch - totalPrice;
                accumulateRedis.incrExpire(singleOptionsPositionPool[i], diff);
                // checkPositionWarning reads the stored position, which does not yet hold diff,
                // and adds diff itself.
                if (checkPositionWarning(keyFormer, diff)) {
                    sendWarning(keyFormer);
                }
            } else {
                accumulateRedis.incrExpire(singleOptionsPositionPool[i], investMatch);
            }
        }
    }

    /**
     * The line is the larger of the option limit and the maximum limit. Above zero the check
     * measures how far the position sits below the line and steps downward, so the decrement and
     * bounce-back rates are negated; at or below zero it follows the all-up rule.
     */
    private boolean checkPositionWarning(KeyFormer keyFormer, double diff) {
        String limitKey = keyFormer.getSinglePositionLimit();
        String limitMaxKey = keyFormer.getSinglePositionLimitMax();
        double warningLine = Math.max(
                REDIS_OPS.hGetDouble(keyFormer.getSinglePositionLimit(), keyFormer.getTicketMatchInfo().getL_opt()),
                REDIS_OPS.getDouble(limitMaxKey));
        double newPosition = REDIS_OPS.getDouble(keyFormer.getSinglePosition()) + diff;
        String previousBBKey = keyFormer.getPreviousBBKey();
        String nextKey = keyFormer.getNextKey();

        boolean flag = false;
        double factor;
        if (warningLine > 0) {
            String initKey = keyFormer.getSinglePositiveLimitInitRate();
            String incrementalKey = keyFormer.getSinglePositiveLimitDecrRate();
            String bounceBackKey = keyFormer.getSinglePositiveLimitBounceBackRate();
            double[] multiGetDouble = REDIS_OPS.multiGetDouble(previousBBKey, nextKey, initKey, incrementalKey, bounceBackKey);
            double previousBB = multiGetDouble[0];
            // A next step of zero means none is stored, so MAX_VALUE lets the initial rate win the
            // min.
            factor = Math.min(multiGetDouble[1] == 0 ? Double.MAX_VALUE : multiGetDouble[1], multiGetDouble[2]);
            double incremental = -multiGetDouble[3];
            double bounceBack = -multiGetDouble[4];

            double percentage = newPosition * 100 / warningLine - 100;
            if (percentage < previousBB) {
                flag = setWarningLine(percentage <= factor, percentage, factor, incremental, nextKey, bounceBack, previousBBKey);
            } else {
                factor = REDIS_OPS.getDouble(initKey);
                double over = percentage - factor;
                if (over < 0) {
                    flag = setWarningLine(percentage <= factor, percentage, factor, incremental, nextKey, bounceBack, previousBBKey);
                } else {
                    REDIS_OPS.setDouble(nextKey, 0D);
                    REDIS_OPS.setDouble(previousBBKey, 0D);
                }
            }
        } else {
            // Reached when the line is zero or below; a negative position over a negative line
            // gives a positive share, as in the all-up check.
            double percentage = newPosition * 100 / warningLine;

            String initKey = keyFormer.getSingleNegativeLimitInitRate();
            String incrementalKey = keyFormer.getSingleNegativeLimitIncrRate();
            String bounceBackKey = keyFormer.getSingleNegativeLimitBounceBackRate();
            double[] multiGetDouble = REDIS_OPS.multiGetDouble(previousBBKey, nextKey, initKey, incrementalKey, bounceBackKey);
            double previousBB = multiGetDouble[0];
            factor = Math.max(multiGetDouble[1], multiGetDouble[2]);
            double incremental = multiGetDouble[3];
            double bounceBack = multiGetDouble[4];
            if (percentage > previousBB) {
                flag = setWarningLine(percentage >= factor, percentage, factor, incremental, nextKey, bounceBack, previousBBKey);
            } else {
                factor = REDIS_OPS.getDouble(initKey);
                double over = percentage - factor;
                if (over > 0) {
                    flag = setWarningLine(percentage >= factor, percentage, factor, incremental, nextKey, bounceBack, previousBBKey);
                } else {
                    REDIS_OPS.setDouble(nextKey, 0D);
                    REDIS_OPS.setDouble(previousBBKey, 0D);
                }
            }
        }
        if (flag) {
            logger.info("[ALERT]Alert, position: {}, warningKey: {}, warningLine: {}, factor: {}",
                newPosition, limitKey, warningLine, factor);
        } else {
            logger.info("[ALERT]Pass, position: {}, warningKey: {}, warningLine: {}, factor: {}",
                newPosition, limitKey, warningLine, factor);
        }
        return flag;
    }

    /**
     * When condition holds, sets the next step strictly past the current share in whole increments
     * and sets the re-arm mark bounceBack behind the share. Example: share 85, factor 80 and
     * increment 10 give times 1 and next 90. The int cast truncates toward zero, so a share of
     * exactly 80 also gives times 1.
     */
    private boolean setWarningLine(boolean condition, double percentage, double factor, double incremental, String nextKey,
                                   double bounceBack, String previousBBKey) {
        if (condition) {
            int times = (int) ((percentage - factor) / incremental) + 1;
            REDIS_OPS.setDouble(nextKey, factor + incremental * times);
            REDIS_OPS.setDouble(previousBBKey, percentage - bounceBack);
            return true;
        }
        return false;
    }

    /**
     * Unlike the all-up alert, the shares here are unrounded doubles turned into text. For a
     * positive limit the warning is the ratio minus one, so a position equal to the limit reads
     * 0.0; a negative limit gives the plain ratio, and a zero limit gives the infinity sign.
     */
    private void sendWarning(KeyFormer keyFormer) {
        TicketInfo ticketInfo = keyFormer.getTicketInfo();
        TicketDetailInfo ticketDetailInfo = keyFormer.getTicketDetailInfo();
        TicketMatchInfo ticketMatchInfo = keyFormer.getTicketMatchInfo();
        double[] multiGetDouble = REDIS_OPS.multiGetDouble(keyFormer.getSingleInvest(), keyFormer.getSingleTotalInvest());
        double positionLimit = REDIS_OPS.hGetDouble(keyFormer.getSinglePositionLimit(), ticketMatchInfo.getL_opt());
        WarningTicket warningTicket = new WarningTicket();
        double position = REDIS_OPS.getDouble(keyFormer.getSinglePosition());
        position += ticketDetailInfo.getInv_allup().doubleValue() - ticketDetailInfo.getTotal_price().doubleValue();
        warningTicket.setBallType(String.valueOf(ticketInfo.getBallType()));
        warningTicket.setTradeTime(DateUtil.parse(ticketInfo.getSellingTime()));
        // The combination label is the match code, product and option joined without separators.
        warningTicket.setComb(ticketMatchInfo.getL_code() + ticketMatchInfo.getL_prod() + ticketMatchInfo.getL_opt());
        // The stored totals lack this detail, so its match stake is added to both the book and the
        // combination stake.
        warningTicket.setBookInvest(multiGetDouble[1] + ticketMatchInfo.getInv_match().doubleValue());
        warningTicket.setCombPosition(position);
        warningTicket.setLimit(positionLimit);
        warningTicket.setCombInvest(multiGetDouble[0] + ticketMatchInfo.getInv_match().doubleValue());
        if (warningTicket.getBookInvest() == 0) {
            warningTicket.setPercentage("∞");
        } else {
            warningTicket.setPercentage(warningTicket.getCombInvest() / warningTicket.getBookInvest() + "");
        }
        if (positionLimit == 0) {
            warningTicket.setWarning("∞");
        } else if (positionLimit > 0) {
            warningTicket.setWarning((position / positionLimit) - 1 + "");
        } else {
            warningTicket.setWarning(position / positionLimit + "");
        }
        PRODUCER.send(REPLY_TOPIC, POSITION_WARNING_TAG, warningTicket);
    }
}
