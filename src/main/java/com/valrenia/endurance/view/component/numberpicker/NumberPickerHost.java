package com.valrenia.endurance.view.component.numberpicker;

/**
 * Interface to communicate back to the host of a number picker
 */
public interface NumberPickerHost {

	/**
	 * Called when the number picker is clicked
	 */
	public void numberPickerClicked();

}
