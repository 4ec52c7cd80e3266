/*
 * Wraps a native data source pointer and forwards dataset counting, lookup, reload, rollback and
 * vector-dataset creation to native methods. Datasets returned by index are wrapped as non-owned.
 * Datasets created here are wrapped as owned, so only those free their native object on destroy.
 * Ownership of the source itself follows the constructor flag, and release acts at most once.
 */
package com.lorvetec.api.spatialdatabase;

/**
 * 数据源,一个文件里面包含的数据对象
 */
public class mzDataSource{
	
    
    private native void mzDataSource_Destory(long _this);

	
    private native long mzDataSource_GetDataSourceInnerPtr(long _this);
    private native int mzDataSource_GetDatasetCount(long _this);
    private native void mzDataSource_ReloadDatasets(long _this);
    private native void mzDataSource_RollbackTrans(long _this);
    private native int mzDataSource_Create(long _this);
    private native long mzDataSource_GetDatasetByIndex(long _this,int nRasterCount);        
    private native int mzDataSource_InitialDatasetVector(long _this,long pDatasetVector);    
    private native long mzDataSource_CreateDatasetVector(long _this,long pDatasetVectorInfo,String pszName,int nGeoType,int nGeoDim,int nSRID,int Type);
    
	/**
	 *对象的本地指针
	 */
	protected long nativePtr = 0;
	
	/**
	 * mzProviderManager.createSqliteDataSource passes owned as true. Pass false when another
	 * holder frees the pointer.
	 */
	public mzDataSource(long dataSouce, boolean owned)
	{   
		nativePtr = dataSouce;
		released = false;
		this.owned = owned;
	}
	
	protected boolean released = false;
	protected boolean owned = true;

	@Override
	protected void finalize() throws Throwable {
	}
	
	/**
	 * Destroys the native source only when owned, and at most once because of the released flag.
	 * The finalized argument is not read.
	 */
	protected void release(boolean finalized)
	{	
		if(!released)
		{
			if(this.owned)
			{	
				{
					mzDataSource_Destory(nativePtr);
				}								
				nativePtr = 0;
			}
			this.released = true;
		}
	}
	
	/**
	 * Asks native code for an inner pointer of this source instead of returning nativePtr itself.
	 */
	public long getInnerPointer()
	{
		return mzDataSource_GetDataSourceInnerPtr(nativePtr);
	}
	
	public int getDatasetCount()
	{
		return mzDataSource_GetDatasetCount(nativePtr);		
	}
	
	public void reloadDatasets()
	{
		mzDataSource_ReloadDatasets(nativePtr);		
	}
	
	public void rollbackTrans()
	{
		mzDataSource_RollbackTrans(nativePtr);		
	}	
	
	public void destroy()
    {
       release(true);
    }
	
	public boolean create()
	{
		return (1 == mzDataSource_Create(nativePtr));		
	}
	
	/**
	 * A zero native handle yields null. A non-zero handle is wrapped with owned false, so
	 * destroying the returned wrapper leaves the native dataset alive.
	 */
	public mzDatasetVector getDatasetByIndex(int iIndex)
	{
		long nHandle = mzDataSource_GetDatasetByIndex(nativePtr, iIndex);
		if(0 == nHandle)
            return null;
        
	    return new mzDatasetVector(nHandle,false);
	}
	
	/**
	 * A null dataset is rejected without a native call. Otherwise success is a native result of 1.
	 */
	public boolean initDatasetVector(mzDatasetVector pDatasetVector)
	{
	    if (pDatasetVector == null)
		      return false;
		
		return (1 == mzDataSource_InitialDatasetVector(nativePtr, pDatasetVector.getHandle()));
	}
	
	/**
	 * pszUnit is never sent to native code; it is set on the Java wrapper after creation. UseJNI
	 * is forwarded as the native Type argument. Returns null for null field infos or a zero native
	 * handle.
	 */
	public mzDatasetVector createDatasetVector(mzFieldInfos pDatasetVectorFieldInfos, String pszName,
	String pszUnit,
	int nGeoType,
	int nGeoDim,
	int nSRID,
	int UseJNI)
	{
	    if (pDatasetVectorFieldInfos == null)
	        return null;
	    
	    long nHandle = mzDataSource_CreateDatasetVector(nativePtr,
	    		pDatasetVectorFieldInfos.getHandle(),
	                pszName,
	                nGeoType,
	                nGeoDim,
	                nSRID,
	                UseJNI);
		
	    if(0== nHandle)
	    	return null;
	    
		// Owned is true here, so destroying this wrapper frees the newly created native dataset.
		mzDatasetVector pDataset = new mzDatasetVector(nHandle, true);
		pDataset.setUnit(pszUnit);
		
		return pDataset;		
	}
}
