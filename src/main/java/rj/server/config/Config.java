/*
 * Holds one keyed setting bound by Simple XML: the key comes from an XML attribute, while value
 * and data are optional child elements.
 */
package rj.server.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Config {
	@Attribute
	private String key;

	@Element(required = false)
	private String value;

	@Element(required = false)
	private String data;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setData(String data) {
		this.data = data;
	}

}
