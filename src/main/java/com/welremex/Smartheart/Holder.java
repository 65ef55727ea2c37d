package com.welremex.Smartheart;

// Holder helper class to simulate in/out param
public class Holder<T> {
	/**
	 * Null is accepted and returned as is, and the value is never copied.
	 */
	private T _internal;

	public Holder(T internal) {
		_internal = internal;
	}

	public T getInternal() {
		return _internal;
	}

	public void setInternal(T internal) {
		this._internal = internal;
	}

}
