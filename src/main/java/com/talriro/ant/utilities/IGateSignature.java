/*
 * Walks an application directory under a products directory and records, for each file in its
 * config and velocity trees, one line "name;relative path;application;hash" in a signature.cfg
 * file, plus a separate signature.cfg per plugin directory under extensions. execute checks the
 * dir attribute, then writeSignature scans the tree while gathering the pending file texts in
 * signatureFiles and duplicate names in a map. Every file is written only after the whole scan,
 * and only when no duplicate .xml name was found; otherwise the build fails with a list of the
 * clashing paths. Hashes mix the two path strings with a salt taken from the inherited keys.
 */
package com.talriro.ant.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class IGateSignature extends Task implements LicenseKeys {
    	
	private static final String SIGNATURE_FILE = "signature.cfg";
	
	private static final String EXTENSIONS_DIR = "extensions";
	
	/**
	 * Salt strings already used in the current round; emptied once it holds as many entries as
	 * keys has, and kept across writeSignature calls on the same instance.
	 */
	private Set<String> added = new TreeSet<String>();

	/**
	 * Pending output, one entry per signature file path with its full text; filled during the scan
	 * and written only by execute.
	 */
	private Map<File, String> signatureFiles = new HashMap<File, String>();
	
	private String igateProductsPath;
	
	private String dir;
	
	public void execute() throws BuildException {
		// iGate products directory
		if (dir == null) {
			throw new BuildException("Attribute dir is not set!");
		}
		File igateProductsDir = new File(dir);
		if (!igateProductsDir.exists() || !igateProductsDir.isDirectory()) {
			throw new BuildException("Directory <" + dir + "> does not exits or is not a directory!");
		}
		File iGatePath = null;
		try {
			iGatePath = igateProductsDir.getCanonicalFile();
		} catch (IOException e) {
			throw new BuildException("Error occurred in getting the canonical file for <" + dir + ">!", e);
		}
		// Insertion order keeps duplicate names in the order they were first found, so the failure
		// message lists them that way.
		Map<String, Set<String>> duplicateFound = new LinkedHashMap<String, Set<String>>();
		try {
			writeSignature(iGatePath, duplicateFound);
			if (duplicateFound.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, Set<String>> item: duplicateFound.entrySet()) {
					sb.append(item.getKey()).append(" {");
					StringBuilder subItems = new StringBuilder();
					for (String f: item.getValue()) {
						if (subItems.length() > 0) subItems.append(", ");
						subItems.append(f);
					}
					sb.append(subItems.toString()).append("}\n");
				}
				throw new BuildException("Duplicate config files found!\n"+sb.toString());
			}
			// Reached only when no duplicate was found, so a failing scan leaves every existing
			// signature file untouched; text is written in the platform default encoding.
			for (Map.Entry<File, String> item: signatureFiles.entrySet()) {
				FileOutputStream fos = new FileOutputStream(item.getKey());
				try {
					fos.write(item.getValue().getBytes());
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (IOException e) {
			throw new BuildException(e);
		}
	}
	
	public void setDir(String dir) {
		this.dir = dir;
	}
	
	public void writeSignature(File startDir, Map<String, Set<String>> duplicateFound) throws IOException {
		LocalCache.reinit();
		File igatePath = new File(startDir, "..");
		// With startDir "/w/products/app", this is "/w/products" and idx is 11, so later relative
		// paths begin with "/app/...".
		igateProductsPath = igatePath.getCanonicalPath().replaceAll("\\\\", "/");
		int idx = igatePath.getCanonicalPath().length();
		String application = startDir.getName();
		StringWriter sw = new StringWriter();
		PrintWriter writer = new PrintWriter(sw);
		// Only children named config, velocity or extensions, in any letter case, are scanned.
		for (File item: startDir.listFiles()) {
			String name = item.getName();
			if ("config".equalsIgnoreCase(name)) {
				writeSignatureImpl(item, duplicateFound, application, null, idx, writer);
			} else if ("velocity".equalsIgnoreCase(name)) {
				writeSignatureImpl(item, duplicateFound, application, application+"/"+name, idx, writer);
			} else if (EXTENSIONS_DIR.equalsIgnoreCase(name)) {
				writeExtensionsSignature(igateProductsPath+"/"+application+"/"+EXTENSIONS_DIR, application, idx, duplicateFound);
			}
		}
		// A signature file is queued only when at least one line was printed for this application.
		if (sw.getBuffer().toString().getBytes().length > 0) {
			File signatureFile = new File(startDir, SIGNATURE_FILE);
			//
			// Remember the signature file. It will be written later
			//
			signatureFiles.put(signatureFile, sw.getBuffer().toString());
		}
	}
	
	private void writeSignatureImpl(File dir, Map<String, Set<String>> duplicateFound, String application, String parent, int shift, PrintWriter writer) throws IOException {
		LocalCache localCache = LocalCache.getInstance();
		for (File item: dir.listFiles()) {
			if (item.isFile()) {
				// Under config no folder names are added, so config/a/x.xml and config/x.xml both
				// get the name "x.xml" and are reported as duplicates; under velocity each
				// subfolder is appended to the prefix.
				String finalName = (parent == null) ? item.getName() :parent+"/"+item.getName();
				String absoluteName = item.getAbsolutePath().substring(shift).replaceAll("\\\\", "/");
				StringBuilder completeHash = getCompleteHash(finalName, absoluteName, finalName.length(), absoluteName.length());
				writer.println(finalName + ";" + absoluteName + ";" + application + ";" + completeHash.toString());
				String fullName = igateProductsPath + absoluteName;
				// A non-null result means an earlier .xml file had the same final name; both full
				// paths go into that name's set.
				String earlierName = localCache.storeEntry(finalName, new SignatureFileRef(fullName, application, completeHash.toString()));
				if (earlierName != null) {
					Set<String> items = duplicateFound.get(finalName);
					if (items == null) {
						items = new HashSet<String>();
						duplicateFound.put(finalName, items);
					}
					items.add(earlierName);
					items.add(fullName);
				}
			} else if (!"CVS".equals(item.getName())) {
				if (parent == null) {
					writeSignatureImpl(item, duplicateFound, application, null, shift, writer);
				} else {
					writeSignatureImpl(item, duplicateFound, application, parent+"/"+item.getName(), shift, writer);
				}
			}
		}
	}
	
	private void writeExtensionsSignature(String pluginsDir, String application, int shift, Map<String, Set<String>> duplicateFound) throws IOException {
		File dir = new File(pluginsDir);
		for (File item: dir.listFiles()) {			
			if (item.isDirectory()) {
				String pluginName = item.getName();
				StringWriter sw = new StringWriter();
				PrintWriter writer = new PrintWriter(sw);				
				for (File f: item.listFiles()) {
					String name = f.getName();
					if ("config".equalsIgnoreCase(name)) {
						writeSignatureImpl(f, duplicateFound, application, null, shift, writer);
					} else if ("velocity".equalsIgnoreCase(name)) {
						// For plugin "p" of application "app" the prefix is
						// "app/extensions/p/velocity".
						String newParent = application + "/" + EXTENSIONS_DIR + "/" + pluginName + "/" + name;
						writeSignatureImpl(f, duplicateFound, application, newParent, shift, writer);
					}
				}
				if (sw.getBuffer().toString().getBytes().length > 0) {
					File signatureFile = new File(item, SIGNATURE_FILE);
					//
					// Remember the signature file. It will be written later
					//
					signatureFiles.put(signatureFile, sw.getBuffer().toString());
				}
			}
		}
	}
	
	private StringBuilder getCompleteHash(String productFilePath, String absoluteFilePath, int productFilePathLength, int absoluteFilePathLength) {		
		// The key index comes from the combined path lengths, e.g. lengths 5 and 17 pick index 22
		// modulo the key count; getNextSalt may replace it, so a file's hash also depends on which
		// files were hashed before it.
		String salt = getNextSalt(""+keys[(productFilePathLength+absoluteFilePathLength) % keys.length]);		
		// Characters are paired only up to the shorter string, so the longer one's tail does not
		// affect the hash.
		int idx = (productFilePathLength<=absoluteFilePathLength) ? productFilePathLength :absoluteFilePathLength;
		StringBuilder partialHash = new StringBuilder();
		buildHashBuffer(productFilePath, absoluteFilePath, idx, partialHash);
		String filesHash = partialHash.toString();
		idx = (salt.length()<=filesHash.length()) ? salt.length() : filesHash.length();
		StringBuilder completeHash = new StringBuilder();
		buildHashBuffer(filesHash, salt, idx, completeHash);
		return completeHash;
	}
	
	/**
	 * When the candidate was used this round, the first key in array order not yet used is taken
	 * instead, and it is marked used too; null is returned only when every key string is already
	 * in the set.
	 */
	private String getNextSalt(String salt) {
		if (alreadyAdded(salt)) {
			for (int i=0; i<keys.length; i++) {
				String key = new StringBuffer().append(keys[i]).toString();
				if (!alreadyAdded(key)) {
					return key;
				}
			}
			return null;
		}
		return salt;
	}
	
	/**
	 * Checking also marks the value as used; once the set holds keys.length entries it is cleared,
	 * so a new round of salts starts.
	 */
	private boolean alreadyAdded(String value) {
		if (added.contains(value)) {
			return true;
		}
		added.add(value);
		if (added.size() == keys.length) {
			added = new TreeSet<String>();
		}
		return false;
	}
	
	private void buildHashBuffer(String productFilePath, String absoluteFilePath, int idx, StringBuilder completeHash) {
		for (int j=0; j<idx; j++) {
			// Each pair of characters is summed modulo 127, e.g. 'a' (97) plus 'b' (98) gives 195
			// % 127 = 68, which is 'D'; values below 20 are raised by 20.
			char ch = (char)((productFilePath.charAt(j)+absoluteFilePath.charAt(j)) % 127);
			if (ch < 20) {
				ch += 20;
			}
			// Semicolons and line breaks are dropped because they would break the ";"-separated,
			// line-based record format.
			if ((ch != ';') && (ch != '\n') && (ch != '\f')) {
				completeHash.append(ch);
			}
		}
	}

	private static class SignatureFileRef {
		
		private String absoluteName;
		
		private String application;
		
		private String hash;
		
		SignatureFileRef(String absoluteName, String application, String hash) {
			this.absoluteName = absoluteName;
			this.application = application;
			this.hash = hash;
		}
		
		String getAbsoluteName() {
			return absoluteName;
		}
		
		String getApplication() {
			return application;
		}
		
		String getHash() {
			return hash;
		}
	}
	
	static class LocalCache {
		
		static LocalCache instance;
			
		Hashtable<String, SignatureFileRef> nameMap = new Hashtable<String, SignatureFileRef>();

		Map<String, String[]> signatureFileEntries;
		
		static LocalCache getInstance() {
			if (instance == null) {
				instance = new LocalCache();
			}
			return instance;
		}
		
		/**
		 * Called at the start of each writeSignature so duplicate detection covers only one
		 * application scan.
		 */
		static LocalCache reinit() {
			instance = new LocalCache();
			return instance;
		}
		
		private LocalCache() {			
		}

		/**
		 * The new reference always replaces the earlier one; the earlier full path is returned
		 * only for names ending in ".xml", so other file types never count as duplicates.
		 */
		String storeEntry(String name, SignatureFileRef ref) {
			SignatureFileRef earlierRef = nameMap.get(name);
			String absoluteName = null;
			if (earlierRef != null) {
				absoluteName = earlierRef.getAbsoluteName();
			}
			
			if (!name.endsWith(".xml")) {
				absoluteName = null;
			}
			
			nameMap.put(name, ref);
			return absoluteName;
		}
		
		String getAbsoluteNameFromEntry(String name) {
			SignatureFileRef ref = nameMap.get(name);
			return (ref != null) ? ref.getAbsoluteName() : null;
		}
		
		String getApplicationFromEntry(String name) {
			SignatureFileRef ref = nameMap.get(name);
			return (ref != null) ? ref.getApplication() : null;
		}					
	}

	public static void main(String[] args) throws Exception {
		IGateSignature sig = new IGateSignature();
		sig.setDir("C:/work/workspace/AntUtilities/src/../iGateProductsDir/spisepp");
		sig.setDir("iGateProductsDir/spisepp");
		sig.execute();
	}
}
