package edu.ucla.bmap.multitracer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.ProgressMonitorInputStream;

/**
 * A MINC volume (MINC 1 or 2) read through the minc-tools programs: mincinfo for the dimensions
 * and steps, mincextract for the voxels. Everything is read by the constructor, so the header's
 * glmax is already the largest voxel value.
 */
public class MincWrapper {
	static final String MINCINFO = "mincinfo";
	static final String MINCEXTRACT = "mincextract";

	static final List<String> SPACES = Arrays.asList("xspace", "yspace", "zspace");

	/**
	 * mincextract gives unsigned shorts, normalized over the whole volume, and flips each spatial
	 * axis so that its step is positive. Normalizing keeps a file whose slices are scaled apart one
	 * volume; a file whose real range is its stored range 0..65535 (as rawtominc writes unsigned
	 * shorts by default) gives back its stored values.
	 */
	static final String[] EXTRACT_OPTIONS = { "-unsigned", "-short", "-normalize", "-positive_direction" };

	private final Header2 header;
	private final short[][] volume;

	/**
	 * @param mt the parent of the progress shown while the voxels are read; null shows none
	 */
	public MincWrapper(String filename, MultiTracer mt) throws IOException {
		// The first line is the file order, slowest first (e.g. "zspace yspace xspace" for
		// transverse slices), the second the variables, among which a dimension may lack its own.
		String[] lines = run(MINCINFO, "-vardims", "image", "-varnames", filename).split("\n");
		List<String> order = words(lines[0]);
		List<String> variables = lines.length > 1 ? words(lines[1]) : new ArrayList<String>();
		if (order.isEmpty()) throw new IOException(filename + " has no image variable");
		for (String dim : order) {
			if (!SPACES.contains(dim)) throw new IOException(filename + " has a " + dim + " dimension; only xspace, yspace and zspace volumes can be read");
		}

		// A dimension the file lacks has one voxel; one without a step has the MINC default, 1.
		List<String> described = new ArrayList<String>();
		List<String> query = new ArrayList<String>();
		query.add(MINCINFO);
		for (String dim : order) {
			if (variables.contains(dim)) {
				described.add(dim);
				query.add("-varatts");
				query.add(dim);
			}
		}
		List<String> stepped = new ArrayList<String>();
		if (!described.isEmpty()) {
			query.add(filename);
			lines = run(query.toArray(new String[0])).split("\n");
			for (int k = 0; k < described.size() && k < lines.length; k ++) {
				if (words(lines[k]).contains("step")) stepped.add(described.get(k));
			}
		}
		query.clear();
		query.add(MINCINFO);
		for (String dim : order) {
			query.add("-dimlength");
			query.add(dim);
		}
		for (String dim : stepped) {
			query.add("-attvalue");
			query.add(dim + ":step");
		}
		query.add(filename);
		List<String> answers = words(run(query.toArray(new String[0])));
		if (answers.size() != order.size() + stepped.size()) throw new IOException("mincinfo gave an unexpected answer for " + filename + ": " + answers);
		int[] length = { 1, 1, 1 };
		float[] size = { 1, 1, 1 };
		try {
			for (int k = 0; k < order.size(); k ++) {
				int a = SPACES.indexOf(order.get(k));
				length[a] = Integer.parseInt(answers.get(k));
				int st = stepped.indexOf(order.get(k));
				if (st >= 0) size[a] = Math.abs(Float.parseFloat(answers.get(order.size() + st)));
			}
		} catch (NumberFormatException e) {
			throw new IOException("mincinfo gave an unexpected answer for " + filename + ": " + answers);
		}
		for (int a = 0; a < 3; a ++) {
			if (length[a] < 1 || length[a] > Short.MAX_VALUE) throw new IOException(filename + " has " + length[a] + " voxels along " + SPACES.get(a));
		}
		header = new Header2((short) 16, (short) length[0], (short) length[1], (short) length[2], size[0], size[1], size[2]);

		int planeSize = length[0] * length[1];
		volume = new short[length[2]][planeSize];

		// Where each step along a file dimension lands in [z * planeSize + y * x_dim + x]. The file
		// order is padded in front to three dimensions of which the missing ones have one voxel.
		int[] fileLength = { 1, 1, 1 };
		long[] stride = { 0, 0, 0 };
		long[] strideOf = { 1, length[0], planeSize };
		for (int k = 0; k < order.size(); k ++) {
			int a = SPACES.indexOf(order.get(k));
			fileLength[3 - order.size() + k] = length[a];
			stride[3 - order.size() + k] = strideOf[a];
		}

		List<String> extract = new ArrayList<String>();
		extract.add(MINCEXTRACT);
		extract.addAll(Arrays.asList(EXTRACT_OPTIONS));
		extract.add(filename);
		Process p = start(extract.toArray(new String[0]));
		FutureTask<byte[]> errors = drain(p.getErrorStream());
		InputStream in = p.getInputStream();
		long bytes = 2L * planeSize * length[2];
		if (mt != null) {
			ProgressMonitorInputStream pin = new ProgressMonitorInputStream(mt, "Reading " + filename, in);
			pin.getProgressMonitor().setMaximum((int) Math.min(bytes, Integer.MAX_VALUE));
			in = pin;
		}
		// The output is in the machine's byte order; one slice of the slowest file dimension is read
		// at a time.
		byte[] slice = new byte[2 * fileLength[1] * fileLength[2]];
		try (DataInputStream din = new DataInputStream(new BufferedInputStream(in, slice.length))) {
			int max = 0;
			for (int i = 0; i < fileLength[0]; i ++) {
				din.readFully(slice);
				ShortBuffer sb = ByteBuffer.wrap(slice).order(ByteOrder.nativeOrder()).asShortBuffer();
				for (int j = 0; j < fileLength[1]; j ++) {
					long t = i * stride[0] + j * stride[1];
					for (int k = 0; k < fileLength[2]; k ++, t += stride[2]) {
						short atom = sb.get();
						volume[(int) (t / planeSize)][(int) (t % planeSize)] = atom;
						if ((atom & 0xffff) > max) max = atom & 0xffff;
					}
				}
			}
			header.glmax = max;
		} catch (EOFException e) {
			throw new IOException("mincextract gave too few voxels for " + filename + finish(p, errors));
		} catch (InterruptedIOException e) {
			p.destroy();
			throw new IOException("Reading " + filename + " was cancelled");
		} catch (IOException e) {
			p.destroy();
			throw e;
		}
		String failed = finish(p, errors);
		if (failed.length() > 0) throw new IOException("mincextract failed on " + filename + failed);
	}

	public Header2 getHeader() { return header; }

	/** Indexed [z][y * x_dim + x], each value unsigned 16 bit in a short. */
	public short[][] getVolume() { return volume; }

	/** Runs a minc-tools program and returns what it printed, or throws with its error output. */
	static String run(String... command) throws IOException {
		Process p = start(command);
		FutureTask<byte[]> errors = drain(p.getErrorStream());
		byte[] out;
		try (InputStream in = p.getInputStream()) {
			out = in.readAllBytes();
		}
		String failed = finish(p, errors);
		if (failed.length() > 0) throw new IOException(command[0] + " failed on " + command[command.length - 1] + failed);
		return new String(out);
	}

	static List<String> words(String line) {
		List<String> w = new ArrayList<String>();
		for (String word : line.trim().split("\\s+")) {
			if (word.length() > 0) w.add(word);
		}
		return w;
	}

	static Process start(String... command) throws IOException {
		try {
			return new ProcessBuilder(command).start();
		} catch (IOException e) {
			throw new IOException("MINC files are read with " + command[0] + " from minc-tools, which could not be run:\n" + e.getMessage());
		}
	}

	/** Reads a stream on its own thread, so that a full error pipe cannot stall the program. */
	static FutureTask<byte[]> drain(InputStream in) {
		FutureTask<byte[]> task = new FutureTask<byte[]>(in::readAllBytes);
		Thread t = new Thread(task, "minc-tools errors");
		t.setDaemon(true);
		t.start();
		return task;
	}

	/** Waits for the program; an empty string if it succeeded, otherwise its exit status and errors. */
	static String finish(Process p, FutureTask<byte[]> errors) throws IOException {
		try {
			int status = p.waitFor();
			String message = new String(errors.get()).trim();
			if (status == 0) return "";
			return " (exit status " + status + ")" + (message.length() > 0 ? ":\n" + message : "");
		} catch (InterruptedException e) {
			p.destroy();
			throw new InterruptedIOException("Interrupted while waiting for " + p.info().command().orElse("minc-tools"));
		} catch (ExecutionException e) {
			throw new IOException(e.getCause());
		}
	}
}
