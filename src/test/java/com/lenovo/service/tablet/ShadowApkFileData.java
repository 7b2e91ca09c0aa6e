/*
 * Replaces the memory-mapped read of Android's APK data source with a positional FileChannel read.
 * It reads the requested offset and size into a heap buffer and passes that buffer to the
 * digester's consume method. The file descriptor and the source's base position come from the real
 * object's private fields.
 */
package com.lenovo.service.tablet;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets Android's own APK signature check read an APK under Robolectric: its file data source maps
 * the file with mmap into a DirectByteBuffer, which the JVM does not allow; this one reads the same
 * bytes with a positional read and hands them to the same digester.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkFileData {
	@RealObject
	private Object realObject;

	@Implementation
	protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
		FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
		// Offsets passed in are relative to the data source, so the source's own start in the file
		// is added to them.
		long position = ReflectionHelpers.<Long>getField(realObject, "mFilePosition") + offset;
		ByteBuffer data = ByteBuffer.allocate(size);
		FileChannel channel = new FileInputStream(fd).getChannel();
		// A positional read leaves the channel position alone; the loop repeats until the buffer
		// is full or read returns -1 at end of file.
		while (data.hasRemaining() && channel.read(data, position + data.position()) >= 0)
			;
		// flip sets the limit to the bytes read and the position to zero, so consume sees exactly
		// those bytes.
		data.flip();
		ReflectionHelpers.callInstanceMethod(digester, "consume", ReflectionHelpers.ClassParameter.from(ByteBuffer.class, data));
	}
}
