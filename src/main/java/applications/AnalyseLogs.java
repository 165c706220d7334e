/*
 * Builds one HTML statistics page from a directory of student quiz logs, using a reference log to
 * fix the list of questions. main reads the arguments, loads every student log into the static
 * logs vector and the reference into groundLog, then calls createHTML. createHTML writes the page
 * head and then calls the createChart methods in a fixed order. Each of those appends a canvas and
 * a script that builds a Chart.js configuration from counts and timestamps read from the LogReader
 * maps. The static fields are shared state: logs, groundLog and the anonymous flag must be set
 * before createHTML runs, and questionsNames is only filled inside createHTML.
 */
package applications;

import files.LogReader;
import files.SampleAttempt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * All state is static and shared by the chart methods, so only one page can be produced per run,
 * and every student index i below refers to the same entry logs.get(i).
 */
public class AnalyseLogs {

	/**
	 * Sort the questions names : A_B < C_D if A < C or A==C and B < D
	 */
	static class SortQuestion implements Comparator<String> {
		@Override
		public int compare(String q1, String q2) {
			// Splits each name at its first underscore into a series part and a question part; a
			// name without an underscore makes substring throw, and a non-numeric part makes
			// Integer.valueOf throw NumberFormatException.
			String a = q1.substring(0, q1.indexOf('_'));
			String c = q2.substring(0, q2.indexOf('_'));
			String b = q1.substring(q1.indexOf('_') + 1, q1.length());
			String d = q2.substring(q2.indexOf('_') + 1, q2.length());
			int serie1 = Integer.valueOf(a);
			int serie2 = Integer.valueOf(c);
			// Series numbers are compared first, numerically rather than as text, so "2_1" sorts
			// before "10_1" even though plain string order would put it after.
			if (serie1 < serie2)
				return -1;
			else if (serie1 > serie2)
				return 1;
			else {
				// Reached only when both series are equal; for "2_9" against "2_10" the question
				// numbers 9 and 10 give -1, so "2_9" comes first.
				int question1 = Integer.valueOf(b);
				int question2 = Integer.valueOf(d);
				if (question1 < question2)
					return -1;
				else if (question1 > question2)
					return 1;
			}
			// Equal series and equal question numbers count as equal names, as for "01_2" and
			// "1_2" after parsing.
			return 0;
		}

	}

	/**
	 * Printed to the console at start-up and again in the footer of the generated page.
	 */
	static String progName = "**** JSQlQUIZ LogsAnalyser v1.0 - P. Martin - 2021 ****";

	/**
	 * When true, every chart shows "Student " plus the log's index instead of the student's name,
	 * so one index gives the same label in all charts.
	 */
	static boolean anonymous = false;

	static String title;

	/**
	 * Path of the reference log; its question keys decide which questions appear in the charts.
	 */
	static String groundLogFile;

	/**
	 * Directory that is scanned for student logs and also receives statistics.html.
	 */
	static String logFilesDirectory;

	/**
	 * Student logs in the order returned by LogReader.readLogsInDirectory; that order sets the bar
	 * order, the anonymous numbers and the scatter rows.
	 */
	static Vector<LogReader> logs;

	static LogReader groundLog;

	/**
	 * Filled and sorted in createHTML before any chart that needs it; questions present only in
	 * student logs and absent from groundLog are never charted.
	 */
	static ArrayList<String> questionsNames;

	/**
	 * JS references
	 */
	static String refChart = "https://cdnjs.cloudflare.com/ajax/libs/Chart.js/3.6.0/chart.min.js";
	/**
	 * The second script is a labels plugin that createHTML registers globally, which is what makes
	 * the datalabels options in every chart take effect.
	 */
	static String refChartDataLabels = "https://cdn.jsdelivr.net/npm/chartjs-plugin-datalabels@2.0.0";

	/**
	 * Default size for the small charts; the second pair is for the horizontal per-question time
	 * chart, which needs a tall canvas because it draws one bar per student for each question.
	 */
	static String widthChart = "600px";
	static String heightChart = "500px";
	static String widthChart2 = "1200px";
	static String heightChart2 = "8000px";
	static String widthChart3 = "1200px";
	static String heightChart3 = "800px";
	/**
	 * Written verbatim into each configuration as a JavaScript boolean, so the canvases keep the
	 * fixed sizes above.
	 */
	static String responsiveChart = "false";

	/**
	 * Palette of 31 colours, indexed modulo its length, so student or question 31 reuses the
	 * colour of index 0.
	 */
	static String[] backgroundColorsChart = { "#E74C3C", "#8E44AD", "#3498DB", "#16A085", "#2ECC71", "#F39C12",
			"#D35400", "#C0392B", "#9B59B6", "#2980B9", "#48C9B0", "#27AE60", "#F1C40F", "#F5B7B1", "#D2B4DE",
			"#AED6F1", "#D0ECE7", "#62BD18", "#8DDD00", "#A3EE3F", "#FFBB00", "#FFCE00", "#FAFA3C", "#FF5300",
			"#FF7200", "#FFA715", "#D21034", "#FC3D31", "#FF475C", "#8F16B2", "#8042B5" };

	/* Main Application */

	public static void main(String[] args) {
		System.out.println(progName);
		// Accepts exactly three or four arguments; any other count prints the usage text and exits
		// with status 1.
		if (args.length != 4 && args.length != 3) {
			System.out.println(
					"Trois arguments sont nécessaires (un quatrième est optionnel) : <titre> <cheminFichierRéférence> <cheminDossierFichiersLog>  [anonymous]");
			System.out.println("<titre> sera le titre de la page statistics.html générée.");
			System.out.println(
					"<cheminFichierRéférence> est le chemin du fichier de référence utilisé (il s'agit d'un fichier log d'une correction du quiz, attention s'il se trouve dans le même dossier que celui des fichiers log des étudiants il faut lui donner une extension autre que .log).");
			System.out.println(
					"<cheminDossierFichiersLog> est le chemin du dossier contenant les .log, tous les fichiers de ce dossier avec l'extension .log seront pris en compte.");
			System.out.println(
					"[anonymous] si le quatrième argument est la chaîne de caractères anonymous ou ANONYMOUS les noms des étudiants n'apparaissent pas dans les statistiques.");
			System.out.println(
					"Exemple d'utilisation : java -jar ./JSQlQUIZ_LogsAnalyser_1_0.jar \"Statistiques Examen 1 Groupe 1\" ./examen1/examen1.base ./examen1/logs anonymous");
			// Exit status 1 marks wrong usage; nothing has been read or written yet.
			System.exit(1);
		}

		title = args[0];

		groundLogFile = args[1];

		logFilesDirectory = args[2];

		// The fourth argument is trimmed and lower-cased, so " ANONYMOUS " also enables anonymous
		// mode; any other fourth value is ignored.
		if (args.length == 4 && args[3].trim().toLowerCase().contentEquals("anonymous"))
			anonymous = true;

		System.out.println("--> Arguments :");
		for (int i = 0; i < args.length; i++)
			System.out.println(args[i]);

		System.out.println("--> Lecture des fichiers .log des étudiants dans le dossier " + logFilesDirectory + " ...");
		// Student logs are loaded before the reference, and createHTML needs both, since it reads
		// groundLog for the question list and logs for every chart.
		logs = LogReader.readLogsInDirectory(new File(logFilesDirectory));

		System.out.println("--> Lecture du fichier .log de base " + groundLogFile + " ...");
		// The usage text warns that a reference file with the .log extension in this same
		// directory would also be read here as a student log.
		groundLog = new LogReader(-1, new File(groundLogFile));

		System.out.println(
				"--> Génération du fichier " + logFilesDirectory + File.separator + "statistics.html ...");
		createHTML();

		System.out.println("A Bientôt ;-)");
	}

	/* Generates the HTML page */

	public static void createHTML() {
		// Opening the output first means a failure ends the run before any HTML is produced; exit
		// status 1 signals it.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(logFilesDirectory + File.separator + "statistics.html");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.err.println("Problem to open/create the file " + logFilesDirectory + File.separator
					+ "statistics.html !");
			System.exit(1);
		}
		// UTF-8 is forced so the French accented labels are encoded the same way on every
		// platform.
		OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
		// The second argument enables auto-flush on each println, so text is pushed to the file
		// line by line.
		PrintWriter pw = new PrintWriter(osw, true);

		pw.println("<html>");
		pw.println("<head>");
		printStyle(pw);
		pw.println("<title>" + title + "</title>");
		pw.println("<script src=" + refChart + "></script>");
		pw.println("<script src=" + refChartDataLabels + "></script>");
		// Registering the plugin globally applies the datalabels settings to every chart created
		// later in the page.
		pw.println("<script>Chart.register(ChartDataLabels)</script>");

		pw.println("</head>");
		pw.println("<body>");
		pw.println("<div id=\"principal\">");

		pw.println("<h1>" + title + "</h1>");

		/* Analysis 1 */
		pw.println(
				"<h2>Statistiques 1 : Nombre de tentatives correctes/incorrectes pour l'ensemble des questions</h2>");
		createChart1(pw);

		/* Analysis 2 */
		pw.println(
				"<h2>Statistiques 2 : Nombre de tentatives correctes/incorrectes pour chacune des questions (numéroSérie_numéroQuestion)</h2>");

		// questions names sorted
		questionsNames = new ArrayList<String>(groundLog.allAnswers.keySet());
		// SortQuestion orders names numerically by series then question, so "1_2" comes before
		// "1_10"; this list must exist before createChart4, createChart3, createChart6,
		// createChart5 and createChart7 run, while createChart1 does not use it.
		Collections.sort(questionsNames, new SortQuestion());

		// One chart per question; the question name also becomes part of the canvas id and the
		// JavaScript constant names.
		for (String questionName : questionsNames)
			createChart2(pw, questionName);

		/* Analysis 3 */
		pw.println(
				"<h2>Statistiques 3 : Nombre de tentatives correctes/incorrectes pour l'ensemble des étudiants</h2>");
		// Section 3 uses createChart4 and section 4 uses createChart3; the section headings, not
		// the method numbers, give the page order.
		createChart4(pw);

		/* Analysis 4 */
		pw.println(
				"<h2>Statistiques 4 : Nombre de tentatives correctes/incorrectes pour chacun des étudiants</h2>");
		// One chart per student index, which also makes each canvas id and constant name unique
		// within the page.
		for (int i = 0; i < logs.size(); i++) {
			createChart3(pw, i);
		}

		/* Analysis 5 */
		pw.println(
				"<h2>Statistiques 5 : Temps absolu (en minutes) des tentatives correctes pour chaque étudiant</h2>");
		for (int i = 0; i < logs.size(); i++) {
			createChart6(pw, i);
		}

		/* Analysis 6 */
		pw.println(
				"<h2>Statistiques 6 : Temps absolu (en minutes) des tentatives correctes pour chaque question</h2>");
		// Uses the earliest correct answer across all students as its time origin, whereas the
		// per-student charts above each use that student's own earliest correct answer.
		createChart5(pw);

		/* Analysis 7 */
		pw.println(
				"<h2>Statistiques 7 : Temps absolu (en minutes) de toutes les tentatives (incorrectes/correctes)</h2>");
		createChart7(pw);

		pw.println("<br><br><div><small>");
		pw.println("Generated by " + progName + " " + (new Date()) + " ****");
		pw.println("</small></div>");
		pw.println("</div>");
		pw.println("</body>");
		pw.println("</html>");
		// Closing the PrintWriter also closes the underlying writer and file stream.
		pw.close();

	}

	/**
	 * Generates a JavaScript String array from a Java String array, each element
	 * being quoted : ["tab[0]","tab[1]",...,"tab[tab.length-1]"]
	 * 
	 * @param tab Java String array
	 * @return .js String corresponding to the String array tab
	 */

	public static String stringArrJSFromStringArrJ(String[] tab) {
		// An empty array gives "[]" without running the loop.
		if (tab.length == 0)
			return "[]";
		String result = "[";
		// All elements but the last are written with a trailing comma, so the output has no
		// dangling comma; for {"a","b"} the result is ["a","b"] with each value passed through
		// escapeJS.
		for (int i = 0; i < tab.length - 1; i++)
			result += "\"" + escapeJS(tab[i]) + "\",";
		result += "\"" + escapeJS(tab[tab.length - 1]) + "\"";
		result += "]";
		return result;
	}

	/**
	 * Escapes a Java String so that it can be written inside a quoted .js string
	 * literal embedded in an HTML script element.
	 *
	 * @param s Java String
	 * @return escaped String
	 */
	private static String escapeJS(String s) {
		// String.valueOf turns a null argument into the text "null", so a missing name prints as
		// that word instead of throwing.
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '/'
					|| c == '\u2028' || c == '\u2029')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		// Other characters, accented letters included, are copied unchanged.
		return sb.toString();
	}

	/**
	 * Generates a JavaScript array from a Java String array, elements being
	 * written unquoted : [tab[0],tab[1],...,tab[tab.length-1]]
	 * 
	 * @param tab Java String array
	 * @return .js String corresponding to the String array tab
	 */

	public static String stringArrJSFromStringArrJ2(String[] tab) {
		// Elements are copied without quotes or escaping, so callers pass numeric text; {"3","0"}
		// becomes [3,0].
		if (tab.length == 0)
			return "[]";
		String result = "[";
		for (int i = 0; i < tab.length - 1; i++)
			result += tab[i] + ",";
		result += tab[tab.length - 1] + "]";
		return result;
	}

	/**
	 * Generates a JavaScript array from a Java String array, elements being
	 * written unquoted ; a null element leaves an empty slot.
	 *
	 * @param tab Java String array
	 * @return .js String corresponding to the String array tab
	 */

	public static String stringArrJSFromStringArrJ3(String[] tab) {
		// A null element produces an empty slot, so {"1", null, "3"} becomes [1,,3] and a null
		// last element gives [1,]; the array still has its full length.
		if (tab.length == 0)
			return "[]";
		String result = "[";
		for (int i = 0; i < tab.length - 1; i++) {
			if (tab[i] != null)
				result += tab[i] + ",";
			else
				result += ",";
		}
		if (tab[tab.length - 1] != null)
			result += tab[tab.length - 1] + "]";
		else
			result += "]";
		return result;
	}

	/**
	 * Generates a JavaScript array from a Java String vector (useful for scatter
	 * charts), elements being written unquoted ; a null element leaves an empty
	 * slot.
	 *
	 * @param vec Java String vector
	 * @return .js String corresponding to the String vector vec
	 */

	public static String stringArrJSFromStringVecJ3(Vector<String> vec) {
		// Same output as stringArrJSFromStringArrJ3 but for a Vector; the scatter chart passes
		// point object literals such as {x:2,y:1}, which must not be quoted.
		if (vec.isEmpty())
			return "[]";
		String result = "[";
		for (int i = 0; i < vec.size() - 1; i++) {
			if (vec.elementAt(i) != null)
				result += vec.elementAt(i) + ",";
			else
				result += ",";
		}
		if (vec.elementAt(vec.size() - 1) != null)
			result += vec.elementAt(vec.size() - 1) + "]";
		else
			result += "]";
		return result;
	}

	/**
	 * Generates a JavaScript String array repeating the String s
	 * 
	 * @param n number of times the string is repeated in the .js string
	 * @param s String to repeat
	 * @return String containing n times String s quoted : ["s","s",...,"s"]
	 */

	public static String stringArrJSFromStringJ(int n, String s) {
		// Repeats s n times with quotes but without escaping; n of zero or less still yields the
		// one-element array ["s"], since the last element is always written.
		String result = "[";
		for (int i = 0; i < n - 1; i++)
			result += "\"" + s + "\",";
		result += "\"" + s + "\"";
		result += "]";
		return result;
	}

	/************************************************************************* CreateChart1 *********************************************************************/

	public static void createChart1(PrintWriter pw) {
		// Every chart method follows the same pattern: a wrapper div, a canvas with a fixed id,
		// then a script defining a data constant, a config constant and a Chart bound to that
		// canvas.
		String[] tabString = null;
		pw.println("<div style=\"background-color:pink; display: inline-block;\" width=\"" + widthChart + "\" height=\""
				+ heightChart + "\">");
		pw.println("<canvas id=\"chart1\" width=\"" + widthChart + "\" height=\"" + heightChart + "\"></canvas>");
		pw.println("</div>");
		pw.println("<script>");

		/* Datasets */
		pw.println("const data1 = {");

		/* labels = students list */
		tabString = new String[logs.size()];
		// Student labels, one per log in logs order, shared by the two bar series below.
		for (int i = 0; i < tabString.length; i++) {
			if (anonymous)
				tabString[i] = "Student " + i;
			else
				tabString[i] = logs.get(i).userName + " " + logs.get(i).userFirstName;
		}
		pw.println("labels:" + stringArrJSFromStringArrJ(tabString) + ",");

		/* The two bar series : incorrect / correct */
		pw.println("datasets: [");

		/* incorrect */
		pw.println("{");
		pw.println("label: \"Nombre de tentatives incorrectes\",");
		// One colour entry per bar, so the array length must match the number of students.
		pw.println("backgroundColor:" + stringArrJSFromStringJ(logs.size(), "#3e95cd") + ",");
		tabString = new String[logs.size()];
		for (int i = 0; i < tabString.length; i++)
			tabString[i] = logs.get(i).nbBadAnswers + "";
		// Per-student totals taken from the counters that LogReader computes, summed over all
		// questions.
		pw.println("data:" + stringArrJSFromStringArrJ2(tabString) + ",");
		pw.println("        }");

		pw.println(",");

		/* correct */
		pw.println("{");
		pw.println("label: \"Nombre de tentatives correctes\",");
		pw.println("backgroundColor:" + stringArrJSFromStringJ(logs.size(), "#3cba9f") + ",");
		tabString = new String[logs.size()];
		for (int i = 0; i < tabString.length; i++)
			tabString[i] = logs.get(i).nbCorrectAnswers + "";
		pw.println("data:" + stringArrJSFromStringArrJ2(tabString) + ",");
		pw.println("        }");

		pw.println("      ]");
		pw.println("};");

		/* End Datasets */

		/* Chart Configuration */
		pw.println("const config1 = {type: 'bar', data: data1,");

		pw.println("    options: {");

		pw.println("scales: {x: { title: {display: true, text : 'Etudiants'}}},");
		pw.println("      responsive: " + responsiveChart + ",");
		pw.println("      legend: { display: true},");
		pw.println("    plugins: {");
		pw.println("      title: { display: true,");
		pw.println("	     text: \"Pour l'ensemble des questions et chaque étudiant\"");
		pw.println("	      }");
		// The labels plugin rounds each value and draws it over the bar centre.
		pw.println(",datalabels: {color:'black',anchor: 'center',align: 'top',formatter: Math.round}");
		pw.println("	      }");
		pw.println("}};");

		// The Chart constructor finds the canvas by the id written above, so that id and this
		// lookup must stay identical.
		pw.println("new Chart(");
		pw.println("document.getElementById('chart1'),config1);");

		pw.println("</script>");
	}

	/********************************************************************** CreateChart2 *************************************************************************/

	public static void createChart2(PrintWriter pw, String questionName) {
		String[] tabString = null;
		pw.println("<div style=\"background-color:pink;display: inline-block;\" width=\"" + widthChart + "\" height=\""
				+ heightChart + "\">");
		// The question name is appended to the canvas id and to the data and config constants;
		// top-level const names are shared across the page's script elements, so each suffix must
		// be unique or the browser rejects the redeclaration.
		pw.println("<canvas id=\"chart2_" + questionName + "\" width=\"" + widthChart + "\" height=\"" + heightChart
				+ "\"></canvas>");
		pw.println("</div>");
		pw.println("<script>");

		/* Datasets */
		pw.println("const data2_" + questionName + "= {");

		/* labels = students list */
		tabString = new String[logs.size()];
		for (int i = 0; i < tabString.length; i++) {
			if (anonymous)
				tabString[i] = "Student " + i;
			else
				tabString[i] = logs.get(i).userName + " " + logs.get(i).userFirstName;
		}
		pw.println("labels:" + stringArrJSFromStringArrJ(tabString) + ",");

		/* The two bar series : incorrect / correct */
		pw.println("datasets: [");

		/* incorrect */
		pw.println("{");
		pw.println("label: \"Nombre de tentatives incorrectes\",");
		pw.println("backgroundColor:" + stringArrJSFromStringJ(logs.size(), "#3e95cd") + ",");
		tabString = new String[logs.size()];
		// For each student, the incorrect count is the size of that student's list of bad attempts
		// for the question, or 0 when the map has no entry.
		int nb = 0;
		for (int i = 0; i < tabString.length; i++) {
			nb = 0;
			if (logs.get(i).badAnswers.get(questionName) != null)
				nb = logs.get(i).badAnswers.get(questionName).size();
			tabString[i] = nb + "";
		}
		pw.println("data:" + stringArrJSFromStringArrJ2(tabString) + ",");
		pw.println("        }");

		pw.println(",");

		/* correct */
		pw.println("{");
		pw.println("label: \"Nombre de tentatives correctes\",");
		pw.println("backgroundColor:" + stringArrJSFromStringJ(logs.size(), "#3cba9f") + ",");
		tabString = new String[logs.size()];
		for (int i = 0; i < tabString.length; i++) {
			nb = 0;
			// correctAnswers holds at most one attempt per question, so the correct count per
			// student is only ever 0 or 1.
			if (logs.get(i).correctAnswers.get(questionName) != null)
				nb = 1;
			tabString[i] = nb + "";
		}
		pw.println("data:" + stringArrJSFromStringArrJ2(tabString) + ",");
		pw.println("        }");

		pw.println("      ]");
		pw.println("};");

		/* End Datasets */

		/* Chart Configuration */
		pw.println("const config2_" + questionName + " = {type: 'bar', data: data2_" + questionName + ",");

		pw.println("    options: {");

		pw.println("scales: {x: { title: {display: true, text : 'Etudiants'}}},");

		pw.println("      responsive: " + responsiveChart + ",");
		pw.println("      legend: { display: true },");
		pw.println("    plugins: {");
		pw.println("      title: { display: true,");
		pw.println("	     text: 'Pour chaque étudiant et la question " + questionName + "'");
		pw.println("	      }");
		pw.println(",datalabels: {color:'black',anchor: 'center',align: 'top',formatter: Math.round}");
		pw.println("	      }");
		pw.println("}};");

		pw.println("new Chart(");
		// The config constant name built here must match the one declared above with the same
		// question suffix.
		pw.println("document.getElementById('chart2_" + questionName + "'),config2_" + questionName + ");");

		pw.println("</script>");
	}

	/******************************************************************************* CreateChart3 **************************************************************/

	public static void createChart3(PrintWriter pw, int indexStudent) {
		// Reads the student by index, which is the same index used for the anonymous label and for
		// the chart id suffix.
		LogReader log = logs.elementAt(indexStudent);
		String[] tabString = null;
		pw.println("<div style=\"background-color:pink;display: inline-block;\" width=\"" + widthChart + "\" height=\""
				+ heightChart + "\">");
		pw.println("<canvas id=\"chart3_" + indexStudent + "\" width=\"" + widthChart + "\" height=\"" + heightChart
				+ "\"></canvas>");
		pw.println("</div>");
		pw.println("<script>");

		/* Datasets */
		pw.println("const data3_" + indexStudent + "= {");

		/* labels = questions list */
		tabString = new String[questionsNames.size()];
		// The x axis lists the sorted question names from the reference log, not the questions
		// this student attempted, so unattempted questions show as zero bars.
		for (int i = 0; i < questionsNames.size(); i++)
			tabString[i] = questionsNames.get(i);
		pw.println("labels:" + stringArrJSFromStringArrJ(tabString) + ",");

		/* The two bar series : incorrect / correct */
		pw.println("datasets: [");

		/* incorrect */
		pw.println("{");
		pw.println("label: \"Nombre de tentatives incorrectes\",");
		pw.println("backgroundColor:" + stringArrJSFromStringJ(questionsNames.size(), "#3e95cd") + ",");
		tabString = new String[questionsNames.size()];
		int nb = 0;
		for (int i = 0; i < tabString.length; i++) {
			nb = 0;
			String questionName = questionsNames.get(i);
			// Missing map entries count as 0, so a question the student never tried gets 0
			// incorrect and 0 correct.
			if (log.badAnswers.get(questionName) != null)
				nb = log.badAnswers.get(questionName).size();
			tabString[i] = nb + "";
		}
		pw.println("data:" + stringArrJSFromStringArrJ2(tabString) + ",");
		pw.println("        }");

		pw.println(",");

		/* correct */
		pw.println("{");
		pw.println("label: \"Nombre de tentatives correctes\",");
		pw.println("backgroundColor:" + stringArrJSFromStringJ(questionsNames.size(), "#3cba9f") + ",");
		tabString = new String[questionsNames.size()];
		for (int i = 0; i < tabString.length; i++) {
			nb = 0;
			String questionName = questionsNames.get(i);
			// As in createChart2, a correct answer counts as 1 regardless of how many tries came
			// before it.
			if (log.correctAnswers.get(questionName) != null)
				nb = 1;
			tabString[i] = nb + "";
		}
		pw.println("data:" + stringArrJSFromStringArrJ2(tabString) + ",");
		pw.println("        }");

		pw.println("      ]");
		pw.println("};");

		/* End Datasets */

		/* Chart Configuration */
		pw.println("const config3_" + indexStudent + " = {type: 'bar', data: data3_" + indexStudent + ",");

		pw.println("    options: {");

		pw.println("scales: {x: { title: {display: true, text : 'Questions'}}},");

		pw.println("      responsive: " + responsiveChart + ",");
		pw.println("      legend: { display: true },");
		pw.println("    plugins: {");
		pw.println("      title: { display: true,");
		// The title repeats the anonymous rule so the student's name never appears when the flag
		// is set.
		if (anonymous)
			pw.println("	     text: \"Pour l'étudiant Student " + indexStudent + "\"");
		else
			pw.println("	     text: \"Pour l'étudiant " + escapeJS(log.userName + " " + log.userFirstName) + "\"");
		pw.println("	      }");
		pw.println(",datalabels: {color:'black',anchor: 'center',align: 'top',formatter: Math.round}");
		pw.println("	      }");
		pw.println("}};");

		pw.println("new Chart(");
		pw.println("document.getElementById('chart3_" + indexStudent + "'),config3_" + indexStudent + ");");

		pw.println("</script>");
	}

	/********************************************************************** CreateChart4 *************************************************************************/

	public static void createChart4(PrintWriter pw) {
		// Totals per question over all students; the x axis holds the sorted question names.
		String[] tabString = null;
		pw.println("<div style=\"background-color:pink;display: inline-block;\" width=\"" + widthChart + "\" height=\""
				+ heightChart + "\">");
		pw.println("<canvas id=\"chart4\" width=\"" + widthChart + "\" height=\"" + heightChart + "\"></canvas>");
		pw.println("</div>");
		pw.println("<script>");

		/* Datasets */
		pw.println("const data4= {");

		/* labels = questions list */
		tabString = new String[questionsNames.size()];
		for (int i = 0; i < questionsNames.size(); i++)
			tabString[i] = questionsNames.get(i);
		pw.println("labels:" + stringArrJSFromStringArrJ(tabString) + ",");

		/* The two bar series : incorrect / correct */
		pw.println("datasets: [");

		/* incorrect */
		pw.println("{");
		pw.println("label: \"Nombre de tentatives incorrectes\",");
		pw.println("backgroundColor:" + stringArrJSFromStringJ(questionsNames.size(), "#3e95cd") + ",");
		tabString = new String[questionsNames.size()];
		int nb = 0;
		for (int i = 0; i < tabString.length; i++) {
			nb = 0;
			String questionName = questionsNames.get(i);
			// Incorrect bars add up every student's bad attempts for the question; for bad lists
			// of sizes 2, 0 and 1 the bar is 3.
			for (LogReader log : logs)
				if (log.badAnswers.get(questionName) != null)
					nb += log.badAnswers.get(questionName).size();
			tabString[i] = nb + "";
		}
		pw.println("data:" + stringArrJSFromStringArrJ2(tabString) + ",");
		pw.println("        }");

		pw.println(",");

		/* correct */
		pw.println("{");
		pw.println("label: \"Nombre de tentatives correctes\",");
		pw.println("backgroundColor:" + stringArrJSFromStringJ(questionsNames.size(), "#3cba9f") + ",");
		tabString = new String[questionsNames.size()];
		for (int i = 0; i < tabString.length; i++) {
			nb = 0;
			String questionName = questionsNames.get(i);
			// Correct bars count students with a correct answer, so each bar is at most the number
			// of logs.
			for (LogReader log : logs)
				if (log.correctAnswers.get(questionName) != null)
					nb++;
			tabString[i] = nb + "";
		}
		pw.println("data:" + stringArrJSFromStringArrJ2(tabString) + ",");
		pw.println("        }");

		pw.println("      ]");
		pw.println("};");

		/* End Datasets */

		/* Chart Configuration */
		pw.println("const config4= {type: 'bar', data: data4,");

		pw.println("    options: {");

		pw.println("scales: {x: { title: {display: true, text : 'Questions'}}},");

		pw.println("      responsive: " + responsiveChart + ",");

		pw.println("      legend: { display: true },");
		pw.println("    plugins: {");
		pw.println("      title: { display: true,");
		pw.println("	     text: \"Pour l'ensemble des étudiants et chaque question\"");
		pw.println("	      }");
		pw.println(",datalabels: {color:'black',anchor: 'center',align: 'top',formatter: Math.round}");
		pw.println("	      }");
		pw.println("}};");

		pw.println("new Chart(");
		pw.println("document.getElementById('chart4'),config4);");

		pw.println("</script>");
	}

	/********************************************************************* CreateChart5 ******************************************************************************************/

	public static void createChart5(PrintWriter pw) {
		// Draws one horizontal bar series per student, giving the elapsed minutes at which that
		// student answered each question correctly.
		String[] tabString = null;
		pw.println("<div style=\"background-color:pink;display: inline-block;\" width=\"" + widthChart2 + "\" height=\""
				+ heightChart2 + "\">");
		pw.println("<canvas id=\"chart5\" width=\"" + widthChart2 + "\" height=\"" + heightChart2 + "\"></canvas>");
		pw.println("</div>");
		pw.println("<script>");

		/* Datasets */
		pw.println("const data5= {");

		/* labels = questions list */
		tabString = new String[questionsNames.size()];
		for (int i = 0; i < questionsNames.size(); i++)
			tabString[i] = questionsNames.get(i);
		pw.println("labels:" + stringArrJSFromStringArrJ(tabString) + ",");

		// Déterminer pour chaque question le min des temps de bonnes réponses d'étudiants
		long[] minTime = new long[tabString.length];
		// minTime[i] is the earliest correct-answer timestamp for question i across all students,
		// or Long.MAX_VALUE when no one answered it correctly.
		for (int i = 0; i < questionsNames.size(); i++) {
			String questionName = questionsNames.get(i);
			// Long.MAX_VALUE as the start value lets the first real timestamp always replace it.
			minTime[i] = Long.MAX_VALUE;
			for (int j = 0; j < logs.size(); j++) {
				LogReader log = logs.elementAt(j);
				if (log.correctAnswers.get(questionName) != null) {
					long time = log.correctAnswers.get(questionName).time;
					if (time < minTime[i])
						minTime[i] = time;
				}
			}
		}

		// Déterminer le minimum global des minimums précédents
		long globalMinTime = Long.MAX_VALUE;
		// The smallest per-question minimum is the earliest correct answer in the whole class,
		// used as time zero for every bar in this chart.
		for (int j = 0; j < minTime.length; j++)
			if (minTime[j] < globalMinTime)
				globalMinTime = minTime[j];

		/* Data series : One series per student */
		pw.println("datasets: [");

		// Each student gets a separate dataset with a palette colour chosen by student index.
		for (int i = 0; i < logs.size(); i++) {
			pw.println("{");
			String nameStudent = null;
			LogReader log = logs.elementAt(i);
			if (anonymous)
				nameStudent = "Student " + i;
			else
				nameStudent = log.userName + " " + log.userFirstName;
			pw.println("label: \"Temps absolu pour " + escapeJS(nameStudent) + "\",");
			// The palette wraps, so with more than 31 students two series share a colour.
			pw.println("backgroundColor:" + stringArrJSFromStringJ(questionsNames.size(),
					backgroundColorsChart[i % backgroundColorsChart.length]) + ",");
			tabString = new String[questionsNames.size()];

			for (int j = 0; j < questionsNames.size(); j++) {
				double time = 0;
				String questionName = questionsNames.get(j);
				if (log.correctAnswers.get(questionName) != null) {
					// Timestamps are divided by 60000, so they are milliseconds and the result is
					// minutes; the +1 keeps the earliest answer just above zero: 120000 ms after
					// the origin gives 120001 / 60000, about 2.00002 minutes.
					time = (log.correctAnswers.get(questionName).time + 1 - globalMinTime) / (double) (1000 * 60);
					tabString[j] = time + "";
				} else
					tabString[j] = "-5.0";
			}

			// Questions without a correct answer carry -5.0, which the formatter below displays as
			// '?' instead of a number.
			pw.println("data:" + stringArrJSFromStringArrJ3(tabString) + ",");
			pw.println("        }");
			// A comma is written only between datasets, never after the last one.
			if (i != logs.size() - 1)
				pw.println(",");
		}

		pw.println("      ]");
		pw.println("};");

		/* End Datasets */

		/* Chart Configuration */
		pw.println("const config5= {type: 'bar', data: data5,");

		pw.println("    options: {");

		pw.println("scales: {x: { title: {display: true, text : 'Temps en minutes'}}},");

		// indexAxis 'y' turns the bars horizontal, so questions run down the tall canvas and time
		// runs along the x axis.
		pw.println("indexAxis: 'y',");

		pw.println(" elements: {bar: {borderWidth: 2,}},");

		pw.println("      responsive: " + responsiveChart + ",");

		pw.println("      legend: { display: true },");
		pw.println("    plugins: {");
		pw.println("      title: { display: true,");
		pw.println("	     text: 'Temps absolu en minutes des tentatives correctes pour toutes les questions et pour chaque étudiant'");
		pw.println("	      }");
		// The formatter recognises the -5 placeholder and draws '?'; other values are rounded to
		// whole minutes.
		pw.println(
				",datalabels: {color:'black',anchor: 'center',align: 'center',formatter: function(value, context) {if (value==-5) return '?'; return Math.round(value);}}");
		pw.println("	      }");
		pw.println("}};");

		pw.println("new Chart(");
		pw.println("document.getElementById('chart5'),config5);");

		pw.println("</script>");
	}

	/**************************************************************************** CreateChart6 **************************************************************/

	public static void createChart6(PrintWriter pw, int indexStudent) {
		String[] tabString = null;
		pw.println("<div style=\"background-color:pink;display: inline-block;\" width=\"" + widthChart + "\" height=\""
				+ heightChart + "\">");
		pw.println("<canvas id=\"chart6_" + indexStudent + "\" width=\"" + widthChart + "\" height=\"" + heightChart
				+ "\"></canvas>");
		pw.println("</div>");
		pw.println("<script>");

		/* Datasets */
		pw.println("const data6_" + indexStudent + "= {");

		/* labels = questions list */
		tabString = new String[questionsNames.size()];
		for (int i = 0; i < questionsNames.size(); i++)
			tabString[i] = questionsNames.get(i);
		pw.println("labels:" + stringArrJSFromStringArrJ(tabString) + ",");

		// Unlike createChart5, the time origin here is this student's own earliest correct answer,
		// so each chart starts near zero.
		LogReader log = logs.elementAt(indexStudent);

		// determine the minimal time of the correct answers of this student
		long minTime = Long.MAX_VALUE;
		// If the student has no correct answer, minTime stays Long.MAX_VALUE but is never used,
		// because every bar then gets the -5.0 placeholder.
		for (int i = 0; i < questionsNames.size(); i++) {
			String questionName = questionsNames.get(i);
			if (log.correctAnswers.get(questionName) != null) {
				long time = log.correctAnswers.get(questionName).time;
				if (time < minTime)
					minTime = time;
			}
		}

		/* Data series of this student */
		pw.println("datasets: [");

		pw.println("{");
		String nameStudent = null;
		if (anonymous)
			nameStudent = "Student " + indexStudent;
		else
			nameStudent = log.userName + " " + log.userFirstName;
		pw.println("label: \"Temps absolu pour l'étudiant " + escapeJS(nameStudent) + "\",");
		pw.println("backgroundColor:" + stringArrJSFromStringJ(questionsNames.size(), "#3e95cd") + ",");
		tabString = new String[questionsNames.size()];

		for (int j = 0; j < questionsNames.size(); j++) {
			double time = 0;
			String questionName = questionsNames.get(j);
			if (log.correctAnswers.get(questionName) != null) {
				// Same millisecond-to-minute conversion as in createChart5; a correct answer
				// 300000 ms after the student's first one gives 300001 / 60000, about 5.00002.
				time = (log.correctAnswers.get(questionName).time + 1 - minTime) / (double) (1000 * 60);
				tabString[j] = time + "";
			} else
				tabString[j] = "-5.0";
		}

		// One dataset only, so no separating comma is needed.
		pw.println("data:" + stringArrJSFromStringArrJ3(tabString) + ",");
		pw.println("        }");

		pw.println("      ]");
		pw.println("};");

		/* End Datasets */

		/* Chart Configuration */
		pw.println("const config6_" + indexStudent + "= {type: 'bar', data: data6_" + indexStudent + ",");

		pw.println("    options: {");

		pw.println("scales: {x: { title: {display: true, text : 'Questions'}}},");

		pw.println("      responsive: " + responsiveChart + ",");

		pw.println("      legend: { display: true },");
		pw.println("    plugins: {");
		pw.println("      title: { display: true,");
		pw.println("	     text: \"Temps absolu en minutes des tentatives correctes pour l'étudiant "
				+ escapeJS(nameStudent) + "\"");
		pw.println("	      }");
		pw.println(
				",datalabels: {color:'black',anchor: 'center',align: 'center',formatter: function(value, context) {if (value==-5) return '?'; return Math.round(value);}}");
		pw.println("	      }");
		pw.println("}};");

		pw.println("new Chart(");
		pw.println("document.getElementById('chart6_" + indexStudent + "'),config6_" + indexStudent + ");");

		pw.println("</script>");
	}

	/********************************************************************** CreateChart7 ******************************************************************************************/

	public static void createChart7(PrintWriter pw) {
		// Scatter chart of every attempt by every student: x is whole minutes since the earliest
		// attempt in the class, y is the student's row.
		pw.println("<div style=\"background-color:pink;display: inline-block;\" width=\"" + widthChart3 + "\" height=\""
				+ heightChart3 + "\">");
		pw.println("<canvas id=\"chart7\" width=\"" + widthChart3 + "\" height=\"" + heightChart3 + "\"></canvas>");
		pw.println("</div>");
		pw.println("<script>");

		/* Datasets */
		pw.println("const data7= {");

		// determine the min of time of all answers (correct and bad)
		long minTime = Long.MAX_VALUE;
		// The origin is taken from allAnswers, so it covers correct and incorrect attempts alike
		// and is at most any time plotted below.
		for (int i = 0; i < questionsNames.size(); i++) {
			String questionName = questionsNames.get(i);
			for (int j = 0; j < logs.size(); j++) {
				LogReader log = logs.elementAt(j);
				Vector<SampleAttempt> sampleAttempts = log.allAnswers.get(questionName);
				if (sampleAttempts != null) {
					for (int k = 0; k < sampleAttempts.size(); k++) {
						SampleAttempt attempt = sampleAttempts.elementAt(k);
						long time = attempt.time;
						if (time < minTime)
							minTime = time;
					}
				}
			}
		}

		/* The series : incorrect and correct for each question */
		pw.println("datasets: [");

		// One circle dataset per question for incorrect attempts, followed by one triangle dataset
		// per question for correct ones, each pair sharing that question's palette colour.
		for (int i = 0; i < questionsNames.size(); i++) {

			// Incorrects
			pw.println("{");
			String questionName = questionsNames.get(i);
			pw.println("label: \"Cercle : Incorrectes - " + questionName + "\",");
			pw.println("pointStyle:      'circle',");
			pw.println("backgroundColor: '" + backgroundColorsChart[i % backgroundColorsChart.length] + "',");
			Vector<String> points = new Vector<String>();
			for (int j = 0; j < logs.size(); j++) {
				LogReader log = logs.elementAt(j);
				Vector<SampleAttempt> sampleAttempts = log.badAnswers.get(questionName);
				if (sampleAttempts != null) {
					for (int k = 0; k < sampleAttempts.size(); k++) {
						SampleAttempt attempt = sampleAttempts.elementAt(k);
						long time = attempt.time;
						// The division here is between longs, so x is truncated to whole minutes:
						// 150000 ms after the origin gives 150001 / 60000 = 2; y is the student
						// index plus 1.
						String point = "{x:" + ((time + 1 - minTime) / (1000 * 60)) + ",y:" + (j + 1) + "}";
						points.add(point);
					}
				}
			}
			pw.println("data:" + stringArrJSFromStringVecJ3(points) + ",");
			pw.println("        }");
			// A comma follows every dataset, including the last; JavaScript array literals accept
			// that trailing comma.
			pw.println(",");
		}

		// Correct attempts are placed in a second pass so that all incorrect datasets come first
		// in the legend.
		for (int i = 0; i < questionsNames.size(); i++) {

			// Corrects
			pw.println("{");
			String questionName = questionsNames.get(i);
			pw.println("label: \"Triangle : Correctes - " + questionName + "\",");
			pw.println("pointStyle:      'triangle',");
			pw.println("backgroundColor: '" + backgroundColorsChart[i % backgroundColorsChart.length] + "',");
			Vector<String> points = new Vector<String>();
			for (int j = 0; j < logs.size(); j++) {
				LogReader log = logs.elementAt(j);
				SampleAttempt attempt = log.correctAnswers.get(questionName);
				if (attempt != null) {
					long time = attempt.time;
					// ".1" is appended to the text of the row number, so student index 2 plots at
					// y 3.1, lifting triangles just above the circles of the same row.
					String point = "{x:" + ((time + 1 - minTime) / (1000 * 60)) + ",y:" + (j + 1) + ".1}";
					points.add(point);
				}
			}
			pw.println("data:" + stringArrJSFromStringVecJ3(points) + ",");
			pw.println("        }");
			pw.println(",");
		}

		pw.println("      ]");
		pw.println("};");

		/* End Datasets */

		/* Chart Configuration */
		pw.println("const config7= {type: 'scatter', data: data7,");

		pw.println("    options: {");

		// A linear x axis keeps the minute values on a numeric scale.
		pw.println("scales: {x: {type: 'linear'},");

		// With ticks one unit apart, the callback maps each integer row back to a student label.
		pw.println(
				"y: {ticks: {stepSize: 1.0,callback: function(value, index, values) {");
		// One if statement per student is written into the callback, matching the y value index
		// plus 1 used for the points.
		for (int i = 0; i < logs.size(); i++) {
			LogReader log = logs.elementAt(i);
			String nameStudent;
			if (anonymous)
				nameStudent = "Student " + i;
			else
				nameStudent = log.userName + " " + log.userFirstName;
			pw.println("if (value==(" + i + "+1)) return \"" + escapeJS(nameStudent) + "\";");
		}
		// Any tick that matches no student, such as 0 or a row past the last one, is drawn with a
		// blank label.
		pw.println("                return ' '");
		pw.println("            }}}");

		pw.println("},");

		pw.println("      responsive: " + responsiveChart + ",");

		pw.println("      legend: { display: true },");
		pw.println("    plugins: {");
		pw.println("      title: { display: true,");
		pw.println(
				"	     text: 'Absolute times (in minutes) of the attempts for all questions and students'");
		pw.println("	      }");
		// Value labels are turned off here because the global plugin would otherwise print a label
		// on every point.
		pw.println(",datalabels: {display:false,color:'black',anchor: 'center',align: 'center'}");
		pw.println("	      }");
		pw.println("}};");

		pw.println("new Chart(");
		pw.println("document.getElementById('chart7'),config7);");

		pw.println("</script>");
	}

	/**
	 * Writes the page's embedded CSS; the #principal rule styles the div that createHTML opens
	 * around all sections.
	 */
	public static void printStyle(PrintWriter pw) {
		pw.println("<style>");
		pw.println("body {background-color: white;}");
		pw.println(
				"h1   {color: black;text-align: center;background-color:#F78E69;border-radius:5px;padding:5px 5px;border: 1px solid black;}");
		pw.println(
				"h2   {color: black;text-align: center;background-color:#ABE188;border-radius:5px;padding:5px 5px;border: 1px solid black;}");

		pw.println("div   {border: 1px solid black;" + "margin-left: 2px; margin-right: 2px; "
				+ "margin-top: 2px; margin-bottom: 2px;}");

		// print-color-adjust makes browsers keep the background colours when the page is printed.
		String style1 = "body {" + "	-webkit-print-color-adjust: exact;" + "font-family:\"times new roman\", times, serif;"
				+ "font-size:100%;" + "color:#000000;" + "background-color:#FFFFFF;" + "}\n"
				+ "#principal{" + "	background-color:#F7EF99;" + "border: 1px solid black;"
				+ "	margin-left: auto;" + "text-align: center;"
				+ "	margin-right:auto;"
				+ "	width:1260px;"
				+ "	padding:10px 10px;"
				+ "	border-radius:10px;" + "}" + "\n";
		pw.println(style1);
		pw.println("</style>");
	}

	/**
	 * Dumps one log's header fields and per-question counts to the console.
	 */
	public static void printInfo(LogReader log) {
		System.out.println(log.userName);
		System.out.println(log.userFirstName);
		System.out.println(log.userEmail);
		System.out.println(log.sessionName);
		System.out.println(log.quizName);
		System.out.println(log.startTime);
		System.out.println(log.endTime);
		System.out.println(log.duration);
		// duration is printed as stored and then divided by 1000.0.
		System.out.println(log.duration / 1000.0);

		HashMap<String, Vector<SampleAttempt>> allAnswers = log.allAnswers;
		HashMap<String, SampleAttempt> correctAnswers = log.correctAnswers;
		HashMap<String, Vector<SampleAttempt>> badAnswers = log.badAnswers;

		System.out.println("\n**** All answers ****");
		ArrayList<String> keys = new ArrayList<String>(allAnswers.keySet());
		// These keys use plain string order rather than SortQuestion, so "1_10" is listed before
		// "1_2".
		Collections.sort(keys);
		for (String questionName : keys)
			System.out.println(questionName + " -> " + allAnswers.get(questionName).size());

		System.out.println("\n**** Correct answers ****");
		keys = new ArrayList<String>(correctAnswers.keySet());
		Collections.sort(keys);
		for (String questionName : keys)
			System.out.println(questionName);

		System.out.println("\n**** Bad answers ****");
		keys = new ArrayList<String>(badAnswers.keySet());
		Collections.sort(keys);
		for (String questionName : keys)
			System.out.println(questionName + " -> " + badAnswers.get(questionName).size());

	}
}
