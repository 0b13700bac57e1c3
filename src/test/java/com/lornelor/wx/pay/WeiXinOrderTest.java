/*
 * Tests WeiXinOrder and the classes around it directly against the configured pay provider,
 * without the HTTP server. It covers the money arithmetic, transports and processing status,
 * lookups by user and by transaction id, and updateOrder and deliverNotify through
 * WeiXinPayAPITest. A random m_sfx makes city names, user names, order numbers and transaction ids
 * unique. Tests that change configuration go through TestSettings.override and restore it in
 * finally.
 */
package com.lornelor.wx.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.data.Data;
import com.lornelor.model.user.User;
import com.lornelor.wx.TestSettings;
import com.lornelor.wx.pay.WeiXinOrder.DeliverStatus;
import com.lornelor.wx.pay.WeiXinOrder.ProcessStatus;
import com.lornelor.wx.pay.WeiXinOrder.TradeState;
import com.lornelor.wx.pay.WeiXinPayAPI.TradeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

import stub.weixin.WeiXinStandIn;

/**
 * 订单：金额规则（问题2）、任务19 的运送方式/处理状态/按用户与交易单号查找/订单日志、任务17 updateOrder、任务18 deliverNotify
 */
public class WeiXinOrderTest
{
	private static final String PAY = Configuration.get("system.providername.pay", null);
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own
	 * 12-hex-character suffix.
	 */
	private final String m_sfx = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	private final WeiXinOrder m_mgr = new WeiXinOrder(PAY, 0);

	private static WeiXinProduct product(int fee)
	{
		// The product is saved so that it has an id before addProduct uses it.
		WeiXinProduct product = new WeiXinProduct(PAY, 0).create();
		product.setFee(fee);
		assertTrue(product.save());
		return product;
	}

	@Test
	public void moneyRules()
	{
		WeiXinProduct a = product(100), b = product(250);
		String idA = a.getId().toString();
		WeiXinOrder order = m_mgr.create();
		order.addProduct(a, 2);
		order.addProduct(a, 1); // 已有的产品：数量是增量
		assertEquals(3, order.getProductAmount(idA));
		// Product a at 100 with a quantity of 2+1=3 gives 300. Adding b at 250 gives 550, and with
		// no transport or discount the total equals the product fee.
		assertEquals(300, order.getProductFee());
		order.addProduct(b, 1);
		assertEquals(550, order.getProductFee());
		assertEquals(550, order.getTotalFee());
		assertEquals(4, order.getTotalProduct());
		order.removeProduct(idA);
		assertEquals(0, order.getProductAmount(idA));
		assertEquals(250, order.getTotalFee());
		order.setTransportFee(50);
		assertEquals(300, order.getTotalFee());
		// Products 250 plus transport 50 make 300, so a total of 280 is stored as a discount of
		// 20.
		order.setTotalFee(280); // 总额变为订单折扣
		assertEquals(20, order.getOrderDiscountFee());
		order.setTransportFee(60); // 改运费：折扣不变
		// 250 + 60 - 20 = 290. Setting the transport back to 50 returns the total to 280.
		assertEquals(290, order.getTotalFee());
		order.setTransportFee(50);
		assertEquals(280, order.getTotalFee());
		assertEquals(20, order.getOrderDiscountFee());
		// 301 is more than 250 + 50 = 300, so the setter refuses it, sets the message and keeps
		// the discount at 20.
		order.setOrderDiscountFee(301); // 超过产品+运费：拒绝
		assertEquals("折扣金额无效", order.getErrorMessage());
		assertEquals(20, order.getOrderDiscountFee());
		assertTrue(order.save());

		// Reading back from the store shows every fee persisted and only product b left.
		WeiXinOrder saved = m_mgr.get(order.getOutTradeNo());
		assertEquals(250, saved.getProductFee());
		assertEquals(50, saved.getTransportFee());
		assertEquals(20, saved.getOrderDiscountFee());
		assertEquals(280, saved.getTotalFee());
		assertEquals(1, saved.getProducts().length);
		assertEquals(1, saved.getProductAmount(b.getId().toString()));
		// 已支付的订单不再改金额
		saved.setTradeState(TradeState.TRADE_OK);
		saved.setTotalFee(100);
		saved.setTransportFee(0);
		saved.setOrderDiscountFee(0);
		assertEquals("订单已支付", saved.getErrorMessage());
		assertEquals(280, saved.getTotalFee());
		assertEquals(50, saved.getTransportFee());
		assertEquals(20, saved.getOrderDiscountFee());

		// 订单日志改运费同样保留折扣
		WeiXinOrderLog log = (WeiXinOrderLog)new WeiXinOrderLog(Configuration.get("system.providername.paylog", null), 0).create();
		log.setProductFee(100);
		log.setTotalFee(90);
		log.setTransportFee(5);
		// A product fee of 100 with a total of 90 gives a discount of 10. Adding a transport fee
		// of 5 then gives 100 + 5 - 10 = 95.
		assertEquals(95, log.getTotalFee());
		assertEquals(10, log.getOrderDiscountFee());
	}

	@Test
	public void transportProcessStatusAndLookups()
	{
		WeiXinTransport tMgr = new WeiXinTransport(PAY, 0);
		WeiXinTransport t1 = tMgr.create(), t2 = tMgr.create();
		// City names carry the suffix, so findByCity can only match the two transports made here.
		t1.setCitys(new String[]{"甲" + m_sfx, "乙" + m_sfx});
		t2.setCitys(new String[]{"乙" + m_sfx});
		assertTrue(t1.save() && t2.save());
		WeiXinTransport[] found = tMgr.findByCity("甲" + m_sfx);
		assertEquals(1, found.length);
		assertEquals(t1.getId(), found[0].getId());
		assertEquals(2, tMgr.findByCity("乙" + m_sfx).length);

		WeiXinProduct a = product(100), b = product(200);
		String idA = a.getId().toString(), idB = b.getId().toString();
		WeiXinOrder order = m_mgr.create();
		order.addProduct(a, 1);
		order.addProduct(b, 1);
		order.setTransport(t1);
		order.setTransport(t2); // 替换之前的运送方式
		// The status goes from NONE to PART to WHOLE as products are marked processed. Un-marking
		// one returns it to PART, and that state persists.
		assertEquals(ProcessStatus.NONE, order.getProductProcessStatus());
		order.setIsProcessedProduct(idA, true);
		assertEquals(ProcessStatus.PART, order.getProductProcessStatus());
		order.setIsProcessedProduct(idB, true);
		assertEquals(ProcessStatus.WHOLE, order.getProductProcessStatus());
		assertTrue(order.getProcessTime() > 0);
		order.setIsProcessedProduct(idA, false);
		assertTrue(order.save());
		WeiXinOrder saved = m_mgr.get(order.getOutTradeNo());
		assertEquals(ProcessStatus.PART, saved.getProductProcessStatus());
		assertEquals(2, saved.getProducts().length);
		List<Object> transports = new ArrayList<>();
		// Transports are stored as child data records flagged with PROP_NAME_IS_TRANSPORT. Only t2
		// may be flagged after the replacement.
		for(Data data : saved.getData().getData())
		{
			if(data.getPropBoolean(WeiXinTransport.PROP_NAME_IS_TRANSPORT, false))
				transports.add(data.getObjectId());
		}
		assertEquals(Arrays.asList(t2.getId()), transports);

		// 按所有者查找订单
		User owner = ModelFactory.getUserMgr(null).create(null);
		owner.setName("买家" + m_sfx);
		assertTrue(owner.save());
		// Two orders are taken for the same new owner under distinct 10-character numbers made
		// from the suffix.
		WeiXinOrder o1 = m_mgr.get("u" + m_sfx.substring(0, 9), owner, true);
		WeiXinOrder o2 = m_mgr.get("v" + m_sfx.substring(0, 9), owner, true);
		String tx = "4200" + m_sfx;
		o1.setTransactionId(tx);
		assertTrue(o1.save() && o2.save());
		Set<Object> ids = new HashSet<>();
		for(WeiXinOrder o : m_mgr.findByUser(owner.getObjectId()))
			ids.add(o.getId());
		assertEquals(new HashSet<>(Arrays.asList(o1.getId(), o2.getId())), ids);

		// 订单日志：36位UUID；同交易单号的日志（较新）不当作订单返回
		WeiXinOrderLog logMgr = new WeiXinOrderLog(Configuration.get("system.providername.paylog", null), 0);
		WeiXinOrderLog log = (WeiXinOrderLog)logMgr.create();
		log.setOutTradeNo(o1.getOutTradeNo());
		log.setTransactionId(tx);
		assertTrue(log.save());
		// 36 is the length of a UUID in its dashed text form.
		assertEquals(36, log.getId().toString().length());
		assertEquals(o1.getId(), m_mgr.getWeiXinOrderByTransactionId(tx).getId());
		WeiXinOrderLog[] logs = logMgr.findByOutTradeNo(o1.getOutTradeNo());
		assertEquals(1, logs.length);
		assertEquals(log.getId(), logs[0].getId());
	}

	@Test
	public void updateOrderFromWeiXin() throws Exception
	{
		WeiXinOrder order = m_mgr.create();
		order.addProduct(product(1), 1);
		assertTrue(order.save());
		String no = order.getOutTradeNo();
		// The order must be registered with prepay first, with error code 0. Until it is paid,
		// updateOrder reads TRADE_NOTPAY.
		assertEquals(0, WeiXinPayAPITest.prepay(no, order.getTotalFee(), TradeType.NATIVE, System.currentTimeMillis() / 1000, m_sfx, null).getErrCode());
		assertTrue(order.updateOrder(WeiXinPayAPITest.CONF));
		assertEquals(TradeState.TRADE_NOTPAY, order.getTradeState());

		String tx = "4200" + m_sfx;
		// After markPaid, updateOrder copies the transaction id and end time, and save() persists
		// them.
		WeiXinPayAPITest.markPaid(no, tx, "20240102030405");
		assertTrue(order.updateOrder(WeiXinPayAPITest.CONF));
		assertTrue(order.save());
		WeiXinOrder saved = m_mgr.get(no);
		assertEquals(TradeState.TRADE_OK, saved.getTradeState());
		assertEquals(tx, saved.getTransactionId());
		assertEquals("20240102030405", saved.getTimeEnd());
		assertEquals(1, saved.getTotalFee());
		// 微信中没有的订单
		assertFalse(m_mgr.create().updateOrder(WeiXinPayAPITest.CONF));
	}

	@Test
	public void updateOrderMode1TakesTransportFee() throws Exception
	{
		TestSettings.override("system.wx.prepay.mode", "1");
		try
		{
			WeiXinOrder order = m_mgr.create();
			order.addProduct(product(100), 1);
			assertTrue(order.save());
			String no = order.getOutTradeNo();
			// The prepay total is 110. markPaid reports a product fee of 100 and a transport fee
			// of 20, so in mode 1 the order takes 20 as transport and 110 as total, leaving a
			// discount of 100 + 20 - 110 = 10.
			assertEquals(0, WeiXinPayAPITest.prepay(no, 110, TradeType.JSAPI, System.currentTimeMillis() / 1000, m_sfx, null).getErrCode());
			WeiXinPayAPITest.markPaid(no, "4200" + m_sfx, "20240102030405", "product_fee", "100", "transport_fee", "20");
			assertTrue(order.updateOrder(WeiXinPayAPITest.CONF));
			assertEquals(TradeState.TRADE_OK, order.getTradeState());
			assertEquals(20, order.getTransportFee());
			assertEquals(110, order.getTotalFee());
			assertEquals(10, order.getOrderDiscountFee());
		}
		finally
		{
			TestSettings.restore();
		}
	}

	@Test
	public void deliverNotify() throws Exception
	{
		WeiXinOrder order = m_mgr.create();
		// Without a deliver status the call fails before any request, with the message checked
		// below.
		assertFalse(order.deliverNotify(WeiXinPayAPITest.CONF));
		assertEquals("未设置发货状态", order.getErrorMessage());
		order.setDeliverStatus(DeliverStatus.STATUS_OK);
		order.setTransactionId("4200" + m_sfx);
		order.setOpenId("bad-openid"); // 微信拒绝：不记发货通知时间
		assertFalse(order.deliverNotify(WeiXinPayAPITest.CONF));
		// When the openId is rejected, no notification time is recorded.
		assertNull(order.getDeliverNotifyTime());
		order.setOpenId(WeiXinStandIn.openId(WeiXinPayAPITest.APP_ID, "buyer" + m_sfx));
		assertFalse(order.deliverNotify(WeiXinPayAPITest.CONF)); // 微信中没有的订单
		// Once the order is prepaid, the same notification succeeds. Its time is then read back
		// through m_mgr.get.
		assertEquals(0, WeiXinPayAPITest.prepay(order.getOutTradeNo(), 1, TradeType.NATIVE, System.currentTimeMillis() / 1000, m_sfx, null).getErrCode());
		assertTrue(order.deliverNotify(WeiXinPayAPITest.CONF));
		assertNotNull(m_mgr.get(order.getOutTradeNo()).getDeliverNotifyTime());
		// 微信收到的发货状态：成功 1，失败 0
		assertEquals("1", WeiXinPayAPITest.keptOrder(order.getOutTradeNo()).getProperty("deliver_status"));
		order.setDeliverStatus(DeliverStatus.STATUS_FAIL);
		// A second notification on the same order is accepted and replaces the deliver status kept
		// for it.
		assertTrue(order.deliverNotify(WeiXinPayAPITest.CONF));
		assertEquals("0", WeiXinPayAPITest.keptOrder(order.getOutTradeNo()).getProperty("deliver_status"));
	}
}
