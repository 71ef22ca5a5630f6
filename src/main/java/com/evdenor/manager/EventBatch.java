/*
 * Holds one batch of tracked events together with its id, retry count and send timestamp, and can
 * be passed as a Parcelable. setEvents also records the first and last event IDs, and those IDs
 * identify the batch's range of events. writeToParcel and the private Parcel constructor must
 * handle the fields in the same order.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

class EventBatch implements Parcelable
{
	private int batchId;
	private List<EventRecord> events;
	/**
	 * These bound the batch's event range, and they can be set directly when only the range is
	 * known, without the events themselves.
	 */
	private String startEventId, endEventId;
	private int retryCount;
	private int sendTimestamp;

	EventBatch()
	{

	}

	int getBatchId()
	{
		return batchId;
	}

	String getEndEventId()
	{
		return endEventId;
	}

	List<EventRecord> getEvents()
	{
		return events;
	}

	int getRetryCount()
	{
		return retryCount;
	}

	int getSendTimestamp()
	{
		return sendTimestamp;
	}

	String getStartEventId()
	{
		return startEventId;
	}

	void setBatchId(int batchId)
	{
		this.batchId = batchId;
	}

	void setEndEventId(String endEventId)
	{
		this.endEventId = endEventId;
	}

	void setEvents(List<EventRecord> events)
	{
		this.events = events;
		// A null or empty list leaves the start and end IDs unchanged. Events 10005 through 10009,
		// for example, give start "10005" and end "10009".
		if(events != null && !events.isEmpty())
		{
			startEventId = events.get(0).getEventId();
			endEventId = events.get(events.size() - 1).getEventId();
		}
	}

	void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	void setSendTimestamp(int sendTimestamp)
	{
		this.sendTimestamp = sendTimestamp;
	}

	void setStartEventId(String startEventId)
	{
		this.startEventId = startEventId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the read order in the private constructor; reordering either
		// side corrupts every field after the change.
		dest.writeInt(this.batchId);
		dest.writeTypedList(this.events);
		dest.writeString(this.startEventId);
		dest.writeString(this.endEventId);
		dest.writeInt(this.retryCount);
		dest.writeInt(this.sendTimestamp);
	}

	public static final Creator<EventBatch> CREATOR = new Creator<EventBatch>() {
		public EventBatch createFromParcel(Parcel source) {
			return new EventBatch(source);
		}

		public EventBatch[] newArray(int size) {
			return new EventBatch[size];
		}
	};

	private EventBatch(Parcel in) {
		this.batchId = in.readInt();
		// Rebuilds each event with EventRecord.CREATOR, mirroring the writeTypedList call above.
		this.events = in.createTypedArrayList(EventRecord.CREATOR);
		this.startEventId = in.readString();
		this.endEventId = in.readString();
		this.retryCount = in.readInt();
		this.sendTimestamp = in.readInt();
	}
}
