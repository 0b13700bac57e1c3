/*
 * Wraps a stored data record as a sellable product whose fields are named properties on that
 * record, each read and written through a typed accessor. createInit sets an isProduct flag on the
 * record, and get(String) returns null unless the record is loaded and carries that flag. The fee
 * is held as whole cents and shown as a two-decimal yuan string. Images are stored as numbered
 * properties imgUrl1, imgUrl2 and so on, and getImgUrls reads them until the first missing number.
 */
package com.lornelor.wx.pay;

import com.lornelor.model.base.DataAbstract;
import com.lornelor.model.data.Data;
import com.lornelor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WeiXinProduct extends DataAbstract<WeiXinProduct> {
	public static final long serialVersionUID = 1L;

	private static final WeiXinProduct[] EMPTY_ARRAY = new WeiXinProduct[]{};

	// 属性定义
	public static String PROP_NAME_IS_PRODUCT = "isProduct";
	public static String PROP_NAME_DESC = "desc";
	public static String PROP_NAME_FEE = "fee";
	public static String PROP_NAME_IMGURL = "imgUrl";

	public WeiXinProduct(String providerName, int tranID) {
		super(providerName, tranID);
	}

	protected WeiXinProduct(Data data) {
		super(data);
	}

	protected WeiXinProduct get(Data data) {
		return new WeiXinProduct(data);
	}

	@Override
	protected WeiXinProduct[] getEmptyArray() {
		return EMPTY_ARRAY;
	}

	@Override
	public WeiXinProduct get(String id) {
		WeiXinProduct data = get(id, null);
		// A missing, unloaded or unflagged record all give null, so a record without the product
		// flag is never handed out as a product.
		if (data == null || !data.getData().isLoad() || !data.isProduct())
			return null;
		return data;
	}

	protected void createInit(WeiXinProduct data) {
		data.setIsProduct(true);
	}

	public boolean isProduct() {
		return getData().getPropBoolean(PROP_NAME_IS_PRODUCT, false);
	}

	public void setIsProduct(boolean isProduct) {
		getData().setPropBoolean(PROP_NAME_IS_PRODUCT, isProduct);
	}

	public final String getDesc() {
		return getData().getPropText(PROP_NAME_DESC, false);
	}

	public final void setDesc(String desc) {
		getData().setPropText(PROP_NAME_DESC, desc);
	}

	// 单位分
	public int getFee() {
		return getData().getPropInt(PROP_NAME_FEE, 0);
	}
	
	// 获得元
	public String getPrice() {
		// The D suffix forces floating division; for example, a fee of 1999 becomes 19.99 rather
		// than the integer result 19.
		return StringUtils.numberToStr(getFee() / 100D, 2);
	}

	// 单位分
	public void setFee(int fee) {
		// A negative fee is ignored and the stored value is left unchanged.
		if (fee >= 0)
			getData().setPropInt(PROP_NAME_FEE, fee);
	}

	public String getImgUrl(int index) {
		return getData().getPropString(PROP_NAME_IMGURL + index, true);
	}

	public String[] getImgUrls() {
		List<String> imgs = new ArrayList<String>();
		Data data = getData();
		// Numbering starts at 1 and stops at the first gap, so if imgUrl1 and imgUrl3 exist but
		// imgUrl2 does not, only imgUrl1 is returned.
		int index = 1;
		while (true) {
			String imgUrl = data.getPropString(PROP_NAME_IMGURL + index, false);
			if (imgUrl == null)
				break;

			imgs.add(imgUrl);
			index++;
		}
		return imgs.toArray(new String[0]);
	}

	public void setImgUrl(int index, String url) {
		// A null url deletes the property, which also cuts off getImgUrls at that index.
		if (url != null)
			getData().setPropString(PROP_NAME_IMGURL + index, url);
		else
			getData().deleteProp(PROP_NAME_IMGURL + index);
	}
}
