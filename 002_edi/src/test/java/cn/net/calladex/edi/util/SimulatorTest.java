package cn.net.calladex.edi.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SimulatorTest {

	@Test
	void decryptGivesBackWhatEncryptTook() {
		byte[] plain = { 1, 2, 3, 4, (byte) 0x80, (byte) 0xFF, 0x7F, (byte) 0x90, 0x55, (byte) 0xAA, (byte) 0xC3, 0x3C, 9 };
		byte[] encrypted = new byte[plain.length];
		byte[] decrypted = new byte[plain.length];
		Simulator.encryptData(plain, encrypted, plain.length);
		assertFalse(Arrays.equals(plain, encrypted));
		Simulator.decryptData(encrypted, decrypted, plain.length);
		assertArrayEquals(plain, decrypted);
	}
}
