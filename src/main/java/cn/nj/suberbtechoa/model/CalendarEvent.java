/*
 * Plain holder for one calendar event: id, owning calendar, title, description, and two pairs of
 * start and end strings. Every field is a String and unset ones stay null, so callers must parse
 * them before doing time arithmetic.
 */
package cn.nj.suberbtechoa.model;

/**
 * 系统日历里的一条事件；timeStart、timeEnd 是 "yyyy-MM-dd HH:mm"
 */
public class CalendarEvent {

	private String id;
	private String calendar_id;
	private String eventTitle;
	private String description;
	private String dtstart;
	private String dtend;
	/**
	 * Fixed-width "yyyy-MM-dd HH:mm" strings sort chronologically as plain text; on the same day,
	 * "09:05" comes before "10:30".
	 */
	private String timeStart;
	private String timeEnd;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCalendar_id() {
		return calendar_id;
	}

	public void setCalendar_id(String calendar_id) {
		this.calendar_id = calendar_id;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDtstart() {
		return dtstart;
	}

	public void setDtstart(String dtstart) {
		this.dtstart = dtstart;
	}

	public String getDtend() {
		return dtend;
	}

	public void setDtend(String dtend) {
		this.dtend = dtend;
	}

	public String getTimeStart() {
		return timeStart;
	}

	public void setTimeStart(String timeStart) {
		this.timeStart = timeStart;
	}

	public String getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(String timeEnd) {
		this.timeEnd = timeEnd;
	}
}
