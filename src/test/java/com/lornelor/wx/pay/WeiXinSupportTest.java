package com.lornelor.wx.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.user.User;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

import stub.weixin.WeiXinStandIn;

/**
 * 任务20：投诉的 updateFeedBack 与投诉日志；问题7第2项：微信拒绝时返回false而不抛出异常
 */
public class WeiXinSupportTest
{
	@Test
	public void updateFeedBackAndLogs()
	{
		String sfx = UUID.randomUUID().toString().replace("-", "");
		// Cut to FEEBACK_ID_LEN characters of a random 32-character hex string, so the id is new
		// for each run.
		String feedBackId = sfx.substring(0, WeiXinSupport.FEEBACK_ID_LEN);
		User owner = ModelFactory.getUserMgr(null).create(null);
		owner.setName("投诉人" + sfx);
		assertTrue(owner.save());
		WeiXinSupport complaint = new WeiXinSupport(Configuration.get("system.providername.support", null), 0).get(feedBackId, owner);
		// get returns an object even when nothing is stored; exist tells whether a record was
		// loaded.
		assertFalse(complaint.exist());
		complaint.setWeiXinConfigName("def");
		complaint.setOpenId(WeiXinStandIn.openId(Configuration.get("system.wx.def.appId", null), "投诉人" + sfx));
		assertTrue(complaint.save());
		assertTrue(complaint.updateFeedBack());
		// 替身拒绝的 openid：返回的是错误文字，不是 JSON
		complaint.setOpenId("bad-openid");
		// Same saved complaint with only the openid changed, so the false comes from the refusal
		// alone.
		assertFalse(complaint.updateFeedBack());

		WeiXinSupportLog logMgr = new WeiXinSupportLog(Configuration.get("system.providername.supportlog", null), 0);
		Set<Object> ids = new HashSet<>();
		for(int n = 0; n < 2; n++)
		{
			WeiXinSupportLog log = (WeiXinSupportLog)logMgr.create();
			log.setFeedBackId(feedBackId);
			assertTrue(log.save());
			ids.add(log.getId());
		}
		Set<Object> found = new HashSet<>();
		for(WeiXinSupportLog log : logMgr.findByFeedBackId(feedBackId))
			found.add(log.getId());
		// Set equality rules out both missing and extra logs for this feedback id.
		assertEquals(ids, found);
	}
}
