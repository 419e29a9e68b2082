/*
 * Encodes a 200 by 150 picture with PngEncoder, decodes it with ImageIO to check every pixel, then
 * walks the chunks to check each stored CRC.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PngEncoderTest
{
    @Test
    public void pictureOverOneStoredBlockDecodesPixelForPixel() throws Exception
    {
        //150 rows of 1 + 200 * 3 bytes: two stored blocks
        int width = 200, height = 150;
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            // Alpha is forced to FF and the low 24 bits vary with i; multiplication binds before
            // >>>, which binds before |, and the product wraps on overflow.
            argb[i] = 0xFF000000 | i * 0x9E3779B1 >>> 8;
        }
        byte[] png = PngEncoder.encode(width, height, argb);

        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(width, decoded.getWidth());
        assertEquals(height, decoded.getHeight());
        for (int i = 0; i < argb.length; i++) {
            assertEquals(argb[i], decoded.getRGB(i % width, i / width));
        }

        // Skips the 8-byte signature; each chunk is a length, a 4-byte type, the data and a CRC
        // over the type and data, so over length + 4 bytes from just after the length.
        ByteBuffer chunks = ByteBuffer.wrap(png, 8, png.length - 8);
        while (chunks.hasRemaining()) {
            int length = chunks.getInt();
            CRC32 crc = new CRC32();
            crc.update(png, chunks.position(), length + 4);
            chunks.position(chunks.position() + length + 4);
            // CRC32 gives an unsigned value, so the stored int is masked to compare without sign.
            assertEquals(crc.getValue(), chunks.getInt() & 0xFFFFFFFFL);
        }
    }
}
