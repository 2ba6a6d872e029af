package provider;

/**
 * The ordinal is what the repeat column, the export files and KEY_EVENT_REPEAT store.
 */
public enum RepeatType {
	DOES_NOT_REPEAT,
	EVERY_DAY,
	EVERY_WEEK,
	EVERY_MONTH,
	EVERY_YEAR
}
