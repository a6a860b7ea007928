package com.pelviza.addp.net.message;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The payload of an ADDP message: the fields of one message type.
 */
public class AddpMessageData {

	private final MessageType type;
	private final Map<DataType, byte[]> fields = new LinkedHashMap<DataType, byte[]>();

	/**
	 * Creates an empty payload for the given message type.
	 * 
	 * @param type The message type.
	 */
	public AddpMessageData(MessageType type) {
		this.type = type;
	}

	/**
	 * Sets a field.
	 * 
	 * @param dataType The field.
	 * @param value The field value.
	 * @throws MalformedAddpMessage if the field does not belong to this message type or has a
	 *         wrong size.
	 */
	public void setData(DataType dataType, byte[] value) throws MalformedAddpMessage {
		DataType[] layout = type.getLayout();
		if (layout != null ? !Arrays.asList(layout).contains(dataType) : dataType.getTag() < 0)
			throw new MalformedAddpMessage(dataType + " is no field of " + type); //$NON-NLS-1$
		if (value == null || value.length > 255 || (dataType.getSize() >= 0 && value.length != dataType.getSize()))
			throw new MalformedAddpMessage("Wrong size of " + dataType); //$NON-NLS-1$
		fields.put(dataType, value.clone());
	}

	/**
	 * Returns a field.
	 * 
	 * @param dataType The field.
	 * @return The value, {@code null} if the field is not set.
	 */
	public byte[] getData(DataType dataType) {
		byte[] value = fields.get(dataType);
		return value == null ? null : value.clone();
	}

	/**
	 * Encodes the payload: a request's fields in layout order, a reply's as tag | length | value.
	 * 
	 * @return The payload bytes.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataType[] layout = type.getLayout();
		if (layout != null) {
			for (DataType dataType : layout) {
				byte[] value = fields.get(dataType);
				if (value == null)
					throw new IllegalStateException(type + " request without " + dataType); //$NON-NLS-1$
				out.write(value, 0, value.length);
			}
		} else {
			for (Map.Entry<DataType, byte[]> field : fields.entrySet()) {
				out.write(field.getKey().getTag());
				out.write(field.getValue().length);
				out.write(field.getValue(), 0, field.getValue().length);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Decodes the payload of a message of the given type.
	 * 
	 * @param type The message type.
	 * @param payload The payload bytes.
	 * @return The payload.
	 * @throws MalformedAddpMessage if the payload breaks the layout of the type.
	 */
	public static AddpMessageData parse(MessageType type, byte[] payload) throws MalformedAddpMessage {
		AddpMessageData data = new AddpMessageData(type);
		DataType[] layout = type.getLayout();
		int pos = 0;
		if (layout != null) {
			int length = -1;
			for (DataType dataType : layout) {
				int size = dataType.getSize() >= 0 ? dataType.getSize() : length;
				if (pos + size > payload.length)
					throw new MalformedAddpMessage(type + " request cut short at " + dataType); //$NON-NLS-1$
				byte[] value = Arrays.copyOfRange(payload, pos, pos + size);
				data.fields.put(dataType, value);
				pos += size;
				length = value.length == 1 ? value[0] & 0xff : -1;
			}
			if (pos != payload.length)
				throw new MalformedAddpMessage(type + " request longer than its fields"); //$NON-NLS-1$
		} else {
			while (pos < payload.length) {
				if (pos + 2 > payload.length || pos + 2 + (payload[pos + 1] & 0xff) > payload.length)
					throw new MalformedAddpMessage(type + " field cut short"); //$NON-NLS-1$
				DataType dataType = DataType.fromTag(payload[pos] & 0xff);
				int size = payload[pos + 1] & 0xff;
				// fields of unknown tags are skipped
				if (dataType != null) {
					if (dataType.getSize() >= 0 && size != dataType.getSize())
						throw new MalformedAddpMessage("Wrong size of " + dataType); //$NON-NLS-1$
					data.fields.put(dataType, Arrays.copyOfRange(payload, pos + 2, pos + 2 + size));
				}
				pos += 2 + size;
			}
		}
		return data;
	}
}
