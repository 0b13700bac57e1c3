/*
 * Turns the complaint record into a log entry that keeps the complaint id in a feedBackId property
 * instead of using its own record id. Each entry also holds a notifying IP and a type string. Its
 * checkData accepts exactly the non-null id lengths that WeiXinSupport rejects, so a non-null id
 * that passes here is refused by the parent's get(Data), and the reverse also holds.
 * findByFeedBackId loads every log entry for one complaint, ordered on the _gen_time field.
 */
package com.lornelor.wx.pay;

import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.data.Data;
import com.lornelor.model.data.DataMgr;

public class WeiXinSupportLog extends WeiXinSupport {
	public static final long serialVersionUID = 1L;

	private static final WeiXinSupportLog[] EMPTY_ARRAY = new WeiXinSupportLog[] {};

	// 属性定义
	public static String PROP_NAME_FEEDBACK_ID = "feedBackId";
	public static String PROP_NAME_NOTIFY_IP = "notifyIP";
	public static String PROP_NAME_TYPE = "type";

	public WeiXinSupportLog(String providerName, int tranID) {
		super(providerName, tranID);
	}

	protected WeiXinSupportLog(Data data) {
		super(data);
	}

	@Override
	protected WeiXinSupportLog get(Data data) {
		if (checkData(data))
			return new WeiXinSupportLog(data);
		return null;
	}

	@Override
	protected WeiXinSupportLog[] getEmptyArray() {
		return EMPTY_ARRAY;
	}

	@Override
	protected boolean checkData(Data data) {
		Object id = data.getObjectId();
		if (id == null)
			return true;
		int len = id.toString().length();
		// Complement of the parent's range: ids shorter than 20 characters, or 36 and longer,
		// pass. A record with no id passes in both classes.
		return len < FEEBACK_ID_LEN || len >= 36;
	}

	@Override
	public String getFeedBackId() {
		return getData().getPropString(PROP_NAME_FEEDBACK_ID, false);
	}

	public void setFeedBackId(String feedBackId) {
		if (feedBackId != null && feedBackId.length() > 0)
			getData().setPropString(PROP_NAME_FEEDBACK_ID, feedBackId);
	}

	public String getNotifyIP() {
		return getData().getPropString(PROP_NAME_NOTIFY_IP, false);
	}

	public void setNotifyIP(String notifyIP) {
		getData().setPropString(PROP_NAME_NOTIFY_IP, notifyIP);
	}

	public String getType() {
		return getData().getPropString(PROP_NAME_TYPE, false);
	}

	public void setType(String type) {
		getData().setPropString(PROP_NAME_TYPE, type);
	}

	public final WeiXinSupportLog getWeiXinSupportLog(String id) {
		// Wraps whatever the manager returns directly, skipping the checkData test that get(Data)
		// applies.
		return new WeiXinSupportLog((Data) ((DataMgr) m_mgr).get(id));
	}

	public WeiXinSupportLog[] findByFeedBackId(String feedBackId) {
		int index = 0;
		FindProperty propCondition = new FindProperty(PROP_NAME_FEEDBACK_ID, feedBackId, null,
				FindProperty.CompareType.COMPARE_EQU);
		// Matches records whose feedBackId equals the argument and sorts them on _gen_time; each
		// match is wrapped without a checkData test.
		FindResult<Data> findResult = ((DataMgr) m_mgr).find(propCondition, "_gen_time", true, 1, -1);
		// The long size is narrowed to int, and the array is filled in iteration order.
		WeiXinSupportLog[] result = new WeiXinSupportLog[(int) findResult.size()];
		for (Data data : findResult) {
			result[index] = new WeiXinSupportLog(data);
			index++;
		}
		return result;
	}
}
