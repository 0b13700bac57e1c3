package com.lornelor.wx;

import com.lornelor.appframework.util.Configuration;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * The project's settings (-Dconfig.file) with some keys replaced, for the tests of another mode;
 * restore() puts the file's own settings back.
 */
public final class TestSettings
{
	public static void override(String... keyValues) throws IOException
	{
		Properties props = new Properties();
		try(InputStream in = new FileInputStream(System.getProperty("config.file")))
		{
			props.load(new InputStreamReader(in, "UTF-8"));
		}
		for(int n = 0; n + 1 < keyValues.length; n += 2)
			props.setProperty(keyValues[n], keyValues[n + 1]);
		StringWriter out = new StringWriter();
		props.store(out, null);
		Configuration.load(new ByteArrayInputStream(out.toString().getBytes("UTF-8")));
	}

	public static void restore() throws IOException
	{
		override();
	}
}
