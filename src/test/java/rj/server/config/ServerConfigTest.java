/*
 * Checks ServerConfig lookups against the shipped config.xml and an inline document, then writes
 * edited settings through the Simple XML Persister and reads them back.
 */
package rj.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringWriter;
import java.util.List;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class ServerConfigTest {

	private final Persister persister = new Persister();

	@Test
	public void shippedConfigAnswersLookups() throws Exception {
		ServerConfig config = persister.read(ServerConfig.class, getClass().getResourceAsStream("/config.xml"));
		assertEquals("html,htm,php", config.getContent("VALIDFILE", "HTML"));
		assertEquals("0", config.getContent("INPUTOPT", "IMG"));
		assertEquals("", config.getContent("INPUTFILE", "INDIR"));
		// A missing inner key or outer key gives an empty string, while a one-argument lookup of
		// an unknown list gives null.
		assertEquals("", config.getContent("INPUTOPT", "NONE"));
		assertEquals("", config.getContent("NONE", "JS"));
		assertNull(config.getContent("NONE"));
	}

	@Test
	public void saveValueChangesFirstMatchSaveDataEveryMatchAndBothAreWritten() throws Exception {
		ServerConfig config = persister.read(ServerConfig.class, "<serverConfig name='t'><lists><entry key='E'><list>"
				+ "<config key=' A '><value> 1 </value></config><config key='A'><value>2</value></config>"
				+ "</list></entry></lists></serverConfig>");
		// The stored value " 1 " comes back as 1, so lookups trim the value they return.
		assertEquals("1", config.getContent("E", " A "));

		// Looking up "A" changes the entry stored as " A ", so whitespace around keys is ignored
		// when matching.
		config.getContent("E").saveValue("A", "3");
		config.getContent("E").saveData("A", "d");
		StringWriter written = new StringWriter();
		persister.write(config, written);

		List<Config> list = persister.read(ServerConfig.class, written.toString()).getContent("E").getConfig();
		assertEquals("3", list.get(0).getValue());
		assertEquals("2", list.get(1).getValue());
		// Splitting on the data element gives three pieces only if it occurs twice, once in each
		// matching entry.
		assertEquals(3, written.toString().split("<data>d</data>").length);
	}
}
