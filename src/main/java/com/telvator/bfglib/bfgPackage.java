package com.telvator.bfglib;

import java.io.File;
import java.io.OutputStream;

/**
 * One queued package download for bfgPackageManager: the url, the consumer that gets the
 * contents, the file the zip is written to (in the consumer's package path), the open output
 * stream while it downloads, and the number of attempts so far.
 */
public class bfgPackage {
	private static final String PACKAGE_FILENAME = "package.zip";

	private String url;
	private bfgPackageConsumer consumer;
	private String filename;
	/**
	 * Null until setoutputStream is called.
	 */
	private OutputStream outputStream;
	private int retryCount;

	public bfgPackage(String url, bfgPackageConsumer consumer) {
		this.url = url;
		this.consumer = consumer;
		// Fixed at construction from the consumer's package path; seturl does not change it. Every
		// package of one consumer uses the same package.zip.
		this.filename = new File(consumer.getPackagePath(), PACKAGE_FILENAME).getPath();
	}

	public String geturl() { return url; }
	public void seturl(String url) { this.url = url; }
	public bfgPackageConsumer getconsumer() { return consumer; }
	public String getfilename() { return filename; }
	public OutputStream getoutputStream() { return outputStream; }
	public void setoutputStream(OutputStream outputStream) { this.outputStream = outputStream; }
	public int getretryCount() { return retryCount; }
	public void setretryCount(int retryCount) { this.retryCount = retryCount; }
}
