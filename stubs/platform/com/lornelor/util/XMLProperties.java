/*
 * 平台替身：代替厂商平台的 com.lornelor.util.XMLProperties。
 * Stand-in for the maker's platform: an XML document (JDK DOM) read as name/value properties
 * of the root's child elements.
 */
package com.lornelor.util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XMLProperties
{
	private static final Logger logger = LoggerFactory.getLogger(XMLProperties.class);

	private Document m_doc;
	private String m_errorMessage;

	/**
	 * 解析XML文本；文本已是解码后的字符，charset不参与解析
	 */
	public XMLProperties(String xml, String charset)
	{
		if(xml == null)
			m_errorMessage = "没有XML数据";
		else
			load(new InputSource(new StringReader(xml)));
	}

	/**
	 * 解析XML字节，编码取自XML声明
	 */
	public XMLProperties(byte[] data)
	{
		if(data == null)
			m_errorMessage = "没有XML数据";
		else
			load(new InputSource(new ByteArrayInputStream(data)));
	}

	/**
	 * null、空白或不是XML时返回null
	 */
	public static XMLProperties fromString(String s)
	{
		if(s == null || s.trim().length() == 0)
			return null;
		XMLProperties xml = new XMLProperties(s, null);
		return xml.isLoad() ? xml : null;
	}

	private void load(InputSource source)
	{
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // 错误只以异常报告，不打印到stderr
			m_doc = builder.parse(source);
		}
		catch(Exception e)
		{
			m_doc = null;
			m_errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			logger.debug("解析XML失败：{}", m_errorMessage);
		}
	}

	public boolean isLoad()
	{
		return m_doc != null;
	}

	public String getErrorMessage()
	{
		return m_errorMessage;
	}

	private Element getElement(String name)
	{
		if(m_doc == null)
			return null;
		for(Node node = m_doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
		{
			if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
				return (Element)node;
		}
		return null;
	}

	/**
	 * 根元素下第一个同名子元素的文本（含CDATA），没有时返回null
	 */
	public String getProperty(String name)
	{
		Element element = getElement(name);
		return element != null ? element.getTextContent() : null;
	}

	/**
	 * emptyWhenMissing为true时，没有该元素返回空字符串
	 */
	public String getProperty(String name, boolean emptyWhenMissing)
	{
		String val = getProperty(name);
		return val == null && emptyWhenMissing ? "" : val;
	}

	public int getPropertyInt(String name, int def)
	{
		return StringUtils.toInt(getProperty(name), def);
	}

	public long getPropertyLong(String name, long def)
	{
		return StringUtils.toLong(getProperty(name), def);
	}

	/**
	 * 没有该元素返回def；SUCCESS、Y、true、1、yes（不区分大小写）为true，其它为false
	 */
	public boolean getPropertyBoolean(String name, boolean def)
	{
		String val = getProperty(name);
		if(val == null)
			return def;
		val = val.trim();
		return "SUCCESS".equalsIgnoreCase(val) || "Y".equalsIgnoreCase(val) || "true".equalsIgnoreCase(val)
				|| "1".equals(val) || "yes".equalsIgnoreCase(val);
	}

	public NodeList getElements(String name)
	{
		return getElements(name, false);
	}

	/**
	 * 根元素下的子元素（name为null时取全部），只含元素节点；调用者的deep都为false
	 */
	public NodeList getElements(String name, boolean deep)
	{
		final List<Node> list = new ArrayList<Node>();
		if(m_doc != null)
		{
			for(Node node = m_doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
			{
				if(node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getNodeName())))
					list.add(node);
			}
		}
		return new NodeList()
		{
			@Override
			public Node item(int index)
			{
				return index >= 0 && index < list.size() ? list.get(index) : null;
			}

			@Override
			public int getLength()
			{
				return list.size();
			}
		};
	}

	public static String getText(Node node)
	{
		return node != null ? node.getTextContent() : null;
	}

	/**
	 * 文档的XML文本，未加载时为空字符串
	 */
	@Override
	public String toString()
	{
		if(m_doc == null)
			return "";
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(m_doc), new StreamResult(writer));
			return writer.toString();
		}
		catch(Exception e)
		{
			logger.error("XML序列化失败：{}", e.getMessage());
			return "";
		}
	}
}
