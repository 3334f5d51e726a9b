package com.ixnotix.topbrewer.sfwu;

import com.ixnotix.topbrewer.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the packets of a multi-packet transfer and joins their payloads into one byte array.
 */
public class SfwuComposedData {

	private final ByteArrayOutputStream BUFFER = new ByteArrayOutputStream();

	/**
	 * All packet types that compose together to one logical data unit
	 */
	public boolean isPacketComposeable(byte[] subBuffer) {
		// The packet type is the big-endian 16-bit value in header bytes 4 and 5.
		int packetType = SfwuConv.toInt16(subBuffer, 4);
		return packetType == 160
				|| packetType == 32928
				|| packetType == 161
				|| packetType == 32929
				|| packetType == 162
				|| packetType == 32930;
	}

	public void addPacket(byte[] subBuffer) {
		// Packets of any other type are dropped, so the buffer holds only first, continuation and
		// last packets.
		if (isPacketComposeable(subBuffer)) {
			try {
				BUFFER.write(subBuffer);
			} catch (IOException e) {
				Logger.error("failed to write to buffer" + BUFFER, e);
			}
		}
	}

	public byte[] getComposedData(SFWU sfwu) {
		// Returns null while nothing is buffered, and also when extraction throws.
		if (BUFFER.size() > 0) {
			try {
				return extractComposedData(sfwu, BUFFER.toByteArray());
			} catch (Exception e) {
				Logger.debug("could not extract data from buffer", e);
				return null;
			}
		}
		return null;
	}

	private byte[] extractComposedData(SFWU sfwu, byte[] subBuffer)
	{
		// Fewer than 12 bytes cannot hold a packet, so there is nothing to extract.
		if (subBuffer.length < 12)
			return null;

		ByteBuffer responseBuffer = ByteBuffer.allocate(subBuffer.length)
				.put(subBuffer);
		ByteArrayOutputStream dataBufferStream = new ByteArrayOutputStream();
		boolean doesContainRawData = false;
		// Types accepted next. A block must start with 160 or 32928, and each accepted packet
		// replaces this list with the types allowed to follow it. A packet of any other type is
		// not written but is still removed from the buffer.
		List<Integer> packetArray = new ArrayList<Integer>();
		packetArray.add(160);
		packetArray.add(32928);

		do {

			byte[] responseBufferBin = responseBuffer.array();
			byte[] packetBin = sfwu.packetAvailable(responseBufferBin);
			if (packetBin != null) {

				boolean headerOk = sfwu.sfwuHeaderVerify(packetBin);

				if (headerOk) {
					headerOk = sfwu.sfwuHeaderVerify(packetBin);
					if (headerOk) {

						int packetType = SfwuConv.toInt16(packetBin, 4);
						if (packetArray.contains(packetType)) {
							packetArray.clear();
							byte[] dataBufferPayloadBinary = sfwu
									.extractData(packetBin);
							// A leading zero payload byte is dropped, e.g. payload {0, 7, 8}
							// contributes {7, 8}.
							int startIndex = dataBufferPayloadBinary.length > 0 ? (dataBufferPayloadBinary[0] == 0) ? 1
									: 0 : 0;
							int length = dataBufferPayloadBinary.length
									- startIndex;
							// each block is a first packet, any number of
							// continuation packets and a last packet
							switch (packetType) {
							case 160:
								dataBufferStream.write(
										dataBufferPayloadBinary, startIndex,
										length);
								packetArray
										.add(161);
								packetArray
										.add(162);
								break;
							case 161:
								dataBufferStream.write(
										dataBufferPayloadBinary, startIndex,
										length);
								packetArray
										.add(161);
								packetArray
										.add(162);
								break;
							case 162:
								dataBufferStream.write(
										dataBufferPayloadBinary, startIndex,
										length);
								// After a last packet the list stays empty, so any later packets
								// are skipped. Only a last packet makes the result non-null, so an
								// unfinished block yields null.
								doesContainRawData = true;
								break;
							case 32928:
								dataBufferStream.write(
										dataBufferPayloadBinary, startIndex,
										length);
								packetArray
										.add(32929);
								packetArray
										.add(32930);
								break;
							case 32929:
								dataBufferStream.write(
										dataBufferPayloadBinary, startIndex,
										length);
								packetArray
										.add(32929);
								packetArray
										.add(32930);
								break;
							case 32930:
								dataBufferStream.write(
										dataBufferPayloadBinary, startIndex,
										length);
								doesContainRawData = true;
								break;
							}

						}
					}
				}
				// clean Buffer
				int index = indexOf(responseBufferBin, packetBin);
				if (index >= 0) {
					// Only the bytes after the consumed packet are kept for the next pass.
					int startIndex = index + packetBin.length;
					responseBuffer = ByteBuffer
							.allocate(responseBufferBin.length - startIndex + 1);
					responseBuffer.put(responseBufferBin, startIndex,
							responseBufferBin.length - startIndex);
				} else {
					responseBuffer = ByteBuffer.allocate(0);
				}

			} else {
				// No further packet can be found, so the loop ends.
				responseBuffer = ByteBuffer.allocate(0);
			}

		} while (responseBuffer.capacity() > 0);

		if (doesContainRawData)
			BUFFER.reset(); // the transfer is complete: the next one starts afresh
		return doesContainRawData ? dataBufferStream.toByteArray() : null;
	}

	/**
	 * Returns the index within the source of the first occurrence of the
	 * target bytes.
	 *
	 * @param source
	 *            the bytes being searched.
	 * @param target
	 *            the bytes being searched for.
	 * @return the index of the first occurrence, or -1 if the target is not
	 *         found.
	 */
	private static int indexOf(byte[] source, byte[] target) {

		int sourceOffset = 0;
		int targetOffset = 0;
		int sourceCount = source.length;
		int targetCount = target.length;
		int fromIndex = 0;

		// The target must be non-empty because its first byte is read unconditionally.
		byte first = target[targetOffset];
		byte[] sourceArray = source;
		int min = sourceOffset;
		int max = sourceOffset + (sourceCount - targetCount);

		int i = min + fromIndex;
		startSearchForFirstChar: while (true) {
			/* Look for first byte of pattern */
			while (i <= max && sourceArray[i] != first)
				i++;
			if (i <= max) {
				/* Found first byte, now look at the rest of the target */
				int j = i + 1;
				int end = j + targetCount - 1;
				for (int k = 1; j < end; j++, k++)
					if (sourceArray[j] != target[k]) {
						i++;
						/* Look for the first byte again. */
						continue startSearchForFirstChar;
					}
				return i - sourceOffset;
				/* All bytes of the target matched. */
			}
			return -1;
		}
	}

}
