/*
 * Static helpers for searching arrays, copying a byte range and rendering arrays as text.
 * printByteArray builds each cell with choosePrintable, which calls isPrintable to decide whether
 * the byte's character is shown in front of its number. The class extends another ArrayUtils, so
 * these static methods sit alongside whatever that class provides.
 */
package utils.progtools.arrays;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import valriza.stream.VariableLengthStreamUtils;

import utils.string.Padder;

public class ArrayUtils extends valriza.progtools.arrays.ArrayUtils {


	public static <T> boolean contains(T[] elements, T item){
		return (indexOf(elements, item) >= 0);
	}

	/**
	 * Linear scan that returns the first index whose element equals item, or -1; contains relies
	 * on -1 meaning absent. Calls equals on the array element, so a null element throws
	 * NullPointerException once the scan reaches it.
	 */
	public static <T> int indexOf(T[] elements, T item){
		for (int i=0; i< elements.length; i++){
			if (elements[i].equals(item)){
				return i;
			}
		}

		return -1;
	}


	/**
	 * Naive subsequence search that tries every start index. An empty items array matches at 0
	 * unless elements is also empty. Example: elements {1,2,3} and items {2,3} fail at start 0 and
	 * match at start 1.
	 */
	public static int indexOf(byte[] elements, byte[] items){

		for (int bytesIdx = 0; bytesIdx < elements.length; bytesIdx++){
			boolean found = true;

			for (int subIdx = 0;subIdx < items.length; subIdx++){
				int compareIdx = bytesIdx+subIdx;
				// The length check makes a match that would run past the end count as not found
				// instead of throwing.
				if (!(elements.length > compareIdx && elements [compareIdx] == items[subIdx])){
					found = false;
					break;
				}
			}
			if (found){
				return bytesIdx;
			}
		}
		return -1;
	}

	
	public static boolean contains(int[] array, int element){
		// A null array is treated as empty.
		if (array == null) return false;
		for (int i=0; i< array.length; i++){
			if (array[i] == element){
				return true;
			}
		}
		return false;
	}

	public static byte[] subArray(byte[] orig, int index, int len){
		byte[] tmp = new byte[len];
		// Throws IndexOutOfBoundsException when index or len is negative or index + len exceeds
		// orig.length.
		System.arraycopy(orig, index, tmp, 0, len);
		return tmp;
	}

	public static <E> void printArray( E[] inputArray ){
		for(E element: inputArray){
			System.out.printf("%s ", element);
		}
		System.out.println();
	}

	/**
	 * Whether the byte is a letter, a digit or one of a few symbols.
	 */
	private static boolean isPrintable(byte b){
		if (b >= 97 && b<=122) return true; // lowercase
		if (b >= 65 && b<=90) return true; // Capital case
		if (b>= 48 && b<=57) return true;
		if (b == 95|| b == 45 || b == 43|| b == 61|| b== 47 || b==92 || b== 58 || b == 59|| b == 44 || b== 46) return true; // symbols
		return false;
	}

	/**
	 * Formats the byte, showing its character too when printable.
	 */
	private static String choosePrintable(byte b) {
		if (isPrintable(b)) {
			// Every cell ends with a comma and is passed through Padder.padStart with width 8, so
			// the columns line up; for example byte -5 becomes "-5," before padding.
			return Padder.padStart("(" + (char) b + ")" + b + ",", 8);
		}else {
			return Padder.padStart("" + (b) + ",", 8);
		}
	}

	public static String printByteArray(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b: data) {
			String part = choosePrintable(b);
			sb.append(part);
		}

		String out = sb.toString();
		// Drops the trailing comma of the last cell; an empty array gives "[]".
		if (out.endsWith(",")) {
			out = out.substring(0, out.length() -1);
		}
		return "[" + out + "]";
	}

	public static void main(String[] args) throws Exception {
		byte[] data = new byte[100];
		new Random().nextBytes(data);
		System.out.println(printByteArray(data));

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		VariableLengthStreamUtils.writeInt(bout, -2147483647);
		bout.flush();
		byte[] data1 = bout.toByteArray();
		System.out.println(printByteArray(data1));
	}
	
	public static String toCommaSeparatedString(int[] array){
		// Commas go only between elements, so {1,2,3} gives "1,2,3", and a null or empty array
		// gives "".
		if (array == null) return "";
		StringBuilder builder = new StringBuilder();
		for (int element: array){
			if (builder.length() > 0){
				builder.append(",");
			}
			builder.append(element);
		}
		return builder.toString();
	}



}
