/*
 * Owns a native connection object that the constructor creates. connect opens it and close shuts
 * it. getHandle exposes the raw pointer so other wrappers, such as mzMCDBDataManager, can pass it
 * to their native calls. destroy deletes the native object once.
 */
package com.lorvetec.api.replica;

/**
 * 服务器数据库连接操作的对象
 */
public class mzReplicaConnection{
    
    private native long mzReplicaConnection_Create();
    private native int mzReplicaConnection_Connect(long _this, String pConnString);  
    private native int mzReplicaConnection_Close(long _this);
    private native void mzReplicaConnection_Delete(long dataset);
    
    protected long nativePtr = 0;
    
    /**
     * Always creates a fresh native object, so this wrapper owns it and release deletes it.
     */
    public mzReplicaConnection()
    {
        nativePtr =  mzReplicaConnection_Create();
        this.owned = true;
    }
    
    protected boolean released = false;
    protected boolean owned = true;


    protected void release(boolean finalized)
    {   
        if(!released)
        {
            if(this.owned)
            {   
                {
                    mzReplicaConnection_Delete(nativePtr);
                }                               
                nativePtr = 0;
            }
            this.released = true;
        }
    }
    
    /**
     * Returns 0 after release, because release clears the pointer.
     */
    public final long getHandle() {
        return this.nativePtr;
    }
    
    public void destroy()
    {
       release(true);
    }
    
    public boolean close() {
        return (1 == mzReplicaConnection_Close(nativePtr));
    }
    
    /**
     * The argument is forwarded as the native connection string. Success is a native result of 1.
     */
    public boolean connect(String pDBFile)
    {
        return (1 == mzReplicaConnection_Connect(nativePtr,pDBFile));
    }

    @Override
    protected void finalize() throws Throwable {
    }
}
