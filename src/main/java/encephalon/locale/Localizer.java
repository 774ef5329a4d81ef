package main.java.encephalon.locale;

/**
 * Holds one label set, such as EN_US, under its language key in EncephalonServer.localeList.
 */
public class Localizer<T> {
	private final T locale;

	/**
	 * The label set is held as given, never replaced after construction.
	 */
	public Localizer(T locale) {
		this.locale = locale;
	}

	public T getLocale() {
		return locale;
	}
}
