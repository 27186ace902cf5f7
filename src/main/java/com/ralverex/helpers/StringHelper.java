/*
 * Reads a whole text file into one string, rejoining its lines with the system line separator, and
 * returns null if opening or reading fails.
 */
package com.ralverex.helpers;

import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class StringHelper
{
	/**
	 * Read the file content as string by lines.
	 */
	@Nullable
	public static String readFileToString(File file)
	{
		BufferedReader reader = null;

		try
		{
			// FileReader decodes with the platform's default charset.
			reader = new BufferedReader(new FileReader(file));
			StringBuilder stringBuilder = new StringBuilder();

			// Use operation system dependent line separator to write lines
			String lineSeparator = System.getProperty("line.separator");
			if (lineSeparator == null)
			{
				lineSeparator = "/n";
			}

			String line;
			// readLine strips line endings, so a separator is appended after every line including
			// the last: "a", "b" becomes "a" + separator + "b" + separator.
			while ((line = reader.readLine()) != null)
			{
				stringBuilder.append(line);
				stringBuilder.append(lineSeparator);
			}

			return stringBuilder.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on both success and failure; an error while closing is only printed and does
			// not change the result.
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return null;
	}
}
