/*
 * 平台替身：代替厂商平台的 com.lornelor.appframework.servlets.CentralServlet。
 * Stand-in for the maker's platform: the dispatcher of /<folder>/<method>.shtm to the action registered
 * for <folder> (init-param "action./<folder>" = class name).
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.action.Action;
import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.util.GeneralHttpServletRequest;
import com.lornelor.util.GeneralHttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(CentralServlet.class);
	private static final String INIT_PARAMETER_ACTION_PREFIX = "action.";
	private static final AtomicLong g_requestCount = new AtomicLong();

	/** 目录 → 动作对象 */
	private final Map<String, Action> m_actions = new HashMap<String, Action>();

	@Override
	public void init() throws ServletException
	{
		try
		{
			ServletContextUtils.platformInit(getServletContext(), getServletName(), getInitParameter("config-file"), getInitParameter("logConfig-file"));
			for(Enumeration<String> names = getInitParameterNames(); names.hasMoreElements();)
			{
				String name = names.nextElement();
				if(name.startsWith(INIT_PARAMETER_ACTION_PREFIX))
					m_actions.put(name.substring(INIT_PARAMETER_ACTION_PREFIX.length()), (Action)Class.forName(getInitParameter(name).trim()).newInstance());
			}
		}
		catch(Exception e)
		{
			throw new ServletException("平台初始化失败", e);
		}
		logger.info("{}已注册动作目录：{}", getServletName(), m_actions.keySet());
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if(req.getCharacterEncoding() == null)
			req.setCharacterEncoding("UTF-8");
		String path = req.getServletPath();
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		String folder = path.substring(0, Math.max(slash, 0));
		String methodName = path.substring(slash + 1, dot > slash ? dot : path.length());
		Action action = m_actions.get(folder);
		Method method = null;
		try
		{
			if(action != null)
				method = action.getClass().getMethod(methodName, GeneralHttpServletRequest.class, GeneralHttpServletResponse.class, RequestSession.class);
		}
		catch(NoSuchMethodException e)
		{
			method = null;
		}
		if(method == null || method.getReturnType() != String.class)
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}

		GeneralHttpServletRequest request = new GeneralHttpServletRequest(req);
		GeneralHttpServletResponse response = new GeneralHttpServletResponse(resp);
		response.setCharacterEncoding("UTF-8");
		LoginInfo li = ModelFactory.getLogin(ParentAction.getProviderName()).getLoginInfo(req, resp, false);
		int tranId = ModelFactory.beginTransaction(li.getUser());
		RequestSession session = new RequestSession(li, tranId, String.valueOf(g_requestCount.incrementAndGet()));
		String result;
		try
		{
			if(!action.preInvoke(request, session))
				return;
			result = (String)method.invoke(action, request, response, session);
		}
		catch(InvocationTargetException | IllegalAccessException e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			(session.getLogger() != null ? session.getLogger() : logger).error(session.log("执行{}异常"), path, cause);
			if(response.isWritten())
				return;
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			request.setAttribute("msg", cause.toString());
			result = "error";
			folder = "";
		}
		finally
		{
			ModelFactory.endTransaction(tranId);
		}

		if(response.isWritten())
			return;
		String page = folder + '/' + (result != null ? result : methodName) + ".jsp";
		if(result != null && getServletContext().getResource(page) == null)
			page = '/' + result + ".jsp";
		if(getServletContext().getResource(page) != null)
		{
			request.getRequestDispatcher(page).forward(request, response);
		}
		else
		{
			//没有页面的结果直接输出，如支付回调的ErrSign、no_order等由微信服务器读取
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().write(result != null ? result : "");
		}
	}

	/**
	 * 重定向，以/开头的本应用地址加上应用的上下文路径
	 */
	public static void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException
	{
		String contextPath = request.getContextPath();
		if(url.startsWith("/") && !url.startsWith("//") && contextPath.length() > 0 && !url.startsWith(contextPath + '/'))
			url = contextPath + url;
		response.sendRedirect(url);
	}

	/**
	 * 取得配置的页面地址，没有配置时使用def；没有扩展名的页面名称指本应用中的JSP页面
	 */
	public static String getConfigurationPage(HttpServletRequest request, String key, String def)
	{
		String page = Configuration.get(key, def).trim();
		if(page.length() == 0)
			page = def;
		if(page.indexOf("://") > 0)
			return page;
		if(page.indexOf('.') < 0 && page.indexOf('?') < 0)
			page = page + ".jsp";
		return request.getContextPath() + (page.startsWith("/") ? page : '/' + page);
	}
}
