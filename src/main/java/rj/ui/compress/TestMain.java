/*
 * Runs one external command and prints it, the working "process" folder and the command's combined
 * output. The command runs the HTML compressor jar on a single file, and executeProcess collects
 * each output line into the static buff.
 */
package rj.ui.compress;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class TestMain {
	static StringBuilder buff = new StringBuilder();
	private static void executeProcess(String[] command) {
		Process p = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(command);
			// Merging stderr into stdout lets a single reader see all output in order.
			pb.redirectErrorStream(true);
			p = pb.start();
			InputStreamReader isr = new InputStreamReader(p.getInputStream());
			BufferedReader br = new BufferedReader(isr);

			String lineRead;

			// Reading to end of stream before waitFor keeps the child from blocking on a full
			// output pipe.
			while ((lineRead = br.readLine()) != null) {
				buff.append("\r\n");
				buff.append(lineRead);
			}

		} catch (Exception ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				p.waitFor();
				p.getInputStream().close();
				p.getOutputStream().close();
				p.getErrorStream().close();
			} catch (Exception err) {
			}
		}
	}

	public static void main(String[] arg) {
		try {
		String HTMLCOM = "E:\\WorkSpace\\j2eeapp\\rcubeapp\\RCubeCompressor\\lib\\htmlcompressor-1.5.3.jar";
		String file = "\"E:/WorkSpace/IIS/hf/index.php\"";
		String fileb = "_admin.php";
		fileb= new StringBuilder("\"").append(new File("process").getPath().replaceAll("\\\\", "/")).append("/").append("\"").toString();
		
		// Paths are wrapped in literal quotes, and output goes to the relative "process/" folder.
		String[] command = new String[9];
		command[0]="java";
		command[1]="-jar";
		command[2]=new StringBuilder("\"").append(HTMLCOM).append("\"").toString();
		command[3]="--preserve-php";
		command[4]="--compress-js";
		command[5]="--compress-css";
		command[6]=file;
		command[7]="-o";
		command[8]="process/";
		executeProcess(command);
		System.out.println(String.join(" ",command));
		System.out.println(new File("process").getAbsolutePath());
		System.out.println(buff.toString());
		}catch(Exception err) {
			err.printStackTrace();
		}
	}
}
