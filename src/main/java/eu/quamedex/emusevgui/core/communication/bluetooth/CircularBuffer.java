package eu.quamedex.emusevgui.core.communication.bluetooth;

import java.io.IOException;
import java.io.InputStream;

/**
 * Ring buffer over an input stream; tail is the next unread byte and head the next write slot, so
 * head == tail means empty.
 */
public class CircularBuffer {
    int head, tail;
    InputStream stream;
    byte[] byteArray;

    public CircularBuffer(InputStream stream) {
        byteArray = new byte[1024];
        head = 0;
        tail = 0;
        this.stream = stream;
    }

    private int findSentence() {
        int pos;
        int length;
        // Counts bytes from tail up to the first CR or LF; returns 0 if none is buffered yet,
        // which readLine treats as no line, unless the buffer is full: then all of it is the line.
        for (length = 0, pos = tail; pos != head; pos = (pos + 1) % byteArray.length) {
            length++;
            if ((byteArray[pos] == 10) || (byteArray[pos] == 13)) {
                length--;
                return length;
            }
        }
        return (length == byteArray.length - 1) ? length : 0;
    }

    private byte[] get(int size) {
        byte[] b = new byte[size];
        int firstPartSize;

        // Copies up to the end of the array first, then wraps to index 0 for the rest; e.g. tail
        // 1020, size 10 copies 4 then 6.
        if (size >= (byteArray.length - tail)) {
            firstPartSize = byteArray.length - tail;
        } else {
            firstPartSize = size;
        }

        System.arraycopy(byteArray, tail, b, 0, firstPartSize);

        tail = (tail + firstPartSize) % byteArray.length;
        if (firstPartSize < size) {
            System.arraycopy(byteArray, tail, b, firstPartSize, size - firstPartSize);
            tail = (tail + (size - firstPartSize)) % byteArray.length;
        }

        return b;
    }

    private int readStream() throws IOException {
        int len;
        // Reads only into the contiguous free span so a single read never runs past the array end
        // or over unread bytes at tail; the slot before tail stays free, so head never lands on it.
        if (head >= tail) {
            len = stream.read(byteArray, head, byteArray.length - head - ((tail == 0) ? 1 : 0));
        } else {
            len = stream.read(byteArray, head, tail - head - 1);
        }
        if (len > 0) {
            head = (head + len) % byteArray.length;
        }
        return len;
    }

    private void skipCR() {
        // Skips any run of buffered CR/LF at tail so an empty line or a CRLF pair never yields a
        // zero-length sentence.
        while ((tail != head) && ((byteArray[tail] == 10) || (byteArray[tail] == 13))) {
            tail = (tail + 1) % byteArray.length;
        }
    }

    /**
     * Returns a full line already buffered without reading, else blocks reading until one is;
     * returns the line without its terminator, or null once the stream reports end (-1).
     */
    public byte[] readLine() throws IOException {
        int len = 0;
        int sentenceLength;
        byte[] b;
        while (!(len == -1)) {
            skipCR();
            if ((sentenceLength = findSentence()) > 0) {
                b = get(sentenceLength);
                skipCR();
                return b;
            }
            len = readStream();
        }
        return null;
    }

}
