import java.io.InputStream;
import java.util.Hashtable;

/**
Loads a .properties file from the resource archive, reading each line as two-byte
little-endian characters. The .properties file is then kept in-memory and accessible
through the provided helper functions.
*/
public class ResourceBundle {
    
    private Hashtable table;
    private String path;
    
    /**
     * Loads the whole file at once; lookup reloads only if the table is missing.
     */
    public ResourceBundle(String filename) {
    	path = filename;
    	
    	load(filename);
    }
    
    /* Returns the value for the key, or null if there is none */
    public String getString(String key) {
    	// Keys are lowercased both when stored and when looked up, so lookups ignore case.
    	return lookup(key.toLowerCase());
    }

    /**
    Gets an int array of values separated by commas.
    */
	public int[] getIntArray(String key) {
		// Get strings delimited by ','
		String[] stringArray = getStringArray(key);
		
		// Array of int values to convert to
		int[] intArray = new int[stringArray.length];
		for (int i = 0; i < stringArray.length; i++) {
			intArray[i] = Integer.parseInt(stringArray[i]);
		}
		
		// Return the array
		return intArray;
	}

	/**
	Gets the string array of text delimited and separated by commas.
	*/
	public String[] getStringArray(String key) {
		String v = lookup(key.toLowerCase());
		if (v != null) {
			char[] array = v.toCharArray();
			// Count list size
			int listSize = 1;
			for (int i = 0; i < array.length; i++) {
				if (array[i] == ',') listSize++;
			}
			
			// Parse string array from buffer
			int lastIndex = 0;
			int curIndex = 0;
			String[] stringArray = new String[listSize];
			// Once the last field is reached, the rest of the string is taken as a whole. A
			// trailing comma leaves the last slot null.
			for (int i = 0; i < v.length(); i++) {
				if (v.charAt(i) == ',') {
					String name = v.substring(lastIndex, i);
					stringArray[curIndex] = name;
					lastIndex = i + 1;
					curIndex++;
				} else if (curIndex == listSize - 1) {
					stringArray[curIndex] = v.substring(lastIndex, v.length());
					break;
				}
			}
			
			// Return the complete string array
			return stringArray;
		} else return new String[] { "-1" };
	}
    
    private String lookup(String key) {
    	if (table == null) load(path);
    	return (String)table.get(key.toLowerCase());
    }
    
    /**
     * Returns -1 for a missing key, so -1 cannot be told apart from a stored -1.
     */
    public int getInt(String key) {
    	String s = lookup(key.toLowerCase());
    	if (s != null) return Integer.parseInt(s);
    	else return -1;
    }
    
    /**
     * Reads the file a byte at a time and splits on the two-byte '\n' (0x0A then 0x00 at an even
     * offset). Each line's bytes are paired low byte first into one char, so the file must be
     * two-byte little-endian.
     */
    public void load(String filename) {
        table = new Hashtable();
        
        InputStream in = null;
        boolean endOfStream = false;
        
        byte[] buffer = new byte[1];
        StringBuffer temp = new StringBuffer();
        int pos = 0;
        
        try {
            in = getClass().getResourceAsStream(filename);
            while (!endOfStream) {
                if (in.read(buffer) != -1) {
                    // A 0x0A low byte only ends the line when its high byte is 0x00, so a character
                    // such as U+4E0A stays whole.
                    if ((pos++ & 1) == 1 && buffer[0] == 0 && temp.charAt(temp.length() - 1) == '\n') {
                        temp.setLength(temp.length() - 1);
                        // New key-value pair
                        String newLine = temp.toString();
                        newLine = newLine.trim();
                        
                        StringBuffer newChars = new StringBuffer("");
                        char[] chars = new char[newLine.length()];
                        byte[] bytes = new byte[newLine.length()];
                        
                        // Convert chars to bytes for proper interpretation
                        newLine.getChars(0, newLine.length(), chars, 0);
                        for (int i = 0; i < chars.length; i++) {
                            // Each char here holds exactly one raw byte, since temp was filled
                            // byte by byte.
                            bytes[i] = (byte)chars[i];
                        }
                        
                        try {
                        	for (int i = 0; i < bytes.length; ) {
	                            int high = 0;
	                            int low = bytes[i++];
	                            // Java bytes are signed; adding 256 gives the unsigned 0..255
	                            // value.
	                            if (low < 0) {
	                                low += 256;
	                            }
	                            
	                            if (i < bytes.length) {
	                                high = bytes[i++];
	                                if (high < 0) {
	                                    high += 256;
	                                }
	                            }
	                            
	                            low += (high << 8);
	                            newChars.append((char)low);
	                        }
	                        newLine = newChars.toString();
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        
                        // Add key-value pair to table
                        if (!newLine.startsWith("#")) {
	                        if (newChars.length() > 2 && newLine.indexOf('=') != -1) {
	                            String key = newLine.substring(0, newLine.indexOf('=')).trim();
	                            String value = newLine.substring(newLine.indexOf('=') + 1).trim();
	                            
	                            table.put(key.toLowerCase(), value);
	                        }
                        }
                        
                        // Clears the buffer for the next line. Text after the last '\n' is never
                        // stored.
                        temp.setLength(0);
                    } else {
                        temp.append((char)buffer[0]);
                    }
                } else {
                    endOfStream = true;
                }
            }
        } catch (Exception e) {
            System.out.println("Error loading " + filename + e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                System.out.println("Error closing " + filename + e);
            }
        }
    }
    
}
