/*
 * 平台替身：代替厂商平台的 com.lornelor.model.ModelException。
 * Stand-in for the maker's platform: the unchecked error of the object store.
 */
package com.lornelor.model;

public class ModelException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public static enum ErrorCode
	{
		ERR_CONFIG, ERR_EXISTS, ERR_CREATE, ERR_NOTLOAD
	}

	private final ErrorCode m_code;

	public ModelException(String message, ErrorCode code)
	{
		super(message);
		m_code = code;
	}

	public ModelException(Throwable cause)
	{
		super(cause);
		m_code = null;
	}

	public ModelException(String message)
	{
		this(message, null);
	}

	public ErrorCode getErrorCode()
	{
		return m_code;
	}
}
