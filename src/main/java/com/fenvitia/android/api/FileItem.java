/*
 * Pairs a local file path with the name used on upload. getFileName falls back to the last segment
 * of the path when no name is set, and HttpTaskUtil reads getFile, getFileName and getMimeType to
 * build a multipart file part.
 */
package com.fenvitia.android.api;

import java.io.File;

/**
 * 上传的文件：本地路径和上传时使用的文件名。
 */
public class FileItem {

	/** 本地文件绝对路径 */
	private String filePath;
	/** 上传时使用的文件名 */
	private String fileName;

	/**
	 * @param filePath
	 *            本地文件绝对路径
	 * @param fileName
	 *            上传时使用的文件名（为空时取本地文件名）
	 */
	public FileItem(String filePath, String fileName) {
		this.filePath = filePath;
		this.fileName = fileName;
	}

	public FileItem(File file) {
		this(file.getAbsolutePath(), file.getName());
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return 上传时使用的文件名；没有给出时为本地文件名
	 */
	public String getFileName() {
		if (fileName == null || fileName.length() == 0) {
			// Example: path /sdcard/a/b.jpg with an empty or null name gives b.jpg; a null path
			// gives an empty name.
			return filePath == null ? "" : new File(filePath).getName();
		}
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public File getFile() {
		// A null path becomes an empty path instead of a NullPointerException; opening that File
		// later fails with FileNotFoundException.
		return new File(filePath == null ? "" : filePath);
	}

	/**
	 * @return 上传的 Content-Type
	 */
	public String getMimeType() {
		return "application/octet-stream";
	}

	@Override
	public String toString() {
		return "FileItem{" + filePath + " as " + getFileName() + "}";
	}
}
