/*
 * Holds three appearance objects with no checks: originalValue is set once by the constructor and
 * has no setter, while value and pendingValue start null and may be replaced or cleared at any
 * time. Stored objects are returned as they are, so callers share them.
 */
package com.solvalio.annotation.widget;

/**
 * The drawing model of an annotation: its normal, rollover and down appearances. Each is a
 * FormGroup, or a Hashtable of FormGroups keyed by appearance state.
 */
public class ValueHolder
{
	/**
	 * Assigned only by the constructor.
	 */
	private Object originalValue;
	private Object value;
	private Object pendingValue;

	//----------------------------------------------------------------------------------------------

	public ValueHolder(Object originalValue)
	{
		this.originalValue = originalValue;
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * @return the normal appearance
	 */
	public Object getOriginalValue()
	{
		return originalValue;
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * @return the rollover appearance, or null
	 */
	public Object getValue()
	{
		return value;
	}

	//----------------------------------------------------------------------------------------------

	public void setValue(Object value)
	{
		// Null is accepted and clears the slot.
		this.value = value;
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * @return the down appearance, or null
	 */
	public Object getPendingValue()
	{
		return pendingValue;
	}

	//----------------------------------------------------------------------------------------------

	public void setPendingValue(Object pendingValue)
	{
		this.pendingValue = pendingValue;
	}
}
