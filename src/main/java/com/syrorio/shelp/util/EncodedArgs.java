/*
 * Packs a list of strings into one hex token. encodeArgs writes a count and then each string to a
 * new temporary file, and returns the hex of that file's UTF-8 path. unencodeArgs decodes the path
 * and reads the strings back in the same order.
 */
package com.syrorio.shelp.util;

import com.syrorio.nodelink.utils.DataUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import utils.string.HexData;

public class EncodedArgs {

	/**
	 * Every element must be a String, otherwise toArray throws ArrayStoreException.
	 */
	public static String encodeArgs(ArrayList args) throws IOException {
		String[] newArgs=new String[args.size()];
		args.toArray(newArgs);
		return encodeArgs(newArgs);
	}

	public static String encodeArgs(String[] args) throws IOException {
		File f=File.createTempFile("encargs", "encargs");
		FileOutputStream fout=new FileOutputStream(f);
		DataUtils.writeInt(fout, args.length);
		for(int i=0;i<args.length;i++) {
			DataUtils.writeString(fout, args[i]);
		}

		fout.flush();fout.close();
		String path=f.getAbsolutePath();

		byte[] pathdat=path.getBytes(StandardCharsets.UTF_8);
		String hexpath=HexData.byteArrayToHexString(pathdat);

		return hexpath;
	}

	/**
	 * Passes a limit of 1000000 for each string it reads. The file stays on disk unless andDelete
	 * is true.
	 */
	public static String[] unencodeArgs(String encodingID,boolean andDelete) throws IOException {

		byte[] pathdat=HexData.hexStringToByteArray(encodingID);
		String path=new String(pathdat, StandardCharsets.UTF_8);

		File f=new File(path);
		InputStream fin=new BufferedInputStream(new FileInputStream(f));
		String[] args=new String[DataUtils.readInt(fin)];
		for(int i=0;i<args.length;i++) {
			args[i] =DataUtils.readNString(fin, 1000000);
		}

		fin.close();
		if(andDelete) {
			f.delete();
		}
		return args;
	}
}
