package com.talriro.ant.utilities.manifestedit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.Task;

/**
 * Ant task to modify manifest entries. Loads a manifest file, applies the
 * nested <code>&lt;add&gt;</code>, <code>&lt;remove&gt;</code>,
 * <code>&lt;addNew&gt;</code> and <code>&lt;addEmptyLine&gt;</code> elements
 * in the order they appear and saves the result.
 * <p>Note that this implementation does not consider the number of spaces
 * immediately after the ':' as significant; value items are trimmed.</p>
 */
public class ManifestEditTask extends Task
{
	/**
	 * Collection for child elements;
	 * it's permitted to use these elements multiple times, and intermingled
	 * in any order they appear within the <code>&lt;manifestedit&gt;</code>
	 * tag.
	 */
	private Vector<EditElement> vecChildren = new Vector<EditElement>();

	/**
	 * Input manifest file name.
	 */
	private String mStrInFile;

	/**
	 * Output (target) file name.
	 */
	private String mStrOutFile;

	/**
	 * Manifest file editing logic unit.
	 */
	private ManifestEditor mfEditor = new ManifestEditor(
		new ILogAdapter()
		{
			public void log(String message)
			{
				// Delegates to the enclosing task's log so editor messages go through Ant's
				// logging instead of standard error.
				ManifestEditTask.this.log(message);
			}
		});

	/**
	 * Indicates what manifest file to read and parse; required parameter.
	 * This method is invoked by Ant.
	 *
	 * @param inFile Manifest file to use to extract manifest as input.
	 */
	public void setFile(String inFile)
	{
		mStrInFile = inFile;
	}

	/**
	 * Returns the name of the input manifest file.
	 * @return The name of the input manifest file.
	 */
	public String getFile() { return mStrInFile; }

	/**
	 * Indicates where to write the result; if missing, will use the input
	 * file parameter.
	 *
	 * @param outFile Name of the file to write the output to; can be with
	 * absolute and relative path, as well.
	 */
	public void setToFile(String outFile)
	{
		mStrOutFile = outFile;
	}

	/**
	 * Returns the full path to the output file.
	 * @return The full path to the output file.
	 */
	public String getToFile()
	{
		// Without a toFile attribute the result overwrites the input manifest in place.
		if (mStrOutFile == null)
			return getFile();
		return mStrOutFile;
	}

	/**
	 * Executes the manifest editing task.
	 */
	public void execute()
	{
		log("-> loading manifest file: " + getFile());

		// 0/ load data from manifest file
		try { mfEditor.loadManifest(getFile()); }
		catch (FileNotFoundException fnf)
		{
			String strErr = "manifest file not found: " + getFile();
			// A missing file is raised as IllegalArgumentException with the cause attached, so the
			// build fails with the file name in the message.
			throw new IllegalArgumentException(
				strErr,
				fnf);
		}
		catch (IOException ioe)
		{
			String strErr =
				"could not load data from manifest file " +
					getFile() + ": " + ioe.getMessage();
			throw new IllegalArgumentException(
				strErr,
				ioe);
		}

		// 1/ perform all modifications
		for (EditElement editElement : vecChildren)
			editElement.execute();

		log("-> saving result to " + getToFile());

		// 2/ write the result to a file
		try { mfEditor.saveManifest(getToFile()); }
		catch (FileNotFoundException fnf)
		{
			String strErr =
				"could not save data to manifest file " +
					getToFile() + ": " + fnf.getMessage();
			throw new IllegalArgumentException(
				strErr,
				fnf);
		}
	}

	/**
	 * Reflection management method; add entry for add.
	 * @return A value element.
	 */
	public AddElement createAdd()
	{
		// Each create method registers the element in the children list before Ant configures it,
		// which keeps execution order equal to declaration order.
		AddElement addElement = new AddElement(mfEditor);
		vecChildren.add(addElement);
		return addElement;
	}

	/**
	 * Reflection management method; add entry for remove.
	 * @return A value element.
	 */
	public RemoveElement createRemove()
	{
		RemoveElement removeElement = new RemoveElement(mfEditor);
		vecChildren.add(removeElement);
		return removeElement;
	}

	/**
	 * Reflection management method; add entry to create a new entry.
	 * @return A value element.
	 */
	public AddNewElement createAddNew()
	{
		AddNewElement addNewElement = new AddNewElement(mfEditor);
		vecChildren.add(addNewElement);
		return addNewElement;
	}

	/**
	 * Reflection management method; add an empty line to the manifest file.
	 * @return A value element.
	 */
	public AddEmptyLineElement createAddEmptyLine()
	{
		AddEmptyLineElement addEmptyLineElement = new AddEmptyLineElement(mfEditor);
		vecChildren.add(addEmptyLineElement);
		return addEmptyLineElement;
	}

	/**
	 * Wrapper class of the simplest of elements in the Ant configuration;
	 * this is the text value of the entries. This class is used as a
	 * reflection management tool, and is not intended for other use.
	 */
	public class SimpleValueElement
	{
		/**
		 * Text of a value item of an <code>&lt;addNew&gt;</code> element.
		 */
		String strVal;

		/**
		 * Returns null when the value element had no text; AddNewElement.execute then fails on
		 * trim.
		 */
		public String text() { return strVal; }

		/**
		 * Shall probably called only by Ant; stores the value associated to
		 * the current entry.
		 *
		 * @param strVal A value item of a new entry.
		 */
		public void addText(String strVal)
		{
			this.strVal = strVal;
		}
	}

	/**
	 * Base class of the nested elements modifying the entries of the
	 * manifest editor associated with this task instance; stores the text
	 * content of the element.
	 */
	public abstract class EditElement
	{
		/**
		 * Text content of the element.
		 */
		private String strVal;

		/**
		 * Responsible for coordinating all modifications to the loaded
		 * manifest file.
		 */
		private ManifestEditor mfEditor;

		/**
		 * This is the default constructor to call from subclasses.
		 * @param mfEditor Manifest editor instance to use to perform
		 * modifications within.
		 */
		protected EditElement(ManifestEditor mfEditor)
		{
			// The field is assigned before the null check, but the constructor throws on null, so
			// no element survives with a null editor.
			this.mfEditor = mfEditor;
			if (mfEditor == null)
				throw new IllegalArgumentException("null manifest editor given");
		}

		/**
		 * Utility method to access the manifest editor from derived classes.
		 * @return <code>{@link #mfEditor}</code>
		 */
		protected ManifestEditor mfEditor() { return mfEditor; }

		public void addText(String strVal)
		{
			this.strVal = strVal;
		}

		protected String text() { return strVal; }

		/**
		 * Executes the modifications embodied by this element.
		 */
		protected abstract void execute();
	}

	/**
	 * Wrapper class used by Ant to indicate that a given value should be
	 * added to a manifest entry.
	 * Only 'before' positioning is supported. An empty
	 * string equals to 'first value' position in a manifest entry.
	 *
	 * @see #setBefore(String)
	 */
	public class AddElement extends EditElement
	{
		/**
		 * Indicate that the given entry being handled shall be prepended
		 * with the given value item.
		 * 
		 * @see #setBefore(java.lang.String)
		 */
		public static final String STR_PREPEND = "^";

		/**
		 * Indicate that the given entry being handled shall be appended
		 * with the given value item.
		 * 
		 * @see #setBefore(java.lang.String) 
		 * @see #getBefore
		 */
		public static final String STR_APPEND = "$";

		/**
		 * The entry name to add the given value pair to.
		 */
		private String strTargetEntry;

		/**
		 * Stores state info. See {@link #setBefore(String)}.
		 */
		private String strBefore;

		AddElement(ManifestEditor mfEditor)
		{
			super(mfEditor);
		}

		/**
		 * Required parameter.
		 *
		 * @param strTargetEntry Where to add the given value pair.
		 */
		public void setTo(String strTargetEntry)
		{
			this.strTargetEntry = strTargetEntry;
		}

		public String getTo() { return strTargetEntry; } 

		/**
		 * An empty 'before' indicates that the given value should be added
		 * as a first item of the entry; otherwise, it will be added to the
		 * given point of the value list.
		 *
		 * @param strBefore Before which the current add operation should
		 * be added.
		 */
		public void setBefore(String strBefore)
		{
			// "^" becomes an empty string (insert as first item) and "$" becomes null (append);
			// any other text is taken as the value item to insert before.
			if (STR_PREPEND.equals(strBefore))
				this.strBefore = "";
			else if (STR_APPEND.equals(strBefore))
				this.strBefore = null;
			else
				this.strBefore = strBefore;
		}

		/**
		 * Returns the value of the 'before' parameter. See
		 * {@link #STR_PREPEND}, {@link #STR_APPEND}.
		 *
		 * @return The value of the 'before' parameter.
		 */
		public String getBefore() { return strBefore; }

		protected void execute()
		{
			// A missing 'to' fails here at execution time, not when Ant parses the element;
			// earlier elements have already been applied by then.
			if (getTo() == null)
				throw new IllegalArgumentException(
					"'to' attribute not specified for <add> line");
			log("-> adding new value to entry: " + getTo()
				+ ", before: '" + getBefore() + "', value: " + text().trim());
			// The value is trimmed, so an <add> element with no text throws NullPointerException,
			// and whitespace-only text is rejected by the editor as empty.
			mfEditor().addValueItem(getTo(), text().trim(), getBefore());
		}
	}

	/**
	 * Wrapper class used by Ant to indicate that a given value should be
	 * removed from a manifest entry.
	 *
	 */
	public class RemoveElement extends EditElement
	{
		/**
		 * Not used; the value item to remove comes from {@link #text()}.
		 */
		String strVal;

		/**
		 * The manifest entry which this XML tag's value should be used to
		 * search in (value).
		 */
		String strTargetEntry;

		RemoveElement(ManifestEditor mfEditor)
		{
			super(mfEditor);
		}

		/**
		 * Required parameter.
		 *
		 * @param strTargetEntry Determines the entry to remove the value item
		 * from, e.g. Class-Path.
		 */
		public void setFrom(String strTargetEntry)
		{
			this.strTargetEntry = strTargetEntry;
		}

		public String getFrom() { return strTargetEntry; } 

		/**
		 * The editor throws if the entry is unknown or occurs more than once; removing a value
		 * that is absent is not an error.
		 */
		protected void execute()
		{
			if (getFrom() == null)
				throw new IllegalArgumentException(
					"'from' attribute not specified for <remove> line");
			log("-> removing value from entry: " + getFrom()
				+ ", value: " + text().trim());
			mfEditor().removeValueItem(getFrom(), text().trim());
		}
	}

	/**
	 * Wrapper class used by Ant to indicate that a new manifest entry
	 * should be added to the manifest file.
	 *
	 */
	public class AddNewElement extends EditElement
	{
		/**
		 * The new entry name.
		 */
		String strEntry;

		/**
		 * List of simple value items.
		 */
		Vector<SimpleValueElement> vecVals = new Vector<SimpleValueElement>();

		AddNewElement(ManifestEditor mfEditor)
		{
			super(mfEditor);
		}

		/**
		 * Sets the name of the new entry.
		 *
		 * @param strEntry The name of the entry to add.
		 */
		public void setName(String strEntry)
		{
			this.strEntry = strEntry;
		}

		public String getName() { return strEntry; } 

		/**
		 * Gets called by Ant for each <code>&lt;value&gt;</code> element
		 * of the new entry.
		 *
		 * @return A value element.
		 */
		public SimpleValueElement createValue()
		{
			SimpleValueElement vEl = new SimpleValueElement();
			vecVals.add(vEl);
			return vEl;
		}

		/**
		 * A null name with no values adds an empty line; a null name with values throws
		 * IllegalArgumentException.
		 */
		protected void execute()
		{
			// creating the list for the new entry
			List<String> data = new ArrayList<String>(vecVals.size());

			// Each value is trimmed, and a <value> element without text throws
			// NullPointerException here.
			for (SimpleValueElement vEl : vecVals)
				data.add(vEl.text().trim());

			// preparation done, invoking the lower level logic
			mfEditor().forceAddEntry(getName(), data);
		}
	}

	/**
	 * Wrapper class used by Ant to indicate that an empty line
	 * should be added to the manifest file.
	 *
	 */
	public class AddEmptyLineElement extends EditElement
	{
		AddEmptyLineElement(ManifestEditor mfEditor)
		{
			super(mfEditor);
		}

		protected void execute()
		{
			// The empty line goes at the end of the entry list, after everything loaded or added
			// before it.
			mfEditor().addEmptyLine();
		}
	}
}
