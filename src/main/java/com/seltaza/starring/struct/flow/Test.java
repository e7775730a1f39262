/*
 * Writes a new, empty FlowParam to a fixed file path using Java serialization. objSerializeFile
 * writes the given object and then, when one is given, a ShmStatInfo after it in the same stream.
 * It reports whether every write finished as a boolean.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.comm.ShmStatInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class Test
{

	public static void main (String[] args)
	{
		FlowParam flow = new FlowParam ();
		
		// Passing null for the version info writes only the flow object, and the returned flag is
		// ignored.
		new Test().objSerializeFile (flow, null, "d:/JAVAWORKDIR/VERSION/aaaaa");

	}
	
	private boolean objSerializeFile(Object obj,ShmStatInfo verInfo, String versionFile)
	{
		boolean bFlag=false;
		ObjectOutputStream out = null;
		FileOutputStream fileOutS = null;

		try
		{
			fileOutS = new FileOutputStream(versionFile);
			out = new ObjectOutputStream(fileOutS);

			// In an empty FlowParam the item list and catch part are null, so only the object's
			// own fields go into the stream.
			out.writeObject(obj);
			if (null != verInfo)
			{
				out.writeObject(verInfo);
			}
			// Reached only after every write has succeeded; any exception skips it and leaves the
			// result false.
			bFlag=true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			String.format("序列化文件[%s]失败！", versionFile);

		}
		catch (IOException e)
		{
			e.printStackTrace();
			String.format("序列化文件[%s]失败！", versionFile);

		}
		catch (Throwable e)
		{
			e.printStackTrace();
			String.format("序列化文件[%s]失败！", versionFile);
		}
		finally
		{
			if (null != fileOutS)
			{
				try
				{
					fileOutS.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (null != out)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// True only if the object, and any version info, were written without an exception.
		return bFlag;
	}

}
