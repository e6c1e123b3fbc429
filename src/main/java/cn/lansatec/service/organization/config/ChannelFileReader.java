/*
 * Reads a file sequentially in chunks of at most bufferSize bytes. Each read() refills one reused
 * ByteBuffer from the channel and copies the bytes read into a fresh array, which getArray returns
 * until the next read. Callers loop on read() until it returns -1, then call close(); getArray is
 * null before the first read.
 */
package cn.lansatec.service.organization.config;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * 按固定大小分块读取文件：每次 read 读一块，getArray 为本块内容
 */
public class ChannelFileReader {

    private final RandomAccessFile file;

    private final FileChannel channel;

    private final ByteBuffer buffer;

    private byte[] array;

    public ChannelFileReader(String path, int bufferSize) throws IOException {
        this.file = new RandomAccessFile(path, "r");
        this.channel = file.getChannel();
        this.buffer = ByteBuffer.allocate(bufferSize);
    }

    /**
     * 读下一块，返回读到的字节数，文件读完返回 -1
     */
    public int read() throws IOException {
        // clear resets position and limit so the channel fills the buffer from its start.
        buffer.clear();
        int count = channel.read(buffer);
        // Copying exactly count bytes keeps a short final chunk free of stale bytes from the
        // previous fill. At end of file the array is empty.
        array = count == -1 ? new byte[0] : Arrays.copyOf(buffer.array(), count);
        return count;
    }

    public byte[] getArray() {
        return array;
    }

    public void close() throws IOException {
        channel.close();
        file.close();
    }
}
