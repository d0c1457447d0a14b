/*
 * Pairs a ParcelFileDescriptor with a FileOutputStream opened on it and exposes the stream's
 * channel for writing. close is the only release path: the stream is closed first, then the
 * descriptor is closed in a finally block, but only while its FileDescriptor is still valid. This
 * way a descriptor the stream has already released is not closed again, and the descriptor is
 * still closed if closing the stream throws.
 */
package app.download;

import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

// 关闭时先关输出流，再释放仍有效的文件描述符
public final class ParcelFileWriter implements AutoCloseable {
	public final FileChannel channel;
	public final ParcelFileDescriptor descriptor;
	public final FileOutputStream stream;
	public ParcelFileWriter(ParcelFileDescriptor descriptor,FileOutputStream stream) {
		this.descriptor=descriptor;
        this.stream = stream;
		channel = stream.getChannel();
	}
	@Override public void close() throws IOException {
		ParcelFileDescriptor closeable = descriptor;
        try {
            stream.close();
        } finally {
            if (closeable.getFileDescriptor().valid()) closeable.close();
        }
    }
}
