package com.pelviza.support.digibar.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelviza.support.digibar.internal.core.Keyverify;

import org.junit.jupiter.api.Test;

/**
 * The licence-key rules that need no workbench: a key that Keyverify refuses for every key type
 * has no feature shortcut. Only refused keys are tried here.
 */
class KeysUtilsTest {

	@Test
	void refusedKeyHasNoShortcut() {
		for (String key : new String[] { "ZZZZZ-ZZZZZ-ZZZZZ", "00000-00000-00000" }) { //$NON-NLS-1$ //$NON-NLS-2$
			for (int type = 0; type < 17; type++)
				assertEquals(0, Keyverify.verify(4, new String[] { "-t", Integer.toString(type), "-s", key }), key); //$NON-NLS-1$ //$NON-NLS-2$
			assertNull(KeysUtils.getKeyShortCut(key), key);
		}
	}
}
