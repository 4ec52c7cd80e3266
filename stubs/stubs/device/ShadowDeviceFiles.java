// Stand-in for the device's file opening (a Robolectric shadow of libcore.io.Linux, named in
// robolectric.properties for every run): Robolectric's own opens every file read-write, whatever the
// open asks, so a read of a missing file (BitmapFactory.decodeFile of a photo not on the device) made
// it, empty. Here a read-only open reads, as a device's does: a missing file is ENOENT.
package stubs.device;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowDeviceFiles extends ShadowLinux {

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) {
            return super.open(path, flags, mode);
        }
        try {
            return new RandomAccessFile(path, "r").getFD();
        } catch (FileNotFoundException e) {
            throw new ErrnoException("open", OsConstants.ENOENT);
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.EIO);
        }
    }
}
