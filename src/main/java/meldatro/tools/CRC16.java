package meldatro.tools;

/**
 * CRC-16 with polynomial 0x1021, most significant bit first, no final xor. Seeded with 0xFFFF, a
 * frame followed by its CRC (high byte, then low byte) leaves 0.
 */
public class CRC16
{
	public static int updateByte(int b, int crc)
	{
		// The byte goes into the top half; the 8 shifts below handle one bit each.
		crc ^= (b & 0xFF) << 8;
		for (int i = 0; i < 8; i++)
		{
			if ((crc & 0x8000) != 0)
				crc = (crc << 1) ^ 0x1021;
			else
				crc <<= 1;
		}
		// Drops the bits shifted above 16, so the next call starts from a 16-bit value.
		return crc & 0xFFFF;
	}
}
