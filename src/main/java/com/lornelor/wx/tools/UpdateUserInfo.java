/*
 * Refreshes WeChat profile data (nickname, avatar address and other properties) for stored users
 * and saves each one back. Without an openId argument, Execute pages through every user whose
 * WXopenId is not null and fetches each profile; with -check, users that already have a name and
 * avatar are only re-fetched when a periodic image probe finds a default avatar. With an openId
 * argument, only that one user is fetched and saved. The counters kept in the fields are shared
 * with the MBean built in getMBean, which exposes them read-only for monitoring.
 */
package com.lornelor.wx.tools;

import com.lornelor.appframework.util.Executable;
import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;
import com.lornelor.util.HttpClientUtils;
import com.lornelor.util.StringUtils;
import com.lornelor.wx.util.WeiXinSupportUtils;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.apache.http.Header;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateUserInfo extends Executable {
    private static final Logger logger = LoggerFactory.getLogger(UpdateUserInfo.class);
    /**
     * Users handled in the current run, reset to zero at the start of each Execute.
     */
    private int m_curNum;
    /**
     * Failures in the current run; each user adds at most one, because the save-failure branch
     * only counts when the fetch step has not already counted.
     */
    private int m_curFail;
    /**
     * Size of the most recently fetched page, not the total across pages.
     */
    private long m_curTotal;
    /**
     * Successful fetches summed over all runs of this process, never reset.
     */
    private int m_total = 0;
    /**
     * Starts at construction time, so the first avatar probe waits one full interval after
     * start-up; it is only moved forward after a pass that actually probed an image.
     */
    private long m_lastCheckImgTime = System.currentTimeMillis();
    /**
     * Probe interval in milliseconds, set in init from the -i argument given in seconds.
     */
    private long m_checkImgTime;
    private boolean m_checkVal;
    /**
     * One client reused for every image probe and profile fetch in this tool.
     */
    private HttpClientUtils m_client = new HttpClientUtils();

    protected int Execute (String[] args, long count) throws InterruptedException {
        UserMgr mgr = ModelFactory.getUserMgr(getArg("p", null));
        FindResult<User>        result;
        
        boolean hasCheckImg = false;
        long lastFetchImg = 0;
        // Minimum gap in milliseconds between consecutive avatar downloads.
        long minFetchImgInterval = 2000;
        int pageSize = 1000;
        int pageNum = 1;
        
        m_curFail = 0;
        m_curNum = 0;
        
        String confName = getArg("conf", "");
        String openId;
        // An empty or absent openId selects the batch mode over all users; any other value selects
        // the single-user branch.
        if ((openId = getArg("openId", "")).length() <= 0) {
            do {
                // pageNum is post-incremented, so each pass of the do loop requests the next page
                // of pageSize users.
                result = mgr.find (new FindProperty("WXopenId", null, FindProperty.CompareType.COMPARE_NOT_EQU),
                        "_mod_time", true, pageNum++, pageSize);
                if ((m_curTotal = result.size()) > 0) {
                    for (User user : result) {
                        String name = user.getName();
                        String img  = user.getPropString("headimgurl");
                        try {
                            String msg = null;
                            // Reloads the user before changes are applied; name and img were read
                            // from the paged copy before this reload.
                            user.reload();
                            // Only users that already have both a name and an avatar take the
                            // probe path; anyone missing either value, or every user when -check
                            // is off, is fetched unconditionally in the else branch.
                            if (m_checkVal && name != null && name.length() != 0 &&
                                    img != null && img.length() != 0) {
                                long curTime;
                                // With the default interval of 7,200,000 ms, probing starts only
                                // once two hours have passed since m_lastCheckImgTime; until then
                                // these users are skipped but still saved.
                                if ((m_lastCheckImgTime + m_checkImgTime) < (curTime = System.currentTimeMillis())) {
                                    // Throttles downloads: if the last fetch ended at 10,000 and
                                    // now is 10,500, the thread sleeps 2000 + 10,000 - 10,500 =
                                    // 1,500 ms.
                                    if ((curTime - lastFetchImg) < minFetchImgInterval) {
                                        Thread.sleep(minFetchImgInterval + lastFetchImg - curTime);
                                    }
                                    HttpClientUtils.HttpResult res = HttpClientUtils.httpGetResult(m_client.getHttpClient(),
                                            img, null, null,
                                            HttpClientUtils.DEFAULT_CONNECT_TIMEOUT, 
                                            HttpClientUtils.DEFAULT_REQUEST_TIMEOUT,
                                            HttpClientUtils.DEFAULT_SOCKET_TIMEOUT);
                                    // Only the Content-Length header is used, so the response is
                                    // closed right after it is read.
                                    Header[] headers = res.getHeaders("Content-Length");
                                    res.close();
                                    lastFetchImg = System.currentTimeMillis();
                                    // A missing header, or a size other than the default-avatar
                                    // size, leaves the user's profile unchanged.
                                    if (headers != null && headers.length > 0) {
                                        if (StringUtils.toInt(headers[0].getValue(), 0) == 5093) { //图片大小为5093时视为默认头像，需重新抓取个人信息
                                            if (WeiXinSupportUtils.fetchWeiXinUserInfo(confName, user, null,
                                                    user.getPropString("WXopenId"), m_client.getHttpClient())) {
                                                ++m_total;
                                            } else {
                                                msg = String.format("抓取用户：%s 微信个人信息及头像地址失败，昵称：%s",
                                                        user.getObjectId(), name);
                                                setErrorMessage(msg);
                                                logger.error(msg);
                                                ++m_curFail;
                                            }
                                        }
                                    }
                                    hasCheckImg = true;
                                }
                            } else if (!WeiXinSupportUtils.fetchWeiXinUserInfo(confName, user, null, user.getPropString("WXopenId"), m_client.getHttpClient())) {
                                msg = String.format("抓取用户：%s 微信个人信息失败", user.getObjectId());
                                setErrorMessage(msg);
                                logger.error(msg);
                                ++m_curFail;
                            } else {
                                ++m_total;
                            }

                            // The user is saved even when nothing was fetched. msg is still null
                            // only if no fetch failure was recorded, so a user whose fetch and
                            // save both fail adds one failure, not two.
                            if (!user.save()) {
                                if (msg == null) {
                                    ++m_curFail;
                                }
                                msg = String.format("保存用户：%s 失败：%s", user.getObjectId(), user.getErrorMessage());
                                setErrorMessage(msg);
                                logger.error(msg);
                            }
                        } catch (HttpHostConnectException ex) {
                            String msg = String.format("更新用户：%s 微信个人信息失败：%s", user.getObjectId(), ex.getMessage());
                            logger.error(msg);
                            setErrorMessage(msg);
                            ++m_curFail;
                        } catch (Throwable ex) {
                            String msg = String.format("更新用户：%s 微信个人信息异常：%s 昵称：%s 头像地址：%s", user.getObjectId(), ex.getMessage(), name, img);
                            logger.error(msg, ex);
                            setErrorMessage(msg);
                            ++m_curFail;
                        }
                        ++m_curNum;
                        // Stops between users, so the user in progress is always finished first.
                        if (isStop()) {
                            break;
                        }
                    }
                }
            } while (!isStop() && m_curNum < m_curTotal);
            // The interval restarts only after a pass that probed at least one avatar.
            if (hasCheckImg) {
                m_lastCheckImgTime = System.currentTimeMillis();
            }
        } else { //根据OpenId更新指定用户的信息
            // Takes at most one match, and the fetch runs without any -check test or throttling.
            result = mgr.find (new FindProperty("WXopenId", openId, FindProperty.CompareType.COMPARE_EQU), null, true, 1, 1);
            if (result.size() > 0) {
                User user = result.iterator().next();
                String name = user.getName();
                String img  = user.getPropString("headimgurl");
                logger.debug("开始获取微信Id：{}的用户：{} 的个人信息，原始昵称：{} 头像地址：{}", openId, user.getObjectId(), name, img);
                try {
                    if (!WeiXinSupportUtils.fetchWeiXinUserInfo(confName, user, null,
                            user.getPropString("WXopenId"), m_client.getHttpClient())) {
                        String msg = String.format("抓取用户：%s 微信个人信息失败", user.getObjectId());
                        logger.error(msg);
                        setErrorMessage(msg);
                        ++m_curFail;
                    } else if (!user.save()) {
                        String msg = String.format("保存用户：%s失败：%s", user.getObjectId(), user.getErrorMessage());
                        setErrorMessage(msg);
                        ++m_curFail;
                    } else {
                        ++m_total;
                        logger.debug("微信Id：{}的用户：{} 的个人信息更新后昵称：{} 头像地址：{}", openId, user.getObjectId(),
                                user.getName(), user.getPropString("headimgurl"));
                    }
                } catch (HttpHostConnectException ex) {
                    String msg = String.format("抓取微信Id：%s的用户：%s个人信息失败", openId, user.getObjectId());
                    setErrorMessage(msg);
                    logger.error(msg);
                }
            }
        }
        // The summary is logged only after the batch mode has handled at least one user.
        if (m_curNum > 0) {
            logger.debug("本次处理总记录数：{} 处理：{}失败：{}，总处理成功：{}",
                    m_curTotal, m_curNum, m_curFail, m_total);
        }
        return 0;
    }

    @Override
    protected void init(String[] args) throws Exception {
        // Converts seconds to milliseconds, so the default of 7200 becomes 7,200,000.
        m_checkImgTime = getArgLong("i", 7200L) * 1000L;
        m_checkVal = hasArg("check");
    }

    @Override
    protected void destory() throws Exception {
    }

    @Override
    protected boolean canStop() {
        // Reports that this tool may be stopped; Execute polls isStop after each user.
        return true;
    }

    @Override
    protected String getHelpMsg() {
        return new StringBuffer()
                .append("-p <数据连接名称>\t：指定数据库连接名称。")
                .append("\r\n-i <检查头像的周期（秒数）>\t：指定检查头像地址的周期，单位为秒，默认为7200秒（2小时）。")
                .append("\r\n-conf <微信参数配置名称>\t：微信配置名称。")
                .append("\r\n-openId <微信OpenId>\t：强制更新指定用户的个人信息。")
                .append("\r\n-check <微信OpenId>\t：检查个人信息中的姓名和头像地址，无效时才处理。默认不做检查。")
                .toString();
    }

    @Override
    protected String getProgramName() {
        return "微信用户信息更新工具";
    }

    public static void main(String[] args) {
        (new UpdateUserInfo()).commonMain(args);
    }

    @Override
    protected Object getMBean() {
        // Adds the run counters and settings of this tool to the MBean as extra attributes.
        return new ExecutableDynamicMBeanAbstract(this, this, "UpdateUserInfo", "微信用户信息更新服务") {

            @Override
            protected void setAttribute(String name, Object val) {
            }

            @Override
            protected Object invoke(String actionName, Object[] params) throws MBeanException, ReflectionException {
                return null;
            }

            @Override
            protected MBeanOperationInfo[] getOtherOperationInfos() {
                return null;
            }
            @Override
            protected MBeanAttributeInfo[] getOtherAttributeInfos() {
                return new MBeanAttributeInfo[] {
                    new MBeanAttributeInfo("CurrentFail", "int", "本次处理失败数量", true, false, false),
                    new MBeanAttributeInfo("CurrentNum", "int", "本次已处理数量", true, false, false),
                    new MBeanAttributeInfo("CurrentTotal", "int", "本次处理总数量", true, false, false),
                    new MBeanAttributeInfo("SuccessTotal", "int", "成功处理的总数量", true, false, false),
                    new MBeanAttributeInfo("CheckImgInterval", "java.lang.String", "检查头像地址循环周期", true, false, false),
                    new MBeanAttributeInfo("CheckValue", "boolean", "是否先检查昵称、头像地址等值", true, false, true),
                    new MBeanAttributeInfo("LastCheckImg", "java.lang.String", "最后一次完成检查头像地址的时间", true, false, false),
                };
            }

            // Maps each attribute name declared above to the matching field of the owning tool;
            // unknown names yield null.
            @Override
            protected Object getOtherAttribute(String attribute) {
                if ("CurrentFail".equals(attribute)) {
                    return ((UpdateUserInfo)m_owner).m_curFail;
                } else if ("CurrentNum".equals(attribute)) {
                    return ((UpdateUserInfo)m_owner).m_curNum;
                } else if ("CurrentTotal".equals(attribute)) {
                    return ((UpdateUserInfo)m_owner).m_curTotal;
                } else if ("SuccessTotal".equals(attribute)) {
                    return ((UpdateUserInfo)m_owner).m_total;
                } else if ("CheckImgInterval".equals(attribute)) {
                    // Reports the interval as text converted from milliseconds rather than the raw
                    // number.
                    return StringUtils.timeToStr(((UpdateUserInfo)m_owner).m_checkImgTime);
                } else if ("CheckValue".equals(attribute)) {
                    return ((UpdateUserInfo)m_owner).m_checkVal;
                } else if ("LastCheckImg".equals(attribute)) {
                    return StringUtils.timeFormat(((UpdateUserInfo)m_owner).m_lastCheckImgTime, "yyyy-MM-dd HH:mm:ss.S");
                }
                return null;
            }
        };
    }

    @Override
    protected String getMBeanName() {
        // Builds the JMX object name from the runtime class name, giving
        // com.lornelor.wx:name=UpdateUserInfo for this class.
        return "com.lornelor.wx:name=" + getClass().getSimpleName();
    }
}
