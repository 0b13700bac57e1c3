/*
 * Order log record that reuses the order model to keep extra payment fields as named properties of
 * its underlying relation: trade number, service version, charset, signature details, pay info and
 * notifying IP. Accessors read and write these properties through getData(). The transport,
 * discount and total setters keep the stored total equal to product plus transport minus discount.
 * Log ids are told apart from order ids by length, and get wraps only relations whose id passes
 * that check. findByOutTradeNo loads every log that shares a trade number.
 */
package com.lornelor.wx.pay;

import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.ModelException;
import com.lornelor.model.relation.Relation;
import com.lornelor.model.relation.RelationMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiXinOrderLog extends WeiXinOrder
{
	private static final Logger logger = LoggerFactory.getLogger(WeiXinOrderLog.class);

    public static final long serialVersionUID = 1;
    private static final WeiXinOrderLog[] EMPTY_ARRAY = new WeiXinOrderLog[0];

	
	public static String PROP_NAME_OUT_TRADE_NO = "outTradeNo";
	public static String PROP_NAME_SERVICE_VERSION = "serviceVersion";
    public static String PROP_NAME_INPUT_CHARSET = "inputCharset";
    public static String PROP_NAME_SIGN = "sign";
    public static String PROP_NAME_SIGN_KEY_INDEX = "signKeyIndex";
    public static String PROP_NAME_PAY_INFO = "payInfo";
    public static String PROP_NAME_NOTIFY_IP = "notifyIP";
	
    public WeiXinOrderLog(String providerName, int tranID)
    {
        super(providerName, tranID);
    }

    protected WeiXinOrderLog(Relation data)
    {
        super(data);
    }

    /**
     * True means the relation is a log: a missing id is accepted, while an id with exactly
     * ORDER_ID_LEN characters belongs to an order and is rejected.
     */
    @Override
    protected boolean checkData(Relation data)
    {
        Object id = data.getObjectId();
        return id == null || id.toString().length() != ORDER_ID_LEN;
    }

    @Override
    protected void createInit(WeiXinOrder data)
    {
        logger.debug("已创建订单日志：{}", data);
    }

    /**
     * Wraps the relation only when checkData accepts it; otherwise it throws an ERR_NOTLOAD
     * ModelException that names the offending id.
     */
    @Override
    protected WeiXinOrderLog get(Relation data)
    {
        if (this.checkData(data))
        	return new WeiXinOrderLog(data);
        throw new ModelException("订单日志ID不合法：" + (data != null ? data.getObjectId() : "对象未空"), ModelException.ErrorCode.ERR_NOTLOAD);
    }	
    
    @Override
    protected WeiXinOrderLog[] getEmptyArray()
    {
        return EMPTY_ARRAY;
    }

    @Override
    public String getOutTradeNo()
    {
    	return getData().getPropString(PROP_NAME_OUT_TRADE_NO, false);
    }
    
    /**
     * Null or empty input is ignored, so any trade number stored earlier stays in place.
     */
    public void setOutTradeNo(String outTradeNo)
    {
    	if ((outTradeNo != null) && (outTradeNo.length() > 0))
    		getData().setPropString(PROP_NAME_OUT_TRADE_NO, outTradeNo);
    }
    
    public String getServiceVersion()
    {
    	return getData().getPropString(PROP_NAME_SERVICE_VERSION, false);
    }
    
    public void setServiceVersion(String serviceVersion)
    {
    	getData().setPropString(PROP_NAME_SERVICE_VERSION, serviceVersion);
    }
    
    public String getInputCharset()
    {
    	return getData().getPropString(PROP_NAME_INPUT_CHARSET, false);
    }
    
    public void setInputCharset(String inputCharset)
    {
    	getData().setPropString(PROP_NAME_INPUT_CHARSET, inputCharset);
    }

    public String getSign()
    {
    	return getData().getPropString(PROP_NAME_SIGN, false);
    }
    
    public void setSign(String sign)
    {
    	getData().setPropString(PROP_NAME_SIGN, sign);
    }
    
    /**
     * -1 is passed as the fallback for when no key index is stored.
     */
    public int getSignKeyIndex()
    {
    	return getData().getPropInt(PROP_NAME_SIGN_KEY_INDEX, -1);
    }
    
    public void setSignKeyIndex(int signKeyIndex)
    {
    	getData().setPropInt(PROP_NAME_SIGN_KEY_INDEX, signKeyIndex);
    }
    
    public String getPayInfo()
    {
    	return getData().getPropString(PROP_NAME_PAY_INFO, false);
    }
    
    public void setPayInfo(String payInfo)
    {
    	getData().setPropString(PROP_NAME_PAY_INFO, payInfo);
    }
    
    public String getNotifyIP()
    {
    	return getData().getPropString(PROP_NAME_NOTIFY_IP, false);
    }
    
    public void setNotifyIP(String notifyIP)
    {
    	getData().setPropString(PROP_NAME_NOTIFY_IP, notifyIP);
    }

    /**
     * Matches the trade number for equality and sorts on the _gen_time property. The array is
     * sized from the find result, and each relation is wrapped by the constructor directly, so
     * checkData is not applied to these results.
     */
    public WeiXinOrderLog[] findByOutTradeNo(String outTradeNo)
    {
        FindProperty propCondition = new FindProperty(PROP_NAME_OUT_TRADE_NO, outTradeNo, null, FindProperty.CompareType.COMPARE_EQU);
        FindResult<Relation> findResult = ((RelationMgr) m_mgr).find(propCondition, "_gen_time", false, 1, -1);
        WeiXinOrderLog[] result = new WeiXinOrderLog[(int) findResult.size()];
        int index = 0;
        for (Relation data : findResult)
        {
        	result[index] = new WeiXinOrderLog(data);
        	index++;
        }
        return result;
    }
    
	/**
	 * Stores only the product fee; the total property is not recomputed until a transport,
	 * discount or total setter runs.
	 */
	public final void setProductFee(int productFee)
	{
		getData().setPropInt(PROP_NAME_PRODUCT_FEE, productFee);
	}
	
	/**
	 * Keeps product and transport fixed and back-solves the discount. For example, product 1000,
	 * transport 200 and total 1100 give a discount of 100, and setOrderDiscountFee then stores a
	 * total of 1000 + 200 − 100 = 1100.
	 */
	@Override
	public void setTotalFee(int totalFee)
	{
		setOrderDiscountFee(getProductFee() + getTransportFee() - totalFee);
	}
	
	/**
	 * Transport is stored first so the total recomputed below includes it; the order discount
	 * stays, and totalFee becomes product + transport − discount.
	 */
	@Override
	public void setTransportFee(int transportFee)
	{
		getData().setPropInt(PROP_NAME_TRANSPORT_FEE, transportFee);
		setTotalFee(getProductFee() + transportFee - getOrderDiscountFee());
	}
	
	/**
	 * In this class, this is the only method that writes the total property. The total is always
	 * derived from the stored product and transport fees and the new discount.
	 */
	@Override
	public void setOrderDiscountFee(int discountFee)
	{
		getData().setPropInt(PROP_NAME_ORDER_DISCOUNT, discountFee);
		getData().setPropInt(PROP_NAME_TOTAL_FEE, getProductFee() + getTransportFee() - discountFee);
	}
}
