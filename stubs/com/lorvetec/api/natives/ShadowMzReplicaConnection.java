/*
 * Stand-in for the native half of com.lorvetec.api.replica.mzReplicaConnection (Robolectric
 * shadow): a connection is an opened existing .zdb file.
 */
package com.lorvetec.api.natives;

import android.database.sqlite.SQLiteDatabase;

import com.lorvetec.api.replica.mzReplicaConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(mzReplicaConnection.class)
public class ShadowMzReplicaConnection {

    /** What a connection handle stands for; db is null until connected. */
    public static final class Connection {
        public SQLiteDatabase db;
        public String lastError = "";
    }

    public static Connection connection(long handle) {
        return ZdbNative.lookup(handle, Connection.class);
    }

    @Implementation
    protected long mzReplicaConnection_Create() {
        return ZdbNative.register(new Connection());
    }

    @Implementation
    protected int mzReplicaConnection_Connect(long _this, String path) {
        Connection c = connection(_this);
        if (c == null || path == null || !new File(path).isFile()) {
            return 0;
        }
        c.db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        return 1;
    }

    @Implementation
    protected int mzReplicaConnection_Close(long _this) {
        Connection c = connection(_this);
        if (c == null || c.db == null) {
            return 0;
        }
        c.db.close();
        c.db = null;
        return 1;
    }

    @Implementation
    protected void mzReplicaConnection_Delete(long _this) {
        ZdbNative.release(_this);
    }
}
