/*
 * Static bridge to native conversion in both directions between shapefiles and zdb files, plus a
 * query for native progress text. Each method returns the native result unchanged. The only
 * argument changed on the way is a null provider name.
 */
package com.lorvetec.api.spatialdatabase;

/**
 * shape文件的读写相关
 */
public class mzShapeIO
{
	private static native int mzShapeIO_ShapeToZdb(String pstrShapeFile, String pstrZDBFile, String pstrZDBTableName, String pstrCharset, int nGeoType, int nGeoDim, String pstrToProvider);
	private static native int mzShapeIO_ZdbToShape(String pstrSourceZdbFilePath, String pstrSaveShpFileName, String pstrQuery, String pstrInputEncoding, String pstrCharset, boolean bOutputQueryInfo);
	private static native String mzShapeIO_GetProgressInfo();
	
	/**
	 * A null target provider is replaced by an empty string before the native call, so callers may
	 * omit it. Every other argument, including null, is passed as given.
	 */
	public static int shapeToZdb(String pstrShapeFile, String pstrZdbFile, String pstrZdbTableName, String pstrCharset, int nGeoType, int nGeoDim, String pstrToProvider)
	{
		if(pstrToProvider == null)
			pstrToProvider = "";
		
		int ret = mzShapeIO_ShapeToZdb(pstrShapeFile, pstrZdbFile, pstrZdbTableName, pstrCharset,
				nGeoType, nGeoDim, pstrToProvider);
		
		return ret;
		
	}
	
	public static int zdbToShape(String pstrSourceZdbFilePath, String pstrSaveShpFileName, String pstrQuery, String pstrInputEncoding, String pstrCharset, boolean bOutputQueryInfo)
	{
		int ret = mzShapeIO_ZdbToShape(pstrSourceZdbFilePath, pstrSaveShpFileName, pstrQuery, pstrInputEncoding, pstrCharset, 
				bOutputQueryInfo);
		
		return ret;
	}
	
	/**
	 * Returns whatever progress text the native side currently reports.
	 */
	public static String getProgressInfo()
	{
		String ret = mzShapeIO_GetProgressInfo();
		
		return ret;
	}
	
}
