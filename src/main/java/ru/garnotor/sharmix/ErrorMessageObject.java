/*
 * Plain holder pairing an error's title with its description.
 */
package ru.garnotor.sharmix;

public class ErrorMessageObject {
	String title;
	String descr;
}
