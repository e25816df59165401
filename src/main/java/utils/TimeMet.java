/*
 * Captures the local time once, at construction, and renders that moment as text for log lines and
 * file names, or as six bytes, year, month, day, hour, minute, second, in binary or BCD.
 */
package utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class TimeMet {

	int sec  = 0;
	int min  = 0;
	int hour = 0;
	int day  = 0;
	int mon  = 0;
	int year = 0;
	int milis = 0;
	
	public TimeMet() {
		Calendar calendar = Calendar.getInstance();
		sec  = calendar.get (Calendar.SECOND);
		min  = calendar.get (Calendar.MINUTE);
		hour = calendar.get (Calendar.HOUR_OF_DAY);
		day  = calendar.get (Calendar.DATE);
		// Calendar.MONTH counts from 0, hence +1; subtracting 2000 keeps the year to two digits.
		mon  = calendar.get (Calendar.MONTH)+1;
		year = calendar.get (Calendar.YEAR)-2000;
		milis= calendar.get(Calendar.MILLISECOND);
	}
	
	public String getLogTime() {
		// Milliseconds are not padded: 9:05:03 and 42 ms give 09:05:03-42.
		return  (addZero(hour) + ":" + addZero(min) +":"+addZero(sec)+"-"+milis);
		
	}
	
	private String addZero (int val) {
		String retVal = "0";

		if (val< 10) {
			return retVal.concat(String.valueOf(val));
		}else {
			return String.valueOf(val);
		}	
	}

	public String getNameTime() {
		// Parts join without separators, two digits each, e.g. hour 9, minute 5, second 3 end the
		// name with _090503.
		return  (addZero(day) + addZero(mon) + addZero(year)+"_"+addZero(hour) + addZero(min) +addZero(sec));
		
	}	
	
	public byte[] getTimeArray() {
		ByteBuffer bb = ByteBuffer.allocate(6);						//массив под наш порядок байтов
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put((byte)year);
		bb.put((byte)mon);
		bb.put((byte)day);
		bb.put((byte)hour);
		bb.put((byte)min);
		bb.put((byte)sec);
		
		return bb.array();
	}

	public byte[] getBCDTimeArray() {
		ByteBuffer bb = ByteBuffer.allocate(6);						//массив под наш порядок байтов
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		// Adds 2 s unless that would pass 59. The field is left as it is, so every call gives the
		// same time.
		int sec = this.sec;
		if (sec<58){
			sec+=2;
		}
		// Each value is split into tens and units nibbles: 47 becomes 4*16 + 7 = 0x47.
		bb.put((byte) ((year/10*16)+year%10));
		bb.put((byte) ((mon/10*16)+mon%10));
		bb.put((byte) ((day/10*16)+day%10));
		bb.put((byte) ((hour/10*16)+hour%10));
		bb.put((byte) ((min/10*16)+min%10));
		bb.put((byte) ((sec/10*16)+sec%10));
		
		return bb.array();
	}
	
}
