package utils.dataservice.local;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import utils.dataservice.DataList;
import utils.dataservice.UnsupportedDataTypeException;
import utils.dataservice.local.datalist.BooleanList;
import utils.dataservice.local.datalist.DoubleList;
import utils.dataservice.local.datalist.StringList;

/**
 * LocalDataList represents the general methods that must be supported for reading / decoding
 * local / in-memory time value data pairs
 * @see DataList
 */
public abstract class LocalDataList implements DataList {

	/**
	 * List of the supported data types that these types of data list store
	 */
	private static Class supportedDataTypes[]= new Class[]{
		String.class,
		Double.class,
		Boolean.class
	};
	
	/**
	 * List of the DataList types that support storing data of each supported class, must have the same
	 * number of elements and supportedDataTypes, with a 1:1 correspondence between that type and the
	 * supporting list type
	 */
	private static Class supportedDataList[]= new Class[]{
		StringList.class,
		DoubleList.class,
		BooleanList.class
	};
	
	protected File file;
	
	/**
	 * Creates a new Abstract data list with the given file as the storage space
	 * for that list
	 * @param f -- File to be used for list storage / cache
	 */
	public LocalDataList(File f){
		this.file = f;
	}
	
	/**
	 * Gets the index of the factory and data list mapping that corresponds to the supported
	 * data type specified
	 * @param type -- Class for the supported data type being queried
	 * @return Int representing the index of the entries that need to be accessed / returned
	 */
	public final static int getIndexForDataType(Class type){
		// Linear scan by equals. Returns -1 for an unsupported type; any other result is a valid
		// index for getDataTypeForIndex and for the parallel list-class array. With duplicate
		// entries the first one wins.
		for(int i=0;i<supportedDataTypes.length;i++)
			if(supportedDataTypes[i].equals(type))
				return i;
		return -1;
	}
	
	/**
	 * returns the Class for the supported data type at the given index
	 * @param index -- Int representing the index of the supported data type factory to
	 * 					return the data type for
	 * @return Class that is the data type at the given index
	 */
	public final static Class getDataTypeForIndex(int index){
		// No range check: an index outside the supported types, including -1, throws
		// ArrayIndexOutOfBoundsException.
		return supportedDataTypes[index];
	}
	
	/**
	 * Maps a canonical file path to the single list instance built for it, so two File objects
	 * naming the same file share one list. All access synchronizes on this map.
	 */
	private static HashMap fileMap = new HashMap();

	/**
	 * Gets the appropriate data list for the given data type and underlying file
	 * on disk used to store the list
	 * @param dataListType -- Class of the data to be stored within the list
	 * @param storageFile -- File used to store the list on local disk (may not yet exist)
	 * @return LocalDataList instance for the appropriate data type such as those listed in
	 * 		    {@link #getDataTypeForIndex(int)}
	 * @throws UnsupportedDataTypeException if the data type is not supported
	 * @throws IOException if the underlying file is unable to handle the request 
	 */
	public static LocalDataList newList(Class dataListType,File storageFile) throws UnsupportedDataTypeException, IOException {
		synchronized(fileMap){
			// The canonical form makes relative and absolute spellings of one file hit the same
			// cache entry. Resolving it can throw IOException.
			String path = storageFile.getCanonicalPath();
			LocalDataList tmp = (LocalDataList)fileMap.get(path);
			if(tmp != null){
				return tmp;
			}
			
			for (int i = 0; i < supportedDataTypes.length; i++)
				if (supportedDataTypes[i].equals(dataListType))
					try {
						// Type i is served by list class i, which must have a public constructor
						// taking exactly one File.
						Constructor constructor = supportedDataList[i].getConstructor(new Class[] { File.class });
						Object dataListObject = constructor.newInstance(new Object[] { storageFile });
						// A result that is not a LocalDataList is not cached. The loop then
						// continues and ends in the unsupported-type exception.
						if(dataListObject instanceof LocalDataList){
							fileMap.put(path, dataListObject);
							return (LocalDataList)dataListObject;
						}
					} catch (Throwable t) {
						// Unwraps the reflection wrapper so the cause is the constructor's own
						// exception, such as an IOException from opening the file.
						if (t instanceof InvocationTargetException)
							t = ((InvocationTargetException) t).getTargetException();
						throw new UnsupportedDataTypeException("Unable to instantiate data type list for type " + dataListType.getName(),
								t);
					}
	
			throw new UnsupportedDataTypeException("The type " + dataListType.getName() + " is not a support data type");
		}
	}
	
	/**
	 * Adds a new data type to the list of supported types, of the given class and the related list class
	 * (such as {@link StringList} for {@link String}) must also be provided
	 * @param dataTypeClass
	 * @param dataListClass
	 */
	public static void addNewListImplementation(Class dataTypeClass, Class dataListClass) {
		// Builds an array one longer and swaps the reference. Both arrays must grow together so
		// the same index still pairs a data type with its list class.
		Class supportedDataTypes[] = new Class[LocalDataList.supportedDataTypes.length + 1];
		System.arraycopy(LocalDataList.supportedDataTypes, 0, supportedDataTypes, 0, LocalDataList.supportedDataTypes.length);
		supportedDataTypes[LocalDataList.supportedDataTypes.length] = dataTypeClass;
		LocalDataList.supportedDataTypes = supportedDataTypes;
		
		Class supportedDataList[] = new Class[LocalDataList.supportedDataList.length + 1];
		System.arraycopy(LocalDataList.supportedDataList, 0, supportedDataList, 0, LocalDataList.supportedDataList.length);
		supportedDataList[LocalDataList.supportedDataList.length] = dataListClass;
		LocalDataList.supportedDataList = supportedDataList;
	}
	
	/**
	 * Gets the type of the data for this data list
	 */
	@Override
	public abstract Class getDataClass();

	/**
	 * Gets the size of this data list
	 */
	@Override
	public abstract long size();
	
	/**
	 * Adds a data value to the list along with the associated timestamp
	 * @param timestamp
	 * @param object
	 */
	@Override
	public abstract void add(double timestamp, Object object);
	
	/**
	 * keepOriginalTime has no effect here. The value is always stored with the given timestamp.
	 */
	@Override
	public void add(double timestamp,Object data,boolean keepOriginalTime){
		this.add(timestamp, data);
	}
	
	@Override
	public abstract double getTime(long index);

	/**
	 * Gets the value represented at the given location within the list
	 */
	@Override
	public abstract Object getValue(long index);
	
	/**
	 * Cleans up the list, stores it to disk if needed, etc
	 * @throws IOException if there is a problem comitting the list to disk
	 */
	public abstract void close() throws IOException;
	
	/**
	 * Forces any dirty data in memory to be written to disk
	 * @throws IOException if there is a problem comitting the list to disk
	 */
	public abstract void flush() throws IOException;
	
	/**
	 * Only drops the cache entry and does not close the list. The next newList for this path
	 * builds a fresh instance.
	 */
	public static void removeCachedList(LocalDataList dl) throws IOException{
		synchronized(fileMap){
			String path = dl.file.getCanonicalPath();
			fileMap.remove(path);
		}
	}
}
