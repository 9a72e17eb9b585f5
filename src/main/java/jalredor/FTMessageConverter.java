/*
 * Turns FTMessage trees into encrypted JSON text and back. On writing, properties objects, lists,
 * arrays and maps are flattened into plain lists and maps, serialized with Gson and AES-encrypted
 * with the configured key. On reading, the text is decrypted and parsed into Gson's generic maps
 * and lists, then rebuilt; a map carrying ClassIdentifier becomes an FTMessage subclass chosen by
 * the data source or by reflection. Both sides must use the same encryption key.
 * getAllMessagesFromParent separately walks a properties tree and collects every nested properties
 * object.
 */
package jalredor;

import aes.AES;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FTMessageConverter {

	private Gson _gson;
	private String _encryptionKey;
	/**
	 * Asked first for each class identifier; when unset, only reflection is used.
	 */
	private FTMessageConverterDataSource _dataSource;

	public FTMessageConverter() {
		_gson = new Gson();
	}

	public String convertMessageToString(FTMessage message) {
		Object simpleMessage = complexToSimple(message);
		// Gson sees only maps, lists and plain values, so the subclass's own fields never shape
		// the JSON.
		String json = _gson.toJson(simpleMessage);
		return encryptString(json);
	}

	public FTMessage convertStringToMessage(String messageAsString) {
		// The cast cannot fail, because the overload returns null unless the result is an
		// FTMessage.
		return (FTMessage) convertStringToMessage(messageAsString,
				FTMessage.class);
	}

	public Object convertStringToMessage(String messageAsString, Class<?> clazz) {
		// Null or empty input returns null without trying to decrypt.
		if (messageAsString == null || messageAsString.equals(""))
			return null;

		String json = decryptString(messageAsString);
		// Parsing as Object gives LinkedTreeMap for objects, lists for arrays and Double for
		// numbers; FTProperties also stores numbers as Double.
		Object message = simpleToComplex(_gson.fromJson(json, Object.class));
		// For example, a top-level JSON list, or an FTResponse requested when the text decodes to
		// a different message type, yields null.
		if (!clazz.isInstance(message))
			return null;

		return message;
	}

	/**
	 * Recursive: a map with ClassIdentifier becomes a message, a map without it becomes a HashMap,
	 * a list becomes an ArrayList, and any other value is returned as is.
	 */
	private Object simpleToComplex(Object object) {
		Object newObject = null;
		if (object instanceof LinkedTreeMap<?, ?>) {
			LinkedTreeMap<?, ?> linkedTreeMap = (LinkedTreeMap<?, ?>) object;
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			newObject = hashMap;

			FTMessage message = null;
			String classIdentifier = (String) linkedTreeMap
					.get(FTMessage.ClassIdentifierProperty);
			if (classIdentifier != null) {
				FTMessage propertiesContainer = null;
				if (_dataSource != null)
					propertiesContainer = _dataSource
							.createMessageForClassIdentifier(classIdentifier);
				if (propertiesContainer == null) {
					Class<?> clazz = null;
					try {
						// Tries the jalredor package, then jalredor.valueObjects; a class with no
						// no-argument constructor or not an FTMessage falls back to plain
						// FTMessage.
						clazz = Class.forName("jalredor." + classIdentifier);
					} catch (Exception e) {
					}
					// The second package is tried only when the first lookup found nothing.
					if (clazz == null) {
						try {
							clazz = Class.forName("jalredor.valueObjects."
									+ classIdentifier);
						} catch (Exception e) {
						}
					}
					if (clazz != null) {
						Object temp = null;
						try {
							temp = clazz.newInstance();
						} catch (Exception e) {
						}
						if (temp != null && temp instanceof FTMessage)
							propertiesContainer = (FTMessage) temp;
					}
				}

				// An unknown identifier still yields a plain FTMessage, so its properties are
				// kept.
				message = (propertiesContainer != null ? propertiesContainer
						: new FTMessage());
				// The message's own property map replaces the empty HashMap made above.
				hashMap = (HashMap<String, Object>) message.getProperties();
				// ClassIdentifier is copied in by the loop below like any other key, overwriting
				// the stamp the constructor set.
				newObject = message;
			}
			for (Object tempKey : linkedTreeMap.keySet()) {
				Object tempObject = simpleToComplex(linkedTreeMap.get(tempKey));
				if (message != null) {
					// Going through setProperty drops null values, turns integral numbers into
					// Double and fires change events.
					message.setProperty((String) tempKey, tempObject);
				} else {
					hashMap.put((String) tempKey, tempObject);
				}
			}

		} else if (object instanceof List<?>) {
			List<?> list = (List<?>) object;
			ArrayList<Object> arrayList = new ArrayList<Object>();
			newObject = arrayList;

			for (int i = 0; i < list.size(); i++) {
				arrayList.add(simpleToComplex(list.get(i)));
			}
		} else {
			newObject = object;
		}

		return newObject;
	}

	/**
	 * Inverse of simpleToComplex: properties objects become their property map, lists and arrays
	 * become ArrayLists and maps are rebuilt with converted values; map keys must be Strings.
	 */
	private Object complexToSimple(Object object) {
		Object json;
		if (object instanceof FTProperties) {
			// The map includes ClassIdentifier, which lets the reading side restore the type.
			json = complexToSimple(((FTProperties) object).getProperties());
		} else if (object instanceof List<?>) {
			List<?> list = (List<?>) object;
			ArrayList<Object> arrayList = new ArrayList<Object>();
			for (int i = 0; i < list.size(); i++) {
				arrayList.add(complexToSimple(list.get(i)));
			}
			json = arrayList;
		} else if (object != null && object.getClass().isArray()) {
			ArrayList<Object> arrayList = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(object); i++) {
				arrayList.add(complexToSimple(Array.get(object, i)));
			}
			json = arrayList;
		} else if (object instanceof Map<?, ?>) {
			HashMap<?, ?> hashMap = (HashMap<?, ?>) object;
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			for (Object key : hashMap.keySet()) {
				tempHashMap.put((String) key,
						complexToSimple(hashMap.get((String) key)));
			}
			json = tempHashMap;
		} else
			json = object;
		return json;
	}

	private String encryptString(String string) {
		return AES.encrypt(string, _encryptionKey);
	}

	private String decryptString(String string) {
		return AES.decrypt(string, _encryptionKey);
	}

	/**
	 * The parent comes first, followed by nested objects in depth-first order.
	 */
	public static ArrayList<FTProperties> getAllMessagesFromParent(
			FTProperties properties) {
		ArrayList<FTProperties> array = new ArrayList<FTProperties>();
		addAllMessagesFromParent(properties, array);
		return array;
	}

	/**
	 * Anything that is not a properties object, null included, adds nothing; the walk descends
	 * into nested properties, array elements and map values, but not into lists.
	 */
	public static void addAllMessagesFromParent(Object object, ArrayList<FTProperties> array) {
		if (object == null)
			return;

		if (!(object instanceof FTProperties))
			return;

		FTProperties properties = (FTProperties) object;
		array.add(properties);

		for (Object value : properties.getProperties().values()) {
			if (value instanceof FTProperties) {
				addAllMessagesFromParent((FTProperties) value, array);
			} else if (value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					addAllMessagesFromParent(Array.get(value, i), array);
				}
			} else if (value instanceof Map<?, ?>) {
				HashMap<?, ?> hashMap = (HashMap<?, ?>) value;
				for (Object key : hashMap.keySet()) {
					addAllMessagesFromParent(hashMap.get(key), array);
				}
			}
		}
	}

	/*
	 * Getters and Setters
	 */

	public String getEncryptionKey() {
		return _encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		_encryptionKey = encryptionKey;
	}

	public FTMessageConverterDataSource getDataSource() {
		return _dataSource;
	}

	public void setDataSource(FTMessageConverterDataSource dataSource) {
		_dataSource = dataSource;
	}
}
