/*
 * Represents a complaint record stored as properties of a data object, with the record's own id
 * used as the complaint id. get(Data) wraps a record only when checkData accepts its id length,
 * which is 20 to 35 characters or no id at all. String setters ignore null or empty input, so they
 * can add or replace a value but never clear it. The processing outcome is an enum stored as an
 * int code. updateFeedBack sends the config name, open id and complaint id to WeiXinSupportUtils
 * and treats a null reply as success.
 */
package com.lornelor.wx.pay;

import com.lornelor.model.base.DataAbstract;
import com.lornelor.model.data.Data;
import com.lornelor.model.user.User;
import com.lornelor.wx.util.WeiXinSupportUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiXinSupport extends DataAbstract<WeiXinSupport> {
    private static final Logger logger = LoggerFactory.getLogger(WeiXinSupport.class);

    public static final long serialVersionUID = 1L;

    private static final WeiXinSupport[] EMPTY_ARRAY = new WeiXinSupport[] {};

    /**
     * Lower bound on id length for a complaint; checkData pairs it with an exclusive upper bound
     * of 36, and WeiXinSupportLog accepts the complementary lengths.
     */
    public static final int FEEBACK_ID_LEN = 20;

    // 属性定义
    public static final String PROP_NAME_OPENID = "openId";
    public static final String PROP_NAME_TRANSACTION_ID = "transactionId";
    public static final String PROP_NAME_REASON = "reason";
    public static final String PROP_NAME_SOLUTION = "solution";
    public static final String PROP_NAME_EXTINFO = "extInfo";

    public static final String PROP_NAME_PROCESS_RESULT = "procRes";
    public static final String PROP_NAME_PROCESS_REASON = "procReason";
    public static final String PROP_NAME_WX_CONFIG = "wxConf";

    /**
     * CONFIRM and REJECT are stored as 1 and 2; UNKNOWN has no code of its own and is what every
     * other stored value maps to.
     */
    public enum ProcessResult {
        CONFIRM, REJECT, UNKNOWN
    };

    public WeiXinSupport(String providerName, int tranID) {
        super(providerName, tranID);
    }

    protected WeiXinSupport(Data data) {
        super(data);
    }

    protected WeiXinSupport get(Data data) {
        // Returns null instead of wrapping a record whose id length falls outside the complaint
        // range.
        if (checkData(data))
            return new WeiXinSupport(data);
        return null;
    }

    @Override
    protected WeiXinSupport[] getEmptyArray() {
        return EMPTY_ARRAY;
    }

    protected boolean checkData(Data data) {
        Object id = data.getObjectId();
        if (id == null)
            return true;
        int len = id.toString().length();
        // For example, ids of length 20 through 35 pass, while 19 or 36 fail.
        return len >= FEEBACK_ID_LEN && len < 36;
    }

    public String getFeedBackId() {
        // WeiXinSupportLog overrides this to read a stored property instead of using the record
        // id.
        return getId().toString();
    }

    public final String getOpenId() {
        String openId = getData().getPropString(PROP_NAME_OPENID, false);
        // When no open id is stored, the user attached to the record is tried first, then its
        // creator, and that user's WXopenId property is returned. If neither user exists, the
        // stored null or empty value is returned as is.
        if (openId == null || openId.length() == 0) {
            User user = getData().getUser();
            if (user == null)
                user = getData().getCreator();
            if (user != null)
                return user.getPropString("WXopenId", false);
        }
        return openId;
    }

    public final void setOpenId(String openId) {
        // An empty or null value is ignored, so a stored open id cannot be cleared here; the other
        // string setters below follow the same rule.
        if (openId == null || openId.length() <= 0)
            return;
        getData().setPropString(PROP_NAME_OPENID, openId);
    }

    public final String getTransactionId() {
        return getData().getPropString(PROP_NAME_TRANSACTION_ID, false);
    }

    public final void setTransactionId(String transactionId) {
        if (transactionId == null || transactionId.length() <= 0)
            return;
        getData().setPropString(PROP_NAME_TRANSACTION_ID, transactionId);
    }

    public final String getReason() {
        return getData().getPropString(PROP_NAME_REASON, false);
    }

    public final void setReason(String reason) {
        if (reason == null || reason.length() <= 0)
            return;
        getData().setPropString(PROP_NAME_REASON, reason);
    }

    public final String getSolution() {
        return getData().getPropString(PROP_NAME_SOLUTION, false);
    }

    public final void setSolution(String solution) {
        if (solution == null || solution.length() <= 0)
            return;
        getData().setPropString(PROP_NAME_SOLUTION, solution);
    }

    public final String getExtInfo() {
        return getData().getPropString(PROP_NAME_EXTINFO, false);
    }

    public final void setExtInfo(String extInfo) {
        if (extInfo == null || extInfo.length() <= 0)
            return;
        getData().setPropString(PROP_NAME_EXTINFO, extInfo);
    }

    public final ProcessResult getProcessResult() {
        // An absent property gives the default -1, which falls through to UNKNOWN.
        int result = getData().getPropInt(PROP_NAME_PROCESS_RESULT, -1);
        switch (result) {
        case 1:
            return ProcessResult.CONFIRM;
        case 2:
            return ProcessResult.REJECT;
        }
        return ProcessResult.UNKNOWN;
    }

    public final void setProcessResult(ProcessResult processResult) {
        // UNKNOWN writes nothing, so any earlier CONFIRM or REJECT stays stored. A null argument
        // throws a NullPointerException from the switch.
        switch (processResult) {
        case CONFIRM:
            getData().setPropInt(PROP_NAME_PROCESS_RESULT, 1);
            break;
        case REJECT:
            getData().setPropInt(PROP_NAME_PROCESS_RESULT, 2);
            break;
        }
    }

    public final String getProcessReason() {
        return getData().getPropString(PROP_NAME_PROCESS_REASON, false);
    }

    public final void setProcessReason(String reason) {
        if (reason == null || reason.length() <= 0)
            return;
        getData().setPropString(PROP_NAME_PROCESS_REASON, reason);
    }

    public final String getWeiXinConfigName() {
        return getData().getPropString(PROP_NAME_WX_CONFIG, false);
    }

    public final void setWeiXinConfigName(String confName) {
        if (confName == null || confName.length() <= 0)
            return;
        getData().setPropString(PROP_NAME_WX_CONFIG, confName);
    }

    public boolean updateFeedBack() {
        // If no config name was ever set, null is passed on unchanged.
        String confName = getWeiXinConfigName();
        // The config name picks the settings for the call.
        String ret = WeiXinSupportUtils.updateFeedBack(confName, getOpenId(), getFeedBackId());
        // A null reply means success; any other reply is the error text, and it is logged.
        if (ret != null)
            logger.error("更新投诉失败：{}", ret);
        return ret == null;
    }
}
