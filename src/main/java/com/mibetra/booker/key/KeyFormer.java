/*
 * Builds the string keys under which a ticket's single-match, daily and all-up (combined)
 * statistics and rate settings are stored. The factory picks a subclass by ball type, and each
 * subclass supplies the sport-specific keys through the abstract methods. Only the ticket is set
 * at construction, so callers must set the current TicketDetailInfo before any daily or all-up
 * method and the TicketMatchInfo before any single-match method. All-up keys come from a pair of
 * sorted strings (match group and selection) that is cached per detail sid.
 */
package com.mibetra.booker.key;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;

import com.mibetra.booker.key.impl.BasketballKeyFormer;
import com.mibetra.booker.key.impl.ESportKeyFormer;
import com.mibetra.booker.key.impl.EventKeyFormer;
import com.mibetra.booker.key.impl.SoccerKeyFormer;
import com.mibetra.vb.dto.TicketDetailInfo;
import com.mibetra.vb.dto.TicketInfo;
import com.mibetra.vb.dto.TicketMatchInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class KeyFormer implements Serializable {

    private static final long serialVersionUID = 1L;

    protected TicketInfo ticketInfo;
    protected TicketDetailInfo ticketDetailInfo = null;
    protected TicketMatchInfo ticketMatchInfo = null;

    protected String formattedDate;

    /**
     * Maps a detail sid to its getHashAndField pair; entries are never removed or replaced.
     */
    private Map<Integer, String[]> redisHashCache = CollUtil.newHashMap();


    /**
     * Ball types 1 to 4 pick the soccer, e-sport, basketball and event formers; any other value
     * throws a bare Exception with no message.
     */
    public static KeyFormer getKeyFormer(TicketInfo ticketInfo) throws Exception {
        KeyFormer keyFormer;
        switch (ticketInfo.getBallType()) {
            case 1:
                keyFormer = new SoccerKeyFormer(ticketInfo);
                break;
            case 2:
                keyFormer = new ESportKeyFormer(ticketInfo);
                break;
            case 3:
                keyFormer = new BasketballKeyFormer(ticketInfo);
                break;
            case 4:
                keyFormer = new EventKeyFormer(ticketInfo);
                break;
            default:
                throw new Exception();
        }
        return keyFormer;
    }

    public KeyFormer(TicketInfo ticketInfo) {
        this.ticketInfo = ticketInfo;
        // The selling time is parsed with hutool's format detection and reduced to the
        // year-month-day form that getDailyInvest embeds.
        formattedDate = DateUtil.format(DateUtil.parse(ticketInfo.getSellingTime()), "yyyyMMdd");
    }

    public TicketInfo getTicketInfo() {
        return ticketInfo;
    }

    public void setTicketInfo(TicketInfo ticketInfo) {
        this.ticketInfo = ticketInfo;
    }

    public TicketDetailInfo getTicketDetailInfo() {
        return ticketDetailInfo;
    }

    public void setTicketDetailInfo(TicketDetailInfo ticketDetailInfo) {
        this.ticketDetailInfo = ticketDetailInfo;
    }

    public TicketMatchInfo getTicketMatchInfo() {
        return ticketMatchInfo;
    }

    public void setTicketMatchInfo(TicketMatchInfo ticketMatchInfo) {
        this.ticketMatchInfo = ticketMatchInfo;
    }

    public abstract String getAgentInvestment();

    public abstract String getTotalDateInvestment();

    //________single_________________

    // 单场玩法位置
    public String getSinglePosition() {
        // With code M1, product P and option H this returns "M1:P:H:position".
        String matchCode = ticketMatchInfo.getL_code();
        String product = ticketMatchInfo.getL_prod();
        String option = ticketMatchInfo.getL_opt();
        return matchCode + ":" + product + ":" + option + ":" + "position";
    }

    // 单场玩法选项位置限额
    public abstract String getSinglePositionLimit();

    // 单场玩法选项位置限额上限
    public abstract String getSinglePositionLimitMax();

    public abstract String getBigAlertLine();

    public abstract String getTotalInvestment();

    // 单场投注
    public String getSingleInvest() {
        // Uses the same code:product:option prefix as getSinglePosition, with the suffix "invest".
        String option = ticketMatchInfo.getL_opt();
        String code = ticketMatchInfo.getL_code();
        String product = ticketMatchInfo.getL_prod();
        return code + ":" + product + ":" + option + ":" + "invest";
    }

    // 单场总注
    public abstract String getSingleTotalInvest();

    public abstract String getTotalAliveInvestment();

    // 单场总价和
    public String getSingleTotalPrice() {
        String option = ticketMatchInfo.getL_opt();
        String code = ticketMatchInfo.getL_code();
        String product = ticketMatchInfo.getL_prod();
        return code + ":" + product + ":" + option + ":" + "totalPrice";
    }


    public abstract String[] getSinglePositionPool();

    public abstract String getPreviousBBKey();

    public abstract String getNextKey();

    //________double&IDP_________________

    // 正位限量
    public abstract String getSinglePositiveLimitInitRate();

    public abstract String getSinglePositiveLimitDecrRate();

    public abstract String getSinglePositiveLimitBounceBackRate();

    // 负位限量
    public abstract String getSingleNegativeLimitInitRate();

    public abstract String getSingleNegativeLimitIncrRate();

    public abstract String getSingleNegativeLimitBounceBackRate();

    //________daily_________________

    public String getDailyInvest() {
        // A local_m of 1 selects the singleInvest key, and any other value, including 0, selects
        // allUpInvest; for example ball type 1 with product "P[3]" and local_m 2 gives
        // "1:P:<day>:allUpInvest".
        int ballType = ticketInfo.getBallType();
        int localM = ticketDetailInfo.getLocal_m();
        String product = removeBracket(ticketDetailInfo.getCurrentProduct());
        if (localM == 1) {
            return ballType + ":" + product + ":" + formattedDate + ":singleInvest";
        } else {
            return ballType + ":" + product + ":" + formattedDate + ":allUpInvest";
        }
    }


    //________allUp_________________
    // 串关位置数据
    public String[] getAllUpPosition() {
        // The hash name is built by formHashKey from the match group with the item "position", and
        // the field is the sorted selection string.
        String[] hashAndField = getHashAndField();
        return new String[]{formHashKey(hashAndField[0], "position"), hashAndField[1]};
    }

    // 串关其他位置数据
    public String[] getAllUpPositionOthers() {
        String[] hashAndField = getHashAndField();
        // Shares the position hash but uses the match-group string plus "others" as its field.
        return new String[]{formHashKey(hashAndField[0], "position"), hashAndField[0] + "others"};
    }

    // 串关单场玩法注
    public String[] getAllUpInvest() {
        String[] hashAndField = getHashAndField();
        return new String[]{formHashKey(hashAndField[0], "investment"), hashAndField[1]};
    }

    // 串关总注
    public String[] getAllUpTotalInvest() {
        String[] hashAndField = getHashAndField();
        // Uses the fixed field "totalInvestment" in the investment hash, so all selections within
        // one match group share it.
        return new String[]{formHashKey(hashAndField[0], "investment"), "totalInvestment"};
    }

    // 串关单场玩法总价和
    public String[] getAllUpTotalPrice() {
        String[] hashAndField = getHashAndField();
        return new String[]{formHashKey(hashAndField[0], "liability"), hashAndField[1]};
    }

    // 串关单场玩法通过票数
    public String[] getAllUpTicket() {
        String[] hashAndField = getHashAndField();
        return new String[]{formHashKey(hashAndField[0], "ticket"), hashAndField[1]};
    }

    // 串关总票数
    public String[] getAllUpTotalTicket() {
        String[] hashAndField = getHashAndField();
        return new String[]{formHashKey(hashAndField[0], "totalTicket"), hashAndField[1]};
    }

    // 串关单场待赛注
    public String[] getAllUpAliveInvestment() {
        String[] hashAndField = getHashAndField();
        return new String[]{formHashKey(hashAndField[0], "aliveInvestment"), hashAndField[1]};
    }

    // 串关上次执行的玩法Order,字符串
    public String getAllUpPreviousBB() {
        String[] hashAndField = getHashAndField();
        // Built only from the selection string, so this key carries neither ball type nor product.
        return hashAndField[1] + ":previsousBB";
    }

    // 串关下一次执行的玩法Order,字符串
    public String getAllUpNext() {
        String[] hashAndField = getHashAndField();
        return hashAndField[1] + ":next";
    }

    public abstract String getAllUpPositionLimit();

    //per allUp game
    public String getAllUpInitRate() {
        int ballType = ticketInfo.getBallType();
        // These rate keys ignore the matches themselves; every all-up bet with the same ball type,
        // bracket-free product and local_m shares them.
        String product = removeBracket(ticketDetailInfo.getCurrentProduct());
        int localM = ticketDetailInfo.getLocal_m();


        return ballType + ":" + product + ":" + localM + ":allUpInitial";
    }

    public String getAllUpIncrementalRate() {
        int ballType = ticketInfo.getBallType();
        String product = removeBracket(ticketDetailInfo.getCurrentProduct());
        int localM = ticketDetailInfo.getLocal_m();


        return ballType + ":" + product + ":" + localM + ":allUpIncremental";
    }

    public String getAllUpBounceBackRate() {
        int ballType = ticketInfo.getBallType();
        String product = removeBracket(ticketDetailInfo.getCurrentProduct());
        int localM = ticketDetailInfo.getLocal_m();


        return ballType + ":" + product + ":" + localM + ":allUpBounceback";
    }

    //________inplay_________________

    public String getInplayDelayTime() {
        // One constant key shared by every sport and ticket.
        return "inplayDelayTime";
    }

    //________sport_________________

    public String getSportDelayTime() {
        return ticketInfo.getBallType() + ":DelayTime";
    }

    //________banker_________________

    public abstract String getAllUpBankerAliveInvest();

    public abstract String getAllUpBankerInvest();

    //________stealChicken________
    public abstract String getStealChickenUserLimit();

    public abstract String getStealChickenUserDelay();

    //________allInvest________
    public abstract String getAllBigInvest();

    public abstract String getDefaultAllBigInvest();

    public boolean hasStatisticsChanged(String origin, String current) {
        // A null current value counts as changed, while a null origin throws NullPointerException.
        return !origin.equals(current);
    }

    //________utils_________________

    protected String removeBracket(String origin) {
        // Cuts at the first "[", so "OU[2.5]" becomes "OU"; a string without a bracket is returned
        // unchanged.
        return origin.contains("[") ? origin.substring(0, origin.indexOf("[")) : origin;
    }


    private String formHashKey(String matches, String item) {
        // Unlike the rate keys, this uses the raw current product, including any bracket part, and
        // the size counts every list entry, even those skipped in getHashAndField. Because matches
        // already ends with ":", ball type 1, three entries, product P and matches "M1P:M2P:" give
        // "allUp:1:3:P:M1P:M2P:position".
        return "allUp:" + ticketInfo.getBallType() + ":" + ticketDetailInfo.getList().size() + ":" + ticketDetailInfo.getCurrentProduct() + ":" + matches + item;
    }

    private String[] getHashAndField() {
        // A cached pair is returned as is, so later changes to the detail list under the same sid
        // do not alter the keys.
        String[] hashAndField = redisHashCache.get(ticketDetailInfo.getSid());
        if (hashAndField != null) {
            return hashAndField;
        }

        List<String> _thisTicket = CollUtil.newArrayList();// 确定投注单
        List<String> _allName = CollUtil.newArrayList();  // 确定hash名称

        for (TicketMatchInfo ticketMatchInfo : ticketDetailInfo.getList()) {

            // Only entries with a nonzero local_m count; the group string takes code plus product,
            // and the selection string also adds the option.
            if (ticketMatchInfo.getLocal_m() != 0) {
                _thisTicket.add(ticketMatchInfo.getL_code() + ticketMatchInfo.getL_prod() + ticketMatchInfo.getL_opt());
                _allName.add(ticketMatchInfo.getL_code() + ticketMatchInfo.getL_prod());
            }
        }
        hashAndField = new String[]{sortMatch(_allName), sortMatch(_thisTicket)};
        redisHashCache.put(ticketDetailInfo.getSid(), hashAndField);
        return hashAndField;
    }

    private String sortMatch(List<String> list) {
        StringBuilder newName = new StringBuilder();
        Object[] splitMatch = list.toArray();
        // Sorting makes the keys independent of match order, so ["M2P", "M1P"] gives "M1P:M2P:";
        // an empty list gives an empty string.
        Arrays.sort(splitMatch);
        for (int i = 0; i < splitMatch.length; i++) {
            newName.append(splitMatch[i]).append(":");
        }
        return newName.toString();
    }
}
