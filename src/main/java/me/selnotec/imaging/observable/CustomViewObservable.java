package me.selnotec.imaging.observable;

import java.util.Observable;

/**
 * The one observable that editors report their results through.
 */
public class CustomViewObservable extends Observable {
	private static final CustomViewObservable INSTANCE = new CustomViewObservable();

	public static CustomViewObservable getInstance() {
		return INSTANCE;
	}

	public void sendReturn(CVOReturn cvoReturn) {
		setChanged();
		notifyObservers(cvoReturn);
	}
}
