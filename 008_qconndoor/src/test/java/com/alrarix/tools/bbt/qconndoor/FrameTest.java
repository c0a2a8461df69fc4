package com.alrarix.tools.bbt.qconndoor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType3Message;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.RTASSocketConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASFeedbackRedirect;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASResult;
import com.alrarix.tools.bbt.qconndoor.internal.settings.RTASCredentials;
import com.alrarix.tools.bbt.qconndoor.internal.settings.RTASSetting;
import com.alrarix.tools.bbt.qconndoor.internal.settings.SecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetSocketConnection;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetAuthenticateChallengeResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackMismatchedVersion;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetResult;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetChallengeRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class FrameTest {

	private final SecureTargetSocketConnection target = new SecureTargetSocketConnection(new SecureTargetSetting("h", 1, 2, null), false);
	private final RTASSocketConnection rtas = new RTASSocketConnection(new RTASSetting("h", 1));

	private SecureTargetResult target(ByteBuffer frame) {
		return target.interpretFrame(new SecureTargetResult(Arrays.copyOf(frame.array(), 255), HRESULT.OK));
	}

	private RTASResult rtas(int code, byte[] body) {
		ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(8 + body.length).putShort((short) 1).putShort((short) code).put(body);
		return rtas.interpretFrame(new RTASResult(Arrays.copyOf(frame.array(), 255), HRESULT.OK));
	}

	@Test
	void targetFramesAreBigEndian() {
		byte[] data = new SecureTargetChallengeRequest(new SecureTargetSetting("h", 1, 2, null), new byte[] { 9 }).getData();
		assertArrayEquals(new byte[] { 0, 9, 0, 2, 0, 3, 0, 1, 9 }, data);

		SecureTargetAuthenticateChallengeResponse challenge = (SecureTargetAuthenticateChallengeResponse) target(ByteBuffer.allocate(21)
				.putShort((short) 21).putShort((short) 2).putShort((short) 9).putInt(2).putInt(1000).putShort((short) 2).putShort((short) 1)
				.put(new byte[] { 5, 6, 7 }));
		assertEquals(1000, challenge.getIterations());
		assertArrayEquals(new byte[] { 5, 6 }, challenge.getSalt());
		assertArrayEquals(new byte[] { 7 }, challenge.getChallenge());

		byte[] text = "Version mismatch, target version 1".getBytes();
		SecureTargetResult mismatch = target(ByteBuffer.allocate(10 + text.length).putShort((short) (10 + text.length))
				.putShort((short) 2).putShort((short) 2).putShort((short) 10).putShort((short) text.length).put(text));
		assertEquals(1, ((SecureTargetFeedbackMismatchedVersion) mismatch).getExpectedVersion());
	}

	@Test
	void badTargetFramesAreRefused() {
		assertEquals(HRESULT.INVALID_DATA, target(ByteBuffer.allocate(6).putShort((short) 300)).getStatus());
		assertEquals(HRESULT.INVALID_DATA, target(ByteBuffer.allocate(6).putShort((short) 4)).getStatus());
		assertEquals(HRESULT.INVALID_RTAS_FRAME_CODE, target(ByteBuffer.allocate(6).putShort((short) 6).putShort((short) 2).putShort((short) 77)).getStatus());
	}

	@Test
	void rtasFramesAreCheckedAgainstTheirLength() {
		RTASDecryptResponse decrypted = (RTASDecryptResponse) rtas(0x8008, new byte[] { 3, 0, 1, 0, 0, 1, 42, 8 });
		assertArrayEquals(new byte[] { 42 }, decrypted.getChallengeItem(0));
		assertNull(decrypted.getChallengeItem(2));
		assertArrayEquals(new byte[] { 8 }, decrypted.getBlobSignature());

		RTASFeedbackRedirect redirect = (RTASFeedbackRedirect) rtas(0x8010, new byte[] { 2, 0, 6, 0, 's', 'r', 'v', ':', '4', '2' });
		assertEquals("srv", redirect.getHostname());
		assertEquals(42, redirect.getPort());

		assertEquals(HRESULT.INVALID_DATA, rtas(0x8008, new byte[] { (byte) 200, 0, 100, 0 }).getStatus());
		assertEquals(HRESULT.INVALID_DATA, rtas(0x8010, new byte[] { 3, 0, (byte) 250, 0 }).getStatus());
		assertEquals(HRESULT.INVALID_DATA, rtas.interpretFrame(new RTASResult(new byte[] { 4, 0, 0, 0, 1, 0, 0x10, (byte) 0x80 }, HRESULT.OK)).getStatus());
	}

	@Test
	void unknownConfigurationReplyFailsTheRtasLogin() {
		RTASSocketConnection server = new RTASSocketConnection(new RTASSetting("h", 1)) {
			public HRESULT send(byte[] data) {
				return HRESULT.OK;
			}

			public HRESULT receive(byte[] data, int maxLen) {
				data[0] = 8;
				data[6] = 77;
				return HRESULT.OK;
			}
		};
		assertEquals(HRESULT.INVALID_RTAS_FRAME_CODE, server.authenticate(new RTASCredentials("user", "pw")));
	}

	@Test
	void ntlmResponsesMatchTheProtocol() throws Exception {
		byte[] message = new NTLMType3Message("user", "SecREt01", "ws", HexFormat.of().parseHex("0123456789abcdef")).getPayload();
		assertEquals("c337cd5cbd44fc9782a667af6d427c6de67c20c2d3e77c56" + "25a98c1c31e81847466b29b2df4680f39958fb8c213a9cc6",
				HexFormat.of().formatHex(Arrays.copyOfRange(message, message.length - 48, message.length)));
		assertEquals("user", new String(message, 64, 8, "UTF-16LE"));
	}
}
