/*
 * Models a WeChat Pay order as a relation record. Scalar order fields live as named properties on
 * the underlying Relation, while products and a transport are attached as related Data entries;
 * per-product amount, unit-price and processed properties are keyed by a prefix plus the product
 * ID. Creation assigns a ten-character ID made of a yyMMdd date prefix and random characters, and
 * lookups reject records whose ID has another length. Fees are integers in fen: product or
 * transport changes recompute the total, and a new total is stored as an order-wide discount equal
 * to product fee plus transport minus total, while total and transport changes are refused once
 * the trade state is TRADE_OK. updateOrder and deliverNotify call WeiXinPayAPI, retry system
 * errors through the shared m_retry counter, and copy results back through the same setters, most
 * of which skip null, empty or negative input so the earlier value stays.
 */
package com.lornelor.wx.pay;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.ModelException;
import com.lornelor.model.base.RelationAbstract;
import com.lornelor.model.data.Data;
import com.lornelor.model.relation.Relation;
import com.lornelor.model.relation.RelationMgr;
import com.lornelor.model.user.User;
import com.lornelor.util.EnumDesc;
import com.lornelor.util.EnumIntegerCode;
import com.lornelor.util.StringUtils;
import com.lornelor.wx.util.WeiXinResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generic argument ties inherited lookups and empty arrays to this type; every instance wraps
 * one Relation reached through getData().
 */
public class WeiXinOrder extends RelationAbstract<WeiXinOrder>{
	private final static Logger logger = LoggerFactory.getLogger(WeiXinOrder.class);
	public static final long serialVersionUID = 1L;
	/**
	 * Shared zero-length array returned by getEmptyArray and used as the toArray template in
	 * findByUser, so an empty result reuses it instead of allocating.
	 */
	private static final WeiXinOrder[] EMPTY_ARRAY = new WeiXinOrder[0];
	/**
	 * Codes for the order-wide processed property; ProcessStatus maps them to enum values, and -1
	 * also serves as the read default when nothing is stored.
	 */
	public static final int PROCESS_STATUS_WHOLE = 1; // 全部处理成功
	public static final int PROCESS_STATUS_PART = 2; // 部分处理成功
	public static final int PROCESS_STATUS_NONE = 0; // 全部未处理
	public static final int PROCESS_STATUS_UNKNOW = -1; // 未知
	// 交易单ID的长度
	public static final int ORDER_ID_LEN = 10;
	
	// 交易的描述
	public static final String PROP_NAME_DESC = "desc";
	//交易状态：0：支付成功；1：支付失败；3：未支付
	public static final String PROP_NAME_TRADE_STATE = "tradeState";
	//交易模式
	public static final String PROP_NAME_TRADE_MODE = "tradeMode";
	//商户号
	public static final String PROP_NAME_PARTNER = "partner";
	//银行类型
	public static final String PROP_NAME_BANK_TYPE = "bankType";
	//银行单号
	public static final String PROP_NAME_BANK_BILLNO = "bankBillNo";
	//付款总金额，单位是分，所有金额单位都是分
	public static final String PROP_NAME_TOTAL_FEE = "totalFee";
	//货币类型
	public static final String PROP_NAME_FEE_TYPE = "feeType";
	//交易单号，微信返回给商户的交易单号
	public static final String PROP_NAME_TRANSACTION_ID = "transactionId";
	//是否拆单：true：已拆；false：未拆
	public static final String PROP_NAME_IS_SPLIT = "isSplit";
	//是否退款：true：有退款；false：无退款
	public static final String PROP_NAME_IS_REFUND = "isRefund";
	//退款金额
	public static final String PROP_NAME_REFUND_FEE = "refund";
	//商家数据
	public static final String PROP_NAME_ATTACH = "attach";
	//支付完成时间
	public static final String PROP_NAME_TIME_END = "timeEnd";
	//运费金额
	public static final String PROP_NAME_TRANSPORT_FEE = "transport_fee";
	//产品的总金额，加上产品ID时为该产品的单价
	public static final String PROP_NAME_PRODUCT_FEE = "productFee";
	//折扣价格
	public static final String PROP_NAME_DISCOUNT = "discount";
	//现金支付金额
	public static final String PROP_NAME_RMB_TOTAL_FEE = "RMBTotalFee";
	// 通知ID
	public static final String PROP_NAME_NOTIFY_ID = "notifyId";
	// 买家别名
	public static final String PROP_NAME_BUYER_ALIAS = "buyerAlias";
	// JsAPI支付时需要的OpenID
	public static final String PROP_NAME_OPENID = "openId";
	//Js参数中的参数
	public static final String PROP_NAME_TIME_STAMP = "timeStamp";
	/**
	 * Set to 30 characters at creation and cut to at most 32 by setNonceStr; it is paired with
	 * timeStamp for the JS parameters.
	 */
	public static final String PROP_NAME_NONCESTR = "nonceStr";
	//用户是否订阅该公众帐号，Y-关注，N-当前未关注
	public static final String PROP_NAME_SUBSCRIBE = "subscribe";
	//自定义数据包
	public static final String PROP_NAME_DELIVER_MSG = "deliverMsg";
	//发货状态，1表示成功，0表示失败
	public static final String PROP_NAME_DELIVER_STATUS = "deliverStatus";
	//发货时间
	public static final String PROP_NAME_DELIVER_TIME = "deliverTime";
	//发货通知时间
	public static final String PROP_NAME_DELIVER_NOTIFY_TIME = "deliverNotifyTime";
	//快递公司
	public static final String PROP_NAME_TRANSPORT_NAME = "transportName";
	//运单号
	public static final String PROP_NAME_TRANSPORT_NO = "transportNo";
	//返回码
	public static final String PROP_NAME_RETURN_CODE = "retCode";
	//返回信息
	public static final String PROP_NAME_RETURN_MSG = "retMsg";
	//订单中产品的数量 保存时使用开头+产品ID，单独使用时为产品的总数量
	public static final String PROP_NAME_AMOUNT_PREFIX = "amount";
	/**
	 * Holds the receiver contact ID as a string; setContactId deletes it on null and ignores an
	 * empty string.
	 */
	public static final String PROP_NAME_CONTACT = "contact";
	// 处理状态，根据订单中单个产品的处理状态进行统计的产品处理状态
	// 此属性记录的值仅为该订单上一次直接改变单个产品处理状态时的值
	public static final String PROP_NAME_PROCESSED = "processed";
	// 产品处理状态改变的时间
	public static final String PROP_NAME_PROCESS_TIME = "procTime";
	// 订单折扣，追加折扣，与每个商品独立的折扣不同，此折扣针对整个订单
	public static final String PROP_NAME_ORDER_DISCOUNT = "orderDiscount";
	// 客户端IP
	public static final String PROP_NAME_IP = "ip";
	// 订单微信配置项名称
	public static final String PROP_NAME_WX_CONFIG = "wxConf";
	
	//发货状态
	public static enum DeliverStatus implements EnumIntegerCode{
		/**
		 * setDeliverStatus only ever writes STATUS_OK or STATUS_FAIL; STATUS_UNKNOW is what get
		 * returns for -1 or any unlisted code.
		 */
		STATUS_FAIL{public int getCode(){return 0;}}, // 失败
		STATUS_OK{public int getCode(){return 1;}}, // 成功
		STATUS_UNKNOW{public int getCode(){return -1;}}; // 未知
		
		/**
		 * Linear scan of values(); any code without a match, such as a missing property read as
		 * -1, yields STATUS_UNKNOW.
		 */
		public static DeliverStatus get(final int code){
			for(final DeliverStatus val : values()){
				if(val.getCode() == code)
					return val;
			}
			return STATUS_UNKNOW;
		}
		
		/**
		 * Prints the numeric code, so STATUS_OK renders as "1" rather than as its name.
		 */
		public String toString(){return String.valueOf(this.getCode());}
	};
	
	// 处理状态
	public static enum ProcessStatus implements EnumIntegerCode, EnumDesc{
		/**
		 * Each constant reuses its PROCESS_STATUS_* code, so the stored int and the enum stay in
		 * step.
		 */
		WHOLE{public int getCode(){return PROCESS_STATUS_WHOLE;}public String getDesc(){return "全部已处理";}}, // 全部已处理
		PART{public int getCode(){return PROCESS_STATUS_PART;}public String getDesc(){return "部分处理";}}, // 部分处理
		NONE{public int getCode(){return PROCESS_STATUS_NONE;}public String getDesc(){return "未处理";}}, // 未处理
		UNKNOW{public int getCode(){return PROCESS_STATUS_UNKNOW;}public String getDesc(){return "未知";}}; // 未知
		
		/**
		 * Unmatched codes give UNKNOW, which getProductProcessStatus treats as the signal to
		 * recompute the status.
		 */
		public static ProcessStatus get(final int code){
			for(final ProcessStatus val : values()){
				if(val.getCode() == code)
					return val;
			}
			return UNKNOW;
		}
	};
	
	/**
	 * Lets TradeState expose the string form of a state alongside its numeric code.
	 */
	public static interface TradeStateVal{
		public String getVal();
	}
	
	// 支付状态
	public static enum TradeState implements EnumIntegerCode, EnumDesc, TradeStateVal{
		/**
		 * getCode is the value stored in tradeState; getVal is the string matched against the
		 * trade_state reply field when the prepay mode is not 1.
		 */
		TRADE_OK{public int getCode(){return 0;}public String getDesc(){return "支付成功";}public String getVal(){return "SUCCESS";}}, // 支付成功
		TRADE_FAIL{public int getCode(){return 1;}public String getDesc(){return "支付失败";}public String getVal(){return "PAYERROR";}}, // 支付失败
		TRADE_REFUND{public int getCode(){return 2;}public String getDesc(){return "转入退款";}public String getVal(){return "REFUND";}}, // 转入退款
		TRADE_NOTPAY{public int getCode(){return 3;}public String getDesc(){return "未支付";}public String getVal(){return "NOTPAY";}}, // 未支付
		TRADE_CLOSED{public int getCode(){return 4;}public String getDesc(){return "已关闭";}public String getVal(){return "CLOSED";}}, // 已关闭
		TRADE_REVOKED{public int getCode(){return 5;}public String getDesc(){return "已撤销（刷卡支付）";}public String getVal(){return "REVOKED";}}, // 已撤销（刷卡支付）
		TRADE_USERPAYING{public int getCode(){return 6;}public String getDesc(){return "用户支付中";}public String getVal(){return "USERPAYING";}}, // 用户支付中
		TRADE_UNKNOW{public int getCode(){return -1;}public String getDesc(){return "未知";}public String getVal(){return "";}}; // 未知
		
		/**
		 * Numeric lookup used for the stored property and for mode 1 query replies; -1 or any
		 * unlisted code gives TRADE_UNKNOW.
		 */
		public static TradeState get(final int code){
			for(final TradeState val : values()){
				if(val.getCode() == code)
					return val;
			}
			return TRADE_UNKNOW;
		}
		/**
		 * Case-insensitive match on getVal, so "success" maps to TRADE_OK; a null argument matches
		 * nothing and gives TRADE_UNKNOW.
		 */
		public static TradeState get(final String code){
			for(final TradeState val : values()){
				if(val.getVal().equalsIgnoreCase(code))
					return val;
			}
			return TRADE_UNKNOW;
		}
	};
	
	/**
	 * Retry counter shared by updateOrder and deliverNotify: it rises on each system error and
	 * returns to 0 on success or once retries run out.
	 */
	private int m_retry = 0;
	
	/**
	 * Builds an instance bound to a provider and transaction; its inherited manager serves the
	 * find and get calls below.
	 */
	public WeiXinOrder(String providerName, int tranID){
		super(providerName, tranID);
	}
	
	/**
	 * Wraps an existing record without any check; get(Relation) is the path that checks the ID
	 * length.
	 */
	protected WeiXinOrder(final Relation data){
		super(data);
	}
	
	/**
	 * Accepts a null record or one with no ID, so only a present ID is tested against
	 * ORDER_ID_LEN; with a length of 10, an ID of "ab12" fails.
	 */
	protected boolean checkData(final Relation data){
		final Object id = (data != null ? data.getObjectId() : null);
		if(id == null){
			return true;
		}
		return (id.toString().length() == ORDER_ID_LEN);
	}
	
	/**
	 * Runs on creation of a new order: picks an unused ID, seeds the JS timestamp and nonce, and
	 * saves.
	 */
	protected void createInit(final WeiXinOrder data){
		// 生成唯一标识交易的号码
		int retry = 0;
		// A yyMMdd prefix is 6 characters, which leaves len = 10 - 6 = 4 random characters.
		final String prefix = StringUtils.timeFormat(System.currentTimeMillis(), "yyMMdd"); // 订单号前6位通过当前日期生成
		final int len = ORDER_ID_LEN - prefix.length();
		while(true){
			final String outTradeNo = prefix + StringUtils.randomString(len).toLowerCase();
			final WeiXinOrder order = get(outTradeNo, null, false); // 尝试获取已存在的订单，应该不会获取到订单
			// A collision only draws a new random suffix and does not count toward retry.
			if(order != null)
				continue;
			data.getData().setObjectID(outTradeNo); // 设置交易号
			// Stored in seconds rather than milliseconds; for example, 12345678 ms stores 12345.
			data.setTimeStamp(System.currentTimeMillis() / 1000); // 为获取Js参数设置一次初始值
			// A UUID without dashes is 32 hex characters; keeping the first 30 stays within
			// setNonceStr's 32-character limit.
			data.setNonceStr(UUID.randomUUID().toString().replace("-", "").substring(0, 30)); // 为获取Js参数设置一次初始值
			if(data.save()){
				logger.debug("创建订单{}成功！", outTradeNo);
				return;
			}
			logger.debug("创建订单{}失败：{}", outTradeNo, data.getErrorMessage());
			// Each failed save tries a fresh ID on the next pass; the sixth failure throws
			// ModelException ERR_CREATE carrying the manager's error message.
			if(++retry > 5){
				throw new ModelException(((RelationMgr)m_mgr).getErrorMessage(), ModelException.ErrorCode.ERR_CREATE);
			}
		}
	}
	
	/**
	 * Wraps a found record and throws ModelException ERR_NOTLOAD when checkData rejects the ID
	 * length; findByUser relies on this throw to drop records.
	 */
	protected WeiXinOrder get(final Relation data){
		if(checkData(data)){
			return new WeiXinOrder(data);
		}else{
			throw new ModelException("订单ID不合法：" + (data != null ? data.getObjectId() : "对象未空"), ModelException.ErrorCode.ERR_NOTLOAD);
		}
	}
	
	/**
	 * Public lookup by order ID; it passes true as the last argument, where createInit passes
	 * false to the same inherited three-argument get.
	 */
	public WeiXinOrder get(final String id){
		return get(id, null, true);
	}
	
	/**
	 * Supplies the typed empty array to the inherited code.
	 */
	protected WeiXinOrder[] getEmptyArray(){return EMPTY_ARRAY;}
	
	/**
	 * Searches by the stored WeChat transaction ID, sorted on _gen_time, and returns the first
	 * result whose ID has the order length, or null when none qualifies.
	 */
	final public WeiXinOrder getWeiXinOrderByTransactionId(final String transactionId){
		final List<WeiXinOrder> result = new ArrayList<WeiXinOrder>();
		final FindProperty propCondition = new FindProperty(PROP_NAME_TRANSACTION_ID, transactionId, null, FindProperty.CompareType.COMPARE_EQU);
		final FindResult<Relation> findResult = ((RelationMgr)m_mgr).find(propCondition, "_gen_time", false, 1, -1);
		int size = 0;
		for(final Relation data : findResult){
			// Applies the same length rule as checkData, but skips the record instead of throwing.
			if(data.getObjectId().toString().length() == ORDER_ID_LEN){
				result.add(new WeiXinOrder(data));
				size++;
			}
		}
		if(size == 0)
			return null;
		// More than one match is logged as an error listing the kept orders, but the first one is
		// still returned.
		if(findResult.size() > 1){
			logger.error("交易单号为{}的订单共有{}条：{}", transactionId, findResult.size(), result.toArray(new WeiXinOrder[0]));
		}
		return result.get(0);
	}
	
	/**
	 * Loads the records whose owner equals userId, sorted on _gen_time; records that get rejects
	 * are dropped silently, and no match gives an empty array.
	 */
	public WeiXinOrder[] findByUser(final Object userId){
		final FindResult<Relation> result = ((RelationMgr)m_mgr).find(new FindProperty("_owner", userId, FindProperty.CompareType.COMPARE_EQU), "_gen_time", false, 0, 0);
		final List<WeiXinOrder> orders = new ArrayList<WeiXinOrder>((int)result.size());
		for(final Relation data : result){
			try{
				orders.add(get(data));
			}catch(final Exception e){}
		}
		return orders.toArray(EMPTY_ARRAY);
	}
	
	// 取得交易描述，如交易单
	final public String getDesc(){
		// A missing description falls back to the generic word for order.
		final String desc = getData().getPropText(PROP_NAME_DESC, true);
		return desc != null ? desc : "订单";
	}
	
	// 设置交易描述
	final public void setDesc(final String desc){
		getData().setPropText(PROP_NAME_DESC, desc);
	}
	
	// 取得交易单状态，这个状态才代表最终的支付状态
	final public TradeState getTradeState(){return TradeState.get(getData().getPropInt(PROP_NAME_TRADE_STATE, -1));}
	// 设置交易单状态
	final public void setTradeState(final TradeState tradeState){
		// TRADE_UNKNOW is never written, so this setter cannot reset a stored state to unknown.
		if(tradeState != TradeState.TRADE_UNKNOW){
			getData().setPropInt(PROP_NAME_TRADE_STATE, tradeState.getCode());
		}
	}
	
	// 取得交易模式
	final public int getTradeMode(){return getData().getPropInt(PROP_NAME_TRADE_MODE, -1);}
	// 设置交易模式
	final public void setTradeMode(final int tradeMode){
		// Negative modes, including the -1 used for missing query fields, leave the stored mode
		// unchanged.
		if(tradeMode >= 0)
			getData().setPropInt(PROP_NAME_TRADE_MODE, tradeMode);
	}
	
	// 取得商户号
	final public String getPartner(){return getData().getPropString(PROP_NAME_PARTNER, false);}
	// 设置商户号
	final public void setPartner(final String partner){
		// A null or empty partner keeps the previous value; flat-mode queries in updateOrder pass
		// null here.
		if(partner != null && partner.length() > 0)
			getData().setPropString(PROP_NAME_PARTNER, partner);
	}
	
	// 取得银行类型
	final public String getBankType(){return getData().getPropString(PROP_NAME_BANK_TYPE, false);}
	// 设置银行类型
	final public void setBankType(final String bankType){
		if(bankType != null && bankType.length() > 0)
			getData().setPropString(PROP_NAME_BANK_TYPE, bankType);
	}
	
	// 取得银行单号
	final public String getBankBillNo(){return getData().getPropString(PROP_NAME_BANK_BILLNO, false);}
	// 设置银行单号
	final public void setBankBillNo(final String bankBillNo){
		// Flat-mode queries pass null, so the bank bill number keeps its earlier value.
		if(bankBillNo != null && bankBillNo.length() > 0)
			getData().setPropString(PROP_NAME_BANK_BILLNO, bankBillNo);
	}
	
	// 取得总金额
	final public int getTotalFee(){
		// Amount in fen; 0 when unset.
		return getData().getPropInt(PROP_NAME_TOTAL_FEE, 0);
	}
	// 取得总金额字符串，字符串格式
	final public String getTotalPrice(){
		// Divides fen by 100 and asks for two decimals, so 1234 fen is formatted from 12.34.
		return StringUtils.numberToStr((double)getData().getPropInt(PROP_NAME_TOTAL_FEE, 0) / 100, 2);
	}
	// 设置总金额
	public void setTotalFee(final int totalFee){
		// Ignores an unchanged or negative total, so the -1 passed for a missing query field does
		// nothing.
		if(getTotalFee() == totalFee || totalFee < 0)
			return;
		// A paid order keeps its price; the refusal is only logged.
		if(getTradeState() == TradeState.TRADE_OK){
			log.info("订单已支付不能调整价格");
			return;
		}
		// Example: product 1000, transport 200 and a new total of 900 give a discount of 300. A
		// total of 1500 gives -300, which setOrderDiscountFee accepts because it only refuses
		// discounts above 1200.
		setOrderDiscountFee(getProductFee() + getTransportFee() - totalFee); // 用当前产品总额减去需调整至的总额，表示价格需要折扣的总额
	}
	
	// 更新订单金额
	final private void updateTotalFee(){
		// Sums each attached product's stored unit price times its amount, e.g. 500×2 + 300×1 =
		// 1300, then passes the sum to setProductFee, which resets the order discount if the sum
		// changed.
		final WeiXinProduct[] products = getProducts();
		int totalProductFee = 0;
		for(final WeiXinProduct product : products){
			if(product != null){
				totalProductFee += getProductsFee(product.getId().toString());
			}
		}
		setProductFee(totalProductFee);
	}
	
	// 取得货币类型
	final public String getFeeType(){return getData().getPropString(PROP_NAME_FEE_TYPE);}
	// 设置货币类型
	final public void setFeeType(final String feeType){
		// Only null is skipped; an empty string is stored.
		if(feeType != null)
			getData().setPropString(PROP_NAME_FEE_TYPE, feeType);
	}
	
	// 取得交易单号
	final public String getTransactionId(){return getData().getPropString(PROP_NAME_TRANSACTION_ID, false);}
	// 设置交易单号
	final public void setTransactionId(final String transactionId){
		if(transactionId != null && transactionId.length() > 0)
			getData().setPropString(PROP_NAME_TRANSACTION_ID, transactionId);
	}
	
	// 取得微信支付订单号，本系统订单号
	public String getOutTradeNo(){
		// The object ID is the ten-character number sent as out_trade_no; updateOrder compares it
		// with the query reply.
		return getData().getObjectId().toString();
	}
	
	// 是否被拆单
	final public boolean isSplit(){return getData().getPropBoolean(PROP_NAME_IS_SPLIT, false);}
	// 设置是否被拆单
	final public void setSplit(final boolean isSplit){getData().setPropBoolean(PROP_NAME_IS_SPLIT, isSplit);}
	
	// 是否有退款
	final public boolean isRefund(){return getData().getPropBoolean(PROP_NAME_IS_REFUND, false);}
	// 设置是否有退款
	final public void setRefund(final boolean isRefund){getData().setPropBoolean(PROP_NAME_IS_REFUND, isRefund);}
	
	// 取得退款金额
	final public int getRefundFee(){return getData().getPropInt(PROP_NAME_REFUND_FEE, 0);}
	// 设置退款金额
	final public void setRefundFee(final int refundFee){getData().setPropInt(PROP_NAME_REFUND_FEE, refundFee);}
	
	// 取得商家数据
	final public String getAttach(){return getData().getPropString(PROP_NAME_ATTACH, false);}
	// 设置商家数据
	final public void setAttach(final String attach){
		if(attach != null && attach.length() > 0)
			getData().setPropString(PROP_NAME_ATTACH, attach);
	}
	
	// 取得订单创建时间
	final public Date getGenDate(){
		return getData().getGenDate();
	}
	
	// 取得订单创建的时间戳
	final public long getGenTime(){
		return getData().getGenTime();
	}
	
	// 取得订单创建时间字符串
	final public String getGenTimeStr(){
		return getData().getGenTimeStr();
	}
	
	// 取得订单创建时间字符串
	final public String getGenTimeStr(final String format){
		return getData().getGenTimeStr(format);
	}
	
	// 取得支付完成时间，可作为业务完成时间
	final public String getTimeEnd(){return getData().getPropString(PROP_NAME_TIME_END, false);}
	// 取得支付完成时间Date对象
	final public Date getTimeEndDate(){
		// Tries the compact yyyyMMddHHmmss form first, then the default parse; the result is null
		// if the field is unset or neither parse yields a date.
		final String timeEnd = getTimeEnd();
		Date date = timeEnd != null ? StringUtils.toDate(timeEnd, "yyyyMMddHHmmss", null) : null;
		if(date != null)
			return date;
		return timeEnd != null ? StringUtils.toDate(timeEnd) : null;
	}
	// 设置支付完成时间
	final public void setTimeEnd(final String timeEnd){
		if(timeEnd != null && timeEnd.length() > 0)
			getData().setPropString(PROP_NAME_TIME_END, timeEnd);
	}
	
	// 取得运费金额
	final public int getTransportFee(){return getData().getPropInt(PROP_NAME_TRANSPORT_FEE, 0);}
	// 取得商品运费字符串，字符串格式
	final public String getTransportPrice(){
		return StringUtils.numberToStr((double)getData().getPropInt(PROP_NAME_TRANSPORT_FEE, 0) / 100, 2);
	}
	// 设置运费金额，订单的总金额也对应调整
	public void setTransportFee(final int transportFee){
		// Negative values, including the -1 for a missing query field, and unchanged values are
		// ignored.
		if(transportFee < 0 || transportFee == getTransportFee())
			return;
		// Checked before writing, so a paid order keeps both its transport fee and its total.
		if(getTradeState() == TradeState.TRADE_OK){
			log.info("订单已支付不能调整价格");
			return;
		}
		// Example: product 1000, discount 100, and transport raised from 200 to 300 give a total
		// of 1200; setTotalFee then recomputes the discount as 1300 - 1200 = 100.
		getData().setPropInt(PROP_NAME_TRANSPORT_FEE, transportFee);
		// Since transport is already stored, the total moves by the change and the order discount
		// stays.
		setTotalFee(getProductFee() + transportFee - getOrderDiscountFee());
	}
	
	// 取得订单产品的总金额
	final public int getProductFee(){return getData().getPropInt(PROP_NAME_PRODUCT_FEE, 0);}
	// 取得订单产品的总金额字符串，字符串格式
	public String getProductPrice(){
		return StringUtils.numberToStr((double)getData().getPropInt(PROP_NAME_PRODUCT_FEE, 0) / 100, 2);
	}
	// 设置产品的总金额，由更新每个产品的金额时触发
	private final void setProductFee(final int productFee){
		// Called from updateTotalFee and updateOrder; negative or unchanged values are ignored.
		// Unlike the transport setter it writes even on a paid order, though setTotalFee then
		// leaves the total and discount alone.
		if(productFee < 0 || productFee == getProductFee())
			return;
		getData().setPropInt(PROP_NAME_PRODUCT_FEE, productFee);
		// The order discount goes back to zero unless the total already matches.
		setTotalFee(productFee + getTransportFee());
	}
	
	// 取得折扣价格
	final public int getDiscount(){return getData().getPropInt(PROP_NAME_DISCOUNT, 0);}
	// 设置折扣价格
	final public void setDiscount(final int discount){
		// Negative values are dropped, so the -1 defaults from updateOrder keep the stored
		// discount.
		if(discount >= 0)
			getData().setPropInt(PROP_NAME_DISCOUNT, discount);
	}
	
	// 取得人民币总金额
	final public int getRMBTotalFee(){return getData().getPropInt(PROP_NAME_RMB_TOTAL_FEE, 0);}
	// 设置人民币总金额
	final public void setRMBTotalFee(final int rmbTotalFee){
		// Same rule as the discount: the -1 for a missing cash_fee or rmb_total_fee keeps the
		// stored value.
		if(rmbTotalFee >= 0)
			getData().setPropInt(PROP_NAME_RMB_TOTAL_FEE, rmbTotalFee);
	}
	
	// 取得通知ID
	final public String getNotifyId(){return getData().getPropString(PROP_NAME_NOTIFY_ID, false);}
	// 设置通知ID
	final public void setNotifyId(final String notifyId){
		if(notifyId != null && notifyId.length() > 0)
			getData().setPropString(PROP_NAME_NOTIFY_ID, notifyId);
	}
	
	// 取得OpenID，订单未保存时取订单用户或创建者的OpenID
	final public String getOpenId(){
		// Fallback order: the stored openId, then the order's user, then its creator, reading that
		// user's WXopenId property; with neither user, the stored null or empty value is returned.
		final Relation data = getData();
		String openId = data.getPropString(PROP_NAME_OPENID, false);
		if(openId == null || openId.length() == 0){
			User user = data.getUser();
			if(user == null){
				user = data.getCreator();
			}
			if(user != null)
				return user.getPropString("WXopenId", false);
		}
		return openId;
	}
	// 设置OpenID
	final public void setOpenId(final String openId){
		if(openId != null && openId.length() > 0)
			getData().setPropString(PROP_NAME_OPENID, openId);
	}
	
	// 取得js页面时间戳
	final public long getTimeStamp(){return getData().getPropLong(PROP_NAME_TIME_STAMP, -1);}
	// 设置js页面时间戳
	final public void setTimeStamp(final long timeStamp){
		// -1 is the missing-value marker of getTimeStamp, so it can never be stored.
		if(timeStamp != -1)
			getData().setPropLong(PROP_NAME_TIME_STAMP, timeStamp);
	}
	
	// 取得js页面随机字符串
	final public String getNonceStr(){return getData().getPropString(PROP_NAME_NONCESTR, false);}
	// 设置js页面随机字符串
	final public void setNonceStr(final String nonceStr){
		// Values longer than 32 characters are cut to their first 32; null or empty input is
		// ignored.
		int len;
		if(nonceStr != null && (len = nonceStr.length()) > 0)
			getData().setPropString(PROP_NAME_NONCESTR, len <= 32 ? nonceStr : nonceStr.substring(0, 32));
	}
	
	// 取得订阅信息
	final public boolean isSubscribe(){return getData().getPropBoolean(PROP_NAME_SUBSCRIBE, false);}
	// 设置订阅信息
	final public void setSubscribe(final boolean isSubscribe){getData().setPropBoolean(PROP_NAME_SUBSCRIBE, isSubscribe);}
	
	// 取得买家别名
	final public String getBuyerAlias(){return getData().getPropString(PROP_NAME_BUYER_ALIAS, false);}
	// 设置买家别名
	final public void setBuyerAlias(final String buyerAlias){
		if(buyerAlias != null && buyerAlias.length() > 0)
			getData().setPropString(PROP_NAME_BUYER_ALIAS, buyerAlias);
	}
	
	// 取得自定义信息
	final public String getDeliverMsg(){return getData().getPropString(PROP_NAME_DELIVER_MSG, false);}
	// 设置自定义信息
	final public void setDeliverMsg(final String deliverMsg){
		if(deliverMsg != null && deliverMsg.length() > 0)
			getData().setPropString(PROP_NAME_DELIVER_MSG, deliverMsg);
	}
	
	// 取得发货状态
	final public DeliverStatus getDeliverStatus(){return DeliverStatus.get(getData().getPropInt(PROP_NAME_DELIVER_STATUS, -1));}
	// 设置发货状态
	final public void setDeliverStatus(final DeliverStatus deliverStatus){
		// Only OK and FAIL are written; STATUS_UNKNOW leaves the stored status as it is, and a
		// null argument throws NullPointerException in the switch.
		switch(deliverStatus){
		case STATUS_OK:
		case STATUS_FAIL:
			getData().setPropInt(PROP_NAME_DELIVER_STATUS, deliverStatus.getCode());
			break;
		}
	}
	
	// 取得发货时间
	final public Date getDeliverTime(){return getData().getPropDate(PROP_NAME_DELIVER_TIME);}
	// 设置发货时间，空字符串表示当前时间
	final public void setDeliverTime(final String deliverTime){
		// Null changes nothing and an empty string stores the current time; if StringUtils.toDate
		// yields null for the string, nothing is stored.
		if(deliverTime != null){
			Date time = deliverTime.length() > 0 ? StringUtils.toDate(deliverTime) : new Date();
			if(time != null)
				getData().setPropTime(PROP_NAME_DELIVER_TIME, time.getTime());
		}
	}
	
	// 取得发货通知时间
	final public Date getDeliverNotifyTime(){return getData().getPropDate(PROP_NAME_DELIVER_NOTIFY_TIME);}
	
	// 取得物流公司
	final public String getTransportName(){return getData().getPropString(PROP_NAME_TRANSPORT_NAME, false);}
	// 设置物流公司
	final public void setTransportName(final String transportName){
		if(transportName != null && transportName.length() > 0)
			getData().setPropString(PROP_NAME_TRANSPORT_NAME, transportName);
	}
	
	// 取得物流单号
	final public String getTransportNo(){return getData().getPropString(PROP_NAME_TRANSPORT_NO, false);}
	// 设置物流单号
	final public void setTransportNo(final String transportNo){
		if(transportNo != null && transportNo.length() > 0)
			getData().setPropString(PROP_NAME_TRANSPORT_NO, transportNo);
	}
	
	// 取得返回码
	final public int getReturnCode(){return getData().getPropInt(PROP_NAME_RETURN_CODE, -1);}
	// 设置返回码
	final public void setReturnCode(final int retCode){
		// Values from -1 upward are stored; the -2 that updateOrder uses for an absent code is
		// dropped.
		if(retCode >= -1)
			getData().setPropInt(PROP_NAME_RETURN_CODE, retCode);
	}
	
	// 取得返回信息
	final public String getReturnMsg(){return getData().getPropString(PROP_NAME_RETURN_MSG, false);}
	// 设置返回信息
	final public void setReturnMsg(final String retMsg){
		if(retMsg != null && retMsg.length() > 0)
			getData().setPropString(PROP_NAME_RETURN_MSG, retMsg);
	}
	
	// 取得订单折扣，追加折扣，与每个商品独立的折扣不同，此折扣针对整个订单
	final public int getOrderDiscountFee(){return getData().getPropInt(PROP_NAME_ORDER_DISCOUNT, 0);}
	// 取得订单折扣金额字符串，字符串格式
	final public String getOrderDiscountPrice(){
		return StringUtils.numberToStr((double)getData().getPropInt(PROP_NAME_ORDER_DISCOUNT, 0) / 100, 2);
	}
	// 设置订单折扣
	public void setOrderDiscountFee(final int discountFee){
		// Refused on a paid order, which records an error message instead.
		if(getTradeState() != TradeState.TRADE_OK){
			// The discount may not exceed product plus transport, so the total written next is
			// never below 0; negative discounts pass and raise the total above that sum.
			if(discountFee <= (getProductFee() + getTransportFee())){
				getData().setPropInt(PROP_NAME_ORDER_DISCOUNT, discountFee);
				// Writes the total directly rather than through setTotalFee, which would call back
				// into this method.
				getData().setPropInt(PROP_NAME_TOTAL_FEE, getProductFee() + getTransportFee() - discountFee);
			}else{
				this.setErrorMessage("折扣金额无效");
				logger.debug("订单{}原价：{}设置的折扣金额无效：{}", getId(), getProductFee() + getTransportFee(), discountFee);
			}
		}else{
			this.setErrorMessage("订单已支付");
			logger.debug("试图调整已支付订单{}的折扣金额。", getId());
		}
	}
	
	/**
	 * @param product
	 * @param amount
	 *            指定新增数量，则总共数量增加；指定0，则不变；负值，则减少
	 */
	// 向订单增加产品
	public void addProduct(final WeiXinProduct product, final int amount){
		// Requires an existing product-kind record from the same provider as the order; otherwise
		// only a log line is written.
		if(product != null && product.exist() && product.isProduct()){
			if(product.getData().getProviderName().equals(getData().getProviderName())){
				boolean exist = false;
				// This snapshot is taken before addData, so the total loop below does not see a
				// newly added product.
				final Data[] datas = getData().getData();
				for(final Data data : datas){
					if(data.getObjectId().equals(product.getId())){
						exist = true;
						break;
					}
				}
				final String propName = PROP_NAME_AMOUNT_PREFIX + product.getId().toString();
				if(exist){
					// For a product already in the order, the amount changes by the delta, e.g. 2
					// plus -1 leaves 1.
					getData().setPropInt(propName, getData().getPropInt(propName, 0) + amount);
				}else{
					getData().addData(product.getId());
					getData().setPropInt(propName, amount);
				}
				
				// Rebuilds the order-wide count from the per-product amounts, skipping
				// non-positive ones and entries without an amount, such as a transport, which read
				// as -1.
				int total = 0;
				for(final Data data : datas){
					int curAmount = getData().getPropInt(PROP_NAME_AMOUNT_PREFIX + data.getObjectId().toString(), -1);
					if(curAmount > 0){
						total += curAmount;
					}
				}
				// Adds the new product's amount, which is missing from the snapshot; e.g. A=2 and
				// B=1 plus a new C=3 gives 6.
				if(!exist)
					total += amount;
				getData().setPropInt(PROP_NAME_AMOUNT_PREFIX, total);
				// Stores the product's current fee as this order's unit price for it, so prices
				// come from this copy rather than from the product.
				getData().setPropInt(PROP_NAME_PRODUCT_FEE + product.getId().toString(), product.getFee());
				updateTotalFee();
			}else{
				logger.error("订单的库为：{}产品库为：{}不一致", getData().getProviderName(), product.getData().getProviderName());
			}
		}else{
			logger.info("指定的产品无效：{}", product);
		}
	}
	
	// 从订单删除产品
	public void removeProduct(final String productId){
		// Removes the relation and its amount and unit-price properties, then recounts and
		// reprices the same way addProduct does.
		if(productId != null && productId.length() > 0){
			getData().removeData(productId);
			getData().deleteProp(PROP_NAME_AMOUNT_PREFIX + productId); // 移除之前保存的产品数量属性
			getData().deleteProp(PROP_NAME_PRODUCT_FEE + productId); // 移除之前保存的产品单价属性
			
			int total = 0;
			// Here the list is read after the removal, so no correction term is needed.
			for(final Data data : getData().getData()){
				int curAmount = getData().getPropInt(PROP_NAME_AMOUNT_PREFIX + data.getObjectId().toString(), -1);
				if(curAmount > 0){
					total += curAmount;
				}
			}
			getData().setPropInt(PROP_NAME_AMOUNT_PREFIX, total);
			updateTotalFee();
		}
	}
	
	// 获取订单中的产品列表
	public WeiXinProduct[] getProducts(){
		// A WeiXinProduct built on the same provider and transaction serves as the lookup handle
		// for each related Data entry.
		final WeiXinProduct mgr = new WeiXinProduct(((RelationMgr)m_mgr).getProviderName(), ((RelationMgr)m_mgr).getTransactionID());
		final List<WeiXinProduct> ret = new ArrayList<WeiXinProduct>();
		for(final Data data : getData().getData()){
			final WeiXinProduct product = mgr.get(data);
			// Filters out non-product entries such as the transport.
			if(product.isProduct())
				ret.add(product);
		}
		
		return ret.toArray(new WeiXinProduct[0]);
	}
	
	// 取得订单中指定产品的数量
	public int getProductAmount(final String productId){
		// The amount is stored under amount plus the product ID; 0 when the product is not in the
		// order.
		return getData().getPropInt(PROP_NAME_AMOUNT_PREFIX + productId, 0);
	}
	
	// 取得订单中指定产品的保存时单价
	public int getProductFee(final String productId){
		// Returns the unit price captured by addProduct, not the product's current fee.
		return getData().getPropInt(PROP_NAME_PRODUCT_FEE + productId, 0);
	}
	// 取得订单中指定产品的保存时单价
	public String getProductPrice(final String productId){
		return StringUtils.numberToStr((double)getData().getPropInt(PROP_NAME_PRODUCT_FEE + productId, 0) / 100, 2);
	}
	
	// 取得订单中指定产品的总价
	public int getProductsFee(final String productId){
		// For example, a unit price of 250 fen times an amount of 3 gives 750.
		return getProductFee(productId) * getProductAmount(productId);
	}
	// 取得订单中指定产品的总价
	public String getProductsPrice(final String productId){
		return StringUtils.numberToStr((double)getProductsFee(productId) / 100, 2);
	}
	
	// 取得订单中指定产品的数量信息
	public OrderProductInfo getProductInfo(final String productId){
		// Returns null when productId is not among the related entries; no isProduct check is made
		// here.
		final WeiXinProduct mgr = new WeiXinProduct(((RelationMgr)m_mgr).getProviderName(), ((RelationMgr)m_mgr).getTransactionID());
		WeiXinProduct product = null;
		for(final Data data : getData().getData()){
			if(data.getObjectId().equals(productId)){
				product = mgr.get(data);
				break;
			}
		}
		
		if(product != null)
			return new OrderProductInfo(product, getProductFee(productId), getProductAmount(productId));
		else
			return null;
	}
	
	// 获取订单中的产品与数量
	public OrderProductInfo[] getProductInfos(){
		// Uses the same filter as getProducts and pairs each product with its stored unit price
		// and amount.
		final WeiXinProduct mgr = new WeiXinProduct(((RelationMgr)m_mgr).getProviderName(), ((RelationMgr)m_mgr).getTransactionID());
		final List<OrderProductInfo> ret = new ArrayList<OrderProductInfo>();
		for(final Data data : getData().getData()){
			final WeiXinProduct product = mgr.get(data);
			if(product.isProduct()){
				final String productId = String.valueOf(product.getId());
				ret.add(new OrderProductInfo(product, getProductFee(productId), getProductAmount(productId)));
			}
		}
		
		return ret.toArray(new OrderProductInfo[0]);
	}
	
	// 返回订单中所有商品的总数量
	public int getTotalProduct(){
		// Sums the amounts of the current product entries, negatives included, whereas the stored
		// amount total counts only positive amounts.
		int count = 0;
		for(final OrderProductInfo info : getProductInfos()){
			count += info.getAmount();
		}
		return count;
	}
	
	// 设置订单运送方式，替换订单中已有的运送方式
	public void setTransport(final WeiXinTransport transport){
		// Null is ignored; otherwise every related entry that the transport handle classifies as a
		// transport is removed before the new one is added.
		if(transport != null){
			for(final Data data : getData().getData()){
				final WeiXinTransport curData = transport.get(data);
				if(curData.isTransport())
					getData().removeData(data.getObjectId());
			}
			
			getData().addData(transport.getId());
		}
	}
	
	// 获取订单的收货人ID
	public String getContactId(){
		return getData().getPropString(PROP_NAME_CONTACT, false);
	}
	
	// 设置订单的收货人
	public void setContactId(final String contactId){
		// An empty string is ignored, while null deletes the stored contact.
		if(contactId != null && contactId.length() > 0)
			getData().setPropString(PROP_NAME_CONTACT, contactId);
		else if(contactId == null)
			getData().deleteProp(PROP_NAME_CONTACT);
	}
	
	// 获取状态说明
	public String getStatusStr(){
		// Checked in priority order: shipped, then notified, then payment. An unset trade state
		// reads as waiting for payment, and every other non-success state, including NOTPAY, shows
		// the failure text.
		if(getDeliverStatus() == DeliverStatus.STATUS_OK)
			return "已发货";
		if(getDeliverNotifyTime() != null)
			return "正在发货";
		switch(getTradeState()){
			case TRADE_OK:
				return "支付成功";
			case TRADE_UNKNOW:
				return "等待付款";
			default:
				return "支付失败";
		}
	}
	
	/**
	 * Persists the relation and returns whether the save worked; the setters in this class do not
	 * call it themselves.
	 */
	public boolean save(){
		return getData().save();
	}
	
	// 从微信更新订单的信息
	public boolean updateOrder(String confName){
		// Locks on the underlying record object so that two updates of the same order do not
		// interleave; the retry recursion re-enters the same lock, which Java monitors allow.
		synchronized (getData().getRealObject()) {
			// A null or empty confName falls back to the order's or its user's configuration name.
			final WeiXinResult res = WeiXinPayAPI.orderQuery(confName != null && confName.length() > 0 ? confName : getWeiXinConfigName(), getTransactionId(), getOutTradeNo());
			switch(res.getErrCode()){
			case 0: // 成功
				{
					m_retry = 0;
					// The config key system.wx.prepay.mode defaults to 2; mode 1 nests reply
					// fields under order_info, and any other mode reads them flat.
					final String outTradeNo = Configuration.get("system.wx.prepay.mode", 2) == 1 ? res.getString("order_info", "out_trade_no") : res.getString("out_trade_no");
					// A reply for another order number, or with none, is logged and rejected
					// without changing any field.
					if (getOutTradeNo().equals(outTradeNo)) {
						String attach, bankBillNo, bankType, feeType, timeEnd, refund, split, partner, transactionId, returnMsg;
						int discount, productFee, transportFee, totalFee, rmbTotalFee, tradeMode, returnCode;
						TradeState tradeState;
						if (Configuration.get("system.wx.prepay.mode", 2) == 1) {
							attach = res.getString("order_info", "attach");
							bankBillNo = res.getString("order_info", "bank_billno");
							bankType = res.getString("order_info", "bank_type");
							discount = res.getInt("order_info", "discount", -1);
							feeType = res.getString("order_info", "fee_type");
							refund = res.getString("order_info", "is_refund");
							split = res.getString("order_info", "is_split");
							partner = res.getString("order_info", "partner");
							productFee = res.getInt("order_info", "product_fee", -1);
							rmbTotalFee = res.getInt("order_info", "rmb_total_fee", -1);
							timeEnd = res.getString("order_info", "time_end");
							totalFee = res.getInt("order_info", "total_fee", -1);
							tradeMode = res.getInt("order_info", "trade_mode", -1);
							tradeState = TradeState.get(res.getInt("order_info", "trade_state", -1));
							transactionId = res.getString("order_info", "transaction_id");
							transportFee = res.getInt("order_info", "transport_fee", -1);
							// -2 marks an absent return code, which setReturnCode refuses.
							returnCode = res.getInt("order_info", "ret_code", -2);
							returnMsg = res.getString("order_info", "ret_msg");
						} else {
							attach = res.getString("attach");
							// Fields the flat reply does not carry are set to null or -1, so their
							// setters skip them and the stored values stay.
							bankBillNo = null;
							bankType = res.getString("bank_type");
							discount = -1;
							feeType = res.getString("fee_type");
							refund = null;
							split = null;
							partner = null;
							productFee = -1;
							rmbTotalFee = res.getInt("cash_fee", -1);
							timeEnd = res.getString("time_end");
							totalFee = res.getInt("total_fee", -1);
							tradeMode = WeiXinPayAPI.TradeType.get(res.getString("trade_type")).getCode();
							tradeState = TradeState.get(res.getString("trade_state"));
							transactionId = res.getString("transaction_id");
							transportFee = -1;
							// SUCCESS gives 0, any other non-empty code gives 1, and an empty one
							// gives -2.
							returnCode = "SUCCESS".equals(res.getString("return_code")) ? 0 : (res.getString("return_code").length() > 0 ? 1 : -2);
							returnMsg = res.getString("return_msg");
							
							String isSubscribe;
							if ((isSubscribe = res.getString("is_subscribe")) != null
									&& isSubscribe.length() > 0) {
								// Y in either case means subscribed; an absent field keeps the old
								// flag.
								setSubscribe("Y".equalsIgnoreCase(isSubscribe));
							}
						}

						setAttach(attach);
						setBankBillNo(bankBillNo);
						setBankType(bankType);
						setDiscount(discount);
						setFeeType(feeType);
						// Boolean.parseBoolean turns null into false, so in flat mode both the
						// refund and split flags are written as false.
						try {
							setRefund(Boolean.parseBoolean(refund));
						} catch (Exception e) {
							;
						}
						try {
							setSplit(Boolean.parseBoolean(split));
						} catch (Exception e) {
							;
						}
						setPartner(partner);
						// 没有返回的参数会以订单之前的参数为准
						setProductFee(productFee);
						setRMBTotalFee(rmbTotalFee);
						setTimeEnd(timeEnd);
						// Example: with stored product 1000 and transport 200, a reply with total
						// 1100 and no product or transport fields makes both setters skip their
						// -1, and then setTotalFee records a discount of 100.
						setTransportFee(transportFee); // 调整运费，会影响订单的总金额
						// 订单金额必须在产品金额与运费金额修改后进行设置
						// 当修改产品或运费时，总金额自动会增加相应金额
						// 设置总金额时，用产品金额与运费金额之和减去总金额的差值作为订单折扣（orderDiscountFee）
						setTotalFee(totalFee);
						setTradeMode(tradeMode);
						// The trade state is written last, so on the first update after payment
						// the price setters still run before TRADE_OK starts blocking them.
						setTradeState(tradeState);
						setTransactionId(transactionId);
						setReturnCode(returnCode);
						setReturnMsg(returnMsg);
						return true;
					} else {
						logger.error(outTradeNo == null || outTradeNo.length() == 0 ? "微信中不存在订单：{} 返回数据：{}" : "微信返回订单：{} 的数据无效：{}", getOutTradeNo(), res);
						return false;
					}
				}
			case -1: // 系统错误
				// m_retry++ <= 3 allows four retries, so at most five queries in all, two seconds
				// apart; an interrupt during the wait returns false.
				if(m_retry++ <= 3){
					logger.info("从微信更新订单{}信息时系统错误，第{}次重试", getOutTradeNo(), m_retry);
					try{
						Thread.sleep(2000);
					}catch(final InterruptedException e1){return false;}
					// The recursive call re-enters the lock and keeps the counter.
					return updateOrder(confName);
				}
				// Once retries run out, this case joins every other error code on the common
				// failure path below.
				break;
			}
			m_retry = 0;
			setErrorMessage(res.getErrMsg());
			logger.info("从微信更新订单{}信息失败：{}", getOutTradeNo(), getErrorMessage());
			return false;
		}
	}
	
	// 发货通知
	public boolean deliverNotify(String confName) {
		// A delivery status of OK or FAIL must be set first; without one nothing is sent and an
		// error message is set.
		if (getDeliverStatus() != DeliverStatus.STATUS_UNKNOW) {
			final Date time = getDeliverTime();
			// The config name is trimmed before use and falls back to getWeiXinConfigName when
			// blank; a missing delivery time is sent as now.
			final WeiXinResult res = WeiXinPayAPI.deliverNotify(
					confName == null || (confName = confName.trim()).length() == 0 ? getWeiXinConfigName() : confName, 
							getOpenId(), getTransactionId(), getOutTradeNo(), time != null ? time : new Date(), getDeliverStatus() == DeliverStatus.STATUS_OK ? WeiXinPayAPI.DELIVER_STATUS_OK : WeiXinPayAPI.DELIVER_STATUS_FAIL, getDeliverMsg());
			switch(res.getErrCode()){
			case 0: // 成功
				m_retry = 0;
				// Only the first successful notice stamps the notify time and saves, so repeats
				// keep the original time; a failed save is logged but the call still returns true.
				if(getDeliverNotifyTime() == null){
					getData().setPropTime(PROP_NAME_DELIVER_NOTIFY_TIME, System.currentTimeMillis());
					if(!save()){
						logger.error("更新订单{}的发货通知时间时保持失败：{}", getOutTradeNo(), getData().getErrorMessage());
					}
				}
				logger.debug("已对订单{}进行发货通知：{}", getOutTradeNo(), res.toString());
				return true;
			case -1: // 系统错误
				// Same retry rule as updateOrder: up to four retries two seconds apart, after
				// which the switch falls through to the failure lines below.
				if(m_retry++ <= 3){
					logger.info("订单{}发货通知时系统错误，第{}次重试", getOutTradeNo(), m_retry);
					try{
						Thread.sleep(2000);
					}catch(final InterruptedException e1){return false;}
					return deliverNotify(confName);
				}
			}
			m_retry = 0;
			logger.error("设置订单{}发货状态失败：{}", getOutTradeNo(), res.getErrMsg());
			setErrorMessage(res.getErrMsg());
		}else{
			logger.info("订单{}未设置发货状态", getOutTradeNo());
			setErrorMessage("未设置发货状态");
		}
		return false;
	}
	
	// 判断指定的商品是否已经处理（手动标记）
	public boolean isProcessedProduct(final String productId){
		// Per-product flag stored under processed plus the product ID; false when never set.
		return getData().getPropBoolean(PROP_NAME_PROCESSED + productId, false);
	}
	
	// 设置或取消订单中指定产品的处理状态
	public void setIsProcessedProduct(final String productId, final boolean isProcessed){
		// Updates one product's flag, then rebuilds the order-wide processed code from all
		// products.
		boolean hasProcessed = false;
		boolean hasUnprocessed = false;
		final Relation rela = getData();
		final String propName = PROP_NAME_PROCESSED + productId;
		// The process time moves only when a product changes from unprocessed to processed;
		// unmarking or re-marking leaves it alone.
		if(isProcessed && !rela.getPropBoolean(propName, false))
			setProcessTime(System.currentTimeMillis());
		rela.setPropBoolean(propName, isProcessed);
		for(final WeiXinProduct product : getProducts()){
			if(product != null){
				if(!isProcessedProduct(String.valueOf(product.getId())))
					hasUnprocessed = true;
				else
					hasProcessed = true;
				// Stops at the first mix: e.g. with three products of which one is processed, PART
				// is stored as soon as both kinds have been seen.
				if(hasProcessed && hasUnprocessed){
					rela.setPropInt(PROP_NAME_PROCESSED, ProcessStatus.PART.getCode());
					return;
				}
			}
		}
		// Without a mix, all processed gives WHOLE, and none processed or no products gives NONE;
		// this method does not save.
		rela.setPropInt(PROP_NAME_PROCESSED, hasProcessed ? ProcessStatus.WHOLE.getCode() : ProcessStatus.NONE.getCode());
	}
	
	// 获取订单的产品的处理状态
	public ProcessStatus getProductProcessStatus(){
		// The stored code is used unless it is missing or unknown; only then is the status rebuilt
		// from the per-product flags and saved.
		final Relation data = getData();
		ProcessStatus status;
		if((status = ProcessStatus.get(data.getPropInt(PROP_NAME_PROCESSED, ProcessStatus.UNKNOW.getCode()))) == ProcessStatus.UNKNOW){
			boolean hasProcessed = false;
			boolean hasUnprocessed = false;
			for(final WeiXinProduct product : getProducts()){
				if(product != null){
					if(!isProcessedProduct(String.valueOf(product.getId())))
						hasUnprocessed = true;
					else
						hasProcessed = true;
					// Unlike setIsProcessedProduct, this loop does not stop early, but it reaches
					// the same result.
					if(hasProcessed && hasUnprocessed){
						status = ProcessStatus.PART;
					}
				}
			}
			if(status == ProcessStatus.UNKNOW)
				status = hasProcessed ? ProcessStatus.WHOLE : ProcessStatus.NONE;
			data.setPropInt(PROP_NAME_PROCESSED, status.getCode());
			// A failed save is only logged; the computed status is still returned.
			if(!data.save())
				logger.error("自动调整订单处理状态时保存失败：{}", data.getErrorMessage());
		}
		return status;
	}
	
	// 获取处理状态改变的时间，毫秒
	public long getProcessTime(){return getData().getPropTime(PROP_NAME_PROCESS_TIME);}
	public Date getProcessDate(){return getData().getPropDate(PROP_NAME_PROCESS_TIME);}
	
	/**
	 * Keeps a history: the old value moves to the first of procTime1, procTime2 and so on whose
	 * stored time is not positive, then the new value is stored; e.g. with procTime1 and procTime2
	 * in use, the old time goes to procTime3.
	 */
	private void setProcessTime(final long timeValue){
		final Relation rela = getData();
		final long lastTime = rela.getPropTime(PROP_NAME_PROCESS_TIME);
		if(lastTime == timeValue) // 相等时不处理
			return;
		
		// The first time recorded goes straight into procTime, with nothing archived.
		if(lastTime > 0){ // 之前有记录过，记录之前的值
			int index = 1;
			String key;
			while(true){
				if(rela.getPropTime(key = String.format("%s%s", PROP_NAME_PROCESS_TIME, index)) > 0)
					index++;
				else
					break;
			}
			rela.setPropTime(key, lastTime);
		}
		
		rela.setPropTime(PROP_NAME_PROCESS_TIME, timeValue);
	}
	
	/**
	 * Reads the client IP; the setter below stores its argument without any filtering.
	 */
	public String getIp(){return getData().getPropString(PROP_NAME_IP);}
	public void setIp(final String ip){
		getData().setPropString(PROP_NAME_IP, ip);
	}
	
	// 取得订单微信配置项名称，订单未设置时取订单用户的配置项名称
	public final String getWeiXinConfigName(){
		// The order property comes first, then the user's wxConf property; the result may be null
		// or empty when neither is set, and unlike getOpenId the creator is not consulted.
		final Relation data = getData();
		String confName = data.getPropString(PROP_NAME_WX_CONFIG, false);
		if(confName == null || confName.length() == 0){
			final User user = data.getUser();
			if(user != null){
				confName = user.getPropString("wxConf");
			}
		}
		return confName;
		
	}
	// 设置订单微信配置项名称
	public final void setWeiXinConfigName(final String confName){
		// Blank names are ignored, so this setter cannot clear a stored name.
		if(confName != null && confName.length() > 0)
			getData().setPropString(PROP_NAME_WX_CONFIG, confName);

	}
}
