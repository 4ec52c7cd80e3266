/*
 * Creates a SQLite-backed data source through a native factory. It returns null when the native
 * handle is 0, and otherwise wraps the handle as an owned mzDataSource that destroy will free.
 */
package com.lorvetec.api.spatialdatabase;

public class mzProviderManager
{
    private static native long mzprovidermanager_CreateMZDataSourceBySqlLite(int Type,String strDBFile);  

    public static  mzDataSource createSqliteDataSource(int Type, String strDBFile)
    {
        long nHandle = mzprovidermanager_CreateMZDataSourceBySqlLite(Type,strDBFile);
        if (0 == nHandle)
            return null;
        
        return new mzDataSource(nHandle,true);
    }
}
