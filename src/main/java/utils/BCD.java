/*
 * Static helpers that turn bytes into text and back, either packed BCD with two decimal digits per
 * byte, high nibble first, or hex text. strToBCDarray undoes bArrayToBCDstr for digit strings,
 * e.g. {0x12, 0x34} gives "1234" and back.
 */
package utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class BCD {

    /**
     * Reads only the first len bytes, so len must not exceed arr.length; a null array gives an
     * empty string.
     */
    public static String bArrayToBCDstr(byte[] arr, int len) {
        String str = "";
        if (arr == null)  return str;
        for (int i = 0; i < len; i++) {
            str = str.concat(String.valueOf((arr[i] & 0xF0) >> 4)
                    .concat(String.valueOf(arr[i] & 0xF)));
        }
        return str;
    }

    public static String bArrayToBCDstr(byte[] arr) {
        String str = "";
        if (arr == null)  return str;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            str = str.concat(String.valueOf((arr[i] & 0xF0) >> 4)
                    .concat(String.valueOf(arr[i] & 0xF)));
        }
        return str;
    }
    /**
     * Prints all four nibbles from high to low, so 0x0905 gives "0905" with leading zeros kept.
     */
    public static String shortToBCDstr(short val) {
        String str = "";
        str = str.concat(String.valueOf((val & 0xF000) >> 12)
                .concat(String.valueOf((val & 0xF00) >> 8)));
        str = str.concat(String.valueOf((val & 0xF0) >> 4))
                .concat(String.valueOf(val & 0xF));
        	return str;
    }

    public static String byteToBCDstr(byte bt) {
        String str = String.valueOf((bt & 0xF0) >> 4)
                    .concat(String.valueOf(bt & 0xF));
        return str;
    }

    /**
     * Parses 2*len characters as digit pairs, e.g. "4705" with len 2 gives {0x47, 0x05}; a shorter
     * string or a non-digit throws, and null yields len zero bytes.
     */
    public static byte[] strToBCDarray(String str, int len) {
    	byte [] buf = new byte[len];
        if (str != null) {
        	for (int i = 0; i < len * 2 ; i +=2) {
        		buf[i/2] = (byte)(
        				Integer.parseInt(str.substring(i, i+1))*16
        				+ Integer.parseInt(str.substring(i+1, i+2)));
        	}
        }
        return buf;
    }  
    
    public static String bArrayToHEXdataStr(byte[] inBuf, int len) {
    	// A len of 0 means the whole array; %02X prints a byte unsigned, so (byte)-1 shows as FF,
    	// each followed by a space.
    	if (len==0) len = inBuf.length;
        StringBuilder sb = new StringBuilder();
        for(int c = 0;c < len;c++) {
            sb.append(String.format("%02X ",inBuf[c]));
        }
        return sb.toString();
	}

    public static String bArrayToHEXdataStr(byte[] inBuf) {
    	int len = inBuf.length;
        StringBuilder sb = new StringBuilder();
        for(int c = 0;c < len;c++) {
            sb.append(String.format("%02X ",inBuf[c]));
        }
        return sb.toString();
	}    

    /**
     * Expects an even count of uppercase hex characters, each pair becoming one byte, with room
     * for 160 bytes.
     */
    public static byte[] hexStrToArray (String str) {
		int intVal = 0;
		ByteBuffer bb = ByteBuffer.allocate(160);						//массив под наш порядок байтов
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.position(0);
		for(int i = 0;i < str.length();i += 2) {
		    char c = str.charAt(i);
		    if(c >= '0' && c <= '9') {
		    	intVal = (c-'0')*16;
		    }
		    else if (c >= 'A' && c <= 'F') {
		    	// '7' lies ten code points below 'A', so c - '7' maps A..F to 10..15; "1A" gives
		    	// 16 + 10 = 26.
		    	intVal = (c-'7')*16;
		    }
		    
		    c = str.charAt(i+1);
		    if(c >= '0' && c <= '9') {
		    	intVal += c-'0';	
		    }
		    else if (c >= 'A' && c <= 'F') {
		    	intVal += c-'7';
		    }
		    bb.put((byte)(intVal));
		}
		bb.flip();
		byte [] retbuf = Arrays.copyOfRange(bb.array(), 0, bb.limit());
		
		return retbuf;
    }    
    
}
