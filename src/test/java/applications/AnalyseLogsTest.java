package applications;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import files.LogReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program on a copy of the hand-made logs of stubs/examen1. main sets the static anonymous and never resets
 * it : the named run comes first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnalyseLogsTest {

	@TempDir
	Path dir;

	private String runOnSamples(String... extraArgs) throws IOException {
		try (DirectoryStream<Path> samples = Files.newDirectoryStream(Paths.get("stubs", "examen1"))) {
			for (Path sample : samples)
				Files.copy(sample, dir.resolve(sample.getFileName()));
		}
		String[] args = { "Statistiques Examen 1", dir.resolve("examen1.base").toString(), dir.toString() };
		String[] allArgs = Arrays.copyOf(args, args.length + extraArgs.length);
		System.arraycopy(extraArgs, 0, allArgs, args.length, extraArgs.length);
		AnalyseLogs.main(allArgs);
		return new String(Files.readAllBytes(dir.resolve("statistics.html")), StandardCharsets.UTF_8);
	}

	/**
	 * The values of the first JS array on a line starting with prefix, after each marker in turn
	 */
	private static String[] arrayAfter(String page, String prefix, String... markers) {
		int pos = 0;
		for (String marker : markers) {
			pos = page.indexOf(marker, pos);
			assertTrue(pos >= 0, marker);
		}
		int start = page.indexOf("\n" + prefix + "[", pos) + prefix.length() + 2;
		String array = page.substring(start, page.indexOf("]", start));
		return array.replace("\"", "").split(",");
	}

	private static double[] numbers(String[] values) {
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = Double.parseDouble(values[i]);
		return result;
	}

	@Test
	@Order(1)
	void statisticsPageHoldsTheCountsAndTimesOfTheSamples() throws IOException {
		String page = runOnSamples();

		// analysis 1 : the students come in no fixed order
		String[] students = arrayAfter(page, "labels:", "const data1 ");
		String[] bad = arrayAfter(page, "data:", "const data1 ", "tentatives incorrectes");
		String[] correct = arrayAfter(page, "data:", "const data1 ", "tentatives correctes");
		Set<String> countsByStudent = new HashSet<>();
		for (int i = 0; i < students.length; i++)
			countsByStudent.add(students[i] + " " + bad[i] + "/" + correct[i]);
		assertEquals(new HashSet<>(Arrays.asList("Dupont Jean 3/3", "D\\u0027Amato Lucie 1/3", "Bernard Paul 1/2")),
				countsByStudent);
		assertFalse(page.contains("D'Amato"));

		// analysis 3 : the questions in numeric order
		assertArrayEquals(new String[] { "1_1", "1_2", "2_1", "10_1" }, arrayAfter(page, "labels:", "const data4"));
		assertArrayEquals(new String[] { "1", "2", "1", "1" },
				arrayAfter(page, "data:", "const data4", "tentatives incorrectes"));
		assertArrayEquals(new String[] { "3", "2", "1", "2" },
				arrayAfter(page, "data:", "const data4", "tentatives correctes"));

		// analyses 2 and 4 for Dupont
		int dupont = Arrays.asList(students).indexOf("Dupont Jean");
		assertEquals("2", arrayAfter(page, "data:", "const data2_1_2", "tentatives incorrectes")[dupont]);
		assertArrayEquals(new String[] { "0", "2", "0", "1" },
				arrayAfter(page, "data:", "const data3_" + dupont, "tentatives incorrectes"));
		assertArrayEquals(new String[] { "1", "1", "1", "0" },
				arrayAfter(page, "data:", "const data3_" + dupont, "tentatives correctes"));

		// analyses 5 and 6 : minutes from the first correct attempt, -5.0 for a question never answered correctly
		assertArrayEquals(new double[] { 0, 4, 9, -5 },
				numbers(arrayAfter(page, "data:", "Temps absolu pour Dupont Jean")), 0.001);
		assertArrayEquals(new double[] { 0, -5, -5, 9.667 },
				numbers(arrayAfter(page, "data:", "Temps absolu pour l'étudiant Bernard Paul")), 0.001);
	}

	@Test
	@Order(2)
	void anonymousHidesTheStudentsNames() throws IOException {
		String page = runOnSamples("anonymous");

		for (String name : new String[] { "Dupont", "Amato", "Bernard", "Jean", "Lucie", "Paul" })
			assertFalse(page.contains(name), name);
		assertArrayEquals(new String[] { "Student 0", "Student 1", "Student 2" },
				arrayAfter(page, "labels:", "const data1 "));
	}

	@Test
	void fewerThanThreeArgumentsPrintsTheUsageAndExits() throws Exception {
		String classes = new File(
				AnalyseLogs.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-cp", classes, "applications.AnalyseLogs", "Titre",
				"examen1.base").redirectErrorStream(true).start();
		String output;
		try (InputStream in = process.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			output = bytes.toString();
		}

		assertEquals(1, process.waitFor());
		assertTrue(output.contains("Trois arguments"), output);
		assertTrue(output.contains("java -jar ./JSQlQUIZ_LogsAnalyser_1_0.jar"), output);
		assertFalse(output.contains("--> Arguments"), output);
	}

	@Test
	void printInfoPrintsTheUserQuizAndCountsOfEachQuestion() throws IOException {
		LogReader log = new LogReader(0, new File("stubs/examen1/dupont.log"));
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			AnalyseLogs.printInfo(log);
		} finally {
			System.setOut(out);
		}
		String printed = new String(captured.toByteArray(), StandardCharsets.UTF_8);

		assertTrue(printed.startsWith("Dupont\nJean\njean.dupont@example.fr\nExamen 1 (QuizSQL1)\nQuizSQL1\n"), printed);
		assertTrue(printed.contains("**** All answers ****\n10_1 -> 1\n1_1 -> 1\n1_2 -> 3\n2_1 -> 1\n"), printed);
		assertTrue(printed.contains("**** Correct answers ****\n1_1\n1_2\n2_1\n"), printed);
		assertTrue(printed.endsWith("**** Bad answers ****\n10_1 -> 1\n1_2 -> 2\n"), printed);
	}
}
