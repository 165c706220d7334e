/*
 * Parses one quiz-session log file into user fields, timing bounds and maps of attempts, and can
 * scan a directory to build one parser per ".log" file. The constructor creates the three maps,
 * then readLogFile walks the file in a fixed tag order: user name with start time, first name,
 * email, then session. Each "<AttemptQuestion>" block goes to readAttempt, which reads its tags
 * through readContent and readTime. Attempt reading updates the shared timing fields as it goes,
 * so those values depend on the order of attempts in the file. Counts are taken from the maps
 * after parsing ends.
 */
package files;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;

public class LogReader {
	public int id;
	public String userName;
	public String userFirstName;
	public String userEmail;
	public String sessionName;
	public String quizName;
	public long startTime = Long.MAX_VALUE;
	/**
	 * Sentinel values: the first attempt time is below MAX_VALUE and above MIN_VALUE, so
	 * readAttempt's min and max checks always take it.
	 */
	public long startTimeFirstQuestion = Long.MAX_VALUE;
	public long endTime = Long.MIN_VALUE;
	/**
	 * endTime minus startTime, recomputed after each attempt; stays 0 when the file has no
	 * attempts.
	 */
	public long duration;
	
	public int nbAllAnswers;
	public int nbCorrectAnswers;
	public int nbBadAnswers;
	
	public String fileName;
	

	
	public HashMap<String,Vector<SampleAttempt>> allAnswers; // question name and associated attempts
	/**
	 * One attempt per question: a later correct attempt replaces an earlier one, so
	 * nbCorrectAnswers counts questions, not attempts.
	 */
	public HashMap<String,SampleAttempt> correctAnswers; // question name and associated attempt
	public HashMap<String,Vector<SampleAttempt>> badAnswers; // question name and associated attempts
	

	
	/**
	 * Turns end of stream into an EOFException naming the file, so the tag-skipping loops stop
	 * instead of looping on null.
	 */
	private String readNextLine(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		if (line==null)
			throw new EOFException("Reading log problem ! " + fileName);
		return line;
	}
	
	/**
	 * Returns the number between the first '>' and the next '<', e.g. "<t>1500</t>" gives 1500;
	 * non-numeric text throws NumberFormatException.
	 */
	private long readTime(String timeTagLine) {
		timeTagLine = timeTagLine.trim();
		final int firstPos = timeTagLine.indexOf('>', 0 )+1;
		final int lastPos = timeTagLine.indexOf('<', firstPos);
		return Long.valueOf(timeTagLine.substring(firstPos, lastPos));
	}
	
	/**
	 * Reads through the line equal to "</content>", joining the lines between "<content>" and
	 * "</content>" with separator, and returns null when there are none. Running out of input or
	 * an IOException ends the program with status 1.
	 */
	private String readContent(BufferedReader reader, String separator) {
		
		String line = null;
		String content = null;
		boolean begin = false;
		
		do {
			try {
				line = reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("Reading log problem !");
				System.exit(1);
			}
			
			if (line==null)
				{
				System.err.println("Reading log problem !");
				System.exit(1);
				}
			else if (line.startsWith("<content>"))
				begin = true;
			else if (line.startsWith("</content>"))
				begin = false;
			else if (begin) {
				if (content==null)
					content = line;
				else
					content = content + separator +line;
			}
		} while (!line.contentEquals("</content>"));
		
		return content;
	}	
	
	private SampleAttempt readAttempt(BufferedReader reader) {
		 SampleAttempt attempt = null;
		 long time  = 0;
		try {
			String line = reader.readLine();
			if (line==null)
				{
				System.err.println("Reading log problem !");
				System.exit(1);
				}
			else
				time = readTime(line);
			
			// Bounds are updated before the attempt is built, so the first attempt always gets
			// relativeTimeFromFirstQuestion 0 and later ones are relative to the minimum seen so
			// far.
			if (time < startTimeFirstQuestion)
				startTimeFirstQuestion = time;
			if (time > endTime)
				endTime = time;
			
			// For example startTime 1000 and latest attempt 4500 give duration 3500.
			duration = endTime - startTime;
			
			String questionName  = readContent(reader, "");
			// The question name must look like "serie_question", e.g. "3_12" gives serie 3 and
			// question 12; with no '_' the substring calls throw.
			int serie = Integer.valueOf(questionName.substring(0, questionName.indexOf('_')));
			int question =  Integer.valueOf(questionName.substring(questionName.indexOf('_')+1,questionName.length()));
			
			// try to read query
			while (!(line = readNextLine(reader)).contentEquals("<AttemptQuery>"));
			String query = readContent(reader, "\n");
			
			// try to read resultMessage
			while (!(line = readNextLine(reader)).contentEquals("<ResultMessage>"));
			String resultMessage = readContent(reader, "\n");

			// try to read resultCode
			while (!(line = readNextLine(reader)).contentEquals("<ResultCode>"));
			// A resultCode of 1 is what readLogFile treats as a correct answer.
			int resultCode = Integer.valueOf(readContent(reader, ""));
			
			attempt = new SampleAttempt(time, time - startTime, time - startTimeFirstQuestion, questionName, serie, question, query, resultMessage, resultCode);
			
		} catch (IOException e1) {
			e1.printStackTrace();
			System.err.println("Reading log problem !");
			System.exit(1);
		}
		
		return attempt;
	}

	/**
	 * Needs the maps already created. An IOException, including end of file before the session
	 * tag, is printed and parsing stops, leaving whatever fields were read so far.
	 */
	public void readLogFile(File logFile) {
		  try ( FileInputStream fis = new FileInputStream(logFile);
		        InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
		        BufferedReader reader = new BufferedReader(isr)
		  ) {
			  
			  // try to find a user name
			  String line;
			  while (!(line = readNextLine(reader)).contentEquals("<userName>"));
			  
			  // read start time
			  line = readNextLine(reader);
			  startTime = readTime(line);
			  
			  // read user name
			  userName = readContent(reader,  "");
			  
			  // try to find a user first name
			  while (!(line = readNextLine(reader)).contentEquals("<userFirstName>"));
			  
			  // read user first name
			  userFirstName = readContent(reader,  "");
			  
			  // try to find a user email
			  while (!(line = readNextLine(reader)).contentEquals("<userEmail>"));
			  
			  // read user email
			  userEmail = readContent(reader,  "");
			 
			  // try to find session name
			  while (!(line = readNextLine(reader)).contentEquals("<open>"));
			  
			  // read session name
			  sessionName = readContent(reader, "");
			  // The quiz name is the text between the first '(' and the first ')', e.g. "Week 2
			  // (SQL)" gives "SQL".
			  quizName = sessionName.substring(sessionName.indexOf('(')+1, sessionName.indexOf(')'));

			  // read until the end of file
			  while ((line=reader.readLine())!=null) {
				  // Lines outside attempt blocks are ignored.
				  if (line.startsWith("<AttemptQuestion>")) {
					  SampleAttempt attempt = readAttempt(reader);
					  
					  // Each attempt goes into either correctAnswers or badAnswers, and always
					  // into allAnswers.
					  if (attempt.resultCode==1)       // correct result ?
							correctAnswers.put(attempt.questionName, attempt);
					  else
					  {								  // bad result
						  if (!badAnswers.containsKey(attempt.questionName)) {
							  badAnswers.put(attempt.questionName, new Vector<SampleAttempt>());
							  badAnswers.get(attempt.questionName).add(attempt);
						  }
						  else {
							  // adding an other attempt in the list for this question
							  badAnswers.get(attempt.questionName).add(attempt);
						  }
					  }
					  
					  if (!allAnswers.containsKey(attempt.questionName)) {
						  allAnswers.put(attempt.questionName, new Vector<SampleAttempt>());
						  allAnswers.get(attempt.questionName).add(attempt);
					}
					else {
						allAnswers.get(attempt.questionName).add(attempt);
					}
				}
			  }
			  
			  // closing the file
			  reader.close();
		  
		  } catch (IOException e) {
			  e.printStackTrace();
		}
	}

	/**
	 * The maps must exist before readLogFile fills them, and the counts are computed only after it
	 * returns.
	 */
	public LogReader(int id, File logFile) {
		fileName = logFile.getPath();
		this.id = id;
		
		// correct and bad answers
		correctAnswers = new HashMap<String,SampleAttempt>();
		badAnswers = new HashMap<String,Vector<SampleAttempt>>();
		allAnswers = new HashMap<String,Vector<SampleAttempt>>();
		
		// read log file
		readLogFile(logFile);
		

		// computing statistics
		nbAllAnswers = 0;
		// Sums attempt lists: a question with two bad attempts and one correct attempt gives
		// nbAllAnswers 3, nbBadAnswers 2 and nbCorrectAnswers 1.
		for (String questionName : allAnswers.keySet()){
			nbAllAnswers += allAnswers.get(questionName).size(); 
		}
		
		nbBadAnswers = 0;
		for (String questionName : badAnswers.keySet()){
			nbBadAnswers += badAnswers.get(questionName).size(); 
		}
		
		nbCorrectAnswers = correctAnswers.size();
	}

	@Override
	public String toString() {
		return "LogReader [id=" + id + ", userName=" + userName
				+ ", userFirstName=" + userFirstName + ", userEmail="
				+ userEmail + ", sessionName=" + sessionName + ", quizName="
				+ quizName + ", startTime=" + startTime
				+ ", startTimeFirstQuestion=" + startTimeFirstQuestion
				+ ", endTime=" + endTime + ", duration=" + duration
				+ ", nbAllAnswers=" + nbAllAnswers + ", nbCorrectAnswers="
				+ nbCorrectAnswers + ", nbBadAnswers=" + nbBadAnswers
				+ ", fileName=" + fileName + "]"; 
	}

	/**
	 * Builds one LogReader per ".log" name, with ids from 0 in the order File.list returns them;
	 * an unreadable path ends the program with status 1. Each name is printed as it is read.
	 */
	static public Vector<LogReader> readLogsInDirectory(File logFilesDirectory) {
        Vector<LogReader> result = new Vector<>();
        int logId = 0;
		String[] fileNames = logFilesDirectory.list();
		if (fileNames==null) {
			System.err.println("Reading log problem ! " + logFilesDirectory + " is not a readable directory");
			System.exit(1);
		}
		for (String fileName : fileNames) {
			if (fileName.endsWith(".log")) {
				System.out.println(fileName);
				LogReader logReader = new LogReader(logId++, new File(logFilesDirectory + File.separator + fileName));
				result.add(logReader);
			}
		}		
		return result;
	}
}
