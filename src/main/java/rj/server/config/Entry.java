/*
 * Maps a keyed XML element holding a list of Config children, using Simple XML annotations, and
 * updates those children by matching their trimmed keys.
 */
package rj.server.config;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Entry {	
	@Attribute
	private String key;
	
	@ElementList
	private List<Config> list;

	public List<Config> getConfig() {
		return list;
	}

	public String getKey() {
		return key;
	}
	
	public void saveData (String key, String value){
		
		for (Config conf:getConfig()) {
			if (conf.getKey().trim().equals(key)) {
				conf.setData(value);				
			}			
		}		
	}
	
	
	/**
	 * Unlike saveData, which sets data on every Config whose trimmed key matches, this updates
	 * only the first match.
	 */
	public void saveValue (String key, String value){
		
		for (Config conf:getConfig()) {
			if (conf.getKey().trim().equals(key)) {
				conf.setValue(value);
				return;
			}			
		}		
	}

}
