package cn.net.calladex.edi.util;

/**
 * A class sample for encrypt and decrypt bytes
 */
public class Simulator
{
	private static final int EncryptBak_Lowword_Data = 0x0001;
	private static final int EncryptBak_Highword_Data = 0x0002;
	private static final int DecryptBak_Highword_Data = 0x0000;
	private static final int DecryptBak_Lowword_Data = 0x0001;
	private static final int bufferLength = 40;

	/**
	 * Encrypt a byte array. This algorithm is not strong for
	 * security
	 * 
	 * @param inBlock
	 * @param outBlock
	 * @param blockLength
	 */
	public static void encryptData(byte[] inBlock, byte[] outBlock,  int blockLength)
	{
		short[] block = new short[bufferLength];

		for (int i=0; i < blockLength/4; i++)
		{
			short x1 = (short)(inBlock[4*i+1]<<8);
			short x2 = (short)(inBlock[4*i]&0xFF);
			short x = (short)(x1+x2);
			block[EncryptBak_Lowword_Data] = x;
			short y1 = (short)(inBlock[4*i+3]<<8);
			short y2 = (short)(inBlock[4*i+2]&0xFF);
			short y = (short)(y1+y2);
			block[EncryptBak_Highword_Data] = y;
			encryptBlock(block);
			outBlock[4*i]=(byte)(block[EncryptBak_Lowword_Data]&0x00FF);
			outBlock[4*i+1]=(byte)((block[EncryptBak_Lowword_Data]>>8)&0x00FF);
			outBlock[4*i+2] =(byte)( block[EncryptBak_Highword_Data]&0x00FF);
			outBlock[4*i+3]=(byte)((block[EncryptBak_Highword_Data]>>8)&0x00FF);
		}
		
		for (int i = (blockLength&~3); i < blockLength; i++)
			outBlock[i] = inBlock[i];
	}


/**
 * Decrypt a byte array. This algorithm is not strong for
 * security
 * 
 * @param inBlock
 * @param outBlock
 * @param blockLength
 */
public static void decryptData(byte[] inBlock, byte[] outBlock, int blockLength)
{
	short[] block = new short[bufferLength];

	for (int i=0;i < blockLength/4; i++)
	{
		short x1 = (short)(inBlock[4*i+1]<<8);
		short x2 = (short)(inBlock[4*i]&0xFF);
		short x = (short)(x1+x2);
		block[DecryptBak_Lowword_Data] = x;
		short y1 = (short)(inBlock[4*i+3]<<8);
		short y2 = (short)(inBlock[4*i+2]&0xFF);
		short y = (short)(y1+y2);
		block[DecryptBak_Highword_Data] = y;
		decryptBlock(block);
		outBlock[4*i]=(byte)(block[DecryptBak_Lowword_Data]&0x00FF);
		outBlock[4*i+1]=(byte)((block[DecryptBak_Lowword_Data]>>8)&0x00FF);
		outBlock[4*i+2] =(byte)( block[DecryptBak_Highword_Data]&0x00FF);
		outBlock[4*i+3]=(byte)((block[DecryptBak_Highword_Data]>>8)&0x00FF);
	}
	for (int i = (blockLength&~3); i < blockLength; i++)
	outBlock[i] = inBlock[i];
	
}


private static void encryptBlock(short[] p)
{
	p[23] = (short) (p[1] + p[2]);
	p[28] = (short) (p[2] + p[23]);
	p[35] = (short) (p[28] + p[23]);

	// 6times 1 bit left shift
	for (short i = 0; i < 6; i++)
		p[35] = (short) ((p[35] << 1) + ((p[35] >> 15) & 1));
	p[5] = (short) (p[23] - p[35]);

	p[2] = p[35];
	p[1] = p[5];

}

private static void decryptBlock(short[] p)
{
	p[20] = (short) (p[1] + p[0]);
	// 6times 1 bit right shift
	for (short i = 0; i < 6; i++)
		p[0] = (short) (((p[0] & 0xFFFF) >> 1) + (p[0] << 15));
	p[9] = (short) (p[0] - p[20]);
	p[24] = (short) (p[9] - p[20]);
	p[21] = (short) (p[20] - p[24]);
	p[0] = p[24];
	p[1] = p[21];

}
}
