package edu.ucla.bmap.multitracer;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
* A JTextField that accepts only numeric input (0-9) and erases any other 
* input.  This is useful when taking numeric input from the user.
*/
public class NonNegativeIntegerField extends JTextField {

	/**
	* 	Creates a NonNegativeIntegerField with no preset content.
	*/
	public NonNegativeIntegerField() {
		super();
	}

	/**
	* 	Creates a NonNegativeIntegerField with the specified number of columns.
	*/
	public NonNegativeIntegerField(int columns) {
		super(columns);
	}

	/**
	* 	Creates a NonNegativeIntegerField with the specified content.
	*/
	public NonNegativeIntegerField(String startValue) {
		super(startValue);
	}

	/**
	* 	Creates a NonNegativeIntegerField with the specified content and columns.
	*/
	public NonNegativeIntegerField(String startValue, int columns) {
		super(startValue,columns);
	}

	/**
	* 	Creates a numbers only (0-9) document.
	*/
	protected Document createDefaultModel() {
		// The JTextField constructors call this, so every constructor gets the filtering document,
		// including any starting text.
		return new NumbersOnlyDocument();
	}

	/**
	* 	NumbersOnlyDocument is a document that accepts only numbers 0-9 as
	*	valid input.  All other input is erased after
	*	insertString is called.
	* @see PlainDocument
	*/
	static class NumbersOnlyDocument extends PlainDocument {
		/**
		* Overridden method to remove any non-numeric input before insertion.
		* If the input String is null, nothing happens.
		*/
		public void insertString(int offset, String oldString, AttributeSet attribs) throws BadLocationException {

			// Null is ignored without inserting anything.
			if (oldString == null) return;					//input is faulty, bounce the call

			StringBuffer newString = new StringBuffer(oldString);		//create an object we can twiddle with

			// The loop runs backwards so that deleteCharAt does not shift characters that are
			// still unchecked. Character.isDigit also accepts non-ASCII Unicode digits, and a
			// minus sign is always dropped.
			for (int i = newString.length()-1; i >= 0; i--) {		//get rid of non-numbers
				if (!Character.isDigit( newString.charAt(i) )) {
					newString.deleteCharAt(i);
				}
			}

			// If every character was removed, this inserts an empty string, which changes nothing.
			super.insertString(offset, newString.toString(), attribs);	//pass the filtered string on through to the parent class
		}
	}
}
