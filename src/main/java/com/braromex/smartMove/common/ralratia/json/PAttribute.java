/*
 * One vehicle attribute (id, name, description, required and vehicleType flags), mapped to and
 * from a flat JSON object; list responses build one instance per array element.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PAttribute extends PItem
{
	/**
	 * -1 marks an attribute whose id was never set or read.
	 */
	private int id = -1;
	private boolean required = false;
	private String name = "";
	private String description = "";
	private boolean vehicleType = false;

	@Override
	public void readObject( JSONObject jObj ) throws JSONException {

		id = jObj.getInt("id");
		name = jObj.optString("name", "");
		required = jObj.optBoolean("required", false);
		description = jObj.optString("description", "");
		vehicleType = jObj.optBoolean("vehicleType", false);
	}

	@Override
	public void writeObject( JSONObject jObj ) throws JSONException {

		jObj.put("id", id);
		jObj.put("name", name);
		jObj.put("required", required);
		jObj.put("description", description);
		jObj.put("vehicleType", vehicleType);
	}

	@Override
	public String toString() {
		return "PAttribute ["
				+ "id=" + id
				+ ", required=" + required
				+ ", name=" + name
				+ ", description=" + description
				+ ", vehicleType=" + vehicleType
				+ "]";
	}

	public int getId() {
		return id;
	}

	public void setId( int id ) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired( boolean required ) {
		this.required = required;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription( String description ) {
		this.description = description;
	}

	public boolean isVehicleType() {
		return vehicleType;
	}

	public void setVehicleType( boolean vehicleType ) {
		this.vehicleType = vehicleType;
	}

	/**
	 * Builds a catch-all entry with id 0 and vehicleType true, named "Any", distinct from the -1
	 * id of an unset attribute. A new instance is created on each call, so callers may change it
	 * freely.
	 */
	public static PAttribute getDefaultAttribute()
	{
		PAttribute attr = new PAttribute();
		attr.setId( 0 );
		attr.setVehicleType( true );
		attr.setRequired( false );
		attr.setName( "Any" );
		attr.setDescription( "Any vehicle type" );
		return attr;
	}
}
