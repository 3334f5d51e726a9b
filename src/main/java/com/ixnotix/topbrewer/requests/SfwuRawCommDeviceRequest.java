package com.ixnotix.topbrewer.requests;

import com.ixnotix.topbrewer.sfwu.SfwuConv;

import java.util.Arrays;

public class SfwuRawCommDeviceRequest extends DeviceRequest {
		
	private final byte[] bytes;
	
	public SfwuRawCommDeviceRequest(byte[] bytes) {
		this.bytes = bytes;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
		
	public short getSFWUCommand() {
		// With fewer than 5 bytes this falls back to command 0.
		return bytes.length > 4 ? (short)SfwuConv.toInt16(bytes, 4) : super.getSFWUCommand();
	}

	@Override
	public byte[] getSFWUData() {	
		// Length is read at offset 8 and the payload starts at 12. A length beyond the bytes
		// present falls back to the default data.
		if (bytes.length >= 12) {
			int len = SfwuConv.toInt32(bytes, 8);
			if (bytes.length - 12 >= len) {
				return Arrays.copyOfRange(bytes, 12, len + 12);
			}
		}
		return super.getSFWUData();
	}
}
