/*
 * Reads a big-endian int from a stream and copies single lines between streams byte by byte.
 */
package com.dorvilix.miner.sql.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InOutUtil {
    /**
     * Adds four bytes, most significant first: bytes 1, 2, 3, 4 give 16777216 + 131072 + 768 + 4 =
     * 16909060.
     */
    public static int readInt(InputStream datain) throws IOException {

        int value      = 0;
        int bytesShift = 24;

        for (; bytesShift >= 0; bytesShift -= 8) {
            int b = datain.read();

            // A stream that ends early fails instead of returning a partial value.
            if (b == -1) {
                throw new IOException();
            }

            value += (b << bytesShift);
        }

        return value;
    }

    /**
     * Returns the number of bytes copied, newline included; at end of stream it returns the count
     * so far, which is zero if nothing was left.
     */
    public static int readLine(InputStream in,
                               OutputStream out)
                               throws IOException {

        int count = 0;

        while (true) {
            int b = in.read();

            if (b == -1) {
                return count;
            }

            count++;

            out.write(b);

            if (b == '\n') {
                break;
            }
        }

        return count;
    }
}
