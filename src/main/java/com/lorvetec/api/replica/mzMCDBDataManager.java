/*
 * Wraps a native data-manager pointer and forwards transaction control, table attach and detach,
 * client-database update and table-state operations to native methods. Each call passes this
 * object's pointer plus the handle of an mzReplicaConnection, and two calls also pass an mzReplica
 * handle. Every boolean method returns true only when the native call yields 1. Every method
 * except getLastError returns false or -1 without calling native code when the connection is null.
 * Whether destroy frees the native object depends on the ownership flag given to the constructor,
 * and release acts at most once per instance.
 */
package com.lorvetec.api.replica;

import android.util.Log;

public class mzMCDBDataManager{
    private native int IMZMCDBDataManager_UpDateDBToMCClientDBSimplify(long _this, long pServerConn, long pConnector);     
    private native short IMZMCDBDataManager_GetOneTableCurrentClientUInfoSimplify(long _this, long pServerConn, String byClientName,String pLayerName, long pConnector);
    private native String IMZMCDBDataManager_GetLastError(long _this);
    private native int IMZMCDBDataManager_DeleteAllTableMtableStateSimplify(long _this, long pServerConn, int bSaveNodeData); 
    private native int IMZMCDBDataManager_UpDateAllTableMtableStateToEditSimplify(long _this, long pServerConn); 
    private native int IMZMCDBDataManager_BeginTransaction(long _this, long pServerConn); 
    private native int IMZMCDBDataManager_CommitTransaction(long _this, long pServerConn); 
    private native int IMZMCDBDataManager_RollbackTransaction(long _this, long pServerConn);     
    private native void IMZMCDBDataManager_Destory(long _this);
    private native int IMZMCDBDataManager_AttachTables(long _this, long pServerConn, String strDBPath,String strTableNames); 
    private native int IMZMCDBDataManager_DetachTables(long _this, long pServerConn, String strTableNames); 
    /**
     *本地指针变量
     */
    protected long nativePtr = 0;
   
    /**
     * Adopts an existing native pointer instead of creating one. owner decides whether release
     * destroys it, so pass false when something else frees the same pointer.
     */
    public mzMCDBDataManager(long mcManager,boolean owner)
    {   
        nativePtr = mcManager;
        released = false;
        
        this.owned = owner;
    }
    
    protected boolean released = false;
    protected boolean owned = true;

    @Override
    protected void finalize() throws Throwable {
    }
    
    /**
     * The released flag makes the native destroy run at most once. A non-owned wrapper is only
     * marked released, and its pointer is left as it was. The finalized argument is not read.
     */
    protected void release(boolean finalized)
    {   
        if(!released)
        {
            if(this.owned)
            {   
                {
                    IMZMCDBDataManager_Destory(nativePtr);
                }                               
                // After destroy the pointer is zeroed, so later native calls receive 0 rather than
                // the freed address.
                nativePtr = 0;
            }
            this.released = true;
        }
    }

    public void destroy()
    {
       release(true);
    }
    
    /**
     * Undoes the transaction opened by beginTransaction on the same connection handle. Returns
     * false for a null connection or for any native result other than 1.
     */
    public  boolean rollbackTransaction(mzReplicaConnection pServerConn)
    {
        if (pServerConn == null)
            return false;

        return (1 == IMZMCDBDataManager_RollbackTransaction(nativePtr, pServerConn.getHandle()));
    }
    
    public  boolean updateAllTableStateToEdit(mzReplicaConnection pServerConn)
    {
        if (pServerConn == null)
            return false;

        return (1 == IMZMCDBDataManager_UpDateAllTableMtableStateToEditSimplify(nativePtr, pServerConn.getHandle()));
    }
    
    public  boolean commitTransaction(mzReplicaConnection pServerConn)
    {
        if (pServerConn == null)
            return false;

        return (1 == IMZMCDBDataManager_CommitTransaction(nativePtr, pServerConn.getHandle()));
    }
    
    /**
     * Opens a transaction on the given connection. Finish it with commitTransaction or
     * rollbackTransaction on the same connection; each of them reports success only on a native
     * result of 1.
     */
    public  boolean beginTransaction(mzReplicaConnection pServerConn)
    {
        if (pServerConn == null)
            return false;

        return (1 == IMZMCDBDataManager_BeginTransaction(nativePtr, pServerConn.getHandle()));
    }
    
    /**
     * Attaches the named tables from the database file at strDBPath to the connection. The raw
     * native code is logged under the tag TAGG before it is reduced to a boolean, so results other
     * than 1 can be seen in the log.
     */
    public  boolean attachTables(mzReplicaConnection pServerConn,String strDBPath, String strTableNames)
    {
        if (pServerConn == null)
            return false;
        
        int code = IMZMCDBDataManager_AttachTables(nativePtr, pServerConn.getHandle(),strDBPath,strTableNames); 
        
        Log.i("TAGG","AttachTables: code ="+code);

        return (1 == code);
    }
    
    /**
     * Mirrors attachTables for removal: the raw native code is logged under TAGG, and only 1
     * counts as success.
     */
    public  boolean detachTables(mzReplicaConnection pServerConn, String strTableNames)
    {
        if (pServerConn == null)
            return false;
        
        int code = IMZMCDBDataManager_DetachTables(nativePtr, pServerConn.getHandle(),strTableNames); 
        
        Log.i("TAGG","DetachTables: code ="+code);

        return (1 == code);
    }
    
    /**
     * Only the connection is null-checked. pConnector is dereferenced directly for its handle, so
     * it must be non-null.
     */
    public boolean updateDbToClientDb(mzReplicaConnection pServerConn, mzReplica pConnector)
    {   
        if (pServerConn == null)
            return false;

        return (1 == IMZMCDBDataManager_UpDateDBToMCClientDBSimplify(nativePtr, pServerConn.getHandle(), pConnector.getHandle()));
    }
    
    /**
     * Returns the native short unchanged. The value -1 is produced locally only for a null
     * connection, so a caller cannot tell that case from a native result of -1. pConnector must be
     * non-null.
     */
    public short getOneTableClientInfo(mzReplicaConnection pServerConn, String byClientName, String pLayerName, mzReplica pConnector)
    {
        if (pServerConn == null)
            return (-1);
    

        return IMZMCDBDataManager_GetOneTableCurrentClientUInfoSimplify(nativePtr, pServerConn.getHandle(), byClientName, pLayerName, pConnector.getHandle());
    }
    
    /**
     * iDel is passed through as the native bSaveNodeData flag.
     */
    public boolean deleteAllTableMtableState(mzReplicaConnection pServerConn, int iDel)
    {
        if (pServerConn == null)
            return false;

        return (1 == IMZMCDBDataManager_DeleteAllTableMtableStateSimplify(nativePtr, pServerConn.getHandle(), iDel));
    }
    
    /**
     * Fetches the native side's last error text, which explains an operation above that returned
     * false or -1.
     */
    public String getLastError()
    {
        return IMZMCDBDataManager_GetLastError(nativePtr);
    }
}
