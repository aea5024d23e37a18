/*
 * Caches parsed configuration files by path and rebuilds an entry whenever the file's SHA-1
 * checksum no longer matches the one stored with it. get normalizes the path, looks it up, and
 * checks it with isPZConfigUnchanged. On a miss or a mismatch, createFileConfig parses the file
 * through Configurator, stamps a start time, builds a column-id map and records the checksum, and
 * set stores the result. Callers reach the single holder through getInstance.
 */
package com.talrarex.PZ.util;

import com.talrarex.PZ.util.exception.ConfigFileException;
import com.talrarex.PZ.util.objects.PZConfig;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class FileConfigHolder {
	public static Logger log = Logger.getLogger(FileConfigHolder.class);
	
	/**
	 * Keyed by the path with backslashes turned to slashes, so "conf\\a.xml" and "conf/a.xml"
	 * share one entry, because both get and set normalize.
	 */
	private Map<String, FileConfig> configs =
			new ConcurrentHashMap<String, FileConfig>();
	
	private static FileConfigHolder instance;
	
	private FileConfigHolder() {		
	}
	
	/**
	 * The holder is created lazily on the first call and reused by every later call.
	 */
	public static FileConfigHolder getInstance() {
		if (instance==null) {
			instance = new FileConfigHolder();
		}
		return instance;
	}
	
	public FileConfig getDefault() throws ConfigFileException, Exception  {
		String path = PZTools.getDefaultConfigFilePath();
		return get(path);
	}
	
	/**
	 * A cached entry is returned only while its file exists and hashes to the stored checksum;
	 * otherwise a fresh entry is parsed and replaces the old one under the same key.
	 */
	public FileConfig get(String path) throws ConfigFileException, Exception {
		path = PZTools.convertBackslashesToSlashes(path);
		FileConfig fileConfig = configs.get(path);
		if (fileConfig!=null) {
			if (isPZConfigUnchanged(path, fileConfig)) {
				return fileConfig;
			}		
		}
		fileConfig = createFileConfig(path);
		set(path, fileConfig);
		return fileConfig;
	}
	
	public void set(String path, FileConfig fileConfig) {
		path = PZTools.convertBackslashesToSlashes(path);
		configs.put(path, fileConfig);
	}
	
	/**
	 * A missing file counts as changed, so a cached entry never outlives its file; compareTo
	 * returning 0 means the two hex strings are equal.
	 */
	private boolean isPZConfigUnchanged(String path, FileConfig fileConfig) throws NoSuchAlgorithmException, IOException {
		File file = new File(path);
		if (file.exists()) {
			String checksum = ChecksumUtils.getFileSHA1Checksum(path);
			if (checksum.compareTo(fileConfig.getChecksum())==0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private FileConfig createFileConfig(String path) throws ConfigFileException, Exception {
		String checksum = ChecksumUtils.getFileSHA1Checksum(path);
		PZConfig pzConfig = createPZConfig(path);
		FileConfig fileConfig = new FileConfig();
		fileConfig.setPzConfig(pzConfig);
		fileConfig.setModuleStartTime(getCurrentDate());
		fileConfig.setColumnIdsTranslator(createColumnIdsTranslator(pzConfig.getConfiguration().getColumns()));
		// The checksum is read before parsing, so an edit made during parsing leaves a stored
		// checksum that no longer matches the file, and the entry is rebuilt on the next lookup.
		fileConfig.setChecksum(checksum);
		return fileConfig;
	}
	
	private PZConfig createPZConfig(String configFilePath) throws ConfigFileException, Exception {
        return Configurator.create(configFilePath);
	}
	
	/**
	 * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
	 * threads.
	 */
	private String getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}
	
	/**
	 * Maps each column id to the same text with underscores replaced by spaces, for example
	 * "first_name" to "first name"; a later column with a repeated id overwrites the earlier pair.
	 */
	private Map<String, String> createColumnIdsTranslator(List<Map<String, String>> columns) {
		Map<String, String> columnIdsTranslator = new HashMap<String, String>();
		for (Map<String, String> column : columns) {
			String colId = column.get("id");
			String translatedColId = colId.replaceAll("\\_", " ");
			columnIdsTranslator.put(colId, translatedColId);
		}
		return columnIdsTranslator;
	}
	
}
