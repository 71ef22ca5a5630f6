/*
 * A plain event model with five string fields that can be passed through a Parcel or through Java
 * serialization. Every value, including the id and timestamp, is kept as a string, and toString
 * joins them for logging.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Evdenor event model class
 */
public class EventRecord implements Parcelable, Serializable
{
	private String eventId;
	private String eventName;
	private String extra;
	private String sessionId;
	private String timestamp;

	public EventRecord()
	{

	}

	public String getEventId()
	{
		return eventId;
	}

	public String getEventName()
	{
		return eventName;
	}

	public String getExtra()
	{
		return extra;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getTimestamp()
	{
		return timestamp;
	}

	public void setEventId(String eventId)
	{
		this.eventId = eventId;
	}

	public void setEventName(String eventName)
	{
		this.eventName = eventName;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public void setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
	}

	@Override
	public String toString()
	{
		// For example, id "10001", name "Open" and all other fields null give "PIOE 10001 | Open |
		// null | null | null".
		return "PIOE "+ eventId + " | "+ eventName + " | "+ extra + " | "
				+ sessionId + " | "+ timestamp;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This write order must match the read order in the Parcel constructor below; swapping two
		// lines on one side silently swaps those field values.
		dest.writeString(eventId);
		dest.writeString(eventName);
		dest.writeString(extra);
		dest.writeString(sessionId);
		dest.writeString(timestamp);
	}

	public static final Creator<EventRecord> CREATOR = new Creator<EventRecord>()
	{
		@Override
		public EventRecord createFromParcel(Parcel source)
		{
			return new EventRecord(source);
		}

		@Override
		public EventRecord[] newArray(int size)
		{
			return new EventRecord[size];
		}
	};

	/**
	 * Reads the fields back in exactly the order writeToParcel wrote them.
	 */
	protected EventRecord(Parcel in)
	{
		eventId = in.readString();
		eventName = in.readString();
		extra = in.readString();
		sessionId = in.readString();
		timestamp = in.readString();
	}
}
