/*
 * Builds and checks the byte frames exchanged with a controller. A request frame is 0xAA, a
 * command byte, a little-endian 16-bit address, a size byte, an optional payload and a CRC-8. Two
 * state counters drive sending: packetCnt steps getTransmitPacket through a polling cycle (errors,
 * measured data, device data) or a ciclogram or black-box read, and CmdPacketCnt, set by the
 * public command methods, makes getCommandPacket emit one-shot writes and reads. parsing decodes
 * read answers by address into static fields, can move packetCnt on, and queues display updates
 * for MainController on the JavaFX thread.
 */
package utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;

import main.DataList;
import main.MainController;
import main.Parameters;

public final class Protocol 
{
    private static List<DataList> dataLists     = new ArrayList<>();	
    private static int fileIndex = 1;
   
    /**
     * Incremented once for each device-data answer (address 500) that parsing decodes.
     */
    public static int cntCheck = 0;
    /**
     * Sent as the first payload byte by command states 1 and 3; the public command methods set it
     * to 1, 2, 4, 8, 16 or 32.
     */
    private static int     Command         = 1;
    /**
     * State of getCommandPacket. At 0 it returns null. Each command method overwrites it, so a
     * newer command replaces one that has not been sent yet.
     */
    private static int     CmdPacketCnt    = 0;
    private static byte[]  manualData      = {0,0,0};
    /**
     * Nine-byte setup payload: state 10 sends it whole, and state 1 sends Command in place of its
     * first byte.
     */
    private static byte[]  setupData       = {0,(byte) 0xff,(byte) 0xff,(byte) 0x00,0x1E,0x01,0x05,0x18,0x01};
    private static byte[]  EEpromData      = {0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Set by Ventilation so that the next StopCommand sends 8 instead of 2.
     */
    private static boolean isVentilation_f = false;
    
    /**
     * Added to 4000 to form the black-box request address; its values 0 and 30 also tell parsing
     * which stage an answer belongs to.
     */
    public static int adrBlackBox;
    /**
     * Bytes requested per black-box frame and copied from each answer: 30 in stage one, 6 in stage
     * two.
     */
    public static int sizeBlackBox;
    
    /**
     * Decodes one received frame. Byte 1 is the command, bytes 2-3 the little-endian address, and
     * the payload starts at offset 5. Only command 0x03 is handled, and the address selects the
     * block. Platform.runLater may be called from any thread, so parsing does not have to run on
     * the FX thread.
     */
    public static void parsing(byte [] inPack)
    {
    int b;
    
    
    	if(inPack == null) {return;}
    	
    	// A frame shorter than 4 bytes cannot hold the start byte, command and address, so it is
    	// ignored.
    	if(inPack.length <4) {return;}
    	
    	ByteBuffer packet = ByteBuffer.wrap(inPack);
    	packet.order(ByteOrder.LITTLE_ENDIAN);
    	
    	// This CRC-8 starts at zero and has no final XOR, so running it over a frame that ends
    	// with its own CRC gives 0. Any other result means a damaged frame, which is logged and
    	// dropped.
    	b = CalculateCRC8(inPack);
    	if(b != 0x00) 
    	{
    		Parameters.addLogText("CRC Error!!!");
    		return;
    	}
    	b = packet.get(1);
    		
    	// getShort is signed, but each address tested below is under 32768, so its sign does not
    	// change any match.
    	int Adr = packet.getShort(2);
    		
    	if(b == 0x03) // read req answ
    	{
    		MainController mainC = Parameters.getMainContrl();
    		
    		if(Adr == 0)  //Version
    		{
    		final byte cmdNo =  packet.get(5);
    		final byte typeDat =  packet.get(6);
            byte cycTypeDev = 0;
            byte cycVoltType = 0;
            byte cyc_VersionH = 0;
            byte cyc_VersionL = 0;
            byte sw_build = 0;
            // Bytes 12-16 are read inside try, so a shorter version answer still parses. Bytes
            // that cannot be read stay 0, and sw_build then prints as 0.
            try{
            		cycTypeDev = packet.get(12);
            		cycVoltType = packet.get(13);
            		cyc_VersionH = packet.get(14);
            		cyc_VersionL = packet.get(15);
            		sw_build =  packet.get(16);
            	}catch(Exception e){}
    		
    		// Bytes 7-11 are joined as signed bytes. For example, 1,2,0,5,3 with sw_build 7 gives
    		// "1.2.0.5.3.7". The request in state 6 asks for 12 bytes, which covers offsets 5-16.
    		Version           =  packet.get(7)+"."+
    						                     packet.get(8)+"."+
    						                     packet.get(9)+"."+ 
    						                     packet.get(10)+"."+
    						                     packet.get(11)+"."+
    						                     sw_build;
    		    
       			// The lambda reads the static Version field when it runs on the FX thread, not
       			// when it is queued.
       			Platform.runLater(() -> {mainC.setTextVersion(Version);});
    		}
    		
    		if(Adr == 100)  //MeasuredData
    		{
    		tempInAir =  packet.get(5);
    		tempOutAir = packet.get(6);
    		tempExternal = packet.get(7);
    		tempFrame =   packet.getShort(8);
    		tempFlame =   packet.getShort(10);
    		
    		// Unsigned 16-bit value in tenths: 0x0078 (120) becomes 12.0.
    		voltage = ((float)(packet.getShort(12)&0xffff))/10.0f;
    		// One unsigned byte in tenths, so the range is 0.0 to 25.5.
    		current = ((float)(packet.get(14)&0xff))/10;
    		
    		// The field keeps the raw byte; calculateTswitch converts it only inside the posted
    		// lambda.
    		T_Switch            =  (packet.get(15)&0xff);
    		b                   =  (packet.get(16));
    		b                   =  (packet.get(17));
    		
    		// These lambdas read the static fields at run time, so if another frame is parsed
    		// before they run, they show the newer values.
    		Platform.runLater(() -> {mainC.setTempExtValue(tempExternal);});
    		Platform.runLater(() -> {mainC.setTempInValue(tempInAir);});
    		
    		Platform.runLater(() -> {mainC.setTempFlameValue(tempFlame);});
    		Platform.runLater(() -> {mainC.setTempFrameValue(tempFrame);});
    		
    		Platform.runLater(() -> {mainC.setVoltageValue(voltage);});
    		Platform.runLater(() -> {mainC.setCurrentValue(current);});
    		Platform.runLater(() -> {mainC.settempSwitchValue(calculateTswitch(T_Switch));});
    		}
    	
    		if(Adr == 500)  //DevData
    		{
    		// Single bytes are masked with 0xff to read them as 0-255. The 25-byte request in
    		// state 2 covers offsets 5-29; bytes 15 and 16 are not read.
    		BL_speed         = packet.get(5)&0xff;
    		FP_frequency     = ((float)(packet.get(6)&0xff))/Parameters.FPfreqDiv;
    		GP_percent       = packet.get(7)&0xff;
    		BL_speed_Measured= packet.get(8)&0xff;
    		WorkTimeSec      = packet.get(9)&0xff;
    		WorkTimeMin      = packet.getShort(10)&0xffff;
    		Power_Level      = packet.get(12)&0xff;
    		
    		Phase            = packet.get(13)&0xff;
    		Phase_Time       = packet.getShort(14)&0xffff;
    		
    		KPa_Pressure     = packet.get(17)&0xff;
    		isFlamePress_f   = packet.get(18)&0xff;
    		isFlameTemp_f    = packet.get(19)&0xff;
    		
    		Ignition_Count   = packet.get(20)&0xff;
    		Script           = packet.get(21)&0xff;
    		Razmah           = packet.getShort(22)&0xffff;
    		// A signed 32-bit little-endian value, not masked.
    		PressVal         = packet.getInt(24);
    		CurrentLimit     = packet.get(28)&0xff;
    		PowerOn_f        = packet.get(29)&0xff;
    		
    		cntCheck ++;  
    		
    		// Each device-data answer also turns manual control off in Parameters.
    		Parameters.setManualControl(false);
    		
    		Platform.runLater(() -> {mainC.setBL_speedValue(BL_speed);});
    		Platform.runLater(() -> {mainC.setFP_frequencyValue(FP_frequency);});
    		Platform.runLater(() -> {mainC.setGP_percentValue(GP_percent);});
    		Platform.runLater(() -> {mainC.setBL_speed_MeasuredValue(BL_speed_Measured);});
    		Platform.runLater(() -> {mainC.setWorkTimeSecValue(WorkTimeSec);});
    		Platform.runLater(() -> {mainC.setWorkTimeMinValue(WorkTimeMin);});
    		Platform.runLater(() -> {mainC.setPower_LevelValue(Power_Level);});
    		Platform.runLater(() -> {mainC.setPhaseValue(Phase);});
    		        		
    		Platform.runLater(() -> {mainC.setPhase_TimeValue(Phase_Time);});
    		Platform.runLater(() -> {mainC.setisFlameTemp_fValue(isFlameTemp_f);});
    		
    		Platform.runLater(() -> {mainC.setIgnition_CountValue(Ignition_Count);});
    		Platform.runLater(() -> {mainC.setScriptValue(Script);});
    		Platform.runLater(() -> {mainC.setPowerOn_fValue(PowerOn_f);});
    		
     		}
    		
    		if(Adr == 1000)  //sysdata setup
    		{
    		// Byte 5 is not read. TSetpoint, Tpanel and TempControlInPower are kept as signed
    		// bytes, while the other fields are masked. The 9-byte read in state 5 covers offsets
    		// 5-13.
    		MaxWorkTime = packet.getShort(6)&0xffff;
    		WorkModeBy = packet.get(8)&0xff;   		
    		TSetpoint = packet.get(9);
    		WaitModeIsAllowed = packet.get(10)&0xff;
    		PowerDefined = packet.get(11)&0xff;
    		Tpanel = packet.get(12);
    		TempControlInPower = packet.get(13);
    		
    		Platform.runLater(() -> {mainC.setTextMaxWorkTime(MaxWorkTime);});
    		Platform.runLater(() -> {mainC.setTextSetpoint(TSetpoint);});
    		Platform.runLater(() -> {mainC.setTextSetPowerLevel(PowerDefined);});
    		Platform.runLater(() -> {mainC.setTextPanelTemp(Tpanel);});
    		
    		Platform.runLater(() -> {mainC.setWorkMode(WorkModeBy);});
    		Platform.runLater(() -> {mainC.setAllowedBlowing(WaitModeIsAllowed);});
    		}
    		
    		if(Adr == 1500)  //sysdata
    		{
    		 // Five unsigned bytes joined by dots, e.g. 1,0,12,200,3 gives "1.0.12.200.3". The
    		 // 16-byte read in state 40 covers offsets 5-20.
    		 ProductID         =  (packet.get(6)&0xff)+"."+
		                                         (packet.get(7)&0xff)+"."+
		                                         (packet.get(8)&0xff)+"."+ 
		                                         (packet.get(9)&0xff)+"."+
		                                         (packet.get(10)&0xff);
    		
    		BL_SpeedMax          = packet.get(11)&0xff;
    		FP_PulseWidth        = packet.get(12)&0xff;
    		GP_Unom              = packet.get(13)&0xff;
    		Calibr_TempFlame     = packet.get(14);
    		Calibr_TempFrame     = packet.get(15);
    		// Set to true by the first product-data answer; nothing in this class sets it back to
    		// false.
    		isTempData_f         = true;     		

    		// Unsigned 16-bit values in tenths, like the voltage at address 100.
    		Umin = ((float)(packet.getShort(16)&0xffff)) / 10.f;   
   		    Umax = ((float)(packet.getShort(18)&0xffff)) / 10.f;  
    		final int PressSensOn_f   = packet.get(20)&0xff; 
    		
    		Platform.runLater(() -> {mainC.setTextProductID(ProductID);});
    		}
    		
    		if(Adr == 2000)  //errors
    		{
    		byte [] errB = new byte[5];
    		
    		// position(5) followed by a relative get copies payload bytes 5-9 into errB. The later
    		// reads use absolute indexes, so the moved position does not affect them.
    		packet.position(5);
    		packet.get(errB,0,5);
    		final int warning =  packet.get(10)&0xff;
    		
    		// A new errB is allocated for each frame, so later frames cannot change the array this
    		// lambda shows.
    		Platform.runLater(() -> {mainC.setErrorsValue(errB);});
    		Platform.runLater(() -> {mainC.setWarningValue(warning);});
    		
    		// errB[0] becomes the most significant byte: {0x01,0x02,0x03,0x04} gives 0x01020304.
    		// The sign bits of the unmasked errB[0] are shifted out, and the parts do not overlap,
    		// so adding them equals OR-ing them.
    		int err0 = errB[0]<<24;
    		int err1 = (errB[1]&0xff)<<16;
    		int err2 = (errB[2]&0xff)<<8;
    		int err3 = errB[3]&0xff;
    		
    		ErrorCode = err0 + err1+err2+err3;
     		}
    		
    		// Any answer with an address from 10000 to 10255 is taken as the next 32-byte slice
    		// and appended in arrival order. copyOfRange pads with zeros when the frame is shorter
    		// than 37 bytes.
    		if( (  Adr>=10000)&& (  Adr<10256) ) //ciclogramma ReadReq 
    		{
    		byte[] data = Arrays.copyOfRange(packet.array(), 5, 37);    		
    		
    		ciclogrammaDat.put(data);
    		
    			
    		// Eight 32-byte slices fill the 256-byte buffer exactly. After the eighth, packetCnt 0
    		// sends getTransmitPacket back to the polling cycle. A ninth put before
    		// startReadCiclogram clears the buffer would throw BufferOverflowException.
    		CiclogramPacketCnt++;
    	    if(CiclogramPacketCnt>=8)
    		{
    	    	packetCnt = 0;
    	    	CiclogramPacketCnt = 0;
    		}
    		}
    		
    		if( (  Adr>=4000)&& (  Adr<4064)) //FullBlackBox ReadReq 
    		{
    		// Copies sizeBlackBox payload bytes, so stage one's 30 bytes are followed in the
    		// buffer by stage two's 6.
    		byte[] data = Arrays.copyOfRange(packet.array(), 5, sizeBlackBox+5);  
    		blackBoxData.put(data);
    		
    		if(adrBlackBox == 0)
    		{
    			// Counters are read at absolute offsets in the little-endian order set by
    			// StartReadBlackBox. The mask clears bit 28 of the first 32-bit value.
    			Platform.runLater(() -> {mainC.setTextFeid_EngineMinut(blackBoxData.getInt(0)&0xEFFFFFFF);});
        		
    			Platform.runLater(() -> {mainC.setTextFeid_Startcount(blackBoxData.getShort(4)&0xffff);});
    			Platform.runLater(() -> {mainC.setTextFeid_LuckStopCount(blackBoxData.getShort(6)&0xffff);});
    			Platform.runLater(() -> {mainC.setTextFeid_ErrorStopCount(blackBoxData.getShort(8)&0xffff);});
    			Platform.runLater(() -> {mainC.setTextFeid_FirstIgnCount(blackBoxData.getShort(10)&0xffff);});
    			Platform.runLater(() -> {mainC.setTextFeid_SecondIgnCount(blackBoxData.getShort(12)&0xffff);});
    			Platform.runLater(() -> {mainC.setTextFeid_NoIgnCount(blackBoxData.getShort(14)&0xffff);});
    			Platform.runLater(() -> {mainC.setTextFeid_PowerBreakCount(blackBoxData.get(16)&0xff);});
    			Platform.runLater(() -> {mainC.setTextFeid_PowerHotBreakCount(blackBoxData.get(17)&0xff);});
    			
    			Platform.runLater(() -> {mainC.setTextFeid_WaitWorkMinut(blackBoxData.getInt(18));});
    			Platform.runLater(() -> {mainC.setTextFeid_PowrWorkMinut(blackBoxData.getInt(22));});
    			Platform.runLater(() -> {mainC.setTextFeid_Power02WorkMinut(blackBoxData.getInt(26));});
    			
    			
    			
    			// Arms stage two: packetCnt 5 repeats the request at the new address. The buffer
    			// is not cleared here, since the lines above read it later on the FX thread; stage
    			// two's bytes go after stage one's.
    			adrBlackBox = 30;
    			sizeBlackBox = 6;
    			packetCnt = 5;
      		}
      		else if(adrBlackBox == 30)
      		{
      			// Stage two sends its own 6-byte copy to the UI, so clearing blackBoxData does not
      			// touch it.
      			Platform.runLater(() -> {mainC.setTextFeid_Errors(data);});
      			
      			// clear() only resets position and limit and does not zero the bytes, so stage-one
      			// lambdas still queued read the values they expect. packetCnt 0 makes the next
      			// transmit start the polling cycle at the errors request.
      			blackBoxData.clear();
      			adrBlackBox = 0;
      			sizeBlackBox = 0;
      		    packetCnt = 0;
      		}
    		}
    	
    	}
    }
    
    
    /**
     * State of getTransmitPacket: 0-2 is the polling cycle, 3 a ciclogram read, 5 a black-box read
     * and 77 stopped. It starts at 1, so the first cycle skips the errors request.
     */
    private static int packetCnt = 1;
    public static void restartRequest()
    {
    	// getTransmitPacket acts on this flag only when packetCnt is 77. A request made mid-cycle
    	// lets that cycle finish, and the next cycle then starts without a null in between.
    	restartRequest_f = true;
    }
    
   
    private static boolean restartRequest_f = false;
    /**
     * Returns the next request frame, or null while stopped. Example: state 1 gives AA 02 64 00 0D
     * and then the CRC, where 0x0064 is address 100 little-endian and 13 is the size.
     */
    public static byte[] getTransmitPacket()
    {
    	ByteBuffer transPacket = ByteBuffer.allocate(50);
    	transPacket.order(ByteOrder.LITTLE_ENDIAN);
    	
		byte b;
		byte sz;
    	int adr;
    	
    	if(restartRequest_f)
    	{
    		// The restart takes effect in the same call, so this call already returns the errors
    		// request.
    		if(packetCnt == 77){packetCnt = 0;restartRequest_f = false;}
    	}
    		
    	transPacket.put((byte)0xaa);
    	switch (packetCnt)
    	{
    		case 0: //errors
    			b = 0x02;///req read
    			
    			// Six bytes cover answer offsets 5-10, where parsing reads the five error bytes
    			// and the warning byte.
    			sz = 6;
    			adr = 2000;
    			
    			transPacket.put(b);	
    			transPacket.putShort((short)adr);
    			transPacket.put(sz);
    			
    			packetCnt = 1;
    			break;
    			
    		case 1: //measured data
    			b = 0x02;///req read
    			
    			sz = 13;
    			adr = 100;
    			
    			transPacket.put(b);
    			transPacket.putShort((short)adr);
    			transPacket.put(sz);
    			
    			packetCnt = 2;
    			break;
    			
    		case 2: //device data
    			b = 0x02;///req read
    			
    			sz = 25;
    			adr = 500;
    			
    			transPacket.put(b);
    			transPacket.putShort((short)adr);
    			transPacket.put(sz);
    			
    			// After device data the cycle waits at 77, and every call returns null until
    			// restartRequest, startReadCiclogram or StartReadBlackBox changes the state.
    			packetCnt = 77;
    			break;
    		
    		case 3: //ciclogram data
    			b = 0x02;///req read
    			
    			// The address follows the number of slices already received: after two slices, the
    			// request is for 10064. packetCnt does not change here, so the same slice is
    			// requested on every call until parsing stores it.
    			adr = 10000 + CiclogramPacketCnt*32;
    			sz = 32;
    			
    			transPacket.put(b);
    			transPacket.putShort((short)adr);
    			transPacket.put(sz);
    			break;
    			
    		case  5: //BlackBox data
    			b = 0x02;///req read
    			
    			// repeatBlackBox counts sends across both stages and is reset only here and in
    			// StartReadBlackBox. The eleventh send sets packetCnt to 0 but is still sent, and
    			// the following call goes back to the polling cycle.
    			repeatBlackBox ++;
    			if(repeatBlackBox>10)
    			{
    				packetCnt = 0; 
    				repeatBlackBox = 0;
    			}
    			
    			adr = 4000 + adrBlackBox;
    			
    			sz = (byte)sizeBlackBox;
    			
    			transPacket.put(b);
    			transPacket.putShort((short)adr);
    			transPacket.put(sz);
    			break;
    			
    		case 77:///stop transmitt
    			return null;
    			
    		// Any other state is reset to 0, and this call still returns a two-byte frame: 0xAA
    		// and its CRC.
    		default: packetCnt = 0; break;		
    	}
		
		// The CRC covers every byte before it, the start byte included. Copying up to position
		// drops the unused part of the 50-byte buffer.
		byte [] pk = Arrays.copyOfRange(transPacket.array(), 0, transPacket.position());
		byte crc = CalculateCRC8(pk);
		transPacket.put(crc);				
		
		pk = Arrays.copyOfRange(transPacket.array(), 0, transPacket.position());
		
		return pk;
    }
    

    //---------------------------------------------command packet-----------------------------------------------
    public static byte[] getCommandPacket()
    {
    	// Returns the frame for the pending command, or null when CmdPacketCnt is 0 or unknown.
    	// Most states go back to 0 after one frame; state 10 is followed by the read in state 5,
    	// and state 20 by the read in state 40. After the 5-byte header and the CRC, 44 bytes are
    	// left for a payload, and a longer array makes put throw BufferOverflowException.
    	ByteBuffer transPacket = ByteBuffer.allocate(50);
    	transPacket.order(ByteOrder.LITTLE_ENDIAN);
    	
		byte b = 0;
		byte sz;
    	int adr;
    	
    	transPacket.put((byte)0xaa);
    	
    	switch (CmdPacketCnt)
    	{
    		case 1: 
    		b = 0x09;///write
    		
    		// The size byte is 9 whatever the length of setupData. The payload is Command followed
    		// by setupData from index 1, so setupData[0] is never sent.
    		sz = 9;
    		adr = 1000;

    		transPacket.put(b);	
    		transPacket.putShort((short)adr);
    		transPacket.put(sz);
    		transPacket.put((byte)Command);
    		for(int i=1;i<setupData.length;i++)
    		{
    		transPacket.put(setupData[i]);	
    		}
    		
    		
    		// An absolute put at index 5, the first payload byte, writes Command there again and
    		// does not move position.
    		transPacket.put(5,(byte)Command);
    		
    		CmdPacketCnt = 0;
    		break;
    		
    		case 10: //setup data
    		b = 0x09;///write
    		
    		// The size byte is the array length cast to byte.
    		sz = (byte)setupData.length;
    		adr = 1000;
    		
    		transPacket.put(b);	
    		transPacket.putShort((short)adr);
    		transPacket.put(sz);
    		transPacket.put(setupData);
    		
    		// The next call reads the nine setup bytes back at address 1000, and parsing shows
    		// them.
    		CmdPacketCnt = 5;
    		break;
    		
    		case 11: //EEprom data
    		b = 0x09;///write
    		
    		sz = (byte)EEpromData.length;
    		adr = 1500;
    		
    		transPacket.put(b);	
    		transPacket.putShort((short)adr);
    		transPacket.put(sz);
    		transPacket.put(EEpromData);
    		
    		CmdPacketCnt = 0;
    		break;
    		
    		case 20: //EEprom data
    		b = 0x09;///write
    		
    		sz = 1;
    		adr = 1500;
    		
    		transPacket.put(b);	
    		transPacket.putShort((short)adr);
    		transPacket.put(sz);
    		transPacket.put((byte)0x01);
    		
    		// State 40 then reads 16 bytes from 1500, and parsing decodes them as product data.
    		CmdPacketCnt = 40;
    		break;
    		
    		case 40: //EEprom data
    		b = 0x02;///read
    		
    		sz = 16;
    		
    		adr = 1500;
    		
    		transPacket.put(b);	
    		transPacket.putShort((short)adr);
    		transPacket.put(sz);
    		
    		CmdPacketCnt = 0;
    		break;
    		
    		case 50: //EEprom data
    		b = 0x09;///correct auto calibrations
    		
    		sz = 1;
    		
    		adr = 1500;
    		
    		transPacket.put(b);	
    		transPacket.putShort((short)adr);
    		transPacket.put(sz);
    		// Sends the value set by StartCalibration (4) and then leaves EEPCommand at 1.
    		transPacket.put((byte)EEPCommand);
    		EEPCommand = 1;
    		
    		CmdPacketCnt = 0;
    		break;
    		
    		case 6: //version
    		b = 0x02;
    		
    		// Twelve bytes cover answer offsets 5-16, the range the version decoder in parsing
    		// reads.
    		sz = 12;
    		adr = 0;
    		
    		transPacket.put(b);	
    		transPacket.putShort((short)adr);
    		transPacket.put(sz);
    		
    		CmdPacketCnt = 0;
    		break;
    		
    		case 4:
    		b = 0x09;///write
    		
    		sz = (byte)manualData.length;
    		
    		adr = 500;
    		
    		transPacket.put(b);	
    		transPacket.putShort((short)adr);
    		transPacket.put(sz);
    		transPacket.put(manualData);
    		
    		CmdPacketCnt = 0;
    		break;
    		
    		case 3: //FullCommand
    		b = 0x09;
    		
    		sz = 1;
    		adr = 1000;
    		
    		transPacket.put(b);	
    		transPacket.putShort((short)adr);
    		transPacket.put(sz);
    		transPacket.put((byte)Command);
    		
    		CmdPacketCnt = 0;
    		break;
    		
    		case 5: //setup data
    		b = 0x02;///read
    		
    		sz = 9;
    		adr = 1000;
    		
    		transPacket.put(b);	
    		transPacket.putShort((short)adr);
    		transPacket.put(sz);
    		
    		CmdPacketCnt = 0;
    		break;
    		
    		// Idle or unknown state: nothing is sent.
    		default: CmdPacketCnt = 0;
    		return null;
    	}
    	
		byte [] pk = Arrays.copyOfRange(transPacket.array(), 0, transPacket.position());
		byte crc = CalculateCRC8(pk);
		transPacket.put(crc);
		
		pk = Arrays.copyOfRange(transPacket.array(), 0, transPacket.position());
		
		return pk;
    }
    
    
    //---------------------------------Simple Command----------------------------------------------
    public static void StartCommand(byte[] setup)
    {
    	// Keeps the caller's array itself; the next getCommandPacket sends it in state 1 with
    	// Command 1.
    	setupData = setup;
    	Command = 1;
    	CmdPacketCnt = 1;
    }
    
    public static void StopCommand()
    {
    	// A single-byte write of Command to address 1000. It is 8 if Ventilation started the run
    	// and 2 otherwise.
    	CmdPacketCnt = 3;
    	if(isVentilation_f )
    	{
        	Command = 8;
        	isVentilation_f = false;
    	}
    	else{
    	Command = 2;
    	}
    }
    
    public static void Ventilation()
    {
    	// Reuses state 1 with whatever setupData is currently held, sending Command 4 in its first
    	// byte.
    	CmdPacketCnt = 1;
    	Command = 4;
    	isVentilation_f = true;
    }
    
    public static void ReadEEProm()
    {
    	// Two frames follow: a write of 1 to address 1500, then a 16-byte read from it.
    	CmdPacketCnt = 20;
    }
    
    public static void WriteEEProm(byte[] eedat)
    {
    	CmdPacketCnt = 11;
    	// The caller's array is sent whole, with its length as the size byte.
    	EEpromData = eedat;
    }
    
    public static void StartCalibration()
    {
    	CmdPacketCnt = 50;
    	// State 50 sends this 4 as a one-byte write to address 1500.
    	EEPCommand = 4;
    }
    
    public static void ReadVersion()
    {
    	CmdPacketCnt = 6;
    }
    
    public static void startManual()
    {
    	// Same single-byte write as StopCommand, with Command 16; fromManualToWork sends 32.
    	CmdPacketCnt = 3;
    	Command = 16;
    }
    
    public static void fromManualToWork()
    {
    	CmdPacketCnt = 3;
    	Command = 32;
    }
    
    
    public static void setManualData(byte[] manualDat)
    {
    // State 4 writes this array to address 500, with its length as the size byte.
    manualData = manualDat;		
    CmdPacketCnt = 4;
    }
    
    public static void setSetupData(byte[] data)
    {
    // A null array is ignored, and any pending command stays as it was.
    if(data != null)
    {    	
    setupData = data;
    CmdPacketCnt = 10;
    }
    }
	
	public static void readSetupData()
	{
	// State 5 is a 9-byte read from address 1000, decoded by the sysdata-setup block of parsing.
	CmdPacketCnt = 5;
	}
	


	//-----------------------------------Ciclogram-------------------------------------------
	private static int CiclogramPacketCnt = 0;
	private static String prefixStr = "_";
	/**
	 * Holds the eight 32-byte ciclogram slices; its position is the number of bytes stored so far.
	 */
	private static ByteBuffer ciclogrammaDat = ByteBuffer.allocate(256);
	
	public static void startReadCiclogram()
	{
	// Takes packetCnt away from the polling cycle, even when it is stopped at 77. clear() makes
	// the first slice land at index 0.
	CiclogramPacketCnt = 0;
	packetCnt = 3;
	ciclogrammaDat.clear();
	}
	
	//----------------------------------BlackBox----------------------------------------
	private static ByteBuffer blackBoxData = ByteBuffer.allocate(64); 
	private static int repeatBlackBox;

	/**
	 * Starts stage one: 30 bytes from address 4000. Sets little-endian order for the getInt and
	 * getShort reads in parsing and clears the buffer, whose 64 bytes hold stage one's 30 plus
	 * stage two's 6.
	 */
	public static void StartReadBlackBox()
	{
		packetCnt = 5;
		repeatBlackBox = 0;
	
		adrBlackBox = 0;
		sizeBlackBox = 30;
		blackBoxData.order(ByteOrder.LITTLE_ENDIAN);		
		blackBoxData.clear();
	}
	
/**
 * Latest decoded values. parsing writes them on its calling thread, and the queued lambdas read
 * them on the FX thread.
 */
public static int tempInAir;
public static int tempOutAir;
public static int tempExternal;
public static int tempFrame;
public static int tempFlame;
public static int Razmah;
public static    int PressVal;

public static float    voltage;
public static float    current;
public static int      T_Switch;

public static boolean isTempData_f = false;
private static int MaxWorkTime;
private static int WorkModeBy;
private static int TSetpoint;
private static int WaitModeIsAllowed;
private static int PowerDefined;
private static int Tpanel;
private static int TempControlInPower;

public static float MaxCurrent;
public static int BL_speed;
public static float FP_frequency;
public static int GP_percent;
public static int BL_speed_Measured;
public static int WorkTimeSec;
public static int WorkTimeMin;
public static int Power_Level;
public static int Phase;
public static int Phase_Time;
public static int ErrorCode;


public static int KPa_Pressure;
public static int isFlamePress_f;
public static int isFlameTemp_f;

public static int Ignition_Count;
public static int Script;
public static int CurrentLimit;
public static int PowerOn_f;

/**
 * Holds the text "null" until a version answer arrives.
 */
private static String Version = "null";
private static String ProductID = "null"; 
private static int BL_SpeedMax;
private static int FP_PulseWidth;
private static int GP_Unom;
private static int Calibr_TempFlame;
private static int Calibr_TempFrame;
private static float Umin;
private static float Umax;

public static int errors;

/**
 * StartCalibration sets it to 4, and state 50 leaves it at 1 after sending it.
 */
private static int EEPCommand = 0;	


	//-----------------------------------------service functions-----------------------------------------
	
    private static byte CalculateCRC8(final byte[] data)
    {
        // CRC-8 with polynomial 0x07, zero start value, most significant bit first and no final
        // XOR. An empty array gives 0.
        byte crc = 0;
    	int len = data.length;
        int k = 0;
    	
    	// Example: {0x01} shifts up to 0x80, then 0x80<<1 ^ 7 gives 0x07. Feeding {0x01,0x07}
    	// first XORs 0x07 to 0 and stays 0, which is the check parsing relies on.
    	while (len > 0)
        {
             len--;
             crc ^= data[k++];// Next data byte

            for (int i = 0; i < 8; i++)   // сдвигаем 8 раз
            {
                if ((crc & 0x80) != 0)    //  если самый левый бит == 1
                {
                    // crc << 1 promotes the byte to int, and the cast back keeps only the low
                    // eight bits.
                    crc = (byte)((crc << 1) ^ 7 );
                }
                else
                    crc = (byte)((crc << 1)&0xff);
            }
        }
            return crc;
    }
    
    public static void setPrefixStr(String prefixStr)
    {
    	Protocol.prefixStr = prefixStr;
    }
    
    /**
     * Converts a one-byte reading to a temperature by looking it up in NTC_ADC and interpolating.
     * The table falls as the index rises, and index i stands for 5*i-50.
     */
    private static int calculateTswitch(final int adcValue)
    {
    	// Multiplying by 4 brings 0-255 onto the table's scale, which tops out at 994.
    	int adc = adcValue*4;
    	final int NTC_ADC_SIZE = 31;
    	final 
    	int NTC_ADC[] ={994,984,972,958,940,918,892,863,829,791,749,704,657,609,560,512,464,419,376,337,300,267,237,210,186,165,146,129,115,102,90};
    	
    	int temp = 25;
    	int k;
    	int i;
    	int value = NTC_ADC[1];
    	// Finds the first entry from index 1 that adc exceeds. If none does, i ends at 31 with
    	// value 90, the last entry.
    	for(i=1;i<NTC_ADC_SIZE;i++)
    	{
    		value = NTC_ADC[i];
    		if(adc>value){ break; }
    	}
    	// Example: adcValue 128 gives adc 512, which first exceeds entry 16 (464). temp is 30, k
    	// is 512-464=48, and 30-(48*5)/48 gives 25.
    	temp = 5*i-50;
    	
    	k = NTC_ADC[i-1] - value;
    	// k is 0 only when the loop runs past the table, since NTC_ADC[30] minus itself is 0. With
    	// k 5 the result rises one step per ADC count: adc 80 gives 105-(-10)=115. At the top end,
    	// adc 1020 gives -45-(36*5)/10=-63.
    	if(k==0) k=5;
    	temp -= ((adc-value)*5)/k;
   	
    	
    	return temp;
    }

	/**
	 * Turns the five error bytes into message lines, one for each set bit. Bytes 0-3 are read as a
	 * little-endian 32-bit mask and byte 4 as a second mask.
	 */
	public static String decodeError(byte[] errorsBytes)
    {
    	final int ADC_ERROR_CH1INAIR_SC                 =       0x00000001;
    	final int ADC_ERROR_CH1INAIR_BREAK              =       0x00000002;
    	final int ADC_ERROR_CH2EXTTEMP_SC               =       0x00000004;
    	final int ADC_ERROR_CH2EXTTEMP_BREAK            =       0x00000008;
    	final int ADC_ERROR_CH3BODY_SC                  =       0x00000010;
    	final int ADC_ERROR_CH3BODY_BREAK               =       0x00000020;
    	final int ADC_ERROR_CH4FLAME_SC                 =       0x00000040;
    	final int ADC_ERROR_CH4FLAME_BREAK              =       0x00000080;
    	final int ADC_ERROR_CH5CURSENS_SC               =       0x00000100;
    	final int ADC_ERROR_CH5CURSENS_BREAK            =       0x00000200;
    	final int ADC_ERROR_CH6OUTAIR_SC                =       0x00000400;
    	final int ADC_ERROR_CH6OUTAIR_BREAK             =       0x00000800;
    	final int ADC_ERROR_CH7VOLTAGE_SC               =       0x00001000;
    	final int ADC_ERROR_CH7VOLTAGE_BREAK            =       0x00002000;
    	final int ADC_ERROR_CH8TEMPSWITCH_SC            =       0x00004000;
    	final int ADC_ERROR_CH8TEMPSWITCH_BREAK         =       0x00008000;

    	final int DRV_ERROR_FP_BREAK			=	0x00010000;
    	final int DRV_ERROR_FP_NOPOWER			=	0x00020000;
    	final int DRV_ERROR_GP_BREAK			=	0x00040000;
    	final int DRV_ERROR_GP_NOPOWER			=	0x00080000;
    	final int DRV_ERROR_BL_NOROT			=	0x00100000;
    	final int DRV_ERROR_BL_SELFROT			=	0x00200000;
    	final int DRV_ERROR_BL_DISPAR			=	0x00400000;

    	final int CTRL_ERROR_BL_OVERMAXCUR		=	0x01000000;
    	final int CTRL_ERROR_FP_OVERMAXCUR		=	0x02000000;
    	final int CTRL_ERROR_GP_OVERMAXCUR              =       0x04000000;
    	final int CTRL_ERROR_OVERMAXCUR			=	0x08000000;
    	final int CTRL_ERROR_BREAKFLAME			=	0x10000000;
    	final int CTRL_ERROR_NOFLAME			=	0x20000000;
    	final int CTRL_ERROR_SENSFLAME_ERR		=	0x40000000;
    	// 0x80000000 is negative as an int, but the AND test against it still works.
    	final int CTRL_ERROR_OVERTEMPSWITCH		=	0x80000000;
    	
    	int ERROR2_OVERHEAT_TFLAME = 0x0001;    //перегрев датчика температуры пламени
        int ERROR2_OVERHEAT_TFRAME = 0x0002;    //перегрев корпуса теплообменника
        int ERROR2_OVERHEAT_INAIR  = 0x0004;  //перегрев датчика в зоне платы
        int ERROR2_NO_CONNECTION       = 0x0008; //потеря связи
        int ERROR2_TIMEOUT_VENTILATION = 0x0010; //превышено время охлаждения

    	// Six bytes of room: a shorter array leaves the remaining bytes zero, and one longer than
    	// 6 makes put throw BufferOverflowException.
    	ByteBuffer inData = ByteBuffer.allocate(6);
    	inData.order(ByteOrder.LITTLE_ENDIAN);
        inData.put(errorsBytes);
        
    	// This local hides the static errors field. Example: bytes 01 00 00 80 08 give 0x80000001,
    	// which reports the CH1INAIR_SC and OVERTEMPSWITCH lines, and error2 8 adds the
    	// NO_CONNECTION line.
    	int errors = inData.getInt(0);
    	int error2 = inData.get(4);

    	String text = "";

    	// Lines are appended in the order of these checks, each ending in CR LF; with no bits set
    	// the result is an empty string.
    	if((errors&ADC_ERROR_CH1INAIR_SC) != 0)   						text = text.concat("-Короткое замыкание датчика температуры входящего воздуха-\r\n");
    	if((errors&ADC_ERROR_CH1INAIR_BREAK) != 0)						text = text.concat("-Обрыв цепи датчика температуры входящего воздуха-\r\n");		 
    	if((errors&ADC_ERROR_CH2EXTTEMP_SC) != 0)    					text = text.concat("-Короткое замыкание выносного датчика температуры-\r\n");	
    	if((errors&ADC_ERROR_CH2EXTTEMP_BREAK) != 0)    				text = text.concat("-Обрыв цепи выносного датчика температуры-\r\n");			
    	if((errors&ADC_ERROR_CH3BODY_SC) != 0)    						text = text.concat("-Короткое замыкание датчика температуры корпуса-\r\n");
    	if((errors&ADC_ERROR_CH3BODY_BREAK) != 0)   					text = text.concat("-Обрыв цепи датчика температуры корпуса-\r\n");	 	
    	if((errors&ADC_ERROR_CH4FLAME_SC) != 0)    						text = text.concat("-Короткое замыкание датчика температуры пламени-\r\n");			
    	if((errors&ADC_ERROR_CH4FLAME_BREAK) != 0)
    	{    	
    		text = text.concat("Обрыв цепи датчика температуры пламени-\r\n");
    	}

    	if((errors&ADC_ERROR_CH5CURSENS_SC) != 0)    					text = text.concat("-высокий ток потребления-\r\n");						   
    	if((errors&ADC_ERROR_CH5CURSENS_BREAK) != 0)   					text = text.concat("нулевой ток потребления-\r\n");					
    			 
    	if((errors&ADC_ERROR_CH6OUTAIR_SC) != 0)    					text = text.concat("-Короткое замыкание датчика температуры выходящего воздуха-\r\n");			
    	if((errors&ADC_ERROR_CH6OUTAIR_BREAK) != 0)   					text = text.concat("Обрыв цепи датчика температуры выходящего воздуха-\r\n");    			

        if((errors&ADC_ERROR_CH7VOLTAGE_SC) != 0)   					text = text.concat("-Слишком низкое напряжение питания-\r\n");  	    	
        if((errors&ADC_ERROR_CH7VOLTAGE_BREAK) != 0)   					text = text.concat("Слишком высокое напряжение питания-\r\n");  	 	 	 
        if((errors&ADC_ERROR_CH8TEMPSWITCH_SC) != 0)    				text = text.concat("-Короткое замыкание датчика температуры ключей-\r\n");			
        if((errors&ADC_ERROR_CH8TEMPSWITCH_BREAK) != 0)    				text = text.concat("Обрыв цепи датчика температуры ключей-\r\n");			
    	  	  	
        if((errors&DRV_ERROR_FP_BREAK) != 0)    						text = text.concat("-Обрыв цепи топливного насоса-\r\n");				           		
        if((errors&DRV_ERROR_FP_NOPOWER) != 0)	    					text = text.concat("-Не поступает напряжение на насос-\r\n");	  
        if((errors&DRV_ERROR_GP_BREAK) != 0)	    					text = text.concat("-Обрыв цепи свечи накаливания-\r\n");	
        if((errors&DRV_ERROR_GP_NOPOWER) != 0)	    					text = text.concat("-Не поступает напряжение на свечу накаливания-\r\n");				
        if((errors&DRV_ERROR_BL_NOROT) != 0)	    					text = text.concat("-Не вращается нагнетатель воздуха-\r\n");				          
        if((errors&DRV_ERROR_BL_SELFROT) != 0)	    					text = text.concat("-Самовращение нагнетателя воздуха-\r\n");				
        if((errors&DRV_ERROR_BL_DISPAR) != 0)	    					text = text.concat("-Не набирает обороты нагнетатель воздуха-\r\n");				         		    
        if((errors&CTRL_ERROR_BL_OVERMAXCUR) != 0)						text = text.concat("-Превышен ток потребления нагнетателя воздуха-\r\n");
        if((errors&CTRL_ERROR_GP_OVERMAXCUR) != 0)	    				text = text.concat("-Превышен ток потребления свечи накаливания-\r\n");	
        if((errors&CTRL_ERROR_FP_OVERMAXCUR) != 0)						text = text.concat("-Превышен ток потребления топливного насоса-\r\n");		          	         
        if((errors&CTRL_ERROR_OVERMAXCUR) != 0)							text = text.concat("_ПРЕВЫШЕН ТОК ПОТРЕБЛЕНИЯ-\r\n");
        if((errors&CTRL_ERROR_BREAKFLAME) != 0)							text = text.concat("-Срыв пламени-\r\n");				        
        if((errors&CTRL_ERROR_NOFLAME) != 0)			    			text = text.concat("-Не удалось разжечь-\r\n");
        if((errors&CTRL_ERROR_SENSFLAME_ERR) != 0)    					text = text.concat("-Ошибка датчика пламени-\r\n");  		
        if((errors&CTRL_ERROR_OVERTEMPSWITCH) != 0)    					text = text.concat("-Перегрев ключей управления-\r\n");

        if((error2&ERROR2_OVERHEAT_TFLAME) != 0)						text = text.concat("-Перегрев датчика пламени-\r\n");		
        if((error2&ERROR2_OVERHEAT_TFRAME) != 0)						text = text.concat("-Перегрев корпуса теплообменника-\r\n");		
        if((error2&ERROR2_OVERHEAT_INAIR) != 0)							text = text.concat("-Перегрев датчика в зоне платы-\r\n");		
        if((error2&ERROR2_NO_CONNECTION) != 0)							text = text.concat("-Потеря связи-\r\n");
        if((error2&ERROR2_TIMEOUT_VENTILATION) != 0)					text = text.concat("-Превышено время охлаждения датчика пламени-\r\n");
        
		return text;
    }

    
}
