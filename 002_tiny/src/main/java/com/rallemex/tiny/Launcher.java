/*
 * Extracts the libraries listed in the loaded Configuration from this jar's resources into its
 * temporary directory, then starts the installer class either in a child Java process or in this
 * JVM through a URLClassLoader. Child mode needs both the launcher jar and a java executable, and
 * falls back to in-process mode when either is missing. The child's standard output is collected
 * by a Pipe and scanned by run for a '!run' marker that names a directory whose executor program
 * is started with -clean. Once libraries were processed, the temporary directory is cleared
 * whether the installer succeeded or failed.
 */
package com.rallemex.tiny;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

public class Launcher {
	/**
	 * Sizes both the in-memory buffer for the child's output and each Pipe's copy buffer.
	 */
	private static final int BUFFER_SIZE = 8192;

	public static void main(String[] args) {
		launch(true);
	}

	/**
	 * main passes true to ask for the child-process path. Nothing is extracted or started when the
	 * configuration lists no libraries.
	 */
	public static void launch(boolean launcher_process) {
		Configuration config = null;
		try {
			config = Configuration.load();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		if (config == null) {
			System.out.println("Unable to load the Configuration!");
			return;
		}
		// variables
		File f = null;
		URL[] urls = null;
		URLClassLoader loader = null;
		Method main = null;
		Process process = null;
		Pipe input_pipe = null;
		Pipe error_pipe = null;
		String javaw = null;
		StringBuffer class_path = null;
		byte[] output = null;
		Expand expander = new Expand();
		Library[] libraries = config.getLibraries();
		// A missing jar or java command drops to in-process mode rather than failing, so
		// extraction still goes ahead.
		if (launcher_process) {
			String launcher_jar = findLauncher();
			if (launcher_jar == null) {
				launcher_process = false;
				System.out.println("Unable to find the launcher!");
			} else {
				javaw = findJava();
				if (javaw == null) {
					launcher_process = false;
					System.out.println("Unable to find the java command!");
				} else {
					class_path = new StringBuffer();
					// The launcher jar always comes first, so in child mode the length check below
					// always adds a separator before each extracted library.
					class_path.append(launcher_jar);
				}
			}
		}
		if (libraries != null && libraries.length > 0) {
			if (launcher_process == false) {
				// Slots match library positions, and the array is only used by the in-process
				// class loader.
				urls = new URL[libraries.length];
			}
			try {
				for (int i = 0; i < libraries.length; i++) {
					Library library = libraries[i];
					InputStream input = Launcher.class.getResourceAsStream(config.getResource(library.getName()));
					if (input == null) {
						// One missing resource ends the whole loop; the outer catch prints it and
						// the finally block still clears the temporary directory.
						throw new IOException("Library '" + library.getName() + "' not exists");
					}
					OutputStream output_str = null;
					// The resource name doubles as a relative path under the temporary directory,
					// so missing parent directories are created first.
					f = new File(config.getTemporaryDir(), library.getName());
					File parent = f.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					try {
						output_str = new BufferedOutputStream(new FileOutputStream(f));
						expander.decode(input, output_str);
					} finally {
						if (output_str != null)
							try {
								output_str.close();
							} catch (IOException e) {
							}
						try {
							input.close();
						} catch (IOException e) {
						}
					}
					if (launcher_process) {
						// process
						if (class_path.length() > 0)
							class_path.append(File.pathSeparatorChar);
						class_path.append(f.getAbsolutePath());
					} else {
						// system
						urls[i] = f.toURL();
					}
				}
				if (launcher_process) {
					// The child runs with the temporary directory as its working directory, so
					// java.library.path=. points it at that directory.
					String[] commands = { javaw, "-Djava.library.path=.", "-classpath", class_path.toString(), config.getInstaller() };
					process = Runtime.getRuntime().exec(commands, null, new File(config.getTemporaryDir()));
					// Standard output is kept in memory for the marker search, while standard
					// error is forwarded as it arrives.
					ByteArrayOutputStream os = new ByteArrayOutputStream(BUFFER_SIZE);
					input_pipe = createPipe(process.getInputStream(), os);
					error_pipe = createPipe(process.getErrorStream(), System.err);
					try {
						// Closing the child's stdin signals that no input will come; any failure
						// while waiting destroys the process.
						process.getOutputStream().close();
						process.waitFor();
					} catch (Throwable ex) {
						process.destroy();
						ex.printStackTrace();
					} finally {
						// The pause gives the pipe threads time to copy the last output before
						// stop closes their streams and ends the copy loops.
						Thread.sleep(100L);
						input_pipe.stop();
						error_pipe.stop();
					}
					// Empty output leaves output null, which skips the marker step below.
					if (os.size() > 0) {
						output = os.toByteArray();
					}
				} else {
					loader = new URLClassLoader(urls);
					// The installer looks up its callback through this loader.
					Thread.currentThread().setContextClassLoader(loader);
					// The installer class needs a public static no-argument start method. It runs
					// on this thread, so the loader is closed only after it returns.
					main = loader.loadClass(config.getInstaller()).getMethod("start", new Class[0]);
					main.invoke(null, new Object[0]);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			} finally {
				// The loader holds the extracted jars open until it is closed.
				if (loader != null)
					try {
						loader.close();
					} catch (IOException e) {
					}
				clear(config);
			}
		}
		// Only child mode can set output.
		if (output != null) {
			// '!run'
			output = run(config.getExecutor(), output);
			// output
			if (output != null && output.length > 0)
				System.out.write(output, 0, output.length);
		}
	}

	public static Pipe createPipe(InputStream input, OutputStream output) {
		Pipe pipe = new Pipe(input, output);
		Thread thread = new Thread(pipe);
		// Daemon threads keep an unfinished copy loop from holding the JVM open.
		thread.setDaemon(true);
		thread.start();
		return pipe;
	}

	protected static void clear(Configuration config) {
		File file = new File(config.getTemporaryDir());
		if (file.exists()) {
			// A collection and short pause come before deletion, giving unreferenced objects that
			// may still hold extracted files open a chance to be collected.
			System.gc();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
			removeFile(file);
		}
	}

	private static void delete(File file) {
		// Retries once after 10 ms, then leaves the file for deletion at JVM exit.
		if (file.delete() == false) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
			}
			if (file.delete() == false)
				file.deleteOnExit();
		}
	}

	public static void removeFile(File file) {
		// Children are removed first because a directory must be empty to be deleted; a null
		// listing is treated as no children.
		if (file.isDirectory()) {
			String[] files = file.list();
			if (files != null)
				for (int i = 0; i < files.length; i++)
					removeFile(new File(file, files[i]));
		}
		delete(file);
	}

	public static String findJava() {
		// Tries the boot library path, then java.home, then java.home/jre unless java.home already
		// ends in jre.
		String home = System.getProperty("sun.boot.library.path");
		String command = findJava(home);
		if (command == null) {
			home = System.getProperty("java.home");
			command = findJava(home);
			if (command == null && home != null) {
				if (!home.endsWith("jre"))
					command = findJava(new File(home, "jre").getAbsolutePath());
			}
		}
		return command;
	}

	protected static String findJava(String path) {
		if (path == null)
			return null;
		File file = new File(path);
		if (!file.exists() || !file.isDirectory())
			return null;
		String command = null;
		// Walks up through every ancestor, checking each directory and its bin. For
		// /jdk/jre/lib/amd64 this checks that directory, /jdk/jre/lib and /jdk/jre, finding
		// /jdk/jre/bin/java.
		while (file != null) {
			command = findJava(file);
			if (command != null)
				return command;
			File bin = new File(file, "bin");
			if (bin.exists() && bin.isDirectory()) {
				command = findJava(bin);
				if (command != null)
					return command;
			}
			file = file.getParentFile();
		}
		return null;
	}

	protected static String findJava(File dir) {
		File file = null;
		// When Configuration.getOS reports win32, javaw.exe is preferred, with java.exe as the
		// fallback.
		if ("win32".equals(Configuration.getOS())) {
			file = new File(dir, "javaw.exe");
			if (file.exists() && file.isFile())
				return file.getAbsolutePath();
		}
		// java
		String java = "java";
		if ("win32".equals(Configuration.getOS()))
			java = java + ".exe";
		file = new File(dir, java);
		if (file.exists() && file.isFile())
			return file.getAbsolutePath();
		return null;
	}

	protected static String findLauncher() {
		// For a resource URL of jar:file:/x/setup.jar!/config.xml, the path is cut at '!' to
		// file:/x/setup.jar and turned into a File. The result is null when the resource is not in
		// a jar or the jar is not a local file.
		URL url = Launcher.class.getResource("/config.xml");
		if (url != null && "jar".equals(url.getProtocol())) {
			String path = url.getPath();
			int n = path.indexOf('!');
			if (n > 0)
				path = path.substring(0, n);
			try {
				URI uri = new URI(path);
				if (!"file".equals(uri.getScheme()))
					return null;
				File file = new File(uri);
				return file.exists() && file.isFile() ? file.getAbsolutePath() : null;
			} catch (URISyntaxException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the input with the marker block removed and, when the named directory holds
	 * filename, starts it there with -clean. For ok\n!run\n/opt/app\nrest the path is /opt/app and
	 * the returned bytes are ok\n\nrest.
	 */
	protected static byte[] run(String filename, byte[] input) {
		byte[] run = "!run".getBytes();
		if (input == null || input.length <= run.length)
			return input;
		// search '!run'
		int i = 0;
		byte b = run[0];
		int offset = input.length - run.length;
		// A match stops the loop with i one past the '!'. If no match is found, i reaches offset
		// and the input is returned unchanged.
		while (i < offset) {
			if (input[i++] == b) {
				boolean flag = true;
				for (int j = 1; j < run.length; j++) {
					if (input[i + j - 1] != run[j]) {
						flag = false;
						break;
					}
				}
				if (flag == true)
					break;
			}
		}
		if (i >= offset)
			return input;
		// the path lies between the first and the second line break after '!run'
		int start = 0;
		int k, end_pos = 0;
		// Records the first two line breaks after the marker; in the example above these are at 7
		// and 16.
		for (k = i; k < input.length; k++) {
			if (input[k] == '\n') {
				if (start == 0) {
					start = k;
				} else if (end_pos == 0) {
					end_pos = k;
					break;
				}
			}
		}
		// Without a second line break there is no complete path, so nothing is removed.
		if (end_pos <= start)
			return input;
		// The slice starts at the first line break, which trim removes, giving /opt/app.
		String path = (new String(input, start, end_pos - start)).trim();
		// trim input
		end_pos = k;
		// Moving i back onto the '!' means the removed span runs from the marker up to, but not
		// including, the second line break, which is kept.
		if (i > 0)
			i--;
		byte[] save = null;
		// When the marker block is the whole input, save stays null and null is returned.
		if (end_pos - i < input.length) {
			save = new byte[input.length - (end_pos - i)];
			System.arraycopy(input, 0, save, 0, i);
			if (end_pos < input.length)
				System.arraycopy(input, end_pos, save, i, input.length - end_pos);
		}
		input = save;
		// run process
		if (path != null) {
			File file = new File(path);
			if (!file.exists() || !file.isDirectory())
				return input;
			File filename_file = new File(file, filename);
			if (!filename_file.exists() || !filename_file.isFile())
				return input;
			String[] commands = { filename_file.getAbsolutePath(), "-clean" };
			try {
				// The program is started without waiting for it to finish; the one-second pause
				// gives it time to begin.
				Runtime.getRuntime().exec(commands, null, file);
				Thread.sleep(1000L);
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		return input;
	}

	/**
	 * Copies one stream into another on its own thread until end of stream or until stop is
	 * called.
	 */
	private static class Pipe implements Runnable {
		private InputStream in;
		private OutputStream out;
		private boolean interrupted;

		public Pipe(InputStream input, OutputStream output) {
			this.in = input;
			this.out = output;
		}

		public void run() {
			InputStream is = this.in;
			OutputStream os = this.out;
			byte[] buffer = new byte[BUFFER_SIZE];
			int c;
			interrupted = false;
			try {
				// The flag is checked only between reads, so a blocked read is ended by stop
				// closing the input stream.
				while (interrupted == false && (c = is.read(buffer)) != -1) {
					if (c > 0)
						os.write(buffer, 0, c);
				}
				os.flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				synchronized (this) {
					notifyAll();
				}
			}
		}

		/**
		 * Closing the input ends a read that is blocked in run; an exception raised by that close
		 * is printed.
		 */
		public void stop() {
			synchronized (this) {
				interrupted = true;
				notifyAll();
			}
			try {
				this.in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
