/*
 * Wraps a stored data record as a delivery fee option made of a description, a fee in whole cents
 * and a list of cities, all held as record properties. createInit sets an isTransport flag on the
 * record, and get(String) returns null for a record that is missing, not loaded or unflagged.
 * findByCity asks the data manager for flagged records whose city property equals the given city,
 * sorted on _name, and wraps each match.
 */
package com.lornelor.wx.pay;

import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.base.DataAbstract;
import com.lornelor.model.data.Data;
import com.lornelor.model.data.DataMgr;
import com.lornelor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WeiXinTransport extends DataAbstract<WeiXinTransport> {
	public static final long serialVersionUID = 1L;

	private static final WeiXinTransport[] EMPTY_ARRAY = new WeiXinTransport[]{};

	// 属性定义
	public static String PROP_NAME_IS_TRANSPORT = "isTransport";
	public static String PROP_NAME_DESC = "desc";
	public static String PROP_NAME_FEE = "fee";
	public static String PROP_NAME_CITY = "city";

	public WeiXinTransport(String providerName, int tranID) {
		super(providerName, tranID);
	}

	protected WeiXinTransport(Data data) {
		super(data);
	}

	protected WeiXinTransport get(Data data) {
		return new WeiXinTransport(data);
	}

	@Override
	protected WeiXinTransport[] getEmptyArray() {
		return EMPTY_ARRAY;
	}

	@Override
	public WeiXinTransport get(String id) {
		WeiXinTransport data = get(id, null);
		if (data == null || !data.getData().isLoad() || !data.isTransport())
			return null;
		return data;
	}

	protected void createInit(WeiXinTransport data) {
		data.setIsTransport(true);
	}

	public boolean isTransport() {
		return getData().getPropBoolean(PROP_NAME_IS_TRANSPORT, false);
	}

	public void setIsTransport(boolean isTransport) {
		getData().setPropBoolean(PROP_NAME_IS_TRANSPORT, isTransport);
	}

	public final String[] getCitys() {
		// Cities are held as several values under the single city property; setCitys writes the
		// whole array and this reads every value back.
		return getData().getAllPropString(PROP_NAME_CITY);
	}

	public final void setCitys(String[] citys) {
		getData().setPropString(PROP_NAME_CITY, citys);
	}

	public final String getDesc() {
		return getData().getPropText(PROP_NAME_DESC, false);
	}

	public final void setDesc(String desc) {
		getData().setPropText(PROP_NAME_DESC, desc);
	}

	public final int getFee() {
		return getData().getPropInt(PROP_NAME_FEE, 0);
	}
	
	public String getPrice() {
		// Same conversion as in the product record: a fee of 500 cents becomes 5.00.
		return StringUtils.numberToStr(getData().getPropInt(PROP_NAME_FEE, 0) / 100D, 2);
	}

	public final void setFee(int fee) {
		// A negative fee is ignored and the stored value is kept.
		if (fee >= 0)
			getData().setPropInt(PROP_NAME_FEE, fee);
	}

	public WeiXinTransport[] findByCity(String city) {
		List<WeiXinTransport> result = new ArrayList<WeiXinTransport>();
		FindProperty propCondition = new FindProperty(PROP_NAME_CITY, city, null,
				FindProperty.CompareType.COMPARE_EQU);
		// Adds a second condition requiring isTransport to equal true, alongside the city match.
		propCondition.append(new FindProperty(PROP_NAME_IS_TRANSPORT, new Boolean(true), FindProperty.CompareType.COMPARE_EQU));
		FindResult<Data> findResult = ((DataMgr) m_mgr).find(propCondition, "_name", true, 1, -1);
		for (Data data : findResult) {
			result.add(get(data));
		}
		// The shared empty array serves only as the type for toArray; when nothing matches, that
		// zero-length array itself is returned.
		return result.toArray(getEmptyArray());
	}
}
