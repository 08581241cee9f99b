/*
 * Finds web and image files under a configured input folder, runs external compressors on them and
 * mirrors the results into an output folder. run loads type flags and extension lists from
 * MainFrame.mainConfig, then listf walks the folder while addFile filters each path by extension,
 * ignore list and timestamps into fileList. processCompression then handles fileList in order,
 * writing each result to a scratch folder under the user's home, copying it to its output folder
 * with XCOPY and deleting the scratch copy. When the input and output folders are equal, results
 * go beside their sources with .min before the extension.
 */
package rj.ui.compress;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class Compress implements Runnable {

	/**
	 * Volatile so a write from another thread is seen; once false, listf and the processing loop
	 * return at the next file.
	 */
	protected volatile boolean canProceed = true;

	/**
	 * Collects the input file of each compressor run that exits with a nonzero status.
	 */
	protected StringBuilder errorBuff = new StringBuilder();

	/**
	 * A plain file path is offered to addFile directly; a folder is walked, recursing into
	 * subfolders only when subDir is true.
	 */
	public void listf(String directoryName, ArrayList<String> files, boolean subDir) {
		File directory = new File(directoryName);

		// get all the files from a directory
		if (!directory.isDirectory()) {

			addFile(files, directory.getAbsolutePath());
			return;
		}
		File[] fList = directory.listFiles();
		for (File file : fList) {
			if (!canProceed)
				return;
			if (file.isFile()) {
				addFile(files, file.getAbsolutePath());
			} else if (file.isDirectory() && subDir) {
				listf(file.getAbsolutePath(), files, true);
			}
		}
	}

	/**
	 * Each rejection (disabled extension, ignore match, output up to date) returns before the add,
	 * and the last two are logged.
	 */
	void addFile(ArrayList<String> files, String fileName) {

		/*
		 * Checking if it is a valid file
		 */

		if (!isValidFile(fileName))
			return;

		// check if the file matches the ignore list

		if (ignoreFile.size() > 0) {

			// Ignore entries are already lowercased with this system's separators, so the match
			// ignores case.
			String tempFile = fileName.toLowerCase();
			for (String igno : ignoreFile) {

				// checking if any partial match exists

				if (igno.indexOf("*") != -1) {
					// A pattern with "*" is split into a prefix and a suffix. For example,
					// "/assets/*.js" has prefix "/assets/" and suffix ".js".
					int startIdx = igno.indexOf("*");
					String ignoPath = igno.substring(0, startIdx);
					String ignoExt = igno.substring(startIdx + 1);
					if (tempFile.indexOf(ignoPath) != -1 && tempFile.endsWith(ignoExt)) {

						// Check if any sub directory exists
						ignoPath = tempFile.substring(tempFile.indexOf(ignoPath) + ignoPath.length());
						// A separator after the prefix means the file is in a deeper subdirectory.
						// So with the pattern above, "/site/assets/a.js" is ignored but
						// "/site/assets/lib/a.js" is not.
						if (ignoPath.indexOf("/") == -1 && ignoPath.indexOf("\\") == -1) {
							myFrame.jTextArea.append("\n* File Name matches to the Ignore List: " + fileName + " (" + igno + ")");
							return;
						}

					}

					// Star patterns end here whether or not they matched, so they are never
					// retried as plain substrings.
					continue;

				}

				// A plain entry matches anywhere in the path, so "test" ignores both "\test\a.js"
				// and "\site\mytest.css".
				if (tempFile.indexOf(igno) != -1) {
					myFrame.jTextArea.append("\n* File Name matches to the Ignore List: " + fileName + " (" + igno + ")");
					return;
				}

			}

		}

		// Files already containing ".min." are outputs of this mode, so they are never queued as
		// sources.
		if (sameOutDir) {
			String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
			if (validJSFile.contains(fileExt) || validCSSFile.contains(fileExt)) {
				if (fileName.indexOf(".min.") != -1)
					return;

				String processFile = fileName.substring(0, fileName.lastIndexOf("."));
				processFile = processFile + ".min" + fileName.substring(fileName.lastIndexOf("."));

				// isModified is true unless the source is strictly newer, so a source is skipped
				// while its .min file is as new or newer.
				if (isModified(fileName, processFile)) {
					myFrame.jTextArea.append("\n*File is not modified: " + fileName);
					return;
				}

			}

		}

		else {
			// The output path mirrors the source under OUTDIR: INDIR "C:\src", source
			// "C:\src\js\a.js" and OUTDIR "C:\out" give "C:\out\js\a.js", which needs INDIR to be
			// the exact prefix of the listed absolute paths.
			String newFileLocation = fileName.substring(INDIR.length());
			String newoutdir = OUTDIR + newFileLocation;

			if (isModified(fileName, newoutdir)) {
				myFrame.jTextArea.append("\n*File is not modified: " + fileName);
				return;
			}

		}
		// run passes fileList in as files, so the total shown is the count accepted before this
		// file.
		myFrame.fileCount.setText(" Reading: 0/" + fileList.size() + "  " + fileName);
		myFrame.jTextArea.append("\nReading " + fileName);
		files.add(fileName);

	}

	/**
	 * Deletes contents depth first so each folder is empty when its delete runs; dir itself is
	 * kept.
	 */
	void purgeDirectory(File dir) {
		for (File file : dir.listFiles()) {
			if (file.isDirectory())

				purgeDirectory(file);

			file.delete();

		}

	}

	/**
	 * The scratch folder is emptied first so stale results are not copied; PREBAT runs before
	 * anything else, even with no files. An empty fileList or a missing compressor jar ends the
	 * run before POSTBAT.
	 */
	private void processCompression() {

		myFrame.jTextArea.append("\n\n\n************************\n\n");

		File processFileObj = new File(userHome + "process" + File.separator);

		if (!processFileObj.exists()) {
			myFrame.jTextArea.append("\nCreating Process File Directory:" + userHome + "process" + File.separator);
			processFileObj.mkdirs();
		}

		// clear the main Directory

		myFrame.fileCount.setText(" Cleaning Temp Directory:" + userHome + "process");
		purgeDirectory(new File(userHome + "process"));

		String PREBAT = MainFrame.mainConfig.getContent("INPUTFILE", "PREBAT");

		File jarFile = new File(PREBAT);

		if (jarFile.exists()) {
			myFrame.jTextArea.append("\n PRE Process Executing Batch File :" + jarFile.getAbsolutePath() + "\n");
			// executeProcess reads the script's output to the end, so compression starts only
			// after the script finishes.
			executeProcess(new String[] { "cmd.exe", "/c", jarFile.getAbsolutePath() }, "");
			myFrame.jTextArea.append("\n \n");
		}

		myFrame.fileCount.setText(" Reading: 0/" + fileList.size());

		if (fileList.size() == 0) {
			myFrame.fileCount.setText(" Zero files to process");

			return;
		}

		/*
		 * verifying the compressor jars
		 */

		String YUIJAR = MainFrame.mainConfig.getContent("INPUTFILE", "YUIJAR");
		String HTMLCOM = MainFrame.mainConfig.getContent("INPUTFILE", "HTMLJAR");
		jarFile = new File(YUIJAR);

		if (!jarFile.exists()) {
			myFrame.fileCount.setText(" Unable to find the core file:" + YUIJAR);
			return;
		}

		YUIJAR = jarFile.getAbsolutePath();

		jarFile = new File(HTMLCOM);
		if (!jarFile.exists()) {
			myFrame.fileCount.setText(" Unable to find the core file:" + HTMLCOM);
			return;
		}

		HTMLCOM = jarFile.getAbsolutePath();

		int index = 1;

		String[] command;
		String fileExt, processFile;

		File outputDirectFile = new File(OUTDIR);
		if (!outputDirectFile.exists()) {
			myFrame.jTextArea.append("\nOutput Directory does not exists  creating:" + outputDirectFile);
			outputDirectFile.mkdirs();
		}

		String newFileLocation, newoutdir;

		for (String file : fileList) {

			if (!canProceed)
				return;

			myFrame.fileCount.setText(" Processing:" + index + "/" + fileList.size());
			myFrame.jTextArea.append("\nProcessing: " + index + "). " + file);
			++index;

			newFileLocation = file.substring(INDIR.length());
			// append original dir
			newoutdir = OUTDIR + newFileLocation;

			// Only the base name is kept, so "C:\src\js\a.js" is written as a.js inside the
			// scratch folder.
			processFile = userHome + "process" + File.separator + file.substring(file.lastIndexOf(File.separator) + 1);

			// A name without a dot has no extension to dispatch on, so nothing is compressed or
			// copied for it.
			if (processFile.indexOf(".") == -1)
				continue;

			fileExt = processFile.substring(processFile.lastIndexOf(".") + 1);

			if (validJSFile.contains(fileExt) || validCSSFile.contains(fileExt)) {
				
				if (sameOutDir) {
					// The scratch name gets .min too, so the final XCOPY places "a.min.js" beside
					// "a.js".
					processFile = processFile.substring(0, processFile.lastIndexOf(".")) + ".min" + processFile.substring(processFile.lastIndexOf("."));

				}

				// The regex matches a single backslash, so Windows separators in the -o path
				// become forward slashes.
				command = new String[] { "java", "-jar", YUIJAR, file, "-o", (processFile + File.separator).replaceAll("\\\\", "/") };

				executeProcess(command, file);

			}

			else if (validIMGFile.contains(fileExt)) {

				// Images are not compressed; XCOPY /Y copies them into the scratch folder without
				// an overwrite prompt, so the shared copy step below handles them.
				command = new String[] { "XCOPY", "/Y", file, userHome + "process" + File.separator };

				executeCommand(command);

			}

			else if (validHTMLFile.contains(fileExt)) {
				// Sources ending in "php" get the extra --preserve-php flag; both variants write
				// into the scratch folder.
				if (file.endsWith("php")) {
					command = new String[] { "java", "-jar", HTMLCOM, "--preserve-php", "--compress-js", "--compress-css", file.replaceAll("\\\\", "/"), "-o", (userHome + "process" + File.separator).replaceAll("\\\\", "/") };

				}

				else {

					command = new String[] { "java", "-jar", HTMLCOM, "--compress-js", "--compress-css", file.replaceAll("\\\\", "/"), "-o", (userHome + "process" + File.separator).replaceAll("\\\\", "/") };

				}

				executeProcess(command, file);
			}

			// Cuts the path back to its folder, keeping the trailing separator, because XCOPY
			// receives a target directory.
			newoutdir = newoutdir.substring(0, newoutdir.lastIndexOf(File.separator) + 1);
			outputDirectFile = new File(newoutdir);
			if (!outputDirectFile.exists()) {
				myFrame.jTextArea.append("\nCreating:" + newoutdir);
				outputDirectFile.mkdirs();
			}

			else

				myFrame.jTextArea.append("\n File Exists:" + newoutdir);

			// A missing scratch file means the tool produced nothing, so the source is only logged
			// and its output folder gets nothing.
			if (new File(processFile).exists()) {
				command = new String[] { "XCOPY", "/Y", processFile, newoutdir };
				executeCommand(command);

			}

			else

				myFrame.jTextArea.append("\n System has not processed the file property:" + processFile + "\n");

			// Deleting after each copy stops a later source with the same base name from finding
			// this result.
			new File(processFile).delete();

		}

		String POSTBAT = MainFrame.mainConfig.getContent("INPUTFILE", "POSTBAT");
		jarFile = new File(POSTBAT);

		if (jarFile.exists()) {
			myFrame.jTextArea.append("\n Post Process Executing Batch File :" + jarFile.getAbsolutePath() + "\n");
			executeProcess(new String[] { "cmd.exe", "/c", jarFile.getAbsolutePath() }, "");
		}
		myFrame.jTextArea.append("\n \n\n \n");

	}

	/**
	 * Waits for the command without reading its output; failures are shown in the text area
	 * instead of being thrown.
	 */
	private void executeCommand(String... command) {

		try {
			myFrame.jTextArea.append("\n Executing:" + String.join(" ", command));
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();

		} catch (Exception e) {
			myFrame.jTextArea.append(myFrame.Error2String(e));
		}

	}

	/**
	 * stderr is merged into stdout so one reader shows both; reading to end of stream returns only
	 * after the child closes its output, and a nonzero exit records inputFile in errorBuff.
	 */
	private void executeProcess(String[] command, String inputFile) {
		Process p = null;
		try {

			ProcessBuilder pb = new ProcessBuilder(command);

			pb.redirectErrorStream(true);

			p = pb.start();

			final InputStreamReader isr = new InputStreamReader(p.getInputStream());
			final BufferedReader br = new BufferedReader(isr);

			String lineRead;
			while ((lineRead = br.readLine()) != null) {
				// Write to screen
				myFrame.jTextArea.append("\n" + lineRead);
			}

			// Check result
			if (p.waitFor() != 0) {
				errorBuff.append("\n ** Error Processing:" + inputFile);

			}

		}

		catch (Exception ioe) {
			myFrame.jTextArea.append(myFrame.Error2String(ioe));
		}

		finally {

			try {
				p.waitFor();
				p.getInputStream().close();
				p.getOutputStream().close();
				p.getErrorStream().close();

			} catch (Exception ioe) {
				myFrame.jTextArea.append(myFrame.Error2String(ioe));
			}

		}

	}

	/**
	 * The extension is the text after the last dot and is not lowercased, so "a.JS" fails against
	 * the list "js"; a path with no dot at all is accepted.
	 */
	private boolean isValidFile(String fileName) {
		if (fileName.indexOf(".") != -1) {
			fileName = fileName.substring(fileName.lastIndexOf(".") + 1);

			if (jsFIle && validJSFile.contains(fileName))
				return true;
			if (cssFIle && validCSSFile.contains(fileName))
				return true;

			if (htmlFile && validHTMLFile.contains(fileName))
				return true;

			if (imageFile && validIMGFile.contains(fileName))
				return true;

			return false;

		}

		return true;
	}

	/**
	 * Filled by listf through addFile and consumed in order by processCompression.
	 */
	private ArrayList<String> fileList = null;
	private boolean jsFIle = true;
	private boolean cssFIle = true;
	private boolean htmlFile = true;
	private boolean imageFile = true;
	private boolean subDirector = true;
	private ArrayList<String> validJSFile = null;
	private ArrayList<String> validCSSFile = null;
	private ArrayList<String> validHTMLFile = null;
	private ArrayList<String> validIMGFile = null;
	private String userHome = "";
	private MainFrame myFrame;

	private String INDIR;
	private String OUTDIR;

	private ArrayList<String> ignoreFile;

	/**
	 * File.lastModified gives 0 for a missing file, so a missing f2 with an existing f1 yields
	 * false and that source is processed.
	 */
	public boolean isModified(String f1, String f2) {

		long d1 = new File(f1).lastModified();
		long d2 = new File(f2).lastModified();

		if (d1 > d2)
			return false;

		return true;

	}

	/**
	 * Both the normal path and the failure path end with myFrame.clearThread.
	 */
	@Override
	public void run() {

		myFrame.jTextArea.append("\n************************\n");
		myFrame.jTextArea.append("Please visit us @ www.toolmaker.example ");
		myFrame.jTextArea.append("\n************************\n\n");

		try {
			// A type is enabled only when its value is exactly "1" after trimming; if a read
			// throws, the remaining flags keep their default true.
			jsFIle = MainFrame.mainConfig.getContent("INPUTOPT", "JS").trim().equals("1");
			cssFIle = MainFrame.mainConfig.getContent("INPUTOPT", "CSS").trim().equals("1");
			htmlFile = MainFrame.mainConfig.getContent("INPUTOPT", "HTML").trim().equals("1");
			imageFile = MainFrame.mainConfig.getContent("INPUTOPT", "IMG").trim().equals("1");
			subDirector = MainFrame.mainConfig.getContent("INPUTOPT", "ALL").trim().equals("1");

		} catch (Exception err) {
		}

		// Each list is comma separated and lowercased, e.g. "HTML,HTM" gives [html, htm]; entries
		// are not trimmed one by one.
		String js = MainFrame.mainConfig.getContent("VALIDFILE", "JS");
		js = js == null ? "js" : js.toLowerCase().trim();

		String css = MainFrame.mainConfig.getContent("VALIDFILE", "CSS");
		css = css == null ? "css" : css.toLowerCase().trim();

		String html = MainFrame.mainConfig.getContent("VALIDFILE", "HTML");
		html = html == null ? "html,htm" : html.toLowerCase().trim();

		String img = MainFrame.mainConfig.getContent("VALIDFILE", "IMG");
		img = img == null ? "gif,jpeg,jpg,png,icon,avi" : img.toLowerCase().trim();

		validJSFile = new ArrayList<String>(Arrays.asList(js.split(",")));
		validCSSFile = new ArrayList<String>(Arrays.asList(css.split(",")));
		validHTMLFile = new ArrayList<String>(Arrays.asList(html.split(",")));
		validIMGFile = new ArrayList<String>(Arrays.asList(img.split(",")));

		// Thread.interrupted also clears the interrupt status; an interrupted thread skips listing
		// and compression.
		if (!Thread.interrupted())
			try {

				listf(MainFrame.mainConfig.getContent("INPUTFILE", "INDIR"), fileList, subDirector);
				processCompression();

			}

			catch (Exception err) {
				myFrame.jTextArea.append(myFrame.Error2String(err));
				try {
					// Pauses one second after reporting the error; an interrupt during the pause
					// is ignored.
					Thread.sleep(1000);

				} catch (InterruptedException e) {

				}
				myFrame.clearThread();
				return;

			}

		myFrame.clearThread();

	}

	/**
	 * Set by the constructor when the input and output folders are equal; switches addFile and
	 * processCompression to .min siblings.
	 */
	boolean sameOutDir = false;

	public Compress(MainFrame myFrame) {
		this.myFrame = myFrame;
		fileList = new ArrayList<String>();
		ignoreFile = new ArrayList<String>();
		// Slashes are changed to this system's separator so that INDIR can be compared with OUTDIR
		// and cut from the listed absolute paths.
		INDIR = MainFrame.mainConfig.getContent("INPUTFILE", "INDIR").replace("/", File.separator);
		OUTDIR = MainFrame.mainConfig.getContent("INPUTFILE", "OUTDIR").replace("/", File.separator);

		// The ignore list is loaded only if this file exists; otherwise it stays empty and addFile
		// skips the ignore checks.
		String IGNFIL = MainFrame.mainConfig.getContent("INPUTFILE", "IGNFIL");
		File ignFile = new File(IGNFIL);

		if (ignFile.exists())
			generateIgnoreFileList(ignFile.getAbsolutePath());

		// The comparison is exact text, so "C:\web" and "C:\web\" count as different folders.
		if (INDIR.equals(OUTDIR)) {
			myFrame.jTextArea.append("\nInput & Output  Directory are same:" + OUTDIR);
			sameOutDir = true;
		}

		userHome = System.getProperty("user.home") + File.separator + "RCubeCompressor" + File.separator;

	}

	/**
	 * Open and read errors are ignored, keeping whatever lines were read before the failure.
	 */
	private void generateIgnoreFileList(String file) {

		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));

			String str;
			while ((str = in.readLine()) != null) {
				// Blank lines are skipped. Entries are lowercased with this system's separators so
				// they match the lowercased file paths.
				str = str.trim();
				if (str.length() > 0) {
					str = str.replace("/", File.separator);
					str = str.toLowerCase();
					ignoreFile.add(str);
				}

			}

		} catch (FileNotFoundException e) {
		}

		catch (IOException ex) {

		}

		finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception err) {
				}

		}

	}

}
