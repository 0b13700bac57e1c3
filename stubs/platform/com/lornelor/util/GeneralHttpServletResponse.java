/*
 * 平台替身：代替厂商平台的 com.lornelor.util.GeneralHttpServletResponse。
 * Stand-in for the maker's platform: a response wrapper that remembers whether the action
 * wrote, redirected or sent an error.
 */
package com.lornelor.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class GeneralHttpServletResponse extends HttpServletResponseWrapper
{
	private boolean m_written;

	public GeneralHttpServletResponse(HttpServletResponse response)
	{
		super(response);
	}

	/**
	 * 通过本对象调用过getWriter()、getOutputStream()、sendRedirect()或sendError()时为true
	 */
	public boolean isWritten()
	{
		return m_written;
	}

	@Override
	public PrintWriter getWriter() throws IOException
	{
		m_written = true;
		return super.getWriter();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException
	{
		m_written = true;
		return super.getOutputStream();
	}

	@Override
	public void sendRedirect(String location) throws IOException
	{
		m_written = true;
		super.sendRedirect(location);
	}

	@Override
	public void sendError(int sc) throws IOException
	{
		m_written = true;
		super.sendError(sc);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException
	{
		m_written = true;
		super.sendError(sc, msg);
	}
}
