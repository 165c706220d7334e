/*
 * Holds one parsed attempt at a question: its absolute timestamp, two time offsets, the question
 * name split into series and number, the submitted query, and the result message and code, with
 * two text views for printing.
 */
package files;

public class SampleAttempt {

	public long time;
	/**
	 * Attempt time minus the log's start time.
	 */
	public long relativeTime;
	/**
	 * Attempt time minus the earliest attempt time seen when this attempt was read, not the final
	 * minimum for the log.
	 */
	public long relativeTimeFromFirstQuestion;
	public String questionName;
	public int serie;
	public int question;
	public String query;
	public String resultMessage;
	public int resultCode;

	/**
	 * Summary line; leaves out the query and result message, which toString2 prints.
	 */
	public String toString1() {
		return "SampleAttempt [time=" + time + ", relativeTime=" + relativeTime
				+ ", relativeTimeFromFirstQuestion="
				+ relativeTimeFromFirstQuestion + ", questionName="
				+ questionName + ", serie=" + serie + ", question=" + question
				+ ", resultCode=" + resultCode + "]";
	}

	public String toString2() {
		return "**** query\n" + query + "\n**** resultMessage\n" + resultMessage;
	}

	public SampleAttempt(long time, long relativeTime, long relativeTimeFromFirstQuestion, String questionName, int serie, int question, String query, String resultMessage, int resultCode) {
		super();
		this.time = time;
		this.relativeTime = relativeTime;
		this.relativeTimeFromFirstQuestion = relativeTimeFromFirstQuestion;
		this.questionName = questionName;
		this.question = question;
		this.serie = serie;
		this.query = query;
		this.resultMessage = resultMessage;
		this.resultCode = resultCode;
	}
}
