package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * J17: an external IM network whose account is set and whose auto-login is on (setting 4 for the
 * first network) is signed in right after the messenger's own sign-in (206).
 */
public class ImAutoLoginIT {

	@Test
	public void networkSignedInAfterLogin() throws Exception {
		Emulator.startWithGateway();
		Emulator.gatewayActivated("alice", "secret1", "+4915100000001");
		@SuppressWarnings("unchecked")
		Map<Integer, byte[]> profile = (Map<Integer, byte[]>) Emulator.field(((Map<?, ?>) Emulator.gatewayState("store.accounts")).get("alice"), "im");
		profile.put(15, "alice@im1.example".getBytes("UTF-8"));
		profile.put(16, "pw1".getBytes("UTF-8"));
		Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "readIntSetting", 4);
		Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "writeIntSetting", 4, 1);
		Emulator.logIn("alice", "secret1");
		ImNetworkIT.waitForSignedIn(true);
		Emulator.waitForScreen(10);
		assertEquals("[2]", String.valueOf(Emulator.field(Emulator.online("alice"), "networks")));
	}
}
