/*
 * Turns an array of ARGB pixels into the bytes of a PNG file, all in memory. encode packs the
 * pixels into rows, wraps them as stored deflate blocks, and ends the stream with an Adler-32 sum.
 * It then writes the signature and the IHDR, IDAT and IEND chunks through writeChunk, which
 * checksums each chunk with update.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//PNG file of ARGB pixels: 8 bits a channel RGB, unfiltered rows in a zlib stream of stored deflate blocks
final public class PngEncoder
{
    private static final int MAX_BLOCK = 65535;

    private static int[] crcTable;

    public static byte[] encode(int width, int height, int[] argb) throws IOException
    {
        //each row starts with its filter type, 0 (none)
        byte[] rows = new byte[height * (width * 3 + 1)];
        // Alpha is dropped: each pixel gives red, green and blue from bits 23-16, 15-8 and 7-0, so
        // a 2x1 image fills 7 bytes.
        int pos = 0;
        for (int y = 0; y < height; y++) {
            rows[pos++] = 0;
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                rows[pos++] = (byte) (pixel >> 16);
                rows[pos++] = (byte) (pixel >> 8);
                rows[pos++] = (byte) pixel;
            }
        }

        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        DataOutputStream zlibData = new DataOutputStream(zlib);
        zlibData.writeShort(0x7801);
        pos = 0;
        do {
            // Each block holds at most 65535 bytes, so 100000 bytes give blocks of 65535 and
            // 34465, and only the last is flagged final by 1. The do-while still writes one empty
            // final block when there are no rows.
            int length = Math.min(MAX_BLOCK, rows.length - pos);
            zlibData.writeByte(pos + length == rows.length ? 1 : 0);
            // The length and then its one's complement are each written low byte first.
            zlibData.writeByte(length);
            zlibData.writeByte(length >> 8);
            zlibData.writeByte(~length);
            zlibData.writeByte(~length >> 8);
            zlibData.write(rows, pos, length);
            pos += length;
        } while (pos < rows.length);
        // The sum covers the uncompressed row bytes and is written high byte first.
        zlibData.writeInt(adler32(rows));

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        //bit depth 8, colour type 2 (RGB), deflate, adaptive filtering, no interlace
        headerData.write(new byte[]{8, 2, 0, 0, 0});

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream pngData = new DataOutputStream(png);
        pngData.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        writeChunk(pngData, "IHDR", header.toByteArray());
        writeChunk(pngData, "IDAT", zlib.toByteArray());
        writeChunk(pngData, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException
    {
        byte[] typeBytes = type.getBytes();
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        // The CRC starts at all ones, covers the type and the data but not the length, and is
        // inverted when written.
        int crc = update(0xFFFFFFFF, typeBytes);
        out.writeInt(~update(crc, data));
    }

    private static int update(int crc, byte[] data)
    {
        // The table is filled on first use and kept for later chunks.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        for (int i = 0; i < data.length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        return crc;
    }

    private static int adler32(byte[] data)
    {
        int a = 1, b = 0;
        for (int i = 0; i < data.length; i++) {
            // Both sums are kept below 65521, so each fits in 16 bits of the result.
            a = (a + (data[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) | a;
    }
}
