/*
 * Maps a named XML root holding Entry groups and looks up configuration values in two levels,
 * first by Entry key and then by Config key inside it.
 */
package rj.server.config;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ServerConfig {

	@ElementList
	private List<Entry> lists;
	
	@Attribute	 
	private String name; 

	public String getName() {
		return name;
	}



	public void setProperties(List<Entry> lists) {
		this.lists = lists;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
	public List<Entry> getProperties () {
		return this.lists;
	}
	
	/**
	 * Keys are compared exactly, without trimming, and a later Entry with the same key is searched
	 * if the first lacks innerKey; a missing value or any exception during the search yields "".
	 */
	public String getContent (String key, String innerKey) {
		
			try {

				for (Entry entry : getProperties()) {

					if (entry.getKey().equals(key)) {

						for (Config config : entry.getConfig()) {
							if (config.getKey().equals(innerKey)) {
								String value = config.getValue();
								return value == null ? "" : value.trim();
							}
						}
					}
				}
			} catch (Exception err) {
	
			}
		
		
		return "";
	}
	
	public Entry getContent (String key) {
		
		for(Entry entry:getProperties()){
			
			if (entry.getKey().equals(key) ) return entry;
		}
	
		
		return null;
	}
}
