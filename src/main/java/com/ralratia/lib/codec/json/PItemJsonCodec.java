package com.ralratia.lib.codec.json;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PItem;
import com.braromex.smartMove.common.ralratia.json.PMessage;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.codec.BeanCodec;
import com.ralratia.lib.codec.BeanCodecException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A simple JSON {@link BeanCodec} for any {@link PItem} implementations.
 * 
 * 
 * @param <T> The object type
 */
public class PItemJsonCodec<T extends PItem> implements BeanCodec<T> {

	/**
	 * Each codec holds only its target class, so these shared instances can be used by any caller.
	 */
	public static final PItemJsonCodec<PBooking> BOOKING = PItemJsonCodec.forType(PBooking.class);

	public static final PItemJsonCodec<PPhoneAddress> ADDRESS = PItemJsonCodec
			.forType(PPhoneAddress.class);

	public static final PItemJsonCodec<PFleet> FLEET = PItemJsonCodec.forType(PFleet.class);

	public static final BeanCodec<PMessage> MESSAGE = new MessageCodecJSON();

	private final Class<T> clas;

	public PItemJsonCodec(Class<T> t) {
		this.clas = t;
	}

	/**
	 * Create a JSON codec for the given type.
	 * 
	 * @param t The class of the items to encode and decode.
	 * @return An instance of a JSON codec for the type t.
	 */
	public static <B extends PItem> PItemJsonCodec<B> forType(Class<B> t) {
		return new PItemJsonCodec<B>(t);
	}

	@Override
	public String encode(T t) throws BeanCodecException {
		JSONObject result = new JSONObject();
		try {
			t.writeObject(result);
		} catch (JSONException e) {
			throw new BeanCodecException(e);
		}
		return result.toString();
	}

	@Override
	public T decode(String str) throws BeanCodecException {
		// A fresh instance is created per call, so decoded objects are never shared between calls.
		T decoded = createNewInstnace();
		try {
			decoded.readObject(new JSONObject(str));
		} catch (JSONException e) {
			throw new BeanCodecException(e);
		}
		return decoded;
	}

	/**
	 * Create a new instance to be decoded.
	 * 
	 * @return The new instance.
	 * @throws BeanCodecException if there is an instantiation error.
	 */
	protected T createNewInstnace() throws BeanCodecException {
		try {
			// This requires an accessible no-argument constructor. Any failure, including an
			// exception thrown by that constructor, is wrapped in BeanCodecException.
			return clas.newInstance();
		}
		catch (Exception instantiationError) {
			throw new BeanCodecException(instantiationError);
		}
	}
}
