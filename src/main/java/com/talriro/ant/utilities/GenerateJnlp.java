package com.talriro.ant.utilities;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.DOMElementWriter;

/**
 * Ant task that writes a JNLP descriptor named jnlpName.jnlp into deployPath, listing every jar
 * found under deployPath/lib/. Fields still holding "???" are written out as they are, because
 * nothing checks them.
 */
public final class GenerateJnlp extends Task {

	private static final String EQ = "=";
	
	private static final String V = "__V";
	
	private static final String JAR = ".jar";
	
	private static final String NL = "\n";
	
	private static final char QUOTE = '"'; 

	private static final char TAB = '\t'; 
	
	private String javaWebPath = "http://java.sun.com/products/autodl/j2se";
	
	private String javaVersion = "1.6+";
	
	private String title = "???";
	
	private String vendor = "Example Vendor";
	
	private String descr = "Cool web application";
	
	private String icon = "???";
	
	private String appletName = "???";
	
	private String appletMainClass = "???";
	
	private String appletWidth = "1024";
	
	private String appletHeight = "800";

	private String download = "lazy";
	
	private String updateCheck = "background";
	
	private String webAppName = "???";

	private String webHost = "???";
	
	private String webPort = "8080";
	
	private String jnlpName = "???";
	
	private String deployPath = "???";
	
	private String lib = "lib/";
	
	
	//-----------------------------------------------------------------------
	//
	// P U B L I C
	//
	//-----------------------------------------------------------------------

	/**
	 * Sets the web path of java 1.6+
	 * @param javaWebPath
	 */
	public void setJavaWebPath(String javaWebPath) {
		this.javaWebPath = javaWebPath;
	}
	
	/**
	 * Sets the java version
	 * @param version
	 */
	public void setJavaVersion(String version) {
		javaVersion = version;
	}
	
	/**
	 * Sets the title
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Sets the vendor of the web application
	 * @param vendor
	 */
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	
	/**
	 * Set the description of the web application
	 * @param descr
	 */
	public void setDescr(String descr) {
		this.descr = descr;
	}
	
	/**
	 * Set the icon of the web application
	 * @param icon
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	/**
	 * Set the applet name
	 * @param appletName
	 */
	public void setAppletName(String appletName) {
		this.appletName = appletName;
	}
	
	/**
	 * Sets the applet main class
	 * @param mainClass
	 */
	public void setAppletMainClass(String mainClass) {
		appletMainClass = mainClass;
	}
	
	/**
	 * Sets the applet width
	 * @param appletWidth
	 */
	public void setAppletWidth(String appletWidth) {
		this.appletWidth = appletWidth;
	}
	
	
	/**
	 * Sets the applet height
	 * @param appletHeight
	 */
	public void setAppletHeight(String appletHeight) {
		this.appletHeight = appletHeight;
	}
	
	/**
	 * Sets the download policy, values are
	 * <ul>
	 * <li>eager -> before web application start</li>
	 * <li>lazy -> when main class is loaded</li>
	 * </ul>
	 * @param download
	 */
	public void setDownload(String download) {
		this.download = download;
	}
	
	/**
	 * Sets the check update policy, possible values are
	 * <ul>
	 * <li>background</li>
	 * <li>always</li>
	 * </ul>
	 * @param updateCheck
	 */
	public void setUpdateCheck(String updateCheck) {
		this.updateCheck = updateCheck;
	}
	
	/**
	 * Sets the path to deployed folder
	 * @param deployPath
	 */
	public void setDeployPath(String deployPath) {
		this.deployPath = deployPath;
	}
	
	/**
	 * Sets the name of the web application
	 * @param webAppName
	 */
	public void setAppName(String webAppName) {
		this.webAppName = webAppName;
	}
	
	/**
	 * Sets the web server host
	 * @param webHost
	 */
	public void setWebHost(String webHost) {
		this.webHost = webHost;
	}

	/**
	 * Sets the web server port
	 * @param webPort
	 */
	public void setWebPort(String webPort) {
		this.webPort = webPort;
	}
	
	/**
	 * Sets the jnlp name
	 * @param jnlpName
	 */
	public void setJnlpName(String jnlpName) {
		this.jnlpName = jnlpName;
	}
	
	public void execute() throws BuildException {
		String jnlpFileName = jnlpName + ".jnlp";
		// deployPath is joined with the platform separator here, but with "/" in
		// getResourcesContent.
		File jnlp = new File(deployPath + File.separator + jnlpFileName);
		printAttributes(jnlpFileName);
		// The file is written in UTF-8, the encoding its XML declaration names, and closed on
		// every outcome.
		try (Writer fwriter = new OutputStreamWriter(new FileOutputStream(jnlp), "UTF-8")) {
			StringBuffer buffer = new StringBuffer();
			writeJnlp(buffer, jnlpFileName);
			fwriter.write(buffer.toString());
			// createNewFile does nothing here, because the stream has already created the
			// file. Only the IOException from the writer matters.
			jnlp.createNewFile();
		}
		catch (IOException e) {
			throw new BuildException(e);
		}
	}
	
	
	//-----------------------------------------------------------------------
	//
	// P R I V A T E
	//
	//-----------------------------------------------------------------------
	
	private enum JnlpDesc { 
			JNLP_FILE_NAME("jnlpFileName"),
			DEPLOY_PATH("deployPath"),
			WEB_APP_NAME("webAppName"),
			WEB_HOST("webHost"),
			WEB_PORT("webPort"),
			INFO("information"),
			INFO_TITLE("title"),
			INFO_VENDOR("vendor"),
			INFO_DESC("description"),
			INFO_ICON("icon"),
			SECURITY("security"),
			RESOURCES("resources"),
			APPLET_DESC("applet-desc"),
			APPLET_NAME("name"),
			APPLET_MAIN_CLASS("main-class"),
			APPLET_WIDTH("width"),
			APPLET_HEIGHT("height"),
			DOWNLOAD_POLICY("download"),
			UPDATE_CHECK("update check");
		
		private String localName;
		
		private JnlpDesc(String localName) {
			this.localName = localName;
		}
		
		@Override
		public String toString() {
			return localName;
		}
	};
	
	private void printAttributes(String jnlpFileName) {
		System.out.println(JnlpDesc.DEPLOY_PATH + EQ + deployPath);
		System.out.println(JnlpDesc.JNLP_FILE_NAME + EQ + jnlpFileName);
		System.out.println(JnlpDesc.INFO);
		System.out.println(JnlpDesc.INFO_TITLE + EQ + title);
		System.out.println(JnlpDesc.INFO_VENDOR + EQ + vendor);
		System.out.println(JnlpDesc.INFO_DESC + EQ + descr);
		System.out.println(JnlpDesc.INFO_ICON + EQ + icon);
		System.out.println(JnlpDesc.APPLET_DESC);
		System.out.println(JnlpDesc.APPLET_NAME+ EQ + appletName);
		System.out.println(JnlpDesc.APPLET_MAIN_CLASS + EQ + appletMainClass);
		System.out.println(JnlpDesc.APPLET_WIDTH + EQ + appletWidth);
		System.out.println(JnlpDesc.APPLET_HEIGHT + EQ + appletHeight);
		System.out.println(JnlpDesc.DOWNLOAD_POLICY + EQ + download);
		System.out.println(JnlpDesc.UPDATE_CHECK + EQ + updateCheck);
		System.out.println(JnlpDesc.WEB_APP_NAME + EQ + webAppName);
		System.out.println(JnlpDesc.WEB_HOST + EQ + webHost);
		System.out.println(JnlpDesc.WEB_PORT + EQ + webPort);
	}
	
	private void writeJnlp(final StringBuffer sb, String jnlpFileName) {
		// The codebase is the web application's address on the web server.
		String codebase = "http://" + webHost + ":" + webPort + "/" + webAppName;
		sb.append("<?xml version=" + quote("1.0") + " encoding=" + quote("UTF-8") + "?>");
		sb.append(NL);
		sb.append("<jnlp spec=" + quote("1.0+") + " codebase=" + quote(codebase) + " href=" + quote(jnlpFileName) + ">");
		sb.append(NL);
		sb.append(NL);
		writeInformation(sb);
		sb.append(NL);
		sb.append(xmlNL(JnlpDesc.SECURITY.toString(), tab("<all-permissions/>")));
		sb.append(NL);
		writeResources(sb);
		sb.append(NL);
		writeAppletDesc(sb);
		sb.append(NL);
		writeUpdateCheck(sb);
		sb.append(NL);
		sb.append("</jnlp>");
	}
	
	private void writeInformation(StringBuffer sb) {
		String infoContent = getInformationContent();
		sb.append(xml(JnlpDesc.INFO.toString(), infoContent));
	}
	
	private void writeResources(StringBuffer sb) {
		String resourcesContent = getResourcesContent();
		sb.append(xmlNL(JnlpDesc.RESOURCES.toString(), resourcesContent));
	}
	
	/**
	 * Here the attributes are built as text inside the opening tag rather than through xml(). The
	 * closing ">" has to follow the last attribute, otherwise the element is malformed.
	 */
	private void writeAppletDesc(StringBuffer sb) {
		String appletDescContent = getAppletDescContent();
		sb.append("<" + JnlpDesc.APPLET_DESC.toString() + NL);
		sb.append(appletDescContent);
		sb.append(">" + NL);
		sb.append("</" + JnlpDesc.APPLET_DESC + ">");
	}

	/**
	 * This emits the tag name "update check", which contains a space. It comes straight from
	 * UPDATE_CHECK's localName.
	 */
	private void writeUpdateCheck(StringBuffer sb) {
		sb.append("<" + JnlpDesc.UPDATE_CHECK + EQ + quote(updateCheck) + "/>");
	}

	

	private String getInformationContent() {
		StringBuffer b = new StringBuffer();
		b.append(NL);
		DOMElementWriter xmlText = new DOMElementWriter();
		b.append(tab(xml(JnlpDesc.INFO_TITLE.toString(), xmlText.encode(title))));
		b.append(tab(xml(JnlpDesc.INFO_VENDOR.toString(), xmlText.encode(vendor))));
		b.append(tab(xml(JnlpDesc.INFO_DESC.toString(), xmlText.encode(descr))));
		b.append(tab("<icon href=" + quote(icon) + "/>"));
		b.append(NL);
		return b.toString();
	}
	
	private String getResourcesContent() {
		StringBuffer b = new StringBuffer();
		b.append(tab("<j2se version=" + quote(javaVersion) + " href=" + quote(javaWebPath) + " />"));
		b.append(NL);
		b.append(NL);
		File [] jarsList = collectJars(new File(deployPath + "/" + lib));
		if (jarsList == null) {
			throw new BuildException("Directory <" + deployPath + "/" + lib + "> does not exist!");
		}
		for (File jf : jarsList) {
			b.append(tab(getJarEntry(jf.getName(), "false", "en")));
			b.append(NL);
		}
		return b.toString();
	}
	
	private String getAppletDescContent() {
		StringBuffer b = new StringBuffer();
		b.append(tab(JnlpDesc.APPLET_NAME + EQ + quote(appletName)));
		b.append(NL);
		b.append(tab(JnlpDesc.APPLET_MAIN_CLASS + EQ + quote(appletMainClass)));
		b.append(NL);
		b.append(tab(JnlpDesc.APPLET_WIDTH + EQ + quote(appletWidth)));
		b.append(NL);
		b.append(tab(JnlpDesc.APPLET_HEIGHT + EQ + quote(appletHeight)));
		return b.toString();
	}
	
	private String quote(String text) {
		return QUOTE + text + QUOTE;
	}
	
	private String tab(String text) {
		return TAB + text;
	}
	
	private String getJarEntry(String jarFileName, String main, String local) {
		String version = null;
		// A name holding "__V" is treated as a versioned jar. For "core__V1.2.jar" the version is
		// "1.2". The href names the file found on disk.
		if (jarFileName.contains(V)) {
			int vIdx = jarFileName.indexOf(V);
			version = jarFileName.substring(vIdx + V.length());
			// This assumes ".jar" follows the version. If it does not, indexOf returns -1 and
			// substring throws StringIndexOutOfBoundsException.
			version = version.substring(0, version.indexOf(JAR));
			return ("<jar href=" + quote(lib + jarFileName) + " main=" + quote(main) + " version=" + quote(version) + " locale=" + quote(local) + " download=" + quote(download) + "/>");
		}
		else {
			return ("<jar href=" + quote(lib + jarFileName) + " download=" + quote(download) + "/>");
		}
	}
	
	private File[] collectJars(final File root) {
		FileFilter jarFilter = new FileFilter() {
				public boolean accept(File pathName) {
					return (pathName.getName().endsWith(JAR));
				}
			};
		// listFiles returns null when lib/ is missing or not a directory, which
		// getResourcesContent reports. The order of the returned files is
		// not guaranteed, so the jar order in the output can differ between machines.
		return root.listFiles(jarFilter);
	}
	
	/**
	 * Text is inserted as is; callers escape plain values.
	 */
	private String xml(String tag, String text) {
		return ("<"+tag+">" + text + "</"+tag+">") + NL;
	}
	
	private String xmlNL(String tag, String text) {
		return ("<"+tag+">" + NL + text + NL + "</"+tag+">") + NL;
	}
	
	public static void main(String[] args) {
		new GenerateJnlp().execute();
	}
}
