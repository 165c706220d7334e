/*
 * Checks LogReader against the hand-made logs of stubs/examen1. One test reads the fields of a
 * single log, and one reads a directory and compares the user names of the logs it returns. A
 * third reads a directory holding a copy of dupont.log beside an empty log and checks that both
 * are returned.
 */
package files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogReaderTest {

	@Test
	void readsTheUserAndTheAttemptsOfEachQuestion() {
		LogReader log = new LogReader(7, new File("stubs/examen1/dupont.log"));

		assertEquals("Dupont", log.userName);
		assertEquals("Jean", log.userFirstName);
		assertEquals("jean.dupont@example.fr", log.userEmail);
		assertEquals("QuizSQL1", log.quizName);
		assertEquals(1, log.allAnswers.get("1_1").size());
		assertEquals(3, log.allAnswers.get("1_2").size());
		assertEquals(1, log.allAnswers.get("2_1").size());
		assertEquals(1, log.allAnswers.get("10_1").size());
		assertEquals(new HashSet<>(Arrays.asList("1_1", "1_2", "2_1")), log.correctAnswers.keySet());
		assertEquals(2, log.badAnswers.get("1_2").size());
		assertEquals(1, log.badAnswers.get("10_1").size()); // result code -1 : incorrect
		// 6 is the sum of the per-question counts (1 + 3 + 1 + 1), split into 3 correct and 3 bad
		// (2 on 1_2, 1 on 10_1).
		assertEquals(6, log.nbAllAnswers);
		assertEquals(3, log.nbCorrectAnswers);
		assertEquals(3, log.nbBadAnswers);

		SampleAttempt attempt = log.correctAnswers.get("1_2");
		assertEquals("SELECT nom\nFROM etudiant\nWHERE age > 20;", attempt.query);
		assertEquals(1, attempt.serie);
		assertEquals(2, attempt.question);
		assertEquals(300000, attempt.relativeTime);
		// 240000 ms is the 4 minutes that AnalyseLogsTest expects for Dupont's second question in
		// analysis 5.
		assertEquals(240000, attempt.relativeTimeFromFirstQuestion);
	}

	@Test
	void readLogsInDirectoryReadsTheLogFilesOnly() {
		Vector<LogReader> logs = LogReader.readLogsInDirectory(new File("stubs/examen1"));

		HashSet<String> names = new HashSet<>();
		for (LogReader log : logs)
			names.add(log.userName);
		// The raw apostrophe is kept here; only the statistics page escapes it.
		assertEquals(new HashSet<>(Arrays.asList("Dupont", "D'Amato", "Bernard")), names);
	}

	@Test
	void aLogLackingATagDoesNotStopTheReadingOfTheOthers(@TempDir Path dir) throws IOException {
		Files.copy(new File("stubs/examen1/dupont.log").toPath(), dir.resolve("dupont.log"));
		Files.write(dir.resolve("vide.log"), new byte[0]);

		Vector<LogReader> logs = LogReader.readLogsInDirectory(dir.toFile());

		// The empty vide.log still yields an entry, so the count is 2, and dupont.log keeps all 6
		// of its answers.
		assertEquals(2, logs.size());
		for (LogReader log : logs)
			if (log.fileName.endsWith("dupont.log"))
				assertEquals(6, log.nbAllAnswers);
	}
}
