/*
 * Formats a byte array as uppercase hex text for logging, writing each byte as "0x", two digits
 * and a trailing space, so {0x3C, 0x05} gives "0x3C 0x05 ".
 */
package com.lb.meter.ged;

public class ByteUtil
{
    public static String byteToString(final byte[] array) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            sb.append("0x");
            sb.append(findHex((byte)((array[i] & 0xF0) >> 4)));
            sb.append(findHex((byte)(array[i] & 0xF)));
            sb.append(" ");
        }
        return sb.toString();
    }
    
    private static char findHex(final byte n) {
        int i = n;
        if (i < 0) {
            i += 16;
        }
        // Nibble values 10 to 15 become letters, e.g. 12 gives 'A' plus 2, which is 'C'.
        if (i < 0 || i > 9) {
            return (char)(i - 10 + 'A');
        }
        return (char)(i + '0');
    }
}
