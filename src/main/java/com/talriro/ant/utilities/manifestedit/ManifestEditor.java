package com.talriro.ant.utilities.manifestedit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Class responsible of the editing of any manifest file. Note that this
 * implementation does not consider the number of spaces immediately after the
 * ':' as significant; a continuation line loses only its first space, and
 * further spaces around value items are irrelevant except for layout
 * purposes.
 */
public class ManifestEditor
{
	/**
	 * Separator between the entry name and its value in a manifest entry line.
	 */
	public static final char CH_ENTRY_VAL_SEPARATOR = ':';

	/**
	 * Value separator within an entry's value.
	 */
	public static final char CH_VAL_VAL_SEPARATOR = ',';

	/**
	 * Whitespace starting continuation lines and value items.
	 */
	public static final char CH_VAL_ROW_START_WHITESPACE = ' ';

	/**
	 * Actual newline string for manifest entries.
	 */
	protected static final String STR_NEWLINE = "\r\n";

	/**
	 * Map of all uniq entries loaded from the source manifest file, from the
	 * entry name to its index in {@link #vecEntries}. Entries of the same
	 * type with multiple occurrence are not accessible via their name.
	 */
	private Map<String, Integer> mapUniqEntries = new LinkedHashMap<String, Integer>();

	/**
	 * Stores <em>all</em> entries in the source manifest file, empty lines
	 * included (with <code>null</code>). Multi-line manifest entries are
	 * stored as exploded items.
	 * <p>Source manifest lines are read into memory using
	 * {@link #loadManifest(String) loadManifest} operation.</p>
	 * <p>When writing back the manifest lines to the output manifest, this
	 * list is used in its natural order.</p>
	 * <p>Each vector in this list represents one line with entity names and
	 * their value items.</p>
	 */
	private Vector<List<String>> vecEntries = new Vector<List<String>>();

	/**
	 * Set of all entries which encountered more than once; these entries
	 * can not be edited.
	 */
	private Set<String> setMultipleEntries = new HashSet<String>();

	/**
	 * Tells if a manifest file has been loaded into memory.
	 */
	private boolean bLoaded = false;

	private ILogAdapter logFacade;

	public ManifestEditor() {}

	/**
	 * Constructor with a client-supplied callback logstream.
	 * @param logFacade Client callback external log object.
	 */
	public ManifestEditor(ILogAdapter logFacade)
	{
		this.logFacade = logFacade;
	}

	// - public methods follow -
	public void loadManifest(String strPath) throws IOException
	{
		BufferedReader brIn = null;
		StringBuffer strb = new StringBuffer("");
		if (strPath == null)
			throw new IllegalArgumentException(
				"invalid path for manifest file : " + strPath);

		boolean bSeenFirstLine = false;

		// cleanup: start from blank
		disposeData();

		try
		{
			brIn = new BufferedReader(
				new InputStreamReader(
					new FileInputStream(
						new File(strPath)), StandardCharsets.UTF_8));
			// ready() stops the loop when no more buffered input is available without blocking;
			// for a local file this means end of file.
			while (brIn.ready())
			{
				String strLine = brIn.readLine();
				// A line starting with a space continues the previous entry; its text after that
				// one space is joined with no separator, so a value split across lines is rejoined
				// directly.
				if (strLine.startsWith(new String(new char[]{CH_VAL_ROW_START_WHITESPACE})))
				{
					if (strLine.trim().length() > 0)
					{
						// a continuation line needs a preceding entry line
						if (strb.length() == 0)
							throw new IllegalArgumentException(
								"malformed line: entry starts with a whitespace: '" +
									strLine + "'");
						// got a continuation line
						strb.append(strLine.substring(1));
					}
					// A whitespace-only line continues the entry with nothing and keeps it.
				}
				else
				{
					// The first line only starts the buffer; each later non-continuation line
					// flushes the previous entry. An empty line flushes an empty buffer, which
					// readEntry stores as a null line.
					if (bSeenFirstLine)
					{
						// a new line starts: parse the buffered entry
						readEntry(strb.toString());
						strb.setLength(0);
					}
					else
						bSeenFirstLine = true;

					// got a start of entry line
					strb.append(strLine.trim());
				}
			}
			// the last entry is not followed by another line
			if (strb.length() > 0)
				readEntry(strb.toString());
		}
		catch (FileNotFoundException e)
		{
			// The checked FileNotFoundException is rethrown as IllegalArgumentException, so the
			// task's FileNotFoundException branch is never reached from here.
			throw new IllegalArgumentException(
				"invalid path for manifest file : " + strPath);
		}
		finally
		{
			if (brIn != null)
				brIn.close();
		}
		// Set only after the whole file parsed; a parse exception leaves the editor unloaded
		// because disposeData cleared the flag.
		bLoaded = true;
	}

	public void saveManifest(String strPath) throws FileNotFoundException
	{
		checkLoaded();

		// writing the output file, packing all data
		StringBuffer sbAll = new StringBuffer();

		int nCount = vecEntries.size();
		for (int i=0; i<nCount; i++)
		{
			// Every line, empty ones included, ends with CRLF.
			sbAll.append(packEntry(i, true));
			sbAll.append(STR_NEWLINE);
		}

		// The file is created or truncated and written in UTF-8, the manifest encoding.
		PrintWriter pwOut = new PrintWriter(new OutputStreamWriter(
			new FileOutputStream(strPath), StandardCharsets.UTF_8));
		pwOut.print(sbAll.toString());
		pwOut.flush();
		pwOut.close();
	}


	/**
	 * Forcefully adds an entry to the manifest.
	 *
	 * @param strEntryName The name of the new entry; <code>null</code> or
	 * empty when adding an empty line
	 * @param vec Values for the entry. Simple entries are one item length,
	 * list-like entries are multiple item length. Grouping items are
	 * decided by the manifest packer
	 * @see #addEmptyLine
	 */
	public void forceAddEntry(String strEntryName, List<String> vec)
	{
		// Only an empty name with no values is allowed, and it stands for an empty line; a name
		// plus values, or an empty name with values, is rejected.
		if (strEntryName == null || "".equals(strEntryName))
		{
			// this is a special case when we're adding an empty line
			if (vec == null || vec.size() == 0)
			{
				vecEntries.add(null);
				return;
			}
			throw new IllegalArgumentException("invalid entry name: " + strEntryName);
		}
		List<String> vecItems = new Vector<String>();
		vecItems.add(strEntryName);

		// vec must not be null for a named entry; addAll throws NullPointerException on it.
		vecItems.addAll(vec);

		// forcefully adding a manifest line
		vecEntries.add(vecItems);

		// is it an entry to which we can add values easily?
		if (mapUniqEntries.containsKey(strEntryName))
		{
			// nope: this guy just encountered multiple occurrence
			mapUniqEntries.remove(strEntryName);
			// record the fact that this has not become
			// an uniq entry
			setMultipleEntries.add(strEntryName);
		}
	}

	/**
	 * Tells if the given entry name has already been processed as a multiple
	 * entry. This method is needed by client code to tell if the entry item
	 * list can be accessed.
	 *
	 * @param strEntry The entry name.
	 * @return <code>true</code> if the entry has such an entry has been
	 * processed with entry name equal to strEntry, <code>false</code>
	 * otherwise.
	 */
	public boolean isMultiple(String strEntry)
	{
		// Unlike isMultipleInternal, this throws IllegalStateException before a manifest is
		// loaded.
		checkLoaded();
		return isMultipleInternal(strEntry);
	}

	/**
	 * The lower level organizer procedure for add operations.
	 *
	 * @param strEntryName The entry to add the given value item to. The
	 * entry is created if it does not exist yet.
	 * @param strValueItem The value item to add to the given entry. This
	 * parameter must be a non-empty string.
	 * @param strBefore Indicate the place to insert the given value item
	 * before. If this parameter is null, the item will be appended; if it
	 * is empty, the item will be the first value item.
	 */
	public void addValueItem(String strEntryName, String strValueItem, String strBefore)
	{
		addValueItemToUniqEntry(strEntryName, strValueItem, strBefore);
	}

	/**
	 * The lower level manipulator procedure for remove operations.
	 *
	 * @param strEntryName The entry to remove the given value item from.
	 * @param strValueItem The value item to remove from the given entry.
	 * If there are multiple instances of the give item within the given
	 * entry, all of them will be removed.
	 */
	public void removeValueItem(String strEntryName, String strValueItem)
	{
		removeUniqEntryValueItem(strEntryName, strValueItem);
	}

	/**
	 * Invariant method: cleans up all internal structures,
	 * allowing future reuse from clean state.
	 */
	public void disposeData()
	{
		mapUniqEntries.clear();
		setMultipleEntries.clear();
		vecEntries.clear();
		bLoaded = false;
	}

	/**
	 * Dumps the unique entries to the log.
	 */
	public void dumpUniqEntries()
	{
		log("--> dumping unique entries:");
		Iterator iter = mapUniqEntries.keySet().iterator();
		while (iter.hasNext())
			log(packEntry(mapUniqEntries.get(iter.next()).intValue(), false).
				toString());
	}

	/**
	 * Dumps all entries to the log in the same order they exists in the input
	 * manifest file.
	 */
	public void dumpEntries()
	{
		log("--> dumping entries:");
		int nSize = vecEntries.size();
		for (int i=0; i < nSize; i++)
			log(packEntry(i, false).toString());
	}


	/**
	 * Modifier method; adds an empty line to the
	 * {@link #vecEntries vecEntries} object.
	 * <p>Empty lines are stored as <code>null</code> entries.</p>
	 */
	public void addEmptyLine()
	{
		this.forceAddEntry(null, null);
	}

	/**
	 * Packs the <code>idx</code>th entry back to a valid manifest entry.
	 * This is one of the worker methods and you probably don't want to use
	 * this, but rather {@link #saveManifest(String)}.
	 * @param idx Index in the
	 * {@link #vecEntries vecEntries} list of internal strings.
	 * @param bMultiLine Indicates if the returned entry will contain an
	 * end-of-line after each value item except the last one.
	 * You can use <code>false</code> value for debug.
	 * @return the packed manifest entry; never <code>null</code>.
	 */
	protected StringBuffer packEntry(int idx, boolean bMultiLine)
	{
		StringBuffer sb = new StringBuffer("");
		// invariant: simple argument range checking
		if (idx < 0 || idx >= vecEntries.size())
			throw new IllegalArgumentException("inavlid entry index to pack: "
				+ idx + ", range: " + 0 + ".." + (vecEntries.size()-1));

		List<String> vec = null;

		// A null slot is an empty line and packs to an empty buffer; the caller adds the newline.
		if ((vec = vecEntries.get(idx)) == null)
			// no value data
			return sb;

		// some data: packing the entry line
		int nSize;
		if ((nSize = vec.size()) > 0)
		{
			sb.append(vec.get(0));
			sb.append(CH_ENTRY_VAL_SEPARATOR);
		}
		else
			throw new IllegalStateException(
				"inconsistency detected: empty item list for entry index:" + idx);

		// special entries
		if (nSize == 1)
		{
			// an entry without value items is the name alone; saveManifest closes the line
			return sb;
		}

		Iterator<String> iter = vec.iterator();
		// skip the entry name
		iter.next();
		// all value items but the last one
		for (int col = 1; col < (nSize-1); col++)
		{
			// always start the line with a connection whitespace
			sb.append(CH_VAL_ROW_START_WHITESPACE);
			sb.append(iter.next());
			sb.append(CH_VAL_VAL_SEPARATOR);
			if (bMultiLine)
				// adding an EOL char after each value item
				// if requested
				sb.append(STR_NEWLINE);
		}
		// special treamtment for the last element
		sb.append(CH_VAL_ROW_START_WHITESPACE);
		// There is no trailing comma or newline after the last value; saveManifest adds the
		// newline.
		sb.append(iter.next());
		return sb;
	}

	/**
	 * Installs an entry with the given entry name into the manifest.
	 *
	 * @param strEntryName The name of the entry to install.
	 * 
	 */
	protected void installEntry(String strEntryName)
	{
		// invariants
		if ("".equals(strEntryName) || strEntryName == null ||
				strEntryName.indexOf(CH_ENTRY_VAL_SEPARATOR) >= 0 )
			throw new IllegalArgumentException("inavlid entry name: " + strEntryName);

		// An existing name is left alone, so adding to a known entry does not create a second
		// line.
		if (isMultiple(strEntryName) || mapUniqEntries.containsKey(strEntryName))
			// already installed
			return;

		// finally: adding list containing the entry name
		List<String> vecEntry;
		vecEntries.add(vecEntry = new Vector<String>());
		vecEntry.add(strEntryName);

		// noting it's index in the table
		mapUniqEntries.put(strEntryName, vecEntries.size() - 1);
	}

	/**
	 * Returns a copy of the value item list of the given entry. If
	 * there is no such entry in the list, an <code>IllegalArgumentException
	 * </code> is thrown.
	 * <p><em>Note:</em> throws an exception if no manifest has been
	 * loaded.</p>
	 * <p>This list cannot be used to modify the internal entry items; to modify
	 * the internal values, use one of the 'modifier' method.</p>
	 *
	 * @param strEntryName The name of the entry to look up. 
	 * @return The value items for the given entry name.
	 * Can be empty, never<code>null</code>.
	 * @see #getUniqEntryItems(String)
	 * @see #getUniqEntryItemsInternal(String)
	 * @see #addValueItem(String, String, String)
	 * @see #removeValueItem(String, String)
	 */
	protected List<String> getUniqEntryValueItems(String strEntryName)
	{
		checkLoaded();
		List<String> v = getUniqEntryItems(strEntryName);
		// remove the entry name; return only value data
		v.remove(0);
		return v;
	}

	/**
	 * Returns a copy of the inner list of the given entry; unlike
	 * {@link #getUniqEntryValueItems getUniqEntryValueItems()}, its first
	 * element contains the entry name, too.
	 *
	 * @param strEntryName The name of the entry to look up. 
	 * @return A copy of the inner list. First element contains the entry name, other
	 * elements if any contain its associated value item.
	 * @see #getUniqEntryValueItems(String)
	 */
	protected List<String> getUniqEntryItems(String strEntryName)
	{
		checkLoaded();
		// This cast assumes every stored entry list is a Vector, which holds for lists built by
		// readEntry, installEntry and forceAddEntry.
		return (Vector<String>) ((Vector<String>) getUniqEntryItemsInternal(strEntryName)).clone();
	}

	/**
	 * Invariant check routine; throws an <code>IllegalStateException</code>
	 * if no manifest has been loaded.
	 */
	protected void checkLoaded()
	{
		if (!bLoaded)
			throw new IllegalStateException("data has not been loaded from manifest file");
	}

	/**
	 * Private worker method; don't use outside.
	 */
	protected List<String> getUniqEntryItemsInternal(String strEntryName)
	{
		// invariants
		checkLoaded();
		if (strEntryName == null || strEntryName.length() == 0)
			throw new IllegalArgumentException("invalid entry name: " + strEntryName);

		if (!mapUniqEntries.containsKey(strEntryName))
			throw new IllegalArgumentException("entry not found: " + strEntryName);

		// Returns the stored list itself, so changes made through it alter the manifest directly.
		return vecEntries.elementAt(mapUniqEntries.get(strEntryName).intValue());
	}

	/**
	 * Parses a manifest lines indicated by strEntry.
	 *
	 * @param strEntry Should contain the entry valid manifest entry, with
	 * continuation lines already joined.
	 */
	protected void readEntry(String strEntry)
	{
		String strR = "";

		// An empty joined buffer means an empty line in the file, stored as a null slot.
		if (strEntry.length() == 0)
		{
			// a special entry: empty line in the manifest file
			vecEntries.add(null);
			return;
		}

		strEntry = strEntry.trim();
		if (strEntry.length() == 0)
			// another type of an empty line, containing only whitespaces :-)
			return;

		// having nonempty strEntry
		int nPos = strEntry.indexOf(CH_ENTRY_VAL_SEPARATOR);
		// A separator at index 0, such as ":x", is rejected the same way as a missing separator.
		if (nPos <= 0)
			if (strEntry.charAt(0) == CH_VAL_ROW_START_WHITESPACE)
				throw new IllegalArgumentException(
					"entry starts with a space: " + strEntry);
			else
				throw new IllegalArgumentException(
					"separator '" + CH_ENTRY_VAL_SEPARATOR +
						"' is missing/misplaced for entry: " + strEntry);

		// real entry name
		String strEntryName = strEntry.substring(0, nPos).trim();

		// taking data skipping the ':'
		IntBox intbox = new IntBox(nPos);
		// Parsing starts one past the ':' and moves past each comma after each item. For "A: x, y"
		// this yields items "x" and "y".
		intbox.inc();

		List<String> vecItems = new Vector<String>();
		vecItems.add(strEntryName);

		// A value ending in a comma, as in "A: x,", stops with no empty trailing item, because the
		// position then reaches the string length.
		while ((strR = readValItem(strEntry, intbox)) != null)
		{
			vecItems.add(strR);
			intbox.inc();
		}

		vecEntries.add(vecItems);

		/*
		 * Note that this code builds up an uniq entry item/value
		 * lookup map, so later changes to any of the manifest
		 * entries can be changed real fast.
		 */
		if (mapUniqEntries.containsKey(strEntryName))
		{
			// nope: this guy just encountered multiple occurrence
			log(
				"WARNING: multiple entries of the same type will not be editable, " +
					"adding as it is; offending entry: " + strEntry);
			// A third occurrence is not in the map anymore; the else branch stops it from being
			// put back as unique.
			mapUniqEntries.remove(strEntryName);

			// record the fact that this has not become
			// an uniq entry
			setMultipleEntries.add(strEntryName);
		}
		// is it an entry to which we can add values easily?
		else if (!isMultipleInternal(strEntryName))
			// yep, remember its index so we can work with it later
			mapUniqEntries.put(strEntryName, vecEntries.size() -1);
	}

	/**
	 * Inserts an item into a list; this can be used to add items to
	 * a manifest value object, e.g. 'Class-Path' items.
	 *
	 * @param list List to manipulate.
	 * @param item The item to insert.
	 * @param before The entry before which this entry is inserted. If
	 * <code>null</code>, put it as the last element of the list; if empty,
	 * put it at <code>nStartingPos</code>.
	 * @param nStartingPos Where to start the search for the
	 * <code>before</code> entry. If the <code>before</code>
	 * entry cannot be found, an <code>IllegalArgumentException</code> is thrown.
	 */
	protected static <T> void addBefore(List<T> list, T item, T before, int nStartingPos)
		throws IllegalArgumentException
	{
		// invariants, sanity
		if (item == null)
			throw new IllegalArgumentException("invalid element to add: " + item);
		if (list == null)
			throw new IllegalArgumentException("null list to insert into");
		// An empty before needs a start index no greater than the size, while a real before needs
		// one that is an actual element.
		if (nStartingPos > list.size() ||
				(nStartingPos == list.size() && before != null && !before.equals("")))
			throw new IndexOutOfBoundsException(
				"starting index is out of bounds: list size=" + list.size() +
					", start index=" + nStartingPos);

		int nSize = list.size();
		int i = 0;

		// After an append or start-position insert i stays 0, so the not-found check below passes
		// as long as nSize is above 0.
		if (before == null)
			// add the item to the end
			list.add(item);
		else if (!before.equals(""))
		{
			// add the item above 'before'
			for (i = nStartingPos; i < nSize; i++)
			{
				if (list.get(i).equals(before))
				{
					list.add(i, item);
					break;
				}
			}
		}
		else
			// add the item at the starting position
			list.add(nStartingPos, item);

		// When the loop finds before, break leaves i below nSize; running to the end without a
		// match leaves i equal to nSize.
		if (i >= nSize)
			// not found
			throw new IllegalArgumentException(
				"item to add in front of not found: " + before);
	}


	/**
	 * Wrapper around the external log stream; writes to standard error
	 * if no log adapter is set.
	 *
	 * @param strMessage A message to write.
	 * @see ILogAdapter
	 */
	protected void log(String strMessage)
	{
		if (logFacade != null)
			logFacade.log(strMessage);
		else
			System.err.println(strMessage);
	}

	/**
	 * Removes all items addressed to the given list which match the given item.
	 * 
	 * @param list The list to manipulate and removes item from.
	 * @param item The item to remove; if item is <code>null</code>,
	 * throws an <code>IllegalArgumentException</code>.
	 * @param nStartingPos Tells where to start removing items from.
	 */
	protected static <T> void removeAll(List<T> list, T item, int nStartingPos)
	{
		if (item == null)
			throw new IllegalArgumentException("null item to remove: " + item);

		// A start equal to the list size, as on an entry with only a name and start 1, removes
		// nothing.
		if (nStartingPos > list.size())
			throw new IndexOutOfBoundsException(
				"starting index out of bounds: list size=" + list.size() +
					", start index=" + nStartingPos);

		// removing all from above nStartingPos if it matches entry
		Iterator iter = list.iterator();
		int i = 0;
		// skip nStartingPos elements
		while (i < nStartingPos && iter.hasNext())
		{
			i++;
			iter.next();
		}
		// doing removals
		while (iter.hasNext())
		{
			// Uses equals on every item from the start position onward, so every copy is removed,
			// not just the first.
			if (iter.next().equals(item))
				// yep, remove the offending additional occurrences of the item
				iter.remove();
		}
	}

	/**
	 * Returns the next not parsed manifest value item; that is, the text
	 * from the given position up to the next unquoted comma, the next newline
	 * or the end of the string.
	 * <p>Note that all text will be whitespace-trimmed.</p>
	 *
	 * @param strEntry Full entry of the manifest entry line.
	 * @param init Where to start looking for the next value
	 * item in this entry. Will be modified indicating where
	 * to start looking in the next invocation.
	 * @return A String containing the next value item, or <code>null</code>
	 * if there is none.
	 * @throws IllegalArgumentException if a double quote is unmatched.
	 */
	protected String readValItem(String strEntry, IntBox init)
	{
		boolean bQuoted = false;
		// i is read before the null check, but it is only used after that check, so a null entry
		// still returns null safely.
		int i = init.get();

		if (strEntry == null || strEntry.length() - init.get() < 1)
			return null;

		StringBuffer strb = new StringBuffer();
		int nEntryLength = strEntry.length();
		char ch;

		for (; i < nEntryLength; i++)
		{
			// a value item ends at a newline or at an unquoted comma
			switch(ch = strEntry.charAt(i))
			{
			case '\n':
			case '\r':
				if (bQuoted)
					throw new IllegalArgumentException(
						"unmatched double quote: " + strEntry);
				// The position stays on the separator; the caller's inc() moves past it before the
				// next call.
				init.set(i);
				// trailing whitespace can exist after value entries
				return strb.toString().trim();
			case CH_VAL_VAL_SEPARATOR:
				if (bQuoted)
					break;
				init.set(i);
				return strb.toString().trim();
			// Quotes are kept in the item text; they only stop commas and newlines inside them
			// from ending the item.
			case '"':
				bQuoted = !bQuoted;
				break;
			default:
				break;
			}

			strb.append(ch);
		}

		if (bQuoted)
			throw new IllegalArgumentException(
				"unmatched double quote: " + strEntry);

		init.set(i);
		return strb.toString().trim();
	}

	/**
	 * Removes a value item from the active manifest, only if it exists
	 * and the target entry is unambiguous (accessible via lookups).
	 *
	 * @param strEntryName Name of the entry to remove a value from.
	 * Must be an uniq entry in the input manifest.
	 * @param strValueItem The value item to remove
	 * @see #addValueItemToUniqEntry(String, String, String)
	 */
	protected void removeUniqEntryValueItem(String strEntryName, String strValueItem)
	{
		checkLoaded();

		if (strValueItem == null || "".equals(strValueItem))
			throw new IllegalArgumentException("bad value item to remove: " + strValueItem);

		// isMultiple is checked before lookup, so a repeated name gives the "changes are not
		// supported" message, not "entry not found".
		if (isMultiple(strEntryName))
			throw new IllegalArgumentException(
				"multiple entries found for " + strEntryName +
					", changes are not supported");

		// deletes all occurrences of the value item in the entry
		removeAll(getUniqEntryItemsInternal(strEntryName), strValueItem, 1);
	}

	/**
	 * Adds a value item to the active manifest, only if it does not exists
	 * and the target entry is unambiguous (accessible via lookups).
	 *
	 * @param strEntryName Name of the entry to add value item to. Must not
	 * occur multiple times; it is created if it does not exist yet.
	 * @param strValueItem The value item to add to the given entry.
	 * @param strBefore Indicate the place to insert the given value item
	 * before. If this parameter is null, the item will be appended; if it
	 * is empty, the item will be the first value item.
	 * @see #removeUniqEntryValueItem(String, String)
	 */
	protected void addValueItemToUniqEntry(String strEntryName, String strValueItem, String strBefore)
	{
		checkLoaded();

		if (strValueItem == null || "".equals(strValueItem))
			throw new IllegalArgumentException("bad value item to add: " + strValueItem);

		if (isMultiple(strEntryName))
			throw new IllegalArgumentException(
				"multiple entries found for " + strEntryName +
					", changes are not supported");

		// it can be the case that this is a new entry!
		installEntry(strEntryName);

		// add it before any entry 'strBefore'
		List<String> items = getUniqEntryItemsInternal(strEntryName);

		Iterator iter = items.iterator();
		// skip over entry name
		iter.next();
		// Exact string match after trimming; an item that is already present makes the add fail
		// instead of being skipped.
		while (iter.hasNext())
		{
			if (strValueItem.equals(iter.next()))
				throw new IllegalArgumentException(
					"value item to add already exists: " + strValueItem +
						", entry name: " + strEntryName);
		}
		// Start 1 keeps every insert after the entry name, and an empty before makes the item the
		// first value.
		addBefore(items, strValueItem, strBefore, 1);
	}

	/**
	 * Private worker method, without entry name safety checks.
	 * @see #isMultiple(String)
	 */
	protected boolean isMultipleInternal(String strEntry)
	{
		return (setMultipleEntries.contains(strEntry));
	}

	/**
	 * Packs an uniq manifest entry back to a valid manifest entry.
	 * This method offers a lookup-like access to a given manifest entry.
	 * This is the worker method and you probably don't want
	 * to use this, but rather {@link #saveManifest(String)}.
	 *
	 * @param strEntryName Name of the entry to get the packed string for.
	 * @param bMultiLine Indicates if the returned entry will contain an
	 * end-of-line after each value item except the last one.
	 * You can use <code>false</code> value for debug.
	 * @return the packed manifest entry; never <code>null</code>.
	 */
	protected StringBuffer packUniqEntry(String strEntryName, boolean bMultiLine)
	{
		List<String> items = null;
		int nSize;
		if (strEntryName == null || !mapUniqEntries.containsKey(strEntryName))
			throw new IllegalArgumentException(
				"no entry with this name was parsed : " + strEntryName);

		// Checks that the stored list still starts with its own name, catching a map index that
		// points at the wrong line.
		if ((nSize = (items = getUniqEntryItemsInternal(strEntryName)).size()) == 0 ||
				!strEntryName.equals(items.get(0)))
		{
			throw new IllegalStateException(
				"inconsistency detected: entry name not found in item list for entry: " +
					strEntryName + ", item list size: " + nSize);
		}

		return packEntry(mapUniqEntries.get(strEntryName).intValue(), bMultiLine);
	}

	/**
	 * Wrapper class for int type.
	 */
	protected class IntBox
	{
		int n;

		public IntBox(int nVal)
		{
			n = nVal;
		}

		public void set(int nVal)
		{
			n = nVal;
		}

		public int get() { return n; }

		public void inc() { n++; }
	}

}
