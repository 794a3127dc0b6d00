package me.selnotec.imaging.observable;

import java.io.Serializable;

/**
 * Serializable pair of a return target name and arbitrary result data.
 */
public class CVOReturn implements Serializable {
	private static final long serialVersionUID = 2243900950965557969L;

	public String returnTo;
	
	public Object returnData;
	
	public static enum TYPE{
		IMAGE_EDIT;
	}
}
