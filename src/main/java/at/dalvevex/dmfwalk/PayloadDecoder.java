/*
 * Splits a QR payload of ";"-separated key=value items into a map and reads fields by fixed keys.
 * For example, "id=3;title=X" gives id 3 and title "X", and any key not present reads as "". A
 * payload that splits into a single item gets id "0" and a fixed title instead of being parsed.
 */
package at.dalvevex.dmfwalk;

import java.util.HashMap;

public class PayloadDecoder
{
    public final String ID = "id";
    public final String TITLE = "title";
    public final String SUBTITLE = "subtitle";
    public final String AUTHOR = "author";
    public final String TRANSLATION = "translation";
    public final String SOUND = "sound";
    public final String DIRECTOR = "director";
    public final String CAST = "cast";

    private HashMap<String, String> store = new HashMap<>();
    private String payload = null;
    public PayloadDecoder(String payload)
    {
        this.payload = payload;
        String[] items = payload.split(";");
        // Trailing empty items are dropped by split, so "id=3;" is one item and takes the fallback
        // branch.
        if(items.length > 1) {
            for (String item : items) {
                decodeKeyValues(item);
            }
        } else {
            store.put(ID, "0");
            store.put(TITLE, "QR Code nicht erkannt");
        }
    }

    private void decodeKeyValues(String data)
    {
        // An item without "=" throws ArrayIndexOutOfBoundsException. The value runs from the first
        // "=" to the end of the item, and may be empty.
        String key = data.split("=", 2)[0];
        String value = data.split("=", 2)[1];
        // A repeated key keeps the value from its last item.
        store.put(key, value);
    }


    private String getValue(String k)
    {
        return store.containsKey(k) ? store.get(k) : "";
    }

    /**
     * An absent id reads as "", which Integer.parseInt rejects with NumberFormatException.
     */
    public int getId() {return Integer.parseInt(getValue(ID));}
    public String getTitle() {return getValue(TITLE);}
    public String getSubTitle() {return getValue(SUBTITLE);}
    public String getAuthor() {return getValue(AUTHOR);}
    public String getTranslation() {return getValue(TRANSLATION);}
    public String getSound() {return getValue(SOUND);}
    public String getDirector() {return getValue(DIRECTOR);}
    public String getCast() {return getValue(CAST);}
}
