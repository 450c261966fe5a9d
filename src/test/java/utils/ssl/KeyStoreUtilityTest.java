package utils.ssl;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A keystore file picked for the server's SSL certificate that holds no keystore.
 */
public class KeyStoreUtilityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(expected = IOException.class)
	public void emptyKeystoreFileIsRefusedAsUnreadable() throws Exception {
		KeyStoreUtility.openKeystore(tmp.newFile("keystore"), "changeit", "changeit");
	}
}
