/*
 * Represents one file on disk whose bytes FileParts refer to. It is serialized as a UTF-8 path
 * relative to a base directory. readFrom resolves that path and throws if it points outside the
 * base directory.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.files.FileUtil;
import utils.stream.StreamUtils;

/**
 * An actual single file to store information to.
 */
public class SubFile
{
	File file;
	ArrayList<FilePart> fileParts=new ArrayList<FilePart>();

	public String toString()
	{
		return "SubFile:"+file.getName();
	}
	public void writeTo(BufferedOutputStream bout, File baseDir) throws IOException
	{
		StreamUtils.writeStringUTF8(bout, SubstitutionPacker.getChildPath(baseDir,file));
	}
	public void readFrom(BufferedInputStream bin,File baseDir) throws IOException
	{
		String s=StreamUtils.readStringUTF8(bin);
		file=resolveChild(baseDir,s);
	}
	/**
	 * Both paths are made canonical, so ".." segments and links are resolved before the
	 * comparison. Requiring the base path plus a separator as the prefix means "/data2/x" is
	 * rejected for the base "/data". A null baseDir is replaced by new File(""), the working
	 * directory.
	 */
	private static File resolveChild(File baseDir, String path) throws IOException
	{
		File f=new File(baseDir,path);
		String basePath=(baseDir==null ? new File("") : baseDir).getCanonicalPath();
		String filePath=f.getCanonicalPath();
		String prefix=basePath.endsWith(File.separator) ? basePath : basePath+File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
		{
			throw new IOException("Sub-file path is outside of "+basePath+": "+path);
		}
		return f;
	}
	public byte[] readFile() throws IOException
	{
		return FileUtil.readFile(file);
	}
	public long getFileLength()
	{
		return file.length();
	}

}
