package unnamed;

/**
 * One entry of the key-to-entry table RecordStorage keeps in store G1. meta holds
 * {String, Long, String}; data is the payload, written only when it is a byte[] and kind is not 1.
 */
public final class StoredEntry {
	public String name;
	public String label;
	public Object[] meta;
	public int size;
	public byte kind;
	public boolean marked;
	public byte state;
	public Object data;
}
